/*
 * Binds PersonalBean entries to simple rows. Each row shows the entry's title and sets its icon
 * from a drawable resource id.
 */
package com.velrimex.barrage.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.PersonalBean;

public class PersonalAdapter extends BaseQuickAdapter<PersonalBean, BaseViewHolder> {

    public PersonalAdapter() {
        super(R.layout.item_index_personal);
    }

    @Override
    protected void convert(BaseViewHolder holder, PersonalBean item) {
        // getIcon must return a drawable resource id, because setImageResource treats the value as
        // a resource.
        holder.setText(R.id.title_view, item.getTitle())
                .setImageResource(R.id.list_icon_view, item.getIcon());
    }
}
