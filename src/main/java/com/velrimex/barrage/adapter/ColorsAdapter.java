/*
 * Binds a palette in which each item is either the marker "back", the marker "random", or a color
 * string. The markers show their own icons; color items show a filled circle and a check mark when
 * they equal the selected color.
 */
package com.velrimex.barrage.adapter;

import android.graphics.Color;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mikhaellopez.circleview.CircleView;
import com.velrimex.barrage.R;

public class ColorsAdapter extends BaseQuickAdapter<String, BaseViewHolder> implements LoadMoreModule {

    private String selectedColor;

    public ColorsAdapter() {
        super(R.layout.item_colors);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        CircleView circle=holder.getView(R.id.circle);
        if(item.equals("back")){
            holder.setVisible(R.id.iv_backimg,true);
            holder.setVisible(R.id.iv_random,false);
            holder.setVisible(R.id.iv_check,false);
            holder.setVisible(R.id.circle,false);
        } else if(item.equals("random")){
            holder.setVisible(R.id.iv_backimg,false);
            holder.setVisible(R.id.iv_check,false);
            holder.setVisible(R.id.circle,false);
            holder.setVisible(R.id.iv_random,true);
        }
        else{
            holder.setVisible(R.id.iv_backimg,false);
            holder.setVisible(R.id.iv_check,true);
            holder.setVisible(R.id.circle,true);
            holder.setVisible(R.id.iv_random,false);
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // otherwise, so every non-marker item must use such a form.
            circle.setCircleColor(Color.parseColor(item));
            // Matching uses exact string equality, so a selected "#ff0000" does not mark a
            // "#FF0000" item.
            if(!TextUtils.isEmpty(selectedColor) && selectedColor.equals(item)){
                holder.setVisible(R.id.iv_check,true);
            }else{
                holder.setVisible(R.id.iv_check,false);
            }
        }
    }

    /**
     * Every row is rebound so the check mark moves to the new match.
     */
    public void setSelectedColor(String selectedColor) {
        this.selectedColor = selectedColor;
        notifyDataSetChanged();
    }
}
