// Stand-in for XPopup's com.lxj.xpopup.core.BottomPopupView.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A popup along the bottom edge. With enableDrag it follows a downward drag that starts on it, and
 * is dismissed when let go past a third of its height.
 */
public class BottomPopupView extends BasePopupView {
    private float downY;
    private boolean dragging;

    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams params) {
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View content = getPopupContentView();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = popupInfo.enableDrag && content != null && downY >= content.getTop();
        }
        return dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getPopupContentView();
        if (!dragging || content == null) {
            return super.onTouchEvent(event);
        }
        float dy = Math.max(0, event.getY() - downY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (dy > content.getHeight() / 3f) {
                    dismiss();
                } else {
                    content.setTranslationY(0);
                }
                break;
        }
        return true;
    }
}
