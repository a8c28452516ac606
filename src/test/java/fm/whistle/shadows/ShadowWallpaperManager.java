package fm.whistle.shadows;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for WallpaperManager: Robolectric 4.18.1's own shadow of it names
 * android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so loading it fails. This host
 * has no wallpaper: getDrawable answers none, and the front page keeps its layout's background.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        return null;
    }
}
