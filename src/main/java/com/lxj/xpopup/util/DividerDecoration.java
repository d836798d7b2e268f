/*
 * Draws a drawable divider between RecyclerView items and reserves room for it. getItemOffsets
 * adds the divider's intrinsic height below each item for orientation 1, or its intrinsic width to
 * the right otherwise. onDraw, which paints beneath the item views, uses the same orientation test
 * to paint into that strip through drawVertical or drawHorizontal. The draw helpers reuse the
 * shared bounds rectangle as scratch output for each child.
 */
package com.lxj.xpopup.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private Rect bounds;
    private int orientation;

    /**
     * Paints a vertical strip at the right edge of each child's decorated bounds and follows the
     * child's horizontal translation, so dividers move with animating items. The loop stops before
     * the last attached child, so no divider is drawn after it.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        c.save();
        final int top;
        final int bottom;
        // With clipToPadding the strips span only the padded height and the canvas is clipped to
        // the padded area; save and restore keep that clip out of later drawing.
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            c.clipRect(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
            final int right = bounds.right + Math.round(child.getTranslationX());
            final int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        c.save();
        final int left;
        final int right;
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Example: a decorated bottom of 200 and a translationY of 5.4 round to 205; with an
            // intrinsic height of 2, the divider covers 203 to 205, which is the gap
            // getItemOffsets reserved.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // 1: vertical list
        if (orientation == 1) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn without a layout manager or a divider, and any orientation other than 1
        // takes the horizontal path.
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        // 1: vertical list
        if (orientation == 1) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}
