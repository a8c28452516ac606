package fm.whistle.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text is drawn with the icon font, so glyph strings show as icons.
 */
public class IconTextView extends TextView {
    private static Typeface sIconFont;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(iconFont(context));
    }

    /**
     * The font is read from the assets once and shared by every icon view.
     */
    static synchronized Typeface iconFont(Context context) {
        if (sIconFont == null) {
            sIconFont = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        }
        return sIconFont;
    }
}
