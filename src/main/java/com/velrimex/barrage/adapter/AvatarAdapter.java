/*
 * Shows avatar images whose items are name strings. BarrageHelper.getDrawableResId resolves each
 * name to a drawable resource, which is loaded through Glide with a CircleCropTransformation.
 */
package com.velrimex.barrage.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;

import accessibility.BarrageHelper;

import barrage.CircleCropTransformation;

public class AvatarAdapter extends BaseQuickAdapter<String, BaseViewHolder> implements LoadMoreModule {


    public AvatarAdapter() {
        super(R.layout.item_avatar);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, String name) {
        // Glide handles decoding and caching, and a new transformation is created on each bind
        // with the adapter's context.
        Glide.with(getContext())
                .load(BarrageHelper.getDrawableResId(name))
                .transform(new CircleCropTransformation(getContext(), 1, 0xff333333))
                .into((ImageView) holder.getView(R.id.avatar_res));
    }
}
