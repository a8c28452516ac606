package org.videolan.vlc.gui;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import fm.whistle.remote.R;
import fm.whistle.view.AudioPlayerFragment;

import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.BaseActivity;
import org.videolan.vlc.gui.audio.AudioPlayerBarFragment;
import org.videolan.vlc.util.lyric.BaiduLrcDownloader;
import org.videolan.vlc.util.lyric.LrcDownloader;
import org.videolan.vlc.util.lyric.QQLrcDownloader;

/**
 * Base of the screens that carry the players: the mini player bar (R.id.audio_player_bar) and
 * the full player in a panel (R.id.audio_player_panel) that slides up over the screen from the
 * bottom and back down. The layout of a subclass holds both containers; the players are put in
 * them by initAudioPlayerContainerActivity, after setContentView.
 */
public abstract class AudioPlayerContainerActivity extends BaseActivity {

    /**
     * The lyric sources in the order the player tries them; the index of each is the index its
     * messages carry (BaiduLrcDownloader 0, QQLrcDownloader 1).
     */
    public static final List<LrcDownloader> lrcDownloaderList = new ArrayList<LrcDownloader>();

    static {
        lrcDownloaderList.add(new BaiduLrcDownloader());
        lrcDownloaderList.add(new QQLrcDownloader());
    }

    protected AudioPlayerBarFragment mAudioPlayerBar;
    protected AudioPlayerFragment mAudioPlayer;
    private View mAudioPlayerBarContainer;
    private View mAudioPlayerPanel;
    private boolean mAudioPlayerUp = false;

    /**
     * The connection of this screen to the PlaybackService.
     */
    public abstract PlaybackServiceActivity.Helper getHelper();

    /**
     * Every downloader reports to this handler; null stops the reports.
     */
    public static void setLrcDownloaderHandler(Handler handler) {
        for (LrcDownloader downloader : lrcDownloaderList)
            downloader.setHandler(handler);
    }

    /**
     * Puts the mini player bar and the full player in their containers; the panel stays down
     * until slideUpAudioPlayer. Players already there (a recreated activity) are kept.
     */
    protected void initAudioPlayerContainerActivity() {
        mAudioPlayerBarContainer = findViewById(R.id.audio_player_bar);
        mAudioPlayerPanel = findViewById(R.id.audio_player_panel);
        mAudioPlayerPanel.setVisibility(View.INVISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        mAudioPlayerBar = (AudioPlayerBarFragment) fm.findFragmentById(R.id.audio_player_bar);
        mAudioPlayer = (AudioPlayerFragment) fm.findFragmentById(R.id.audio_player);
        if (mAudioPlayerBar == null)
            mAudioPlayerBar = new AudioPlayerBarFragment();
        if (mAudioPlayer == null)
            mAudioPlayer = new AudioPlayerFragment();
        if (!mAudioPlayerBar.isAdded() || !mAudioPlayer.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            if (!mAudioPlayerBar.isAdded())
                ft.add(R.id.audio_player_bar, mAudioPlayerBar);
            if (!mAudioPlayer.isAdded())
                ft.add(R.id.audio_player, mAudioPlayer);
            ft.commit();
        }
        mAudioPlayer.setUserVisibleHint(false);
    }

    /**
     * Shows the mini player bar (called by the bar once it is in place).
     */
    public void showAudioPlayer() {
        if (mAudioPlayerBarContainer != null)
            mAudioPlayerBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the full player up over the screen.
     */
    public void slideUpAudioPlayer() {
        if (mAudioPlayerPanel == null || mAudioPlayerUp)
            return;
        mAudioPlayerUp = true;
        mAudioPlayerPanel.animate().cancel();
        mAudioPlayerPanel.setTranslationY(panelDistance());
        mAudioPlayerPanel.setVisibility(View.VISIBLE);
        mAudioPlayerPanel.animate().translationY(0).setDuration(300);
        mAudioPlayer.setUserVisibleHint(true);
    }

    /**
     * Slides the full player down out of sight; false when it was not up.
     */
    public boolean slideDownAudioPlayer() {
        if (mAudioPlayerPanel == null || !mAudioPlayerUp)
            return false;
        mAudioPlayerUp = false;
        mAudioPlayerPanel.animate().cancel();
        mAudioPlayerPanel.animate().translationY(panelDistance()).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!mAudioPlayerUp)
                    mAudioPlayerPanel.setVisibility(View.INVISIBLE);
            }
        });
        mAudioPlayer.setUserVisibleHint(false);
        return true;
    }

    private float panelDistance() {
        View parent = (View) mAudioPlayerPanel.getParent();
        return Math.max(mAudioPlayerPanel.getHeight(), parent.getHeight());
    }

    /**
     * Back first slides the full player down.
     */
    @Override
    public void onBackPressed() {
        if (!slideDownAudioPlayer())
            super.onBackPressed();
    }

    /**
     * Also shows the title in the layout's title bar (R.id.toolbar_title), when it has one.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null)
            titleView.setText(title);
    }
}
