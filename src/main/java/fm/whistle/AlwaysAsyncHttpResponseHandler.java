package fm.whistle;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * A response handler whose callbacks are always posted to a looper, never run on the thread that
 * made the request: the creating thread's looper, or the main looper when that thread has none.
 * SyncHttpClient's switch to synchronous mode is refused.
 */
public abstract class AlwaysAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    public AlwaysAsyncHttpResponseHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void setUseSynchronousMode(boolean sync) {
        super.setUseSynchronousMode(false);
    }
}
