/*
 * Binds ImageModel items into a two-column image grid. The constructor fixes each cell's width at
 * half the screen width. convert sizes the poster view to the image's aspect ratio when both
 * dimensions are known. It then loads the preview URL as a bitmap and shows or hides a VIP tag.
 */
package com.velrimex.barrage.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ImageModel;

public class ImageTypeAdapter extends BaseQuickAdapter<ImageModel, BaseViewHolder> implements LoadMoreModule {

    private Context context;
    private int margin;
    private int itemWidth;

    public ImageTypeAdapter(Context context) {
        super(R.layout.item_image_singer_list);
        this.context = context;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Integer division fixes the cell width once at construction. A 1080 px screen gives cells
        // 540 px wide.
        itemWidth = screenWidth / 2;
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageModel item) {
        new StringBuilder().append(" convert position ").append(helper.getAdapterPosition())
                .append(" mMargin ").append(margin);
        AppCompatImageView imageView = helper.getView(R.id.ivPoster);
        // INVISIBLE keeps the tag's layout space, so rows with and without the tag line up the
        // same way.
        if (item.getIsVip() == 1) {
            helper.getView(R.id.vip_tag_view).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.vip_tag_view).setVisibility(View.INVISIBLE);
        }
        // Both dimensions must be non-zero, because the width is the divisor on the next lines. If
        // either is zero the view keeps whatever layout params it already has.
        if (item.getWidth() != 0 && item.getHeight() != 0) {
            // This cast requires ivPoster's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.width = itemWidth;
            // Height keeps the source aspect ratio in integer math. With a 540 px cell and a
            // 400×600 image, the height is 540×600/400 = 810 px.
            params.height = itemWidth * item.getHeight() / item.getWidth();
            imageView.setLayoutParams(params);
        }
        // asBitmap makes Glide decode a single static bitmap, so an animated source shows as one
        // frame.
        Glide.with(context)
                .asBitmap()
                .load(item.getPreviewUrl())
                .into(imageView);
    }
}
