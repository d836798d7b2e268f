/*
 * Binds BarrageConfigActivity's views. rv_config is a required RecyclerView, bt_select is both a
 * field and a debounced click target for clickSelect, and iv_add calls clickAddConfig. A missing
 * id or a wrong type throws while binding.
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

public class BarrageConfigActivity_ViewBinding implements Unbinder {
  @UiThread
  public BarrageConfigActivity_ViewBinding(final BarrageConfigActivity target, View source) {
    target.rv_config = Utils.findRequiredViewAsType(source, R.id.rv_config, "field 'rv_config'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'clickSelect'");
    // Cast after the plain lookup so one search serves both the field and the listener.
    target.bt_select = Utils.castView(view, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_add, "method 'clickAddConfig'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAddConfig();
      }
    });
  }

  /**
   * Empty, so the fields and listeners stay set.
   */
  @Override
  public void unbind() {
  }
}
