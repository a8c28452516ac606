/*
 * Screens built on this activity run fullscreen with no title bar and stay in portrait. Both
 * onCreate variants call setAttribute right after the superclass call. onResume asks for portrait
 * again before handing on to the superclass.
 */
package org.videolan.vlc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public  class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAttribute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setAttribute();
    }

    @Override
    protected void onResume() {
        // The check skips the request when portrait is already the requested orientation.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Screen always in portrait mode
        super.onResume();
    }
    private void setAttribute()
    {
        // This runs right after super.onCreate, so a subclass that sets its layout afterwards
        // still gets the no-title window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
