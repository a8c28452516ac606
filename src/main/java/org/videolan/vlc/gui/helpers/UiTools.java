package org.videolan.vlc.gui.helpers;

import android.content.Context;
import android.content.res.TypedArray;

public final class UiTools {
    /**
     * Returns the resource id that the context's theme gives the attribute (for example the
     * drawable of R.attr.ic_play), or 0 when the theme does not set it.
     */
    public static int getResourceFromAttribute(Context context, int attrId) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attrId});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }
}
