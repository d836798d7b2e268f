/*
 * Spaces items in a GridLayoutManager list. Each item's horizontal insets depend on its column,
 * found from the adapter position modulo spanCount. Every item outside the last spanCount adapter
 * positions gets a bottom gap of spacing.
 */
package com.velrimex.barrage.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;

    public GridItemDecoration(int spanCount, int spacing) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        // The cast is unconditional, so the RecyclerView must use a GridLayoutManager.
        GridLayoutManager mgr = (GridLayoutManager) parent.getLayoutManager();
        // With spanCount 3 and spacing 30: column 0 gets right 20, column 1 gets left and right
        // 10, and column 2 gets left 20, so every item gives up 20 in total.
        if ((parent.getChildAdapterPosition(view) + 1) % spanCount == 0) {//右
            outRect.left = spacing * 2 / 3;
        } else if ((parent.getChildAdapterPosition(view) + 1) % spanCount == 1) {//左
            outRect.right = spacing * 2 / 3;
        } else {
            outRect.left = spacing / 3;
            outRect.right = spacing / 3;
        }
        boolean last = (parent.getChildAdapterPosition(view) >= (mgr.getItemCount() - spanCount)); // 是否是最后一行
        if (!last) {
            outRect.bottom = spacing;
        }
    }
}
