/*
 * Binds the window size screen's views to fields of a WindowSizeActivity and sends clicks on five
 * of them to its click methods. Every lookup is required. A layout that lacks one of these ids, or
 * gives one a different view type, makes the constructor throw, and the exception message names
 * the field or method. The landscape and portrait groups each get four seek bars and four text
 * views. The source view must already hold the inflated layout when the constructor runs.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Keeps no state of its own: each found view is written straight into the target's package-visible
 * fields.
 */
public class WindowSizeActivity_ViewBinding implements Unbinder {

    /**
     * Each description string is used only in the exception message, thrown when an id is not
     * found or castView meets a different class.
     */
    @UiThread
    public WindowSizeActivity_ViewBinding(WindowSizeActivity target, View source) {
        // This view backs both a field and a click method, so it is found once, then cast and
        // given a listener, instead of being looked up twice.
        View view = Utils.findRequiredView(source, R.id.tv_landscape, "field 'tv_landscape' and method 'clickLandscape'");
        target.tv_landscape = Utils.castView(view, R.id.tv_landscape, "field 'tv_landscape'", AppCompatTextView.class);
        // ButterKnife's debouncing listener ignores further clicks on any debounced view until the
        // main thread has re-enabled them, so a quick double tap calls clickLandscape once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickLandscape();
            }
        });
        View view1 = Utils.findRequiredView(source, R.id.tv_portrait, "field 'tv_portrait' and method 'clickPortrait'");
        target.tv_portrait = Utils.castView(view1, R.id.tv_portrait, "field 'tv_portrait'", AppCompatTextView.class);
        view1.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.clickPortrait();
            }
        });
        // tv_window has no click method, so findRequiredViewAsType does the lookup and the cast in
        // one call.
        target.tv_window = Utils.findRequiredViewAsType(source, R.id.tv_window, "field 'tv_window'",
                AppCompatTextView.class);
        View view2 = Utils.findRequiredView(source, R.id.tv_help, "field 'tv_help' and method 'clickHelp'");
        target.tv_help = Utils.castView(view2,
                R.id.tv_help, "field 'tv_help'", AppCompatTextView.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.clickHelp();
            }
        });
        // Top, left, width and height seek bars, first for landscape and then for portrait; only
        // the fields are set, and no listener is attached to them here.
        target.sb_top_landscape = Utils.findRequiredViewAsType(source, R.id.sb_top_landscape, "field 'sb_top_landscape'"
                , DiscreteSeekBar.class);
        target.sb_left_landscape = Utils.findRequiredViewAsType(source, R.id.sb_left_landscape, "field 'sb_left_landscape'"
                , DiscreteSeekBar.class);
        target.sb_width_landscape = Utils.findRequiredViewAsType(source, R.id.sb_width_landscape, "field " +
                "'sb_width_landscape'", DiscreteSeekBar.class);
        target.sb_height_landscape = Utils.findRequiredViewAsType(source, R.id.sb_height_landscape, "field " +
                "'sb_height_landscape'", DiscreteSeekBar.class);
        target.sb_top_portrait = Utils.findRequiredViewAsType(source, R.id.sb_top_portrait, "field 'sb_top_portrait'",
                DiscreteSeekBar.class);
        target.sb_left_portrait = Utils.findRequiredViewAsType(source, R.id.sb_left_portrait, "field 'sb_left_portrait'",
                DiscreteSeekBar.class);
        target.sb_width_portrait = Utils.findRequiredViewAsType(source, R.id.sb_width_portrait, "field" +
                " 'sb_width_portrait'", DiscreteSeekBar.class);
        target.sb_height_portrait = Utils.findRequiredViewAsType(source, R.id.sb_height_portrait, "field" +
                " 'sb_height_portrait'", DiscreteSeekBar.class);
        // Text views paired with the eight seek bars above, in the same order.
        target.tv_top_landscape = Utils.findRequiredViewAsType(source, R.id.tv_top_landscape, "field 'tv_top_landscape'",
                AppCompatTextView.class);
        target.tv_left_landscape = Utils.findRequiredViewAsType(source, R.id.tv_left_landscape,
                "field 'tv_left_landscape'", AppCompatTextView.class);
        target.tv_width_landscape = Utils.findRequiredViewAsType(source, R.id.tv_width_landscape,
                "field 'tv_width_landscape'", AppCompatTextView.class);
        target.tv_height_landscape = Utils.findRequiredViewAsType(source, R.id.tv_height_landscape,
                "field 'tv_height_landscape'", AppCompatTextView.class);
        target.tv_top_portrait = Utils.findRequiredViewAsType(source, R.id.tv_top_portrait, "field 'tv_top_portrait'",
                AppCompatTextView.class);
        target.tv_left_portrait = Utils.findRequiredViewAsType(source, R.id.tv_left_portrait,
                "field 'tv_left_portrait'", AppCompatTextView.class);
        target.tv_width_portrait = Utils.findRequiredViewAsType(source, R.id.tv_width_portrait, "field" +
                " 'tv_width_portrait'", AppCompatTextView.class);
        target.tv_height_portrait = Utils.findRequiredViewAsType(source, R.id.tv_height_portrait,
                "field 'tv_height_portrait'", AppCompatTextView.class);
        target.ll_settings = Utils.findRequiredViewAsType(source, R.id.ll_settings, "field 'll_settings'",
                LinearLayout.class);

        // iv_close and bt_save get no field, so the found view is used only to attach the
        // listener.
        Utils.findRequiredView(source, R.id.iv_close, "method 'clickClose'").setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.clickClose();
            }

        });
        Utils.findRequiredView(source, R.id.bt_save, "method 'clickSave'").setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View p0) {
                target.clickSave();
            }

        });
    }

    /**
     * Clears nothing, so the target's fields and click listeners remain set after unbind.
     */
    @Override
    public void unbind() {
    }
}
