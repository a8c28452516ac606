// Stand-in for 500px's BlurringView (com.fivehundredpx:blurringview, not served), written from its callers.
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of the view given to setBlurredView, lined up with where that view is on
 * screen. The copy is drawn at 1/8 size, box-blurred and scaled back up. It is redrawn whenever
 * this view is invalidated.
 */
public class BlurringView extends View {

    /**
     * The downsample factor and blur strength are fixed here, and the constructor ignores layout
     * attributes; the library's BlurringView reads its blur radius, downsample factor and overlay
     * color from layout attributes and lets them be changed with setters.
     */
    private static final int DOWNSAMPLE = 8;
    private static final int RADIUS = 2;
    private static final int PASSES = 3;

    private View mBlurredView;
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;
    private int[] mPixels;
    private int[] mTemp;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] mLocation = new int[2];

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView == null || mBlurredView.getWidth() == 0 || mBlurredView.getHeight() == 0) return;
        int width = Math.max(1, mBlurredView.getWidth() / DOWNSAMPLE);
        int height = Math.max(1, mBlurredView.getHeight() / DOWNSAMPLE);
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
            mPixels = new int[width * height];
            mTemp = new int[width * height];
        }
        mBitmap.eraseColor(0);
        mBitmapCanvas.save();
        mBitmapCanvas.scale((float) width / mBlurredView.getWidth(), (float) height / mBlurredView.getHeight());
        mBlurredView.draw(mBitmapCanvas);
        mBitmapCanvas.restore();

        mBitmap.getPixels(mPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < PASSES; i++) {
            boxBlur(mPixels, mTemp, width, height, true);
            boxBlur(mTemp, mPixels, width, height, false);
        }
        mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);

        mBlurredView.getLocationInWindow(mLocation);
        int blurredX = mLocation[0];
        int blurredY = mLocation[1];
        getLocationInWindow(mLocation);
        canvas.save();
        canvas.translate(blurredX - mLocation[0], blurredY - mLocation[1]);
        canvas.scale((float) mBlurredView.getWidth() / width, (float) mBlurredView.getHeight() / height);
        canvas.drawBitmap(mBitmap, 0f, 0f, mPaint);
        canvas.restore();
    }

    /** One box-blur pass along rows (horizontal) or columns, each channel averaged over 2*RADIUS+1 pixels. */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
