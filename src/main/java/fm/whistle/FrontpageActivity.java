/*
 * Front page screen with five menu buttons that open other screens, plus a now-playing area backed
 * by a bound PlaybackService that shows title, artist, a rotating album disc and play/pause
 * buttons. onCreate wires the views and starts the application's background services, and onStart
 * and onStop pair the playback helper's start and stop calls. The Client.Callback methods
 * onConnected and onDisconnected set or clear mService. While the page is resumed, a one-second
 * tick sends messages to UpdateHandler, and each message calls update(). update() refreshes the
 * player views and advances a counter that sweeps a highlight across the menu buttons.
 */
package fm.whistle;

import android.animation.ObjectAnimator;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvishew.xlog.XLog;

import fm.whistle.remote.R;
import fm.whistle.view.GlowingText;
import fm.whistle.view.MarqueeTextView;
import fm.whistle.view.ScrollDiscView;

import org.videolan.vlc.gui.AudioPlayerContainerActivity;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.gui.PlaybackServiceActivity;
import org.videolan.vlc.gui.SecondaryActivity;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.util.MediaSourceUtils;
import org.videolan.vlc.util.Permissions;

public class FrontpageActivity extends AudioPlayerContainerActivity
        implements View.OnClickListener, PlaybackService.Client.Callback{

    // menu entries
    Button btnLocalMusic;
    Button btnApp;
    Button btnLineIn;
    Button btnSamba;
    Button btnSetting;
    Button playButton;
    Button pauseButton;

    /**
     * Highlight bars behind each menu button; animateButtons scales them horizontally between 0
     * and 1.
     */
    View bgLocalMusic;
    View bgApp;
    View bgLineIn;
    View bgSamba;
    View bgSetting;

    // button glow effect
    View currentBackgroundView;
    Button currentView;
    GlowingText glowingText;

    // media player info: title, artist and cover
    MarqueeTextView mTitleText;
    TextView mArtistText;
    private ScrollDiscView mDiscAlbumView;

    // anim effect
    View lastBackgroundView;
    Button lastView;

    /**
     * Hash of the current media wrapper read on the latest update; compared with lastMediaHashCode
     * to decide whether title, artist and cover need redrawing.
     */
    int lastMediaHashCodeService;
    /**
     * The highlight schedule counts update() calls, not seconds. Steps fire when
     * currentButtonIndex equals 5 + 3*k for k = 0..5, that is at 5, 8, 11, 14, 17 and 20, and the
     * counter wraps to 0 once it reaches 5 + 3*6 = 23.
     */
    int animationStartIndex = 5;
    int animationIntervalMultiplier = 3;
    int animationStopIndex = 50;
    /**
     * Created with the activity so the first onResume can post to it; onPause sets it to null and
     * the next onResume builds a fresh one.
     */
    private UpdateHandler updateHandler = new UpdateHandler();
    private int currentButtonIndex = 0;
    /**
     * -99 is a starting value, so the first media seen with any other hash gets its title, artist
     * and cover drawn.
     */
    int lastMediaHashCode = -99;
    /**
     * Used only for logging: update() logs when the service's toString differs from the previous
     * call.
     */
    String lastServiceTag = "";
    String lastMediaPlayerTag = "";

    /**
     * Activity lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation of the front page clears the static remoteMode flag on WhistleApplication.
        WhistleApplication.remoteMode = false;
        // Permissions
        Permissions.checkReadStoragePermission(this, false);
        // Initialization
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        // Scans only when the library holds no items, so re-creating the activity does not rescan
        // a filled library.
        if (mediaLibrary.getMediaItems().isEmpty()) {
            mediaLibrary.scanMediaItems();
        }

        // Set transparent status bar, consistent with front page bg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_frontpage);

        mTitleText = (MarqueeTextView) findViewById(R.id.frontpage_title);
        mArtistText = (TextView) findViewById(R.id.frontpage_artist);
        mDiscAlbumView = (ScrollDiscView) findViewById(R.id.play_disc_album_art);
        mDiscAlbumView.updateOffset(1, 0.0f);

        btnLocalMusic = (Button) findViewById(R.id.btn_local_music);
        btnApp = (Button) findViewById(R.id.btn_app);
        btnLineIn = (Button) findViewById(R.id.btn_line_in);
        btnSamba = (Button) findViewById(R.id.btn_samba);
        btnSetting = (Button) findViewById(R.id.btn_setting);

        playButton = (Button) findViewById(R.id.btn_play);
        pauseButton = (Button) findViewById(R.id.btn_pause);

        bgLocalMusic = findViewById(R.id.bg_local_music);
        bgApp = findViewById(R.id.bg_app);
        bgLineIn = findViewById(R.id.bg_line_in);
        bgSamba = findViewById(R.id.bg_samba);
        bgSetting = findViewById(R.id.bg_setting);

        // click listener for buttons
        btnLocalMusic.setOnClickListener(this);
        btnApp.setOnClickListener(this);
        btnLineIn.setOnClickListener(this);
        btnSamba.setOnClickListener(this);
        btnSetting.setOnClickListener(this);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        // tapping the album disc opens the audio player
        mDiscAlbumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUpAudioPlayer();
            }
        });

        WhistleApplication.startInfoService();

        // Start local services after UI initialized
        WhistleApplication.registerReceivers();
        WhistleApplication.startAirplayService();
        WhistleApplication.startDLNAService();

        // initialize the audio player container shortly after creation
        // Runs on a later main-loop pass, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                initAudioPlayerContainerActivity();
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FrontpageActivity", "onStart: front page");
        // Paired with mHelper.onStop in onStop; mService stays null until onConnected runs, so
        // update() meanwhile only logs.
        mHelper.onStart();
        // Passes source 1, the same value LineinActivity restores in onDestroy after passing 4 in
        // onCreate.
        MediaSourceUtils.switchWithSource(getApplicationContext(), 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes at once instead of waiting a second for the first tick; while the service is
        // unbound this only logs.
        update();
        // Uses the system wallpaper as the page background when one is available; a null drawable
        // keeps the layout's own image.
        Drawable drawable = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
        if (drawable != null) {
            ((ImageView) findViewById(R.id.background_image)).setImageDrawable(drawable);
        }

        if (updateHandler == null) {
            updateHandler = new UpdateHandler();
        }

        // Self-reposting tick: each run sends a message and reschedules itself one second later.
        // It stops once onPause sets updateHandler to null, or a later onResume replaces it.
        final UpdateHandler tickHandler = updateHandler;
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a pause and resume, the old chain still runs on the old handler. It sees a
                // different or null handler here and stops, so only one chain ticks and update()
                // is not driven twice a second.
                if (updateHandler == tickHandler) {
                    updateHandler.sendEmptyMessage(1);
                    updateHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        // prevent updating menu items
        updateHandler = null;
        // Stops the disc while the page is hidden; update() restarts the rotation on the next
        // resume if the service is playing.
        mDiscAlbumView.stopRotate(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("FrontpageActivity", "onStop: front page");
        super.onStop();
        mHelper.onStop();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back only slides the audio player down and never finishes the
        // front page.
        slideDownAudioPlayer();
    }


    /**
     * Click event handler
     */
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.btn_local_music:

                // Sets the static base URL and the remote playback singleton to the same local URL
                // before opening the library screen.
                WhistleApplication.remoteBaseURL = "http://localhost:8080";

                WhistleRemotePlayback.getInstance().setBaseUrl("http://localhost:8080");

                i = new Intent(this, MainActivity.class);
                startActivity(i);
                break;
            case R.id.btn_app:
                // Opens an activity in another package by explicit component name rather than by
                // class reference.
                i = new Intent().setComponent(new ComponentName("fm.whistle.appmanager", "fm.whistle.appmanager.AppManagerActivity"));
                startActivity(i);
                break;
            case R.id.btn_line_in:
                i = new Intent(this, LineinActivity.class);
                startActivity(i);
                break;
            case R.id.btn_samba:
                i = new Intent(this, SecondaryActivity.class);
                // SecondaryActivity is started with the fragment extra set to network.
                i.putExtra("fragment", "network");
                startActivity(i);
                break;
            case R.id.btn_setting:
                i = new Intent().setComponent(new ComponentName("fm.whistle.systemsetting", "fm.whistle.systemsetting.SystemSettingActivity"));
                startActivity(i);
                break;
            case R.id.btn_play:
                // With no service bound, play and pause do nothing to playback; update() then sets
                // play and pause visibility from the service's state.
                if (mService != null) mService.play();
                update();
                break;
            case R.id.btn_pause:
                if (mService != null) mService.pause();
                update();
                break;
            default:
                break;
        }
    }


    //========================================
    // Media player
    //========================================
    protected PlaybackService mService;

    /**
     * Created with this activity as both context and callback; getHelper hands the same instance
     * to the base class.
     */
    private final PlaybackServiceActivity.Helper mHelper = new PlaybackServiceActivity.Helper(this, this);

    @Override
    public final PlaybackServiceActivity.Helper getHelper() {
        return mHelper;
    }

    @Override
    public final void onConnected(PlaybackService service) {
        mService = service;
        update();
    }

    @Override
    public final void onDisconnected() {
        // Once mService is cleared, update(), play and pause do nothing until the next
        // onConnected.
        mService = null;
    }

    /**
     * Refreshes the now-playing views from mService, then steps the menu highlight. With an empty
     * queue it asks the service to load the last playlist and position, hides both buttons, and
     * still steps the animation. With queued items but no current media it returns early, so
     * currentButtonIndex does not advance. Button visibility and disc rotation are set on every
     * call.
     */
    private void update() {
        if (mService == null) {
            XLog.d("FrontpageActivity: Service is null");
        } else {
            if(!lastServiceTag.equals(mService.toString())) {
                XLog.d("Service changed from " + lastServiceTag +" to " + mService.toString());
                lastServiceTag = mService.toString();
            }

            if (mService.getMedias().size() == 0) {
                // try loading last playlist if there's nothing in list
                mService.loadLastPlaylist(0);
                // reload the current position
                mService.loadIndex(mService.getCurrentMediaPosition(), false);
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);

            } else if (mService.hasMedia()) {

                lastMediaHashCodeService = mService.getCurrentMediaWrapper().hashCode();
                if (lastMediaHashCode != lastMediaHashCodeService) {
                    lastMediaHashCode = lastMediaHashCodeService;
                    mTitleText.setText(mService.getTitle());
                    mArtistText.setText(mService.getArtist());
                    String mediaArtUrl = mService.getCoverPath();
                    // A null cover path leaves the previous image on the disc.
                    if (mediaArtUrl!=null)
                        mDiscAlbumView.setImageURI(Uri.parse(mediaArtUrl));
                }

                if (mService.isPlaying()) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    mDiscAlbumView.startRotate();
                } else {
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    mDiscAlbumView.stopRotate(false);
                }

            } else {
                return;
            }

            // The step at index 5 starts a new sweep: there is no previous button, the first
            // button is highlighted, and any play-button glow is stopped.
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*0) {
                lastView = null;
                lastBackgroundView = null;
                currentView = btnLocalMusic;
                currentBackgroundView = bgLocalMusic;
                if (glowingText!=null) {
                    glowingText.stopGlowing();
                }
                animateButtons();
            }
            // Each middle step moves the highlight one button along and hands the current pair to
            // lastView and lastBackgroundView so animateButtons can shrink it.
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*1) {
                lastBackgroundView = currentBackgroundView;
                lastView = currentView;
                currentView = btnApp;
                currentBackgroundView = bgApp;
                animateButtons();
            }
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*2) {
                lastBackgroundView = currentBackgroundView;
                lastView = currentView;
                currentView = btnLineIn;
                currentBackgroundView = bgLineIn;
                animateButtons();
            }
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*3) {
                lastBackgroundView = currentBackgroundView;
                lastView = currentView;
                currentView = btnSamba;
                currentBackgroundView = bgSamba;
                animateButtons();
            }
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*4) {
                lastBackgroundView = currentBackgroundView;
                lastView = currentView;
                currentView = btnSetting;
                currentBackgroundView = bgSetting;
                animateButtons();
            }
            // The final step, at index 20, only dims the last button because currentView is null.
            // It then makes the play button glow when the queue is not empty.
            if (currentButtonIndex == animationStartIndex + animationIntervalMultiplier*5) {
                lastBackgroundView = currentBackgroundView;
                lastView = currentView;
                currentView = null;
                currentBackgroundView = null;
                animateButtons();

                if (mService.getMedias().size()>0) {
                    // start glowing effect on play button
                    if (glowingText==null) {
                        // On the first sweep a GlowingText is built over the play button; later
                        // sweeps reuse it through startGlowing.
                        glowingText = new GlowingText(FrontpageActivity.this, getBaseContext(), playButton);
                    } else {
                        glowingText.startGlowing();
                    }
                }
            }

            // Example: after the step at 20 the counter goes to 21 and 22, and on reaching 23 it
            // is reset to 0, so the next sweep starts five calls later at 5.
            currentButtonIndex++;
            if (currentButtonIndex>=animationStartIndex + animationIntervalMultiplier*6) {
                currentButtonIndex = 0;
            }
        }
    }

    /**
     * Moves the highlight from lastView to currentView. The old button's text shrinks from 22 to
     * 18 and fades to 0.6 while its bar collapses. Only when those finish does the new button grow
     * and brighten and its bar expand, so the highlights never overlap. The end actions read the
     * fields when they run, not when they are scheduled. ObjectAnimator drives textSize through
     * setTextSize(float), so the sizes are scaled pixels.
     */
    private void animateButtons() {

        if (lastView!=null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(lastView, "textSize", 22f, 18f);
            anim.setDuration(400);
            anim.start();
            lastView.animate().alpha(0.6f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (currentView!=null) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(currentView, "textSize", 18f, 22f);
                        anim.setDuration(400);
                        anim.start();
                        currentView.animate().alpha(1.0f).setDuration(500);
                    }
                }
            });

            // update() always sets lastBackgroundView together with lastView, so it is non-null on
            // this branch too.
            lastBackgroundView.animate().scaleX(0.0f).setDuration(400).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (currentBackgroundView!=null) {
                        currentBackgroundView.animate().scaleX(1.0f).setDuration(400);
                    }
                }
            });
        } else {
            // With no previous button the new highlight appears at once, without waiting for an
            // end action.
            if (currentView!=null) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(currentView, "textSize", 18f, 22f);
                anim.setDuration(400);
                anim.start();
                currentView.animate().alpha(1.0f).setDuration(400);
            }
            if (currentBackgroundView!=null) {
                currentBackgroundView.animate().scaleX(1.0f).setDuration(400);
            }
        }
    }

    /**
     * Every message, whatever its what value, triggers one update() on the thread that created the
     * handler, which is the main thread here.
     */
    final class UpdateHandler extends Handler {
        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            update();
        }
    }
}
