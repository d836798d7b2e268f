/*
 * Connects SelectAppActivity's views from the given layout root: the title, search box, app grid
 * and select button are found by id and assigned to its fields. Clicks on the select button call
 * selectApp and clicks on the clear view call clearSelected, both through debouncing listeners.
 * Each lookup fails with an error naming the field or method if the id is missing or the view has
 * another type.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

public class SelectAppActivity_ViewBinding implements Unbinder {

    @UiThread
    public SelectAppActivity_ViewBinding(final SelectAppActivity target, View source) {
        target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", NewWaveTextView.class);
        target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
        target.rv_apps = Utils.findRequiredViewAsType(source, R.id.rv_apps, "field 'rv_apps'", RecyclerView.class);
        // One lookup serves both the field and the click handler, so the button is found once.
        View bt_selectView = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'selectApp'");
        target.bt_select = Utils.castView(bt_selectView, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
        bt_selectView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.selectApp();
            }
        });
        // The clear view has no field in the activity; it is found only to attach its click
        // handler.
        View tv_clearView = Utils.findRequiredView(source, R.id.tv_clear, "method 'clearSelected'");
        tv_clearView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clearSelected();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
