/*
 * Binds NewRule items into task rows. Every row shares the title and icon given to the
 * constructor. Each item supplies its own count text, likes, content, author name and avatar. The
 * name, icon, count and author fields each fall back to a fixed placeholder when empty. The avatar
 * follows the same three-way rule used for the other rule list.
 */
package com.velrimex.barrage.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.NewRule;

import java.util.List;

public class TaskAdapter extends BaseQuickAdapter<NewRule, BaseViewHolder> implements LoadMoreModule {

    /**
     * The title and icon are fixed at construction and shown on every row, not taken from each
     * item.
     */
    private String title;
    private Drawable icon;

    public TaskAdapter(List<NewRule> list, String title, Drawable drawable) {
        super(R.layout.item_task_list);
        this.title = title;
        this.icon = drawable;
        // A null list skips setList, leaving the adapter with no data.
        if (list != null) {
            setList(list);
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, NewRule item) {
        // A null or empty title shows "未知" on every row.
        if (TextUtils.isEmpty(title)) {
            holder.setText(R.id.name_view, "未知");
        } else {
            holder.setText(R.id.name_view, title);
        }
        // Without a drawable every row uses the launcher icon. Otherwise Glide loads the given
        // Drawable object into each row's icon view.
        if (icon == null) {
            holder.setImageResource(R.id.list_icon_view,R.mipmap.ic_launcher);
        } else {
            Glide.with(getContext())
                    .load(icon).into(((ImageView) holder.getView(R.id.list_icon_view)));
        }

        // An empty or null comment shows "1.0" in the count view. An empty account shows "匿名用户",
        // as in the other rule list.
        holder.setText(R.id.use_count_view, TextUtils.isEmpty(item.getComment()) ? "1.0" : item.getComment())
                .setText(R.id.love_view, String.valueOf(item.getLoves()))
                .setText(R.id.content_view, item.getContent())
                .setText(R.id.user_name_view, TextUtils.isEmpty(item.getAccount()) ? "匿名用户" : item.getAccount());
        // userId 0 gets default_avatar, a user with no avatar URL gets default_avatar_user, and
        // otherwise the URL loads with a CircleCrop transform.
        if (item.getUserId() == 0) {
            holder.setImageResource(R.id.avatar_view,R.drawable.default_avatar);
        } else if (TextUtils.isEmpty(item.getAvatar())) {
            holder.setImageResource(R.id.avatar_view,R.drawable.default_avatar_user);
        } else {
            Glide.with(getContext()).load(item.getAvatar()).transform(new CircleCrop()).into((ImageView) holder.getView(R.id.avatar_view));
        }
        item.getIsVip();
    }
}
