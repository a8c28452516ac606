/*
 * A mini player bar that shows the current track and a play/pause button. It drives the local
 * PlaybackService, or the remote playback singleton when WhistleApplication.remoteMode is set. On
 * resume it refreshes once and, outside FrontpageActivity, starts a one-second loop that messages
 * UpdateHandler. In local mode each tick reads the service directly. In remote mode each tick
 * requests status, and RemoteStatusHandler copies the reply into the *Service fields and then
 * calls update. update compares those fields with the values last shown and touches the switcher
 * or button icon only when they differ.
 */
package org.videolan.vlc.gui.audio;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fm.whistle.FrontpageActivity;
import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;
import fm.whistle.WhistlePlayback;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.remote.R;

import org.json.JSONObject;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.gui.AudioPlayerContainerActivity;
import org.videolan.vlc.gui.PlaybackServiceFragment;
import org.videolan.vlc.gui.helpers.UiTools;
import org.videolan.vlc.gui.view.AudioMediaSwitcher;
import org.videolan.vlc.gui.view.HeaderMediaSwitcher;

public final class AudioPlayerBarFragment extends PlaybackServiceFragment implements TextWatcher, View.OnClickListener, PlaybackService.Callback {
    private ImageButton mHeaderPlayPause;
    private ImageButton mHeaderNext;

    private HeaderMediaSwitcher mHeaderMediaSwitcher;
    private boolean mPlaylistSwitchVisible;
    private boolean mHeaderTimeVisible;

    private boolean mHeaderPlayPauseVisible;



    private LinearLayout mHeader;
    private TextView mHeaderTime;

    private TextView mLength;


    private boolean mProgressBarVisible;
    private ProgressBar mProgressBar;

    private boolean mSearchVisible;
    private boolean mAdvFuncVisible;


    private boolean mVolumeOverProtected = false;
    private int mProgressUpdateDelay = WhistleApplication.remoteMode ? 3500 : 100;
    private int mVolumeUpdateDelay = WhistleApplication.remoteMode ? 3500 : 100;
    private boolean isVolumeChanged = false;
    private boolean isProgressChanged = false;



    private String mediaTitle = "";
    private String mediaArtist = "";
    private String mediaArtUrl = null;
    private String mediaPath = "";
    private long mediaLength = 0;
    private long volume = 0;
    /**
     * Set from the service in local mode and from the status reply in remote mode; decides whether
     * the play/pause button is visible.
     */
    boolean hasMedia;
    private boolean isPlaying = false;
    private long elapsedTime = 0;
    /**
     * Hash of the media last shown in the header. lastMediaHashCodeService also starts at -99, so
     * no header refresh happens until a source sets a real hash.
     */
    private int lastMediaHashCode = -99;



    private int mLastTime = -1;
    private int mLastLyricLineIndex = -1;


    private boolean mShowRemainingTime = false;


    private boolean mPreviewingSeek = false;

    private Handler mHandler = new Handler();
    private UpdateHandler updateHandler;

    AudioPlayerContainerActivity activity;
    /**
     * Newest state read from the service or the remote reply. isPlayingService starts true while
     * isPlaying starts false, so in remote mode the first update before any reply switches the
     * button to the pause icon.
     */
    private boolean isPlayingService = true;
    private int lastMediaHashCodeService = -99;
    private long elapsedTimeService = 0;
    private long volumeService = 0;
    private boolean isMediaFavorite = false;
    private WhistleRemotePlayback remotePlayback  = WhistleRemotePlayback.getInstance();
    /**
     * Play, pause, next and previous go through this object in remote mode.
     */
    private WhistlePlayback playback = remotePlayback;
    private String playModeString;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so onActivityCreated can show the player.
        activity = (AudioPlayerContainerActivity)getActivity();

    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity != null) {
            activity.showAudioPlayer();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reads the current service from the static accessor so the update in startPeriodicUpdate
        // can use it at once.
        mService = PlaybackService.getService();
        startPeriodicUpdate();
    }
    public final void startPeriodicUpdate() {
        update();
        // Inside FrontpageActivity only the single update above runs; no loop starts.
        if(!getActivity().getClass().equals(FrontpageActivity.class)) {
            // A non-null updateHandler means a loop is already running, so it is not started
            // twice.
            if (updateHandler == null) {
                updateHandler = new UpdateHandler();
                updateHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // The runnable checks the field on each tick. Once it is null, the pending
                        // run does nothing and stops reposting, which ends the loop.
                        if (updateHandler != null) {
                            // handleMessage ignores the what value, so 1 only marks the message.
                            updateHandler.sendEmptyMessage(1);
                            updateHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }
        }
    }
    public final void stopPeriodicUpdate() {
        updateHandler = null;
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_player_bar, container, false);

        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);

        mHeaderMediaSwitcher = (HeaderMediaSwitcher) v.findViewById(R.id.audio_media_switcher);
        mHeaderMediaSwitcher.setAudioMediaSwitcherListener(mHeaderMediaSwitcherListener);
        mHeader = (LinearLayout) v.findViewById(R.id.header);
        mHeaderTime = (TextView) v.findViewById(R.id.header_time);

        mLength = (TextView) v.findViewById(R.id.length);


        mHeaderPlayPause = (ImageButton) v.findViewById(R.id.header_play_pause);
        mHeaderNext = (ImageButton) v.findViewById(R.id.header_next);


        // Initial state: play/pause shown, next button and time hidden.
        mAdvFuncVisible = false;
        mPlaylistSwitchVisible = false;
        mSearchVisible = false;
        mHeaderPlayPauseVisible = true;
        mProgressBarVisible = false;
        mHeaderTimeVisible = true;
        mHeaderPlayPause.setVisibility(mHeaderPlayPauseVisible ? View.VISIBLE : View.INVISIBLE);
        mHeaderNext.setVisibility(View.GONE);
        mHeaderTime.setVisibility(View.GONE);


        /* Tap toggles play/pause, long press stops playback. */

        mHeaderPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onPlayPauseClick();
            }
        });
        mHeaderPlayPause.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                onStopClick();
                return true;
            }
        });

        mHeaderNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onNextClick();
            }
        });


        // Hardware volume keys control the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return v;
    }

    @Override
    public final void onPause() {
        super.onPause();
        getView().cancelLongPress();

        try {
        updateHandler.wait();
        }catch (Exception ex)
        {}
        // Clearing the field stops the one-second loop, because its runnable checks it before
        // reposting.
        updateHandler = null;
    }


    @Override
    public final void update() {
        // Ticks and status replies can arrive after detaching; returning here avoids touching
        // views with no activity.
        if(getActivity() == null)
            return;
        Log.i("AudioPlayerBarFragment", "Audioplayerbar update:");
        // Remote mode skips this block because RemoteStatusHandler has already filled the *Service
        // fields.
        if (!WhistleApplication.remoteMode) {
            //update header
            if (mService == null) return;
            hasMedia = mService.hasMedia();
            // With no media the button is hidden and the rest is skipped, so the header keeps its
            // last track.
            if (!mService.hasMedia()) {
                mHeaderPlayPause.setVisibility(View.INVISIBLE);
                return;
            }
            mHeaderPlayPause.setVisibility(View.VISIBLE);
            // The current media wrapper's hash identifies the track; a new value refreshes the
            // header below.
            lastMediaHashCodeService = mService.getCurrentMediaWrapper().hashCode();
            mediaTitle = mService.getTitle();
            mediaArtist = mService.getArtist();
            mediaArtUrl = mService.getCoverPath();
            isPlayingService = mService.isPlaying();
        }

        if(hasMedia) mHeaderPlayPause.setVisibility(View.VISIBLE);
        else mHeaderPlayPause.setVisibility(View.INVISIBLE);
        // The header is redrawn only on a track change, not on every tick.
        if(lastMediaHashCode != lastMediaHashCodeService) {
            lastMediaHashCode = lastMediaHashCodeService;
            if (!WhistleApplication.remoteMode) {
                mHeaderMediaSwitcher.updateMedia(mService);
            } else {
                mHeaderMediaSwitcher.updateRemote(mediaTitle, mediaArtist, mediaArtUrl);
            }
        }

        // Icon and description change only when the playing state flips, so repeated ticks do no
        // view work.
        if(isPlaying != isPlayingService) {
            isPlaying = isPlayingService;

            final FragmentActivity act = getActivity();
            if (isPlaying) {
                mHeaderPlayPause.setImageResource(UiTools.getResourceFromAttribute(act, R.attr.ic_pause));
                mHeaderPlayPause.setContentDescription(getString(R.string.pause));
            }
            else {
                mHeaderPlayPause.setImageResource(UiTools.getResourceFromAttribute(act, R.attr.ic_play));
                mHeaderPlayPause.setContentDescription(getString(R.string.play));
            }
        }
    }

    @Override
    public final void updateProgress() {
    }

    @Override
    public final void onMediaEvent(Media.Event event) {
    }

    @Override
    public final void onMediaPlayerEvent(MediaPlayer.Event event) {
    }

    /**
     * Acts on the cached isPlaying. In remote mode that may be up to one polling tick old, so a
     * tap reflects the state last shown.
     */
    public final void onPlayPauseClick() {
        if(WhistleApplication.remoteMode)
        {
            if (isPlaying) playback.pause();
            else playback.play();
        }else {
            if (mService == null) return;

            if (isPlaying) mService.pause();
            else mService.play();
        }
    }

    /**
     * Stop, reached by long press, acts only on the local service; there is no remote branch.
     */
    public final void onStopClick() {
        if (mService == null) return;
        mService.stop();
    }

    /**
     * In local mode at the last track a Snackbar says so instead of advancing; remote mode always
     * sends next.
     */
    public final void onNextClick() {
        if(WhistleApplication.remoteMode)
        {
            playback.next();
        }else {
            if (mService == null) return;

            if(mService.hasNext())
                mService.next();
            else
                Snackbar.make(getView(), R.string.lastsong, Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows or hides the whole header row, for example with View.GONE.
     */
    public final void setHeaderVisibility(int visibility) {
        mHeader.setVisibility(visibility);
    }

    @Override
    public final void onClick(View v) {

    }


    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    /**
     * Handles swipes on the header switcher; in remote mode they go to the remote player and never
     * to the service.
     */
    private final AudioMediaSwitcher.AudioMediaSwitcherListener mHeaderMediaSwitcherListener = new AudioMediaSwitcher.AudioMediaSwitcherListener() {
        @Override
        public final void onMediaSwitched(int direction) {
            // in remote mode the remote player switches, as onNextClick has it
            if (WhistleApplication.remoteMode) {
                if (direction == PREVIOUS_MEDIA)
                    playback.previous();
                else if (direction == NEXT_MEDIA)
                    playback.next();
                return;
            }
            if (mService == null) return;

            // Other values are ignored.
            if (direction == PREVIOUS_MEDIA)
                mService.previous();
            else if (direction == NEXT_MEDIA)
                mService.next();
        }
        // A tap on the header slides the full audio player up in the container activity.
        @Override
        public final void onTouchClick() {
            ((AudioPlayerContainerActivity)getActivity()).slideUpAudioPlayer();
        }
    };

    /**
     * Same shape as the header listener but drives only the local service, with no remote branch.
     */
    private final AudioMediaSwitcher.AudioMediaSwitcherListener mCoverMediaSwitcherListener = new AudioMediaSwitcher.AudioMediaSwitcherListener() {
        @Override
        public final void onMediaSwitched(int direction) {
            if (mService == null) return;

            if (direction == PREVIOUS_MEDIA)
                mService.previous();
            else if (direction == NEXT_MEDIA)
                mService.next();
        }
        @Override
        public final void onTouchClick() {}
    };


    /**
     * Refreshes as soon as the service connects, without waiting for the next tick.
     */
    @Override
    public final void onConnected(PlaybackService service) {
        super.onConnected(service);
        update();
    }

    @Override
    public final void onStop() {
        // Removes this fragment from the service callbacks before stopping.
        if (mService != null)
            mService.removeCallback(this);
        super.onStop();
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        // Passes the hint on only while the fragment is attached to a FragmentManager.
        if (getFragmentManager() != null) {
            super.setUserVisibleHint(isVisibleToUser);
        }
    }
    /**
     * Reads a status reply shaped like {"result": {"item": {...}, "time": 12.5, "state":
     * "playing", "volume": 80, "favorite": true, "mode": ...}}. Times arrive in seconds and are
     * stored in milliseconds: 12.5 becomes 12500.
     */
    private final class RemoteStatusHandler extends JsonHttpResponseHandler {
        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // an error reply carries no result: the last status stays
            if (response.optJSONObject("result") == null) return;

            JSONObject item = response.optJSONObject("result").optJSONObject("item");
            // A reply with no item means nothing is playing; reading from an empty object gives
            // empty strings and zero values.
            hasMedia = item != null;
            // Nothing playing: read the fields from an empty object
            if (item == null) item = new JSONObject();
            mediaTitle  = item.optString("title");
            mediaArtist = item.optString("artist");
            mediaPath   = item.optString("path");
            // optString returns an empty string when arturl is absent, so the URL is then the base
            // URL alone.
            mediaArtUrl = WhistleApplication.remoteBaseURL + item.optString("arturl");
            // Artist plus title stands in for the track identity: artist "A" and title "B" hash as
            // "AB". Two tracks with the same pair therefore do not refresh the header.
            lastMediaHashCodeService = (mediaArtist + mediaTitle).hashCode();
            // Duration 215.4 s becomes 215400 ms; a missing value gives 0.
            mediaLength = (long)(item.optDouble("duration", 0) * 1000);
            elapsedTimeService = (long)(response.optJSONObject("result").optDouble("time", 0) * 1000);
            isPlayingService = response.optJSONObject("result").optString("state").equals("playing");
            volumeService = response.optJSONObject("result").optLong("volume", 0);
            isMediaFavorite = response.optJSONObject("result").optBoolean("favorite");
            playModeString = response.optJSONObject("result").optString("mode");
            // Pushes the copied fields to the views on the handler's thread.
            update();
            updateProgress();
        }
    }
    /**
     * Created in startPeriodicUpdate from onResume, so it is bound to the main looper and
     * handleMessage runs there. Remote ticks start an asynchronous status request; local ticks
     * refresh directly.
     */
    final class UpdateHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(WhistleApplication.remoteMode) {
                WhistleRemotePlayback.getInstance().getStatus(new RemoteStatusHandler());
            }
            else {
                update();
                updateProgress();
            }
        }
    }
}
