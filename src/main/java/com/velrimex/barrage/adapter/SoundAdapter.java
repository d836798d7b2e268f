/*
 * Lists SoundSource entries as cards and supports choosing one. setSelected clears the check flag
 * of the previously selected item, sets the flag on the new one, and redraws the whole list.
 * convert then paints checked cards in the highlight color and all others in the neutral color.
 * Each card also shows a VIP marker when the item's VIP field is 1.
 */
package com.velrimex.barrage.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.card.MaterialCardView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.SoundSource;

public class SoundAdapter extends BaseQuickAdapter<SoundSource, BaseViewHolder> implements LoadMoreModule {

    /**
     * Holds at most one entry, which is the one whose check flag this adapter last set.
     */
    private SoundSource selected;

    public SoundAdapter() {
        super(R.layout.item_sound_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, SoundSource item) {
        holder.setText(R.id.title_view, item.getContent());
        // The row's root view must be a MaterialCardView. Both colors are set explicitly so
        // recycled rows reflect the current check flag.
        if (item.isCheck()) {
            ((MaterialCardView) holder.itemView).setCardBackgroundColor(0xFFFF9801);
        } else {
            ((MaterialCardView) holder.itemView).setCardBackgroundColor(0xFFEBEFF5);
        }
        if (item.getIsVip() == 1) {
            holder.setVisible(R.id.vip_icon_view, true);
        } else {
            holder.setVisible(R.id.vip_icon_view, false);
        }
    }

    public SoundSource getSelected() {
        return selected;
    }

    /**
     * The argument must be non-null, because setCheck(true) is called on it. Passing the item that
     * is already selected unchecks it and then checks it again, so it stays selected.
     * notifyDataSetChanged rebinds every row so both the old and the new card repaint.
     */
    public void setSelected(SoundSource selected) {
        if (this.selected == null) {
            this.selected = selected;
        } else {
            this.selected.setCheck(false);
            this.selected = selected;
        }
        this.selected.setCheck(true);
        notifyDataSetChanged();
    }

}
