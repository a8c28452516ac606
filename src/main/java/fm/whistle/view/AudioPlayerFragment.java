/*
 * Drives a music player screen that shows and controls either a local PlaybackService or a remote
 * player reached over HTTP, depending on WhistleApplication.remoteMode. A once-a-second timer
 * calls update() and updateProgress() directly in local mode, or requests a remote status whose
 * reply fills the same fields and then calls them. Fields ending in "Service" hold the latest
 * reported state, while their unsuffixed partners hold what is on screen, so views are redrawn
 * only when the two differ or a refresh is forced. User edits to seek and volume bars suppress
 * polled values for a short delay. Lyrics load through a chain of downloaders that report back to
 * a message handler.
 */
package fm.whistle.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fivehundredpx.android.blur.BlurringView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;
import fm.whistle.WhistlePlayback;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.HttpResponseMediaListSaveEvent;
import fm.whistle.fragment.PlayListFragment;
import fm.whistle.remote.R;
import fm.whistle.touch.OnSwipeTouchListener;
import fm.whistle.util.MediaListUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.gui.AudioPlayerContainerActivity;
import org.videolan.vlc.gui.PlaybackServiceFragment;
import org.videolan.vlc.gui.view.AudioMediaSwitcher;
import org.videolan.vlc.gui.view.LyricTextView;
import org.videolan.vlc.util.Strings;

/**
 * Acts as the click and text-change target and as a PlaybackService callback, though most of those
 * overrides are empty; the real behaviour is in the listeners wired up in onViewCreated.
 */
public final class AudioPlayerFragment extends PlaybackServiceFragment implements TextWatcher,
        View.OnClickListener, PlaybackService.Callback {

    /**
     * Set after a release above 60 has been clamped to 60, so that the next release above 60 is
     * sent unchanged; any release at or below 60 clears it.
     */
    boolean mVolumeOverProtected = false;
    /**
     * Milliseconds after a user seek during which polled progress is ignored. Remote status
     * arrives only once per second over the network, so the window is longer there than in local
     * mode.
     */
    private int mProgressUpdateDelay = WhistleApplication.remoteMode ? 3500 : 100;
    /**
     * Same hold-off as the progress delay, applied to the volume bar after the user releases it.
     */
    private int mVolumeUpdateDelay = WhistleApplication.remoteMode ? 3500 : 100;
    private Button viewGroup1;
    private Button viewGroup2;
    private Button playButton;
    private Button pauseButton;
    private Button nextButton;
    private Button previousButton;
    private Button listButton;
    private Button slidedownButton;
    private Button slidedownButtonBackground;
    TextView volumeText;
    private Button favoriteButton;
    private Button volumeSwitchButton;
    private Button progressSwitchButton;
    private ArcSeekBar progressSeekBar;
    private ArcSeekBar volumeSeekBar;
    SwitchLayout switchLayout;
    private RelativeLayout mAlbumLayout;
    private SimpleDraweeView discViewForProgress;
    private SimpleDraweeView discViewForVolume;
    SimpleDraweeView blurBackgroundImageView; // real background image display
    private ScrollDiscView mDiscAlbumView;
    private ViewPager artLyricPage;
    BlurringView blurView; // blured background, blurBackgroundImageView 's content is for this view.
    protected SimpleDraweeView albumArtView;
    private BottomSheetLayout bottomSheetLayout;
    private UpdateHandler updateHandler;
    /**
     * Currently displayed media details. In local mode update() copies them from the service; in
     * remote mode RemoteStatusHandler parses them from the status reply.
     */
    private String mediaTitle = "";
    private String mediaArtist = "";
    private String mediaArtUrl = null;
    String mediaPath = "";
    private long mediaLength = 0;
    private long volume = 0;
    private boolean isPlaying = false;
    private long elapsedTime = 0;
    /**
     * Identity of the media whose title, artist and art are on screen. It starts equal to
     * lastMediaHashCodeService, so nothing is redrawn until a different media is reported or
     * update(true) forces it.
     */
    private int lastMediaHashCode = -99;

    /**
     * Maps a swipe on the cover switcher to the local service's previous or next track; it does
     * nothing while no service is bound.
     */
    private final AudioMediaSwitcher.AudioMediaSwitcherListener mCoverMediaSwitcherListener = new AudioMediaSwitcher.AudioMediaSwitcherListener() {
        @Override
        public void onMediaSwitched(int direction) {
            // PREVIOUS_MEDIA steps back and NEXT_MEDIA steps forward; any other direction is ignored.
            if (mService != null) {
                if (direction == PREVIOUS_MEDIA)
                    mService.previous();
                else if (direction == NEXT_MEDIA)
                    mService.next();
            }
        }

        @Override
        public void onTouchClick() {

        }
    };

    /**
     * Parses a remote status reply. Track fields come from result.item and player fields from
     * result itself, and both refresh methods run afterwards so the screen reflects the new
     * values.
     */
    private final class RemoteStatusHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.i("AudioPlayerFragment", response.toString());
            // an error reply carries no result: the last status stays
            if (response.optJSONObject("result") == null) return;
            mediaTitle = response.optJSONObject("result").optJSONObject("item").optString("title");
            mediaArtist = response.optJSONObject("result").optJSONObject("item").optString("artist");
            mediaPath = response.optJSONObject("result").optJSONObject("item").optString("path");
            // The reply gives a path relative to the remote server, so it is prefixed with the
            // base URL to get a loadable image address.
            mediaArtUrl = WhistleApplication.remoteBaseURL + response.optJSONObject("result").optJSONObject("item").optString("arturl");
            // Remote media identity is the hash of artist plus title; in local mode it is the
            // media wrapper's hash instead.
            lastMediaHashCodeService = (mediaArtist+mediaTitle).hashCode();
            // Duration and time are in seconds, possibly fractional, and become milliseconds here;
            // for example 215.4 gives 215400. A missing value gives 0, and a zero length makes
            // updateProgress skip the progress and mode views.
            mediaLength = (long)(1000 * response.optJSONObject("result").optJSONObject("item").optDouble("duration", 0));
            elapsedTimeService = (long)(1000 * response.optJSONObject("result").optDouble("time", 0));
            // Any state other than exactly "playing", including a missing one, counts as not
            // playing.
            isPlayingService = response.optJSONObject("result").optString("state").equals("playing") ? true : false;
            volumeService = response.optJSONObject("result").optLong("currentVolume", 0);
            volumeServiceMax = response.optJSONObject("result").optLong("maxVolume", 0);
            isMediaFavorite = response.optJSONObject("result").optBoolean("favorite");
            playModeString = response.optJSONObject("result").optString("mode");
            // update() runs before updateProgress() so the play state and media identity are
            // current when progress and mode are drawn.
            update();
            updateProgress();
        }
    }

    /**
     * Receives one tick per second from the loop posted in startPeriodicUpdate. In remote mode
     * each tick fires an asynchronous status request; in local mode it refreshes straight from the
     * service.
     */
    final class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (WhistleApplication.remoteMode) {
                WhistleRemotePlayback.getInstance().getStatus(new RemoteStatusHandler());
            } else {
                update();
                updateProgress();
            }
        }
    }

    /**
     * Creates the handler and its self-reposting loop only if none exists, so repeated calls do
     * not start extra loops. It then forces a full redraw immediately instead of waiting for the
     * first tick a second later.
     */
    public void startPeriodicUpdate() {
        if (updateHandler == null) {
            updateHandler = new UpdateHandler();
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loop ends by itself once stopUpdate or onPause clears the field, because
                    // each run reposts only while a handler is still set.
                    if (updateHandler != null) {
                        updateHandler.sendEmptyMessage(1);
                        updateHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
        // Passing true redraws title, art and play state even when the media identity has not
        // changed, for example when returning to the screen.
        update(true);
        updateProgress();
    }

    /**
     * Clearing the handler stops the polling loop at its next tick. Stopping the disc rotation
     * needs mDiscAlbumView, so onViewCreated must have run first.
     */
    public void stopUpdate() {
        updateHandler = null;
        mDiscAlbumView.stopRotate(true);
    }
    private int mLastTime = -1;
    private int mLastLyricLineIndex = -1;
    protected RelativeLayout lyricViewPager ;
    private boolean mShowRemainingTime = false;
    private boolean mPreviewingSeek = false;
    protected LrcView mLrcView;
    Button repeatButton;
    Button repeatoneButton;
    Button shuffleButton;
    TextView durationElapseText;
    MarqueeTextView titleText;
    TextView artistText;
    private Handler mHandler = new Handler();
    protected ScrollView scrollView;
    /**
     * Time of the last user seek or volume change, or 0 when no hold-off is active; updateProgress
     * resets it to 0 once the delay has passed.
     */
    long mProgressUpdateTime;
    long mVolumeUpdateTime;
    /**
     * Latest reported state, written by the service poll or the remote reply. update() and
     * updateProgress() compare these fields with their displayed partners.
     */
    private boolean isPlayingService = true;
    private int lastMediaHashCodeService = -99;
    private long elapsedTimeService = 0;
    private long volumeService = 0;
    private long volumeServiceMax = 0;
    /**
     * One of "repeat", "repeatone" or "shuffle" when set locally. In remote mode it is the
     * server's mode string, and any value other than the last two shows the order button.
     */
    private String playModeString;
    boolean isMediaFavorite = false;
    WhistleRemotePlayback remotePlayback = WhistleRemotePlayback.getInstance();
    /**
     * Remote commands for play, pause, next and previous go through this interface, which points
     * at the same singleton as remotePlayback.
     */
    private WhistlePlayback playback = remotePlayback;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Touch listener for the album/lyric pager. Every gesture callback returns false or nothing,
     * so the detector reports touches as unhandled and the pager keeps its own swipe handling.
     */
    private final class DownTouchListener implements View.OnTouchListener {
        private GestureDetector mDetector;
        public DownTouchListener(Activity context) {
            GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener(){

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
                 */
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
                 */
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    return false;
                }

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
                 */
                public void onLongPress(MotionEvent e) {
                }

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
                 */
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    return false;
                }

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
                 */
                public void onShowPress(MotionEvent e) {
                }

                /* (non-Javadoc)
                 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
                 */
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
            };
            mDetector = new GestureDetector(context, listener);
        }

        /* (non-Javadoc)
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result tells the view whether this listener consumed the
            // event.
            return mDetector.onTouchEvent(event);
        }
    }

    /**
     * Wires up three groups of views: the control buttons found in the activity layout, the
     * progress and volume panels inflated into the switch layout, and the album/lyric pager. It
     * then attaches a listener to each control.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        if(activity != null) {
            Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/iconfont.ttf");

            // These buttons are looked up through the activity rather than the fragment's own
            // view, so they must already be in the activity's hierarchy when this runs.
            viewGroup1 = (Button) activity.findViewById(R.id.play_view_group1);
            viewGroup2 = (Button) activity.findViewById(R.id.play_view_group2);
            playButton = (Button) activity.findViewById(R.id.play_button_play);
            pauseButton = (Button) activity.findViewById(R.id.play_button_pause);
            nextButton = (Button) activity.findViewById(R.id.play_button_next);
            previousButton = (Button) activity.findViewById(R.id.play_button_previous);
            repeatButton = (Button) activity.findViewById(R.id.play_button_order);
            repeatoneButton = (Button) activity.findViewById(R.id.play_button_repeat);
            shuffleButton = (Button) activity.findViewById(R.id.play_button_random);
            listButton = (Button) activity.findViewById(R.id.play_button_list);
            slidedownButton = (Button) activity.findViewById(R.id.play_button_slidedown);
            slidedownButtonBackground = (Button) activity.findViewById(R.id.play_button_slidedown_background);

            viewGroup1.setTypeface(font);
            viewGroup2.setTypeface(font);
            playButton.setTypeface(font);
            pauseButton.setTypeface(font);
            nextButton.setTypeface(font);
            previousButton.setTypeface(font);
            repeatButton.setTypeface(font);
            repeatoneButton.setTypeface(font);
            shuffleButton.setTypeface(font);
            listButton.setTypeface(font);
            slidedownButton.setTypeface(font);

            // Starts in the paused, in-order state: play and order buttons visible. updateProgress
            // later corrects this from the reported state.
            pauseButton.setVisibility(View.INVISIBLE);
            repeatoneButton.setVisibility(View.INVISIBLE);
            shuffleButton.setVisibility(View.INVISIBLE);
        }

        /*
        /* Progress bar
        /*
        */

        final Activity slideActivity = getActivity();

        if(slideActivity != null) {
            Typeface font = Typeface.createFromAsset(slideActivity.getAssets(), "fonts/iconfont.ttf");

            LayoutInflater inflater = (LayoutInflater) slideActivity.getSystemService
                    (slideActivity.LAYOUT_INFLATER_SERVICE);

            // The switch layout holds two panels whose order matters: the progress panel is added
            // first as item 0 and the volume panel second as item 1. The switch buttons below
            // select them by those indexes.
            switchLayout = (SwitchLayout) slideActivity.findViewById(R.id.play_switch_layout);

            // Progress Bar
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(
                    R.layout.progress_control_fragment, null);

            progressSeekBar = (ArcSeekBar)itemView.findViewById(R.id.play_progress_bar);
            mDiscAlbumView = (ScrollDiscView)itemView.findViewById(R.id.play_disc_album_art);
            discViewForProgress = (SimpleDraweeView)itemView.findViewById(R.id.play_disk_view_for_progress);
            favoriteButton = (Button)itemView.findViewById(R.id.play_favorite_button);
            volumeSwitchButton = (Button)itemView.findViewById(R.id.play_switch_to_volume);
            titleText = (MarqueeTextView)itemView.findViewById(R.id.play_title);
            artistText = (TextView)itemView.findViewById(R.id.play_singer);
            durationElapseText = (TextView)itemView.findViewById(R.id.play_duration);

            favoriteButton.setTypeface(font);
            volumeSwitchButton.setTypeface(font);

            switchLayout.addItem(itemView);

            // Volume Bar
            RelativeLayout volumeView = (RelativeLayout)inflater.inflate(
                    R.layout.volume_control_layout, null);

            volumeSeekBar = (ArcSeekBar)volumeView.findViewById(R.id.play_volume_bar);
            // Volume is handled as a 0 to 100 percentage on the bar; updateProgress scales it to
            // and from the service's own maximum.
            volumeSeekBar.setMax(100);
            discViewForVolume = (SimpleDraweeView)volumeView.findViewById(R.id.play_disk_view_for_volume);
            volumeText = (TextView)volumeView.findViewById(R.id.play_volume);
            progressSwitchButton = (Button)volumeView.findViewById(R.id.play_switch_to_progress);

            progressSwitchButton.setTypeface(font);

            switchLayout.addItem(volumeView);

            switchLayout.setOnSwitchListener(new SwitchLayout.OnLayoutSwitchListener() {
                public void onSwitchChange(int newLayoutIndex) {}
            });
        }

        /*
        /* On Click Listener for play, pause, previous, forward, favorite...
        /*
        */

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Play and pause share one handler, which chooses the action from the
                        // displayed play state rather than from the button pressed.
                        onPlayPauseClick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onPlayPauseClick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onPreviousClick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onNextClick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (listButton != null) {
            listButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlayListFragment fragment = new PlayListFragment();
                        // Shows the play list inside the bottom sheet container with that id in
                        // the activity.
                        fragment.show(getActivity().getSupportFragmentManager(), R.id.bottomsheet);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (slidedownButton != null) {
            slidedownButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Leaves the player screen the same way the system back key would.
                        getActivity().onBackPressed();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url;
                        // Remote favourites are identified by the media path from the status
                        // reply. The toggle direction comes from isMediaFavorite, which the next
                        // status poll refreshes.
                        if (WhistleApplication.remoteMode) {
                            url = mediaPath;
                            ArrayList<String> tmp = new ArrayList<String>();
                            tmp.add(url);
                            Log.i("AudioPlayerFragment", "favorite: url" +url);
                            if (isMediaFavorite)
                                WhistleRemotePlayback.getInstance().removeMediasFromList("favorite", tmp);
                            else
                                WhistleRemotePlayback.getInstance().addMediasToList("favorite", tmp);
                        } else {
                            // Local favourites are keyed by the current media URI. Posting a save
                            // event with status 200 informs other subscribers that the favourite
                            // list changed, as a remote save would.
                            url = mService.getCurrentMediaWrapper().getUri().toString();
                            ArrayList<String> tmp = new ArrayList<String>();
                            tmp.add(url);
                            Log.i("AudioPlayerFragment", "favorite: url" +url);
                            if (isMediaFavorite)
                                MediaListUtil.remove("favorite", tmp);
                            else
                                MediaListUtil.add("favorite", tmp);
                            EventBus.getDefault().post(new HttpResponseMediaListSaveEvent(0,200));
                        }
                        // Only runs update(); the heart colour changes on the next updateProgress,
                        // which re-reads whether the media is in the favourite list.
                        update();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // The three mode buttons overlap and only one is visible at a time, so tapping cycles
        // order, then repeat one, then shuffle, then order. Each handler does nothing while
        // mService is null, even in remote mode.
        if (repeatButton != null && repeatoneButton != null && shuffleButton != null) {
            repeatButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mService != null) {
                        if (WhistleApplication.remoteMode) { // remote control
                            // Remote mode numbers are 0 for order, 1 for repeat one and 2 for
                            // shuffle. Buttons are not changed here; they follow the next status
                            // poll through playModeString.
                            remotePlayback.setMode(1);
                        } else { // local control
                            try {
                                // Shuffle is toggled rather than set, so the current state is
                                // checked first to make sure the call turns it off.
                                if(mService.isShuffling()){
                                    // will set shuffle mode off
                                    mService.shuffle();
                                }

                                // set to repeat one mode
                                mService.setRepeatType(PlaybackService.REPEAT_ONE);

                                // Local mode updates the buttons at once instead of waiting for
                                // the next poll.
                                repeatButton.setVisibility(View.INVISIBLE);
                                repeatoneButton.setVisibility(View.VISIBLE);
                                shuffleButton.setVisibility(View.INVISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });

            repeatoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        if (WhistleApplication.remoteMode){
                            remotePlayback.setMode(2);
                        } else {
                            try {
                                // Turn repeat off
                                mService.setRepeatType(PlaybackService.REPEAT_NONE);

                                // Then set shuffle mode on
                                if (!mService.isShuffling()) {
                                    // Only toggled when off, so a shuffle that is already running
                                    // is not switched off.
                                    mService.shuffle();
                                }

                                repeatButton.setVisibility(View.INVISIBLE);
                                repeatoneButton.setVisibility(View.INVISIBLE);
                                shuffleButton.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });

            shuffleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        if (WhistleApplication.remoteMode){
                            remotePlayback.setMode(0);
                        } else {
                            try {

                                if (mService.isShuffling()) {
                                    // will set shuffle mode off
                                    mService.shuffle();
                                }

                                // Back to order mode: shuffle off and REPEAT_ALL. Remote mode
                                // sends 0 for this.
                                mService.setRepeatType(PlaybackService.REPEAT_ALL);

                                repeatButton.setVisibility(View.VISIBLE);
                                repeatoneButton.setVisibility(View.INVISIBLE);
                                shuffleButton.setVisibility(View.INVISIBLE);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        if (progressSwitchButton != null) {
            progressSwitchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchLayout.setCurrentItem(0); // Switch to progress layout
                }
            });
        }

        if (volumeSwitchButton != null) {
            volumeSwitchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchLayout.setCurrentItem(1); // Switch to volume layout
                }
            });
        }

        if (progressSeekBar != null) {
            // Acts only when the finger lifts, so a drag sends one seek instead of many.
            progressSeekBar.seekBarChangeListener = new OnArcSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(ArcSeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    if (WhistleApplication.remoteMode) {// remote control
                        // Remote seeks are sent as a percentage string with an "f" suffix; for
                        // example progress 60000 of max 240000 gives "25.0f".
                        float percent = (float)progress / (float)seekBar.getMax() * 100;
                        WhistleRemotePlayback.getInstance().setProgress(percent + "f");
                    } else {
                        // local control
                        long time = (long)((1 - ((double)seekBar.getMax() - (double)progress) / (double)seekBar.getMax()) * mService.getLength());
                        mService.setTime(time);
                    }
                    // Starts the hold-off so the next polls, which may still report the old
                    // position, do not pull the bar back.
                    mProgressUpdateTime = System.currentTimeMillis();  // hold off progress bar updates for a while after seeking
                }
            };
        }

        if (volumeSeekBar != null) {
            volumeSeekBar.seekBarChangeListener = new OnArcSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(ArcSeekBar seekBar) {
                    Log.w("ArcSeekBar", "on stop tracking touch");
                    int volume = seekBar.getProgress();
                    // First release above 60 is clamped to 60 and sets the flag; a second release
                    // above 60 while the flag is set is applied as is. For example 80 gives 60,
                    // then 80 again gives 80.
                    if(volume > 60) {
                        if(!mVolumeOverProtected) {
                            mVolumeOverProtected = true;
                            seekBar.startAutoSetProgress();
                            volume = 60;
                        }
                    } else
                        mVolumeOverProtected = false;
                    if (WhistleApplication.remoteMode) {// remote control
                        WhistleRemotePlayback.getInstance().setVolume(volume);
                    } else { // local control
                        mService.setVolume(volume);
                    }
                    mVolumeUpdateTime = System.currentTimeMillis();
                    // Shows the value actually sent, so a clamped release reads "60%" even if the
                    // bar briefly showed more.
                    volumeText.setText(volume == 0 ? getString(R.string.mute) : volume + "%");
                }
            };
        }

        /*
        /* Lyric display
        /*
        */
        final Activity activity_art_lyric = getActivity();
        if(activity_art_lyric != null) {
            artLyricPage = (ViewPager) activity_art_lyric.findViewById(R.id.art_lyric_pager);

            LayoutInflater inflater = activity_art_lyric.getLayoutInflater();
            mAlbumLayout = (RelativeLayout)inflater.inflate(R.layout.view_pager_albumart, null);
            albumArtView = (SimpleDraweeView) mAlbumLayout.findViewById(R.id.viewpager_album_art);
            // A downward swipe on the album art closes the player like the slide-down button.
            albumArtView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
                public void onSwipeBottom() {
                    super.onSwipeBottom();
                    getActivity().onBackPressed();
                }
            });
            if(albumArtView == null) {
                Log.w("AudioPlayerFragment", "Cannot find viewpager_album_art");
            } else {
                RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.view_pager_lyric, null);
                lyricViewPager = (RelativeLayout) itemView.findViewById(R.id.viewpager_lyric);
                scrollView = (ScrollView) itemView.findViewById(R.id.viewpager_lyric_scroll);
                LyricTextView lyric = (LyricTextView) itemView.findViewById(R.id.viewpager_lyric_content);
                LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.lyric_status);
                // The lyric page views are inflated once and held in fields; the pager adapter
                // adds these same instances instead of inflating new ones.
                mLrcView = new LrcView(activity_art_lyric, scrollView, lyric, linearLayout);

                // An adapter is created only if the pager has none, because the pager lives in the
                // activity and can outlast a view recreation of this fragment.
                if (artLyricPage.getAdapter() == null)
                    artLyricPage.setAdapter(new ArtLyricPageViewAdapter(this));

                // Setup ViewPager listeners for switching layout
                artLyricPage.addOnPageChangeListener(new ViewPagerChangeListener(this));
                // Each view creation adds another page change listener to the same pager.
                artLyricPage.setOnTouchListener(new DownTouchListener(getActivity()));
            }
        }
    }

    /**
     * Keeps the disc view, lyrics and page indicator in step with the album/lyric pager.
     */
    private final class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        private AudioPlayerFragment fragment;

        public ViewPagerChangeListener(AudioPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the page index and fractional offset so the disc view can follow the swipe as
            // it happens.
            mDiscAlbumView.updateOffset(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Starts the downloader chain at index 0; the result comes back through
            // mDownloadHandler, which checks that the media has not changed meanwhile.
            if(mService.hasMedia())
                AudioPlayerContainerActivity.lrcDownloaderList.get(0).downloadByMusicInfo(
                        mediaTitle, mediaArtist);
            this.fragment.setViewGroup(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the lyric result handler while visible; onPause unregisters it so results are
        // not delivered to a paused screen.
        AudioPlayerContainerActivity.setLrcDownloaderHandler(mDownloadHandler);
        setViewGroup(artLyricPage.getCurrentItem());
        // The service is fetched again on each resume, so the local paths use whatever service is
        // running now.
        mService = PlaybackService.getService();
        startPeriodicUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_player, container, false);

        this.blurBackgroundImageView = (SimpleDraweeView)v.findViewById(R.id.blurBackgroundImageView);
        this.blurView = (BlurringView)v.findViewById(R.id.blurView);
        // The blurring view draws a blurred copy of the background image view, so setting art on
        // that image view changes the blurred backdrop.
        this.blurView.setBlurredView(blurBackgroundImageView);

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        bottomSheetLayout = (BottomSheetLayout) v.findViewById(R.id.bottomsheet);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove any user interaction callbacks
        getView().cancelLongPress();
        mDiscAlbumView.stopRotate(true);
        AudioPlayerContainerActivity.setLrcDownloaderHandler(null);
        try {
            updateHandler.wait();
        }catch (Exception ex) {
        }
        // Clearing the handler ends the once-a-second polling loop; onResume starts a new one.
        updateHandler = null;
    }

    public void update() {
        update(false);
    }

    /**
     * In local mode pulls media details from the service and returns early if there is no service
     * or no current media. In remote mode it uses the fields already filled by
     * RemoteStatusHandler. Title, art and lyrics are redrawn only when the media identity changed
     * or songChanged is true, and the play controls only when the play state changed or
     * songChanged is true.
     */
    private void update(boolean songChanged) {
        final Activity activity = getActivity();
        if (activity != null) {
            Log.i("AudioPlayerFragment", "Audioplayer update:");
            if(WhistleApplication.remoteMode) {
            } else {
                if(mService == null)
                    return;
                if (!mService.hasMedia())
                    return;
                // The wrapper's hash stands for the current media; a different wrapper counts as a
                // new song even if the title is the same.
                lastMediaHashCodeService = mService.getCurrentMediaWrapper().hashCode();
                mediaTitle = mService.getTitle();
                mediaArtist = mService.getArtist();
                mediaArtUrl = mService.getCoverPath();
                mediaPath = mService.getCurrentMediaWrapper().getUri().toString();
                isPlayingService = mService.isPlaying();
            }
            // Favourites are offered only for local file URIs; streams and other schemes hide the
            // button.
            if (mediaPath != null) {
                if (mediaPath.startsWith("file://")) {
                    favoriteButton.setVisibility(View.VISIBLE);
                } else {
                    favoriteButton.setVisibility(View.INVISIBLE);
                }
            }

            // Update media title and artist
            if(lastMediaHashCode != lastMediaHashCodeService || songChanged) {
                // Recording the identity first means later ticks for the same media skip this
                // block.
                lastMediaHashCode = lastMediaHashCodeService;
                titleText.setText(this.mediaTitle.toUpperCase());
                artistText.setText(this.mediaArtist);
                // Update album art
                if(this.mediaArtUrl != null) {
                    this.albumArtView.setImageURI(Uri.parse(mediaArtUrl));
                    this.mDiscAlbumView.setImageURI(Uri.parse(mediaArtUrl));

                    this.blurBackgroundImageView.setImageURI(Uri.parse(mediaArtUrl));
                    this.blurView.invalidate();
                }

                // Shows any lyric the view can already find for this song, then starts the
                // downloader chain at index 0; the result arrives in mDownloadHandler.
                mLrcView.loadLrc(mediaTitle, mediaArtist);

                AudioPlayerContainerActivity.lrcDownloaderList.get(0).downloadByMusicInfo(mediaTitle, mediaArtist);
            }
            // The disc rotates while playing; stopRotate is called with false here and with true
            // in stopUpdate and onPause.
            if(isPlaying != isPlayingService || songChanged) {
                isPlaying = isPlayingService;
                /* Play/Pause */
                if(isPlaying) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    mDiscAlbumView.startRotate();
                } else {
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    mDiscAlbumView.stopRotate(false);
                }
            }
        }
    }

    /**
     * Refreshes time, volume, mode, favourite colour and, in remote mode, the play buttons. The
     * local path reads these values from the service, while the remote path uses those parsed from
     * the last reply. Everything except volume is skipped while the media length is 0.
     */
    @Override
    public void updateProgress() {
        Activity activity = getActivity();
        if (activity != null) {
            Log.i("AudioPlayerFragment", "Audioplayer updateProgress:");
            if(WhistleApplication.remoteMode) {
            } else {
                if(mService == null)
                    return;
                // Time and length come from the service in milliseconds, matching the remote path
                // after its conversion.
                elapsedTimeService = mService.getTime();
                mediaLength = mService.getLength();
                volumeService = mService.getCurrentVolume();
                volumeServiceMax = mService.getMaxVolume();
                isMediaFavorite = MediaListUtil.isInMediaList("favorite", mService.getCurrentMediaLocation());
                // "repeat" is the fallback. Shuffle takes precedence over REPEAT_ONE, and any
                // other repeat type also shows as "repeat". These strings match the cases of the
                // mode switch below.
                playModeString = "repeat";
                if(mService.isShuffling()){
                    playModeString = "shuffle";
                } else if (mService.getRepeatType() == PlaybackService.REPEAT_ONE) {
                    playModeString = "repeatone";
                }
            }

            /* Update volume bar progress */
            boolean update_volume = true;
            // After a user volume change, polled values are ignored until the delay has passed;
            // the first poll after that clears the marker and redraws.
            if ( mVolumeUpdateTime > 0) {
                update_volume = false;
                if ( System.currentTimeMillis() - mVolumeUpdateTime  > mVolumeUpdateDelay) {
                    mVolumeUpdateTime = 0;
                    update_volume = true;
                }
            }
            if ( update_volume ){
                // Redraws only when the bar, scaled to the service range, differs from the service
                // volume. For example, with max 200, volume 100 and bar 40: 40*200/100 = 80
                // differs from 100, so the bar becomes 100*100/200 = 50 and the text "50%". A max
                // of 0 skips this, avoiding division by zero.
                if (volumeServiceMax > 0 && (int)(volumeSeekBar.getProgress() * volumeServiceMax / 100.0) != (int)volumeService) {
                    long volume = volumeService * 100 / volumeServiceMax;
                    volumeText.setText(volume == 0 ? getString(R.string.mute) : volume + "%");
                    volumeSeekBar.setProgress((int)volume);
                }
            }

            if(mediaLength > 0) {
                durationElapseText.setText(Strings.millisToString(elapsedTimeService) + "/" +Strings.millisToString(mediaLength));

                // update mode
                switch (playModeString) {
                    // Covers "repeat" and any unrecognised mode string, showing the order button.
                    default:
                        repeatButton.setVisibility(View.VISIBLE);
                        repeatoneButton.setVisibility(View.INVISIBLE);
                        shuffleButton.setVisibility(View.INVISIBLE);
                        break;
                    case "repeatone":
                        repeatButton.setVisibility(View.INVISIBLE);
                        repeatoneButton.setVisibility(View.VISIBLE);
                        shuffleButton.setVisibility(View.INVISIBLE);
                        break;
                    case "shuffle":
                        repeatButton.setVisibility(View.INVISIBLE);
                        repeatoneButton.setVisibility(View.INVISIBLE);
                        shuffleButton.setVisibility(View.VISIBLE);
                        break;
                }

                /* Update progress bar */
                progressSeekBar.setMax((int)mediaLength);
                // The bar's maximum is the media length in milliseconds, so progress is the
                // elapsed time directly. After a seek the polled time is ignored until the delay
                // passes; in remote mode with 3500 ms that is about the fourth poll.
                boolean update_progress = true;
                if ( mProgressUpdateTime > 0) {
                    update_progress = false;
                    if ( System.currentTimeMillis() - mProgressUpdateTime  > mProgressUpdateDelay) {
                        elapsedTime = elapsedTimeService;
                        mProgressUpdateTime = 0;
                        update_progress = true;
                    }
                }
                if ( update_progress){
                    progressSeekBar.setProgress(elapsedTimeService);
                    // Lyrics follow playback only while the lyric page (index 1) is showing.
                    if (artLyricPage.getCurrentItem() != 0) {
                        mLrcView.updateProgress((int)elapsedTimeService);
                    }
                }

                // update play/pause button
                if(WhistleApplication.remoteMode) {
                    // Local mode sets these buttons in update() on each play state change; in
                    // remote mode they are also redrawn here from the displayed state on every
                    // tick.
                    if(isPlaying) {
                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                    } else {
                        pauseButton.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
                // update favorite button
                if(isMediaFavorite) {
                    favoriteButton.setTextColor(Color.RED);
                } else {
                    favoriteButton.setTextColor(Color.WHITE);
                }
                // Publishes the displayed play state to a static field other code can read.
                WhistleApplication.isPlaying = isPlaying;
            }
        }
    }

    @Override
    public void
    afterTextChanged(Editable arg0) {}

    @Override
    public void
    beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void
    onClick(View v) {

    }

    @Override
    public void
    onMediaPlayerEvent(MediaPlayer.Event event) {}

    @Override
    public void onMediaEvent(Media.Event event) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Decides from the displayed play state, which may lag the real player by up to one poll.
     */
    public void onPlayPauseClick() {
        if (WhistleApplication.remoteMode) {
            if (isPlaying) {
                playback.pause();
            } else {
                playback.play();
            }
        } else {
            if (mService != null) {
                if (isPlaying) {
                    mService.pause();
                } else {
                    mService.play();
                }
            }
        }
    }

    /**
     * Locally, a Snackbar tells the user there is no next track instead of wrapping; remote mode
     * always sends next and leaves that to the server.
     */
    public void onNextClick() {
        if (WhistleApplication.remoteMode) {
            playback.next();
        } else {
            if(mService != null) {
                if(mService.hasNext())
                    mService.forceNext();
                else
                    Snackbar.make(getView(), R.string.lastsong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors onNextClick for the previous track, with a Snackbar at the first song in local mode.
     */
    public void
    onPreviousClick() {
        if (WhistleApplication.remoteMode) {
            playback.previous();
        } else {
            if(mService != null) {
                if(mService.hasPrevious())
                    mService.forcePrevious();
                else
                    Snackbar.make(getView(), R.string.firstsong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives lyric download results. Each message carries the index of the downloader that sent
     * it plus the title and artist it was for. what 0 means done and what 1 means that downloader
     * failed. Failures pass the request to the next downloader in the list.
     */
    private Handler mDownloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int index = bundle.getInt("index");
            String title = bundle.getString("title");
            String artist = bundle.getString("artist");

            Log.v("AudioPlayerFragment", "received message:" + msg + " index:" + index + " title:" + title + " artist:" + artist);

            // Results for a song that is no longer displayed are dropped, so a slow download
            // cannot load lyrics over a newer track.
            if (!title.equals(mediaTitle) || !artist.equals(mediaArtist)) {
                Log.v("AudioPlayerFragment", "title not equal, quit. Title:" + mediaTitle + " artist:" + mediaArtist);
                return;
            }


            switch (msg.what)
            {
                case 0: // download finished
                    if (mLrcView != null)
                        mLrcView.loadLrc(title, artist);
                    break;
                case 1: // this downloader failed, try the next one
                    // Tries the next downloader while one remains; for example with 3 downloaders
                    // a failure from index 1 tries index 2, and a failure from index 2 marks the
                    // song as having no lyric.
                    if (index < AudioPlayerContainerActivity.lrcDownloaderList.size() - 1)
                        AudioPlayerContainerActivity.lrcDownloaderList.get(index + 1).downloadByMusicInfo(title, artist);
                    else if (mLrcView != null)
                        mLrcView.setNoLrc();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Refreshes without forcing, so a reconnect redraws only what changed since the last update.
     */
    @Override
    public void onConnected(PlaybackService service) {
        super.onConnected(service);
        update(false);
    }

    /**
     * Unregisters this fragment from the service's callbacks before the base class stops.
     */
    @Override
    public void onStop() {
        if(mService != null)
            mService.removeCallback(this);
        super.onStop();
    }

    /**
     * The base call is skipped when the fragment is not attached to a fragment manager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(getFragmentManager() != null)
            super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Serves two fixed pages from views created in onViewCreated: the album art layout at position
     * 0 and the lyric layout at position 1.
     */
    private final class ArtLyricPageViewAdapter extends PagerAdapter {

        private AudioPlayerFragment fragment;

        public ArtLyricPageViewAdapter(AudioPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Any position other than 0 or 1 returns null, which getCount() of 2 keeps from
            // happening.
            View retView = null;
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService
                    (fragment.getActivity().LAYOUT_INFLATER_SERVICE);

            switch(position) {
                case 0 /* First viewpager */:
                    container.addView(this.fragment.mAlbumLayout);
                    retView = this.fragment.mAlbumLayout;
                    break;
                case 1 /* Second viewpager */:
                    container.addView(this.fragment.lyricViewPager);
                    retView = this.fragment.lyricViewPager;
                    break;
            }
            return retView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so plain equality
            // identifies it.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; the fragment's fields keep it so instantiateItem can add
            // the same instance again.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Highlights the indicator for the current pager page: index 0 greys the first indicator and
     * darkens the second, index 1 does the opposite, and other indexes leave the colours alone.
     */
    public void setViewGroup(int index) {
        switch(index) {
            case 0:
                viewGroup1.setTextColor(getResources().getColor(R.color.grey));
                viewGroup2.setTextColor(getResources().getColor(R.color.dark));
                break;
            case 1:
                viewGroup1.setTextColor(getResources().getColor(R.color.dark));
                viewGroup2.setTextColor(getResources().getColor(R.color.grey));
                break;
        }
    }
}
