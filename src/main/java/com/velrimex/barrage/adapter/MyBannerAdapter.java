/*
 * Feeds the banner carousel with BannerBean pages. onCreateHolder inflates the banner item layout
 * and caches its image and title views in a BannerViewHolder. onBindView loads the image URL with
 * Glide, sets the title and colors it from the bean's color string, or white when none is given.
 * The stored Context is used for both inflation and image loading.
 */
package com.velrimex.barrage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.BannerBean;
import com.youth.banner.adapter.BannerAdapter;

public class MyBannerAdapter extends BannerAdapter<BannerBean, MyBannerAdapter.BannerViewHolder> {
    
    private Context context;

    public MyBannerAdapter(Context context) {
        // The adapter starts with no data, so pages appear only once a list is supplied later.
        super(null);
        this.context = context;
    }

    @Override
    public void onBindView(BannerViewHolder holder, BannerBean data, int position, int size) {
        Glide.with(context)
                .load(data.getImgUrl())
                .into(holder.imageView);
        holder.titleView.setText(data.getTitle());
        // An empty or null color string gives white. Otherwise Color.parseColor must accept the
        // string, for example "#FF0000", and it throws IllegalArgumentException for a format it
        // does not recognise.
        holder.titleView.setTextColor(TextUtils.isEmpty(data.getColor()) ? Color.WHITE : Color.parseColor(data.getColor()));
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Passing false inflates with the parent's layout params but leaves attaching the view to
        // RecyclerView.
        return new BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_banner, parent, false));
    }

    /**
     * Looks the two views up once when the holder is created, so binding does not repeat
     * findViewById.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        ShapeableImageView imageView;
        AppCompatTextView titleView;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.image_view);
            this.titleView = itemView.findViewById(R.id.banner_title_view);
        }
    }
}
