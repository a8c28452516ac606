// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif; the served library's native decoder cannot load under Robolectric), written from its callers.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView whose android:src, when it is a GIF file, is shown as a GifDrawable.
 */
public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (src == 0) return;
        byte[] data;
        try (InputStream in = getResources().openRawResource(src)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            data = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            // Not a file resource (a colour or an XML drawable): the ImageView shows it.
            return;
        }
        if (GifDrawable.isGif(data)) setImageDrawable(new GifDrawable(data));
    }
}
