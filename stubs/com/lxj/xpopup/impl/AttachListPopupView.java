// Stand-in for XPopup's com.lxj.xpopup.impl.AttachListPopupView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.lxj.xpopup.R;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * A list laid out just below the builder's atView (above it when there is no room below), moved by
 * offsetX/offsetY; a tapped row reports its position and text, then dismisses.
 */
public class AttachListPopupView extends BasePopupView {
    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;

    public AttachListPopupView(Context context, String[] data, int[] iconIds, OnSelectListener selectListener) {
        super(context);
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = selectListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout._xpopup_attach_impl_list;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        CenterListPopupView.fillList(this, findViewById(R.id.xpopup_list), data, iconIds, selectListener);
        if (popupInfo.isDarkTheme) {
            CenterListPopupView.applyDarkTheme(getPopupContentView());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getPopupContentView();
        View anchor = popupInfo.atView;
        // Without an atView the list stays where its gravity puts it, in the top start corner,
        // whereas XPopup's attach popups throw when neither atView nor watchView was called.
        if (content == null || anchor == null) {
            return;
        }
        int[] anchorAt = new int[2];
        int[] selfAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        getLocationInWindow(selfAt);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int x = anchorAt[0] - selfAt[0] + popupInfo.offsetX;
        int y = anchorAt[1] - selfAt[1] + anchor.getHeight() + popupInfo.offsetY;
        if (y + height > getHeight() - getPaddingBottom() && anchorAt[1] - selfAt[1] - height >= getPaddingTop()) {
            y = anchorAt[1] - selfAt[1] - height - popupInfo.offsetY;
        }
        x = Math.max(0, Math.min(x, getWidth() - width));
        content.layout(x, y, x + width, y + height);
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams params) {
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
    }
}
