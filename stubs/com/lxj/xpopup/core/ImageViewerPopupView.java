// Stand-in for XPopup's com.lxj.xpopup.core.ImageViewerPopupView.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lxj.xpopup.R;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

import java.util.List;

/**
 * Pages through urls full-screen, each image loaded by the loader; tapping an image dismisses. Paging
 * tells the OnSrcViewUpdateListener, whose updateSrcView(...) call names the view on the screen
 * beneath that the image stands for: that view is hidden while the viewer shows it. The action button
 * hands the current image to the loader's onImageAction.
 */
public class ImageViewerPopupView extends BasePopupView {
    private final List<Object> urls;
    private final OnSrcViewUpdateListener srcViewUpdateListener;
    private final XPopupImageLoader imageLoader;
    private ImageView srcView;
    private int position;

    public ImageViewerPopupView(Context context, ImageView srcView, int position, List<Object> urls,
                                OnSrcViewUpdateListener srcViewUpdateListener, XPopupImageLoader imageLoader) {
        super(context);
        this.srcView = srcView;
        this.position = position;
        this.urls = urls;
        this.srcViewUpdateListener = srcViewUpdateListener;
        this.imageLoader = imageLoader;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout._xpopup_image_viewer_popup_view;
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams params) {
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ViewPager pager = findViewById(R.id.pager);
        TextView indicator = findViewById(R.id.tv_pager_indicator);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                // Pages are plain ImageViews with no pinch zoom, unlike XPopup's image viewer,
                // which lets the user zoom the image.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(v -> dismiss());
                imageLoader.loadImage(index, urls.get(index), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(position, false);
        indicator.setText((position + 1) + "/" + urls.size());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                position = index;
                indicator.setText((index + 1) + "/" + urls.size());
                if (srcViewUpdateListener != null) {
                    srcViewUpdateListener.onSrcViewUpdate(ImageViewerPopupView.this, index);
                }
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(
                v -> imageLoader.onImageAction(getContext(), urls.get(position)));
    }

    @Override
    protected void onShow() {
        super.onShow();
        updateSrcView(srcView);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (srcView != null) {
            srcView.setVisibility(VISIBLE);
        }
    }

    /** Names the view beneath that the current image stands for. */
    public void updateSrcView(ImageView srcView) {
        if (this.srcView != null) {
            this.srcView.setVisibility(VISIBLE);
        }
        this.srcView = srcView;
        if (srcView != null && isShow()) {
            srcView.setVisibility(INVISIBLE);
        }
    }
}
