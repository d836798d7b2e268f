/*
 * Binds each CourseBean to a row of the course list layout, with a text column and a cover image.
 * convert runs once per bound row. It fills the title, content, a date-only creation time and a
 * character count. It then loads the cover URL through Glide with a rounded-corners transform. The
 * LoadMoreModule interface lets the list use the base adapter's load-more support.
 */
package com.velrimex.barrage.adapter;

import android.widget.ImageView;

import barrage.RoundedCornersTransformation;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.CourseBean;

public class CourseAdapter extends BaseQuickAdapter<CourseBean, BaseViewHolder> implements LoadMoreModule {

    public CourseAdapter() {
        super(R.layout.item_course_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, CourseBean item) {
        // Tagging the root view with the bean lets any code that holds only the row view get the
        // item back through getTag.
        holder.getView(R.id.root_view).setTag(item);
        // createTime is read as epoch milliseconds and formatted as a date without time. The count
        // gets the suffix "字" appended, so a count of 350 shows as "350字".
        holder.setText(R.id.title_view, item.getTitle())
                .setText(R.id.content_view, item.getContent())
                .setText(R.id.time_view, TimeUtils.millis2String(item.getCreateTime(), "yyyy-MM-dd"))
                .setText(R.id.count_view, String.valueOf(item.getCount())+"字");
        // Both transform arguments go through SizeUtils.dp2px, so they are pixel values that scale
        // with screen density. The first comes from 10dp and the second from 1dp.
        Glide.with(getContext()).load(item.getCoverUrl())
                .transform(new RoundedCornersTransformation(SizeUtils.dp2px(10f), SizeUtils.dp2px(1f)))
                .into((ImageView) holder.getView(R.id.cover_view));
    }
}
