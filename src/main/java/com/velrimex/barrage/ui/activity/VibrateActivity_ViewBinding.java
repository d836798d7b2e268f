/*
 * Binds VibrateActivity's list and preset views and its save button to the inflated layout when
 * ButterKnife.bind runs in onCreate. A missing view makes the lookup fail with the quoted
 * description. The save button uses a debouncing listener, so a rapid double tap runs onClickSave
 * once, and unbind does nothing.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

import butterknife.Unbinder;

import com.velrimex.barrage.R;

public class VibrateActivity_ViewBinding implements Unbinder {
    @UiThread
    public VibrateActivity_ViewBinding(final VibrateActivity target, View source) {
        target.rv_vibrate = Utils.findRequiredViewAsType(source, R.id.rv_vibrate, "field 'rv_vibrate'", RecyclerView.class);
        target.ll_preset = Utils.findRequiredViewAsType(source, R.id.ll_preset, "field 'll_preset'", LinearLayoutCompat.class);
        View view;
        view = Utils.findRequiredView(source, R.id.bt_select, "method 'onClickSave'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSave();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
