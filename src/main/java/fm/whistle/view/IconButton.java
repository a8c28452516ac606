package fm.whistle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose text is drawn with the icon font, so a glyph string shows as its icon.
 */
public class IconButton extends Button {
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(IconTextView.iconFont(context));
    }
}
