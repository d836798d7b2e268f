/*
 * Binds ActionBean rows into cards and tracks one chosen action. selectAction rewrites the checked
 * flags on the data and refreshes the list, and convert reads those flags to color each card.
 */
package com.velrimex.barrage.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.card.MaterialCardView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ActionBean;

import java.util.List;

public class ActionAdapter extends BaseQuickAdapter<ActionBean,BaseViewHolder>  implements LoadMoreModule {

    private ActionBean selected;


    public ActionAdapter() {
        super(R.layout.item_action);
    }

    @Override
    protected void convert(BaseViewHolder holder, ActionBean item) {
        holder.setText(R.id.tv_title,item.getTitle())
                .setText(R.id.tv_content,item.getContent())
                .setImageResource(R.id.iv_image,item.getIcon());
        // The else branch resets the color because recycled card views keep whatever was set last.
        if(item.isChecked()){
            ((MaterialCardView)holder.itemView).setCardBackgroundColor(0xff9946fa);
        }else{
            ((MaterialCardView)holder.itemView).setCardBackgroundColor(0xff261d30);
        }

    }

    public ActionBean getSelected() {
        return this.selected;
    }

    /**
     * Every item is unchecked, then any item whose action equals the argument is checked. With
     * several matches, selected ends on the last one; with none, it keeps its previous value while
     * no row shows as checked.
     */
    public void selectAction(int action) {
        List<ActionBean> list = getData();
        for (ActionBean item : list) {
            item.setChecked(false);
            if(item.getAction()==action){
                item.setChecked(true);
                selected=item;
            }
        }
        notifyDataSetChanged();
    }
}
