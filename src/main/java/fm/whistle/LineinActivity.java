/*
 * Screen kept open while line input is active. onCreate registers with the default EventBus,
 * prepares a 44.1 kHz stereo 16-bit AudioRecord and AudioTrack, writes start to a fixed file path
 * and sets WhistleApplication.isLineInActive. onDestroy reverses each of those steps and releases
 * both audio objects. LineinEvent messages delivered on the main thread toggle between writing
 * pause and start and update the plug-in status icon, which onResume also sets from the wired
 * headset state.
 */
package fm.whistle;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import fm.whistle.event.LineinEvent;
import fm.whistle.remote.R;
import fm.whistle.util.FileUtil;
import fm.whistle.view.IconTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.util.MediaSourceUtils;

public class LineinActivity extends AppCompatActivity {
    private int mInBufSize;
    private AudioRecord mInRecord;
    private AudioTrack mOutTrack;
    private byte[] mInBytes;
    private IconTextView statusText;
    private boolean flag = true;
    /**
     * Mirrors the last command written to the file: true after start, false after pause.
     */
    private boolean isPlaying = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set transparent status bar, consistent with front page bg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_linein);

        statusText = (IconTextView) findViewById(R.id.status_text);
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        EventBus.getDefault().register(this);
        // Switches to source 4 while this screen exists; onDestroy switches back to 1.
        MediaSourceUtils.switchWithSource(getApplicationContext(), 4);

        // Input and output both use 44100 Hz, stereo, 16-bit PCM, each with the minimum buffer
        // size its class reports.
        mInBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mInRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, mInBufSize);
        mInBytes = new byte[mInBufSize];

        int outBufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mOutTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, outBufSize, AudioTrack.MODE_STREAM);
        // Writing start here matches isPlaying being set to true below, so the first toggle event
        // writes pause.
        FileUtil.writeFile("/data/local/tmp/mic2play_fifo", "start");

        WhistleApplication.isLineInActive = true;
        isPlaying = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the icon from the current wired headset state on every resume, apart from any plug
        // events.
        updateStatusPluggedIn(audioManager.isWiredHeadsetOn());
    }

    protected void onDestroy() {
        // Writes pause, stops event delivery, restores source 1 and clears the flag, then releases
        // the audio objects last.
        FileUtil.writeFile("/data/local/tmp/mic2play_fifo", "pause");
        EventBus.getDefault().unregister(this);
        MediaSourceUtils.switchWithSource(getApplicationContext(), 1);
        WhistleApplication.isLineInActive = false;
        mInRecord.release();
        mOutTrack.release();

        super.onDestroy();
    }

    private void updateStatusPluggedIn(boolean pluggedIn) {
        statusText.setText(getResources().getString(pluggedIn ? R.string.icon_connected : R.string.icon_disconnected));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLineinEvent(LineinEvent event) {
        switch (event.eventType) {
            case 0:
                // Toggle between playing and paused
                Log.i("LINE_IN", "onLineinEvent: playing:" + isPlaying);
                // Writes the command opposite to the current state, then flips isPlaying so the
                // next toggle reverses it.
                if (isPlaying){
                    FileUtil.writeFile("/data/local/tmp/mic2play_fifo", "pause");
                }else {
                    FileUtil.writeFile("/data/local/tmp/mic2play_fifo", "start");
                }
                isPlaying = !isPlaying;
                break;
            case 1:
                // Show text as connected
                updateStatusPluggedIn(true);
                break;
            case 2:
                // Show text as disconnected
                updateStatusPluggedIn(false);
                break;
            default:
                break;
        }
    }
}
