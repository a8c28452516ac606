package org.videolan.vlc.gui;

import android.content.Context;

import fm.whistle.PlaybackService;

public final class PlaybackServiceActivity {

    /**
     * Connects an activity (or fragment) to the PlaybackService for as long as it is started:
     * onStart connects, onStop disconnects, and the callback hears onConnected/onDisconnected.
     */
    public static class Helper {
        private final PlaybackService.Client mClient;

        public Helper(Context context, PlaybackService.Client.Callback callback) {
            mClient = new PlaybackService.Client(context, callback);
        }

        public void onStart() {
            mClient.connect();
        }

        public void onStop() {
            mClient.disconnect();
        }
    }
}
