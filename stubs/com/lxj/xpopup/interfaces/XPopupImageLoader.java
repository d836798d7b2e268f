// Stand-in for XPopup's com.lxj.xpopup.interfaces.XPopupImageLoader.
package com.lxj.xpopup.interfaces;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

public interface XPopupImageLoader {
    void loadImage(int position, Object uri, ImageView imageView);

    File getImageFile(Context context, Object uri);

    /**
     * Runs when the viewer's action button is tapped for the image shown; true when the loader
     * handled it. The app's loader overrides it; a loader that doesn't leaves the tap unhandled.
     */
    default boolean onImageAction(Context context, Object uri) {
        return false;
    }
}
