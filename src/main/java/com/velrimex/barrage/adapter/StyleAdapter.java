/*
 * Shows a list of style samples, with each row rendered according to the item's type. convert
 * alternates the row background by position and then hands off to one of three binders for types
 * 0, 1 and 2. The binders are plain underline text, text with a round launcher icon drawn at its
 * start, and highlighted text with no background. Any other type changes only the row background.
 */
package com.velrimex.barrage.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.StyleBean;

import accessibility.BarrageHelper;

public class StyleAdapter extends BaseQuickAdapter<StyleBean, BaseViewHolder> implements LoadMoreModule {

    public StyleAdapter() {
        super(R.layout.item_style_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, StyleBean item) {
        // Even positions get white and odd positions light grey. Position 3, for example, gives 3
        // % 2 = 1, so the row is grey.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.setBackgroundColor(R.id.container_view, 0xFFFFFFFF);
        } else {
            holder.setBackgroundColor(R.id.container_view, 0xFFEEEEEE);
        }
        switch (item.getType()) {
            case 0:
                bindPlainStyle(holder, item);
                break;
            case 1:
                bindIconStyle(holder, item);
                break;
            case 2:
                bindHighlightStyle(holder, item);
                break;
        }
    }

    private void bindPlainStyle(BaseViewHolder holder, StyleBean item) {
        AppCompatTextView textView = holder.getView(R.id.keyword_view);
        textView.setBackgroundResource(R.drawable.style_underline_bg);
        textView.setText(item.getTitle());
        // The compound drawables are cleared so a holder reused from an icon row does not keep its
        // icon.
        textView.setCompoundDrawables(null, null, null, null);
    }

    private void bindIconStyle(BaseViewHolder holder, StyleBean item) {
        AppCompatTextView textView = holder.getView(R.id.keyword_view);
        textView.setBackgroundResource(R.drawable.style_icon_bg);
        textView.setText(item.getTitle());
        try {
            // 25dp is converted to pixels once and used for both the bitmap size and the drawable
            // bounds.
            int size = SizeUtils.dp2px(25f);
            Bitmap bitmap = ImageUtils.getBitmap(R.mipmap.ic_launcher, size, size);
            // The launcher bitmap is passed to BarrageHelper.toCircleBitmap with the color
            // 0xFFFFFFFF and false, and the bitmap it returns replaces the square one.
            bitmap = BarrageHelper.toCircleBitmap(bitmap, 0xFFFFFFFF, false);
            Drawable drawable = ConvertUtils.bitmap2Drawable(bitmap);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set here.
            // Without them the icon would have zero size.
            drawable.setBounds(0, 0, size, size);
            textView.setCompoundDrawables(drawable, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The background is removed and the text is painted orange-red (0xFFFF5722) instead of using a
     * drawable.
     */
    private void bindHighlightStyle(BaseViewHolder holder, StyleBean item) {
        AppCompatTextView textView = holder.getView(R.id.keyword_view);
        textView.setBackground(null);
        textView.setText(item.getTitle());
        textView.setTextColor(0xFFFF5722);
        textView.setCompoundDrawables(null, null, null, null);
    }
}
