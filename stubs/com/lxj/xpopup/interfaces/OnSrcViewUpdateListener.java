// Stand-in for XPopup's com.lxj.xpopup.interfaces.OnSrcViewUpdateListener.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.ImageViewerPopupView;

public interface OnSrcViewUpdateListener {
    /** Called when the image viewer pages to position, so the caller can hand it that item's view. */
    void onSrcViewUpdate(ImageViewerPopupView popupView, int position);
}
