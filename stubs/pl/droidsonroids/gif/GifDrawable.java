// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif; the served library's native decoder cannot load under Robolectric), written from its callers.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An animated GIF: its frames are played with android.graphics.Movie between start and stop.
 * Where Movie cannot decode (it has no decoder under Robolectric) it shows the first frame.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final Movie mMovie;
    private final Bitmap mFirstFrame;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Starts false, so the animation stays still until start is called, whereas the library's
     * GifDrawable begins playing as soon as it is made.
     */
    private boolean mRunning;
    private long mStartTime;
    private int mTime;

    /**
     * Data that cannot be decoded gives a drawable that shows the first frame, or nothing with an
     * intrinsic size of -1, where the library's byte-array constructor throws IOException.
     */
    GifDrawable(byte[] gif) {
        Movie movie;
        try {
            movie = Movie.decodeByteArray(gif, 0, gif.length);
        } catch (RuntimeException | LinkageError e) {
            movie = null;
        }
        mMovie = movie != null && movie.width() > 0 && movie.height() > 0 ? movie : null;
        mFirstFrame = mMovie == null ? BitmapFactory.decodeByteArray(gif, 0, gif.length) : null;
    }

    static boolean isGif(byte[] data) {
        return data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
    }

    @Override
    public void start() {
        if (mRunning) return;
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis() - mTime;
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!mRunning) return;
        mTime = currentTime();
        mRunning = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private int currentTime() {
        int duration = mMovie == null ? 0 : mMovie.duration();
        if (!mRunning || duration <= 0) return mTime;
        return (int) ((SystemClock.uptimeMillis() - mStartTime) % duration);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mMovie != null) {
            mMovie.setTime(currentTime());
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale((float) bounds.width() / mMovie.width(), (float) bounds.height() / mMovie.height());
            mMovie.draw(canvas, 0f, 0f, mPaint);
            canvas.restore();
            if (mRunning) invalidateSelf();
        } else if (mFirstFrame != null) {
            canvas.drawBitmap(mFirstFrame, null, bounds, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie != null ? mMovie.width() : mFirstFrame != null ? mFirstFrame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie != null ? mMovie.height() : mFirstFrame != null ? mFirstFrame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
