// Stand-in for Android data binding's adapters.TextViewBindingAdapter (com.android.databinding:adapters; the served 1.3.1 library does not fit), written from its callers.
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public final class TextViewBindingAdapter {

    private TextViewBindingAdapter() {
    }

    /** Sets the text unless the view already shows the same text (null and "" count as the same). */
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (TextUtils.equals(text == null ? "" : text, oldText == null ? "" : oldText)) return;
        view.setText(text);
    }
}
