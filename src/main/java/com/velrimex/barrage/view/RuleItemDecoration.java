package com.velrimex.barrage.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;

/**
 * Every item gets topSpacing above it and sideSpacing on both sides. The last item also gets a
 * fixed SizeUtils.dp2px(70) below it.
 */
public class RuleItemDecoration extends RecyclerView.ItemDecoration {

    private int sideSpacing;
    private int topSpacing;

    public RuleItemDecoration(int sideSpacing, int topSpacing) {
        this.sideSpacing = sideSpacing;
        this.topSpacing = topSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Needs a LinearLayoutManager; any other layout manager throws ClassCastException here.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        if (parent.getChildAdapterPosition(view) == linearLayoutManager.getItemCount() - 1) {
            outRect.bottom = SizeUtils.dp2px(70);
        }
        outRect.top = topSpacing;
        outRect.right = outRect.left = sideSpacing;
    }

}
