/*
 * Adds spacing to the left, right and bottom of every item, and to the top of the item at adapter
 * position 0 only. The first item is therefore inset from the top edge, while later items are
 * spaced by the bottom gap of the one above. Items side by side end up 2 × spacing apart.
 */
package com.velrimex.barrage.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class StaggeredSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public StaggeredSpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        /**
         * 距离顶部的距离仅当第一个item设置
         */
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing;
        }
    }
}
