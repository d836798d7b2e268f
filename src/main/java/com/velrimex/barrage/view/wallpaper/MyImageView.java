/*
 * Image view that stretches its picture to fill its bounds. When a rule config is applied, it
 * loads the file path held in the config's event class field through Glide, and otherwise shows a
 * bundled placeholder.
 */
package com.velrimex.barrage.view.wallpaper;

import rule.BarrageWindowManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.RuleConfig;

import java.io.File;

public class MyImageView extends androidx.appcompat.widget.AppCompatImageView implements BarrageWindowManager {
    public MyImageView(Context context) {
        this(context, null);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FIT_XY scales to the view's size without keeping the aspect ratio.
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public void applyRule(RuleConfig config) {

        String path = config.getEventClass();

        // An empty or null path and a path to a missing file both end in the placeholder; only an
        // existing file is loaded.
        if (TextUtils.isEmpty(path)) {
            Glide.with(getContext())
                    .load(R.mipmap.nopic)
                    .into(this);
        }else {
            File pic=new File(path);
            if (pic.exists()) {
                Glide.with(getContext())
                        .load(pic)
                        .into(this);
            }else {
                Glide.with(getContext())
                        .load(R.mipmap.nopic)
                        .into(this);
            }
        }
    }

    @Override
    public void release() {

    }
}
