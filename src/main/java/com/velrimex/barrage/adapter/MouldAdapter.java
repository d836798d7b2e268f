/*
 * Binds NewRule items into a list of rule cards. Each card shows a title, a like count, content,
 * an author name and an avatar, an icon chosen by the rule's action code, and a VIP marker. Every
 * visual element is set on each branch of convert. This keeps a recycled row from carrying over
 * the icon, avatar or VIP state of the item it showed before.
 */
package com.velrimex.barrage.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.NewRule;

public class MouldAdapter extends BaseQuickAdapter<NewRule, BaseViewHolder> implements LoadMoreModule {

    public MouldAdapter() {
        super(R.layout.item_mould_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, NewRule item) {
        // An empty or null account falls back to the fixed label "匿名用户". The likes number is
        // converted to a String so setText receives text and not a resource id.
        holder.setText(R.id.title_view, item.getTitle())
                .setText(R.id.love_view, String.valueOf(item.getLoves()))
                .setText(R.id.content_view, item.getContent())
                .setText(R.id.user_name_view, TextUtils.isEmpty(item.getAccount()) ? "匿名用户" : item.getAccount());
        // userId 0 gets default_avatar. A user with no avatar URL gets default_avatar_user.
        // Otherwise the URL goes into avatar_view with a CircleCrop transform. Every branch sets the
        // image, so a recycled row never shows another user's avatar.
        if (item.getUserId() == 0) {
            holder.setImageResource(R.id.avatar_view,R.drawable.default_avatar);
        } else if (TextUtils.isEmpty(item.getAvatar())) {
            holder.setImageResource(R.id.avatar_view,R.drawable.default_avatar_user);
        } else {
            Glide.with(getContext()).load(item.getAvatar()).transform(new CircleCrop()).into((ImageView) holder.getView(R.id.avatar_view));
        }
        // Each action code picks one icon for list_icon_view, and 13 and 16 share the same one.
        // Codes with no case, such as 6, 10 or 11 or any code above 16, get the launcher icon.
        switch (item.getAction()) {
            case 1:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_reply_icon);
                break;
            case 2:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_check_text_icon);
                break;
            case 3:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_check_img_icon);
                break;
            case 4:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_check_cluck_icon);
                break;
            case 5:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_move_time_axis_icon);
                break;
            case 7:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_move_text_icon);
                break;
            case 8:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_get_node_icon);
                break;
            case 9:
                holder.setImageResource(R.id.list_icon_view, R.drawable.qq_barrage_icon);
                break;
            case 12:
                holder.setImageResource(R.id.list_icon_view, R.drawable.color_icon);
                break;
            case 13:
            case 16:
                holder.setImageResource(R.id.list_icon_view, R.drawable.index_qq_icon);
                break;
            case 14:
                holder.setImageResource(R.id.list_icon_view, R.drawable.text_barrage_icon);
                break;
            case 15:
                holder.setImageResource(R.id.list_icon_view, R.drawable.sound_barrage_icon);
                break;
            default:
                holder.setImageResource(R.id.list_icon_view, R.mipmap.ic_launcher);
                break;
        }
        // Both branches set visibility explicitly, because holders are reused and would otherwise
        // keep the previous item's VIP marker.
        if (item.getIsVip() == 1) {
            holder.setVisible(R.id.vip_icon_view, true);
        } else {
            holder.setVisible(R.id.vip_icon_view, false);
        }
    }
}
