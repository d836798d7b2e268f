// Stand-in for XPopup's com.lxj.xpopup.core.CenterPopupView.
package com.lxj.xpopup.core;

import android.content.Context;

/** A popup in the middle of the screen, at most maxWidth wide (0: four fifths of the screen). */
public class CenterPopupView extends BasePopupView {

    public CenterPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getMaxWidth() {
        return popupInfo.maxWidth > 0 ? popupInfo.maxWidth
                : getResources().getDisplayMetrics().widthPixels * 4 / 5;
    }
}
