// Stand-in for XPopup's com.lxj.xpopup.core.PopupInfo: the options XPopup.Builder hands a popup.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;

public class PopupInfo {
    public boolean isDismissOnBackPressed = true;
    public boolean isDismissOnTouchOutside = true;
    public boolean hasShadowBg = true;
    public int shadowBgColor = 0x7F000000;
    public boolean hasBlurBg;
    public boolean hasStatusBar = true;
    public View atView;
    public int offsetX, offsetY;
    public int maxWidth;
    public PopupAnimation popupAnimation;
    public boolean autoOpenSoftInput;
    public boolean autoFocusEditText = true;
    public boolean moveUpToKeyboard = true;
    public boolean enableDrag = true;
    public boolean isRequestFocus = true;
    public boolean isDarkTheme;
    public boolean isDestroyOnDismiss;
    public boolean isViewMode;
}
