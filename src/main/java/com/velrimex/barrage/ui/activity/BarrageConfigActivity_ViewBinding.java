package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import binding.ViewClickListener;
import binding.ViewBindingUtils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;

/**
 * Binds the config list and connects the select and add buttons to BarrageConfigActivity.
 */
public class BarrageConfigActivity_ViewBinding implements Unbinder {
  @UiThread
  public BarrageConfigActivity_ViewBinding(final BarrageConfigActivity target, View source) {
    target.rv_config = ViewBindingUtils.findRequiredViewAsType(source, R.id.rv_config, "field 'rv_config'", RecyclerView.class);
    View view;
    // bt_select is both a field and a click target. It is found once, cast for the field, and
    // routed to clickSelect.
    view = ViewBindingUtils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'clickSelect'");
    target.bt_select = ViewBindingUtils.castView(view, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
    view.setOnClickListener(new ViewClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSelect();
      }
    });
    // iv_add is bound for clicks only. The activity keeps no field for it.
    view = ViewBindingUtils.findRequiredView(source, R.id.iv_add, "method 'clickAddConfig'");
    view.setOnClickListener(new ViewClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAddConfig();
      }
    });
  }
}
