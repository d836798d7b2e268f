/*
 * Wires ContainsSettingActivity to its layout, replacing its `@BindView` and `@OnClick`
 * annotations with direct code. `rv_contains` and `tv_title` are assigned straight into the
 * activity's package-private fields. The save, add-text and add-reg buttons then get debounced
 * listeners that call `clickSave`, `addText` and `addReg`.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

public class ContainsSettingActivity_ViewBinding implements Unbinder {
  @UiThread
  public ContainsSettingActivity_ViewBinding(final ContainsSettingActivity target, View source) {
    // Direct field assignment is why those fields cannot be private. A missing id or wrong view
    // type throws here, naming the field.
    target.rv_contains = Utils.findRequiredViewAsType(source, R.id.rv_contains, "field 'rv_contains'", RecyclerView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", NewWaveTextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bt_save, "method 'clickSave'");
    // Repeated taps are collapsed until the first click has been dispatched, so one tap saves and
    // finishes only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_add_text, "method 'addText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addText();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_add_reg, "method 'addReg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addReg();
      }
    });
  }

  /**
   * Nothing is released: the views and listeners remain attached.
   */
  @Override
  public void unbind() {
  }
}
