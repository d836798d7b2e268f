/*
 * Adds RecyclerView item gaps that follow the LinearLayoutManager's orientation; a layout manager
 * that is not a LinearLayoutManager fails the cast.
 */
package com.velrimex.barrage.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int sideSpacing;
    private int spacing;

    public SpacesItemDecoration(int sideSpacing, int spacing) {
        this.sideSpacing = sideSpacing;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // Vertical lists get spacing above every item and below the last; horizontal lists get
        // sideSpacing before every item and after the last, with spacing above and below each
        // item.
        if (linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
            if (parent.getChildAdapterPosition(view) == linearLayoutManager.getItemCount() - 1) {
                outRect.bottom = spacing;
            }
            outRect.top = spacing;
            outRect.right = outRect.left = sideSpacing;
        } else {
            if (parent.getChildAdapterPosition(view) == linearLayoutManager.getItemCount() - 1) {
                outRect.right = sideSpacing;
            }
            outRect.top = outRect.bottom = spacing;
            outRect.left = sideSpacing;
        }
    }

}
