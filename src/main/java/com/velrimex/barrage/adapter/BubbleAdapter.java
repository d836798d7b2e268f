/*
 * Binds BubbleBean rows into cards that show a title, a Glide-loaded bubble image and a VIP tag,
 * and tracks one selected bubble by id.
 */
package com.velrimex.barrage.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.card.MaterialCardView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.BubbleBean;

import java.util.List;

public class BubbleAdapter extends BaseQuickAdapter<BubbleBean, BaseViewHolder> implements LoadMoreModule {

    private BubbleBean selected;

    public BubbleAdapter() {
        super(R.layout.item_bubble);
    }

    @Override
    protected void convert(BaseViewHolder holder, BubbleBean item) {
        holder.setText(R.id.name_res,item.getTitle());
        Glide.with(getContext()).load(item.getBubbleImg()).into((ImageView) holder.getView(R.id.ivImage));
        // Checked cards get the highlight color, and the else branch restores the default because
        // holders are recycled.
        if(item.isCheck()){
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            cardView.setCardBackgroundColor(0xFFFF9801);
        }else{
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            cardView.setCardBackgroundColor(0xff261d30);
        }
        // The VIP tag shows only when getIsVip() is exactly 1.
        if(item.getIsVip()==1){
            holder.setVisible(R.id.tv_vip,true);
        }else{
            holder.setVisible(R.id.tv_vip,false);
        }
    }

    public BubbleBean getSelected() {
        return selected;
    }

    /**
     * Unchecks every item and checks any whose id equals checkId. If none match, selected keeps
     * its previous value and no row is highlighted.
     */
    public void selectById(int checkId) {
        List<BubbleBean> list = getData();
        for (BubbleBean item : list) {
            item.setCheck(false);
            if(item.getId()==checkId){
                item.setCheck(true);
                selected=item;
            }
        }
        notifyDataSetChanged();
    }
}
