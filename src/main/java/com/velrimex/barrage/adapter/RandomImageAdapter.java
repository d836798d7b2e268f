/*
 * Shows a grid of RandomImage items, loading each path with Glide. A check mark is overlaid on the
 * items whose check flag is set.
 */
package com.velrimex.barrage.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.RandomImage;

public class RandomImageAdapter extends BaseQuickAdapter<RandomImage, BaseViewHolder> {

    public RandomImageAdapter() {
        super(R.layout.item_random_image_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, RandomImage item) {
        Glide.with(getContext()).load(item.getPath())
                .into(((ImageView) holder.getView(R.id.image_view)));
        // Both branches set visibility, so a recycled cell drops the check mark of the item it
        // showed before. The flag is read from the item itself, and a change only appears after
        // that row is rebound.
        if (item.isCheck()) {
            holder.setVisible(R.id.check_view, true);
        } else {
            holder.setVisible(R.id.check_view, false);
        }
    }

}
