/*
 * Connects SelectActionActivity's views from the given layout root: the action list and the select
 * button are found by id and assigned to the activity's fields, and clicks on the button are
 * routed to selectAction. Each lookup fails with an error naming the field if the id is missing or
 * the view has another type.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;

public class SelectActionActivity_ViewBinding implements Unbinder {

    @UiThread
    public SelectActionActivity_ViewBinding(final SelectActionActivity target, View source) {
        target.rv_actions = Utils.findRequiredViewAsType(source, R.id.rv_actions, "field 'rv_actions'", RecyclerView.class);
        View bt_selectView = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'selectAction'");
        target.bt_select = Utils.castView(bt_selectView, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
        // The debouncing listener ignores a click that arrives before the previous one has been
        // handled, so a fast double tap calls selectAction once.
        bt_selectView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.selectAction();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
