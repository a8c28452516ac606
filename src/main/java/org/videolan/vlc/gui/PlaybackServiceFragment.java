package org.videolan.vlc.gui;

import android.support.v4.app.Fragment;

import fm.whistle.PlaybackService;

/**
 * A fragment connected to the PlaybackService while started. A fragment that is also a
 * PlaybackService.Callback is registered for the service's callbacks when it connects.
 */
public class PlaybackServiceFragment extends Fragment implements PlaybackService.Client.Callback {
    protected PlaybackService mService;
    private PlaybackServiceActivity.Helper mHelper;

    @Override
    public void onStart() {
        super.onStart();
        if (mHelper == null) mHelper = new PlaybackServiceActivity.Helper(getActivity(), this);
        mHelper.onStart();
    }

    @Override
    public void onStop() {
        if (mHelper != null) mHelper.onStop();
        super.onStop();
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
        if (this instanceof PlaybackService.Callback) service.addCallback((PlaybackService.Callback) this);
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }
}
