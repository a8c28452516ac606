/*
 * Builds a list of audio files from the media library scan that are not yet recorded as uploaded,
 * then lets the user start, cancel or resume a batch upload of them through a FileUploadManager,
 * shown as a count and an arc progress bar. The manager is kept in a static field of
 * WhistleApplication, so a new instance of the screen reuses a manager already held there and
 * scans only when none exists. Scan results come back through a weak handler that refills
 * uploadList, and upload progress arrives as EventBus UploadEvents on the main thread. Both paths
 * end in update(), which hides every button and then shows the ones the current state allows.
 */
package fm.whistle;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import fm.whistle.event.UploadEvent;
import fm.whistle.remote.R;
import fm.whistle.view.ArcSeekBar;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.FileUploadManager;
import org.videolan.vlc.util.WeakHandler;

public class UploadAllActivity extends AppCompatActivity {

    /**
     * Registered with the MediaLibrary in onCreate and removed in onDestroy, so the same instance
     * must be used both times.
     */
    private Handler mHandler = new AudioBrowserHandler(this);
    /* The list of audio files */
    private ArrayList<MediaWrapper> mAudioList = new ArrayList<MediaWrapper>();
    private FileUploadManager mFileUploadManager;

    /**
     * Starts false; while it is false and no manager exists, update() leaves every button hidden
     * and sets no text.
     */
    boolean scanFinished;

    Button startButton;
    Button cancelButton;
    Button resumeButton;

    /**
     * Each icon button forwards its click to its text twin through performClick, so both run the
     * same listener, and update() shows and hides them in pairs.
     */
    Button startIconButton;
    Button cancelIconButton;
    Button resumeIconButton;

    TextView descriptionText;
    TextView progressText;
    ArcSeekBar progressBar;

    /**
     * Audio files from the latest scan whose paths are not in the stored uploaded list; rebuilt on
     * each scan and copied when the upload starts.
     */
    ArrayList<File> uploadList = new ArrayList<File>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars exist from KitKat (API 19) on, so older versions
        // skip these flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Paired with the unregister in onDestroy; with ThreadMode.MAIN the events run on the main
        // thread, so none can run while onCreate is still setting up the views.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_upload_all);

        startButton = (Button) findViewById(R.id.start_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        resumeButton = (Button) findViewById(R.id.resume_button);

        startIconButton = (Button) findViewById(R.id.start_icon_button);
        cancelIconButton = (Button) findViewById(R.id.cancel_icon_button);
        resumeIconButton = (Button) findViewById(R.id.resume_icon_button);

        descriptionText = (TextView) findViewById(R.id.descriptionText);
        progressText = (TextView) findViewById(R.id.progressText);
        progressBar = (ArcSeekBar) findViewById(R.id.play_progress_bar);

        startButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                /* start upload all songs */
                if (mFileUploadManager == null) {
                    // The manager takes a copy of uploadList as it stands at this click, so a later
                    // scan does not change the list it runs on. Publishing it to
                    // WhistleApplication lets a later instance of this screen reuse it.
                    mFileUploadManager = new FileUploadManager(getApplicationContext(), new ArrayList<File>(uploadList));
                    WhistleApplication.fileUploadManager = mFileUploadManager;
                    mFileUploadManager.startUpload();
                }
                else {
                    // A manager reused from WhistleApplication or created by an earlier click
                    // blocks a second batch from starting.
                    Log.i("UploadAllActivity", "============= upload clicked, skipped... fileupload manager existed!");
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                /* cancel upload all songs */
                mFileUploadManager.cancelUpload();

            }
        });

        resumeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                /* resume upload all songs */
                if (mFileUploadManager != null) {
                    mFileUploadManager.startUpload();
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                onBackPressed();
            }
        });

        startIconButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                startButton.performClick();
            }
        });

        cancelIconButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                cancelButton.performClick();
            }
        });
        resumeIconButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                resumeButton.performClick();
            }
        });

        // Picks up an upload still held by WhistleApplication, so coming back to this screen shows
        // its progress instead of scanning again.
        mFileUploadManager = WhistleApplication.fileUploadManager;

        if (mFileUploadManager == null) {
            /* Load media items from database and storage */
            scanFinished = false;
            MediaLibrary mediaLibrary = MediaLibrary.getInstance();
            mediaLibrary.scanMediaItems();
            // Results arrive through mHandler as message MEDIA_ITEMS_UPDATED. Until then
            // scanFinished stays false and update() shows no button.
            mediaLibrary.addUpdateHandler(mHandler);

            // Stays until the scan result arrives; if every file was already uploaded, update()
            // sets only descriptionText, so this text remains.
            progressText.setText(getString(R.string.info_scanning));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the first show after onCreate, so
        // buttons match the manager state at that moment.
        update();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // the library outlives this screen: it no longer hands scans to it
        MediaLibrary.getInstance().removeUpdateHandler(mHandler);
        super.onDestroy();
    }

    /**
     * With no manager, only a finished scan with files shows Start, e.g. 12 files give "0 / 12".
     * With a manager, the screen shows progress from currentIndex and totalSize and picks buttons
     * by status.
     */
    private void update() {
        startButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);

        startIconButton.setVisibility(View.INVISIBLE);
        cancelIconButton.setVisibility(View.INVISIBLE);
        resumeIconButton.setVisibility(View.INVISIBLE);

        if (mFileUploadManager == null) {
            if (scanFinished) {
                if (uploadList.size() > 0) {
                    startButton.setVisibility(View.VISIBLE);
                    startIconButton.setVisibility(View.VISIBLE);

                    progressText.setText("0 / " + uploadList.size());
                }
                else {
                    descriptionText.setText("All music files are uploaded");
                }

            }

        } else {
            // With a total of 0 the text and bar keep their old values, so setMax is never called
            // with 0.
            if (mFileUploadManager.totalSize() > 0) {
                progressText.setText(mFileUploadManager.currentIndex() + " / " + mFileUploadManager.totalSize());

                progressBar.setMax(mFileUploadManager.totalSize());
                progressBar.setProgress(mFileUploadManager.currentIndex());

            }

            // The status checks are separate ifs: 0 sets the description, 1 shows Cancel, 3 shows
            // Resume, 2 sets the completed text, and any other value leaves all buttons hidden.
            // For example, index 5 of 20 with status 1 shows "5 / 20", the bar at 5 of 20, and the
            // Cancel pair.
            if (mFileUploadManager.status() == 0) {
                descriptionText.setText(getString(R.string.upload_description));
            }
            if (mFileUploadManager.status() == 1) {
                startButton.setVisibility(View.INVISIBLE);
                startIconButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelIconButton.setVisibility(View.VISIBLE);
            }

            if (mFileUploadManager.status() == 3) {
                resumeButton.setVisibility(View.VISIBLE);
                resumeIconButton.setVisibility(View.VISIBLE);
            }

            if (mFileUploadManager.status() ==  2) {
                descriptionText.setText(getString(R.string.upload_completed));
            }

        }
    }

    /**
     * Statuses 0 and 2 only refresh the screen; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadEvent(UploadEvent event) {
        switch (event.status) {
            case 0:
                update();
                break;
            case 1:
                update();

                // Drops the shared manager so the next instance of this screen scans again; this
                // instance keeps its own reference in mFileUploadManager and still shows it.
                WhistleApplication.fileUploadManager = null;
                Log.v("UploadAllActivity", "uploaded");
                break;
            case 2:
                update();
                break;
            default:
                break;
        }

    }

    /**
     * An inner, non-static class, so it writes the activity's fields directly; the WeakHandler
     * base is given the owning activity.
     */
    private final class AudioBrowserHandler extends WeakHandler<UploadAllActivity> {
        public AudioBrowserHandler(UploadAllActivity owner) {
            super(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MediaLibrary.MEDIA_ITEMS_UPDATED:
                    scanFinished = true;

                    mAudioList = MediaLibrary.getInstance().getAudioItems();

                    SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Read as one string each time a scan finishes, with "" when the key is
                    // absent.
                    String uploadedFiles = sharedPreference.getString("uploadedFiles", "");

                    // each scan lists the files anew
                    uploadList.clear();
                    for (int i = 0; i < mAudioList.size(); i++) {
                        MediaWrapper media = mAudioList.get(i);
                        // The media location is parsed as a URI and turned into a File, whose path
                        // is what gets compared with the stored list.
                        File musicFile = new File(URI.create(media.getLocation()));
                        // A file is left out when its path is one of the stored "uploadedFiles"
                        // paths, joined by "*?". A missing value keeps every file.
                        if (!Arrays.asList(uploadedFiles.split("\\*\\?")).contains(musicFile.getPath())) {
                            // With a stored value of "/a.mp3*?/b.mp3" the split gives [/a.mp3,
                            // /b.mp3], so a scanned /b.mp3 is skipped and /c.mp3 is added here.
                            uploadList.add(musicFile);
                        }
                    }

                    // Shows Start with "0 / n", or the all-uploaded message when nothing is left.
                    update();
                    break;
            }
        }
    };

}
