package fm.whistle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import fm.whistle.whistle.R;

public class CustomMarqueeTextView
        extends MarqueeTextView {
    public CustomMarqueeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public CustomMarqueeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    /**
     * Takes the font asset path from the customFont attribute and releases the TypedArray afterwards.
     */
    private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        final TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomMarqueeTextView);
        final String customFont = typedArray.getString(R.styleable.CustomMarqueeTextView_customFont);

        setCustomFont(ctx, customFont);

        typedArray.recycle();
    }

    /**
     * Sets the typeface from the asset path. Returns false and logs the error when no typeface can
     * be created from it, for example when it is null or missing.
     */
    private boolean setCustomFont(final Context ctx, final String asset) {
        boolean success = false;

        Log.w("CustomMarqueeTextView", "set custom font: " + asset);

        try {
            setTypeface(Typeface.createFromAsset(ctx.getAssets(), asset));
            success = true;
        } catch (Exception e) {
            Log.w("CustomMarqueeTextView", "Error: " + e.toString());
        }

        return success;
    }
}
