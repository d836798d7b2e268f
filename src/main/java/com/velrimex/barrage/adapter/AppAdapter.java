/*
 * Binds AppInfo rows to a drawer item with a name and a round icon, and enlarges the icon and its
 * background for checked items.
 */
package com.velrimex.barrage.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.AppInfo;

public class AppAdapter extends BaseQuickAdapter<AppInfo,BaseViewHolder> implements LoadMoreModule {


    public AppAdapter() {
        super(R.layout.item_drawer);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, AppInfo item) {
        holder.setText(R.id.name_res,item.getAppName());
        // Without an icon, a round placeholder resource is shown instead of the circle-cropped app
        // icon.
        if(item.getIcon()==null){
            Glide.with(getContext()).load(R.drawable.ic_round).into((ImageView) holder.getView(R.id.iv_image));
        }else{
            Glide.with(getContext()).load(item.getIcon()).transform(new CircleCrop()).into((ImageView) holder.getView(R.id.iv_image));
        }

        View view = holder.getView(R.id.drawer_bg);
        // Before layout the background height is 0, so the scale falls back to 4. Afterwards it is
        // 2 plus the item height over the background height; for example, 120 / 40 gives 5.
        float parentRatio=4f;
        if(view.getHeight()!=0){
            parentRatio=2f+(float)holder.itemView.getHeight()/view.getHeight();
        }
        if(item.isChecked()){
            holder.getView(R.id.iv_image).setScaleX(1.3f);
            holder.getView(R.id.iv_image).setScaleY(1.3f);
            view.setScaleX(parentRatio);
            view.setScaleY(parentRatio);
            holder.setTextColor(R.id.name_res,0xffffffff);
        }else{
            holder.getView(R.id.iv_image).setScaleX(1f);
            holder.getView(R.id.iv_image).setScaleY(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            holder.setTextColor(R.id.name_res,0xff333333);
        }
    }
}
