// Stand-in for XPopup's com.lxj.xpopup.enums.PopupAnimation (the constants the app uses).
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    ScaleAlphaFromCenter
}
