/*
 * Hosts one fragment chosen by the "fragment" intent extra and keeps a PlaybackService connection
 * open from onStart to onStop through a Helper that uses this activity as both context and
 * callback. onCreate sets the layout, makes the back button act as the system back key and sets up
 * the player container. Only on a fresh start does it look up the named fragment and add it to the
 * placeholder.
 */
package org.videolan.vlc.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import fm.whistle.PlaybackService;
import fm.whistle.remote.R;

/**
 * Shows one fragment, named by the "fragment" extra, under a title bar, with the players below.
 */
public class SecondaryActivity extends AudioPlayerContainerActivity implements PlaybackService.Client.Callback {
    public static final String KEY_FRAGMENT = "fragment";

    protected PlaybackService mService;
    /**
     * Built at field initialisation; no connection is made until onStart calls the Helper.
     */
    private final PlaybackServiceActivity.Helper mHelper = new PlaybackServiceActivity.Helper(this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initAudioPlayerContainerActivity();
        // On recreation the fragment manager restores the earlier fragment by itself, so adding
        // one here would put a second copy in the placeholder.
        if (savedInstanceState != null)
            return;
        String name = getIntent().getStringExtra(KEY_FRAGMENT);
        Fragment fragment = fetchSecondaryFragment(name);
        // A missing extra gives a null name, which matches neither string, so it also lands here
        // and the activity closes.
        if (fragment == null) {
            Log.e("SecondaryActivity", "no fragment for: " + name);
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment).commit();
    }

    /**
     * The one place that maps the "fragment" extra to its fragment.
     */
    private static Fragment fetchSecondaryFragment(String name) {
        if ("app".equals(name))
            return new AppFragment();
        if ("network".equals(name))
            return new NetworkFragment();
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    public PlaybackServiceActivity.Helper getHelper() {
        return mHelper;
    }

    @Override
    public void onConnected(PlaybackService service) {
        // Stays null until the first connect and again after each disconnect, so subclasses must
        // check it before use.
        mService = service;
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }
}
