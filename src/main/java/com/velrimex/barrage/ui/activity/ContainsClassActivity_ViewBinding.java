/*
 * Connects a ContainsClassActivity to its layout. The constructor assigns the RecyclerView and
 * title view found in `source` to the target's `rv_contains` and `tv_title` fields. It then
 * attaches debounced click listeners to the `bt_save`, `bt_add_text` and `bt_add_reg` buttons, and
 * each listener calls the matching target method.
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

public class ContainsClassActivity_ViewBinding implements Unbinder {
  @UiThread
  public ContainsClassActivity_ViewBinding(final ContainsClassActivity target, View source) {
    // `findRequiredViewAsType` throws if the id is absent or the view has another type. The quoted
    // text only names the field in that error.
    target.rv_contains = Utils.findRequiredViewAsType(source, R.id.rv_contains, "field 'rv_contains'", RecyclerView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", NewWaveTextView.class);
    // One local is reused for all three buttons, because after a listener is set only the listener
    // needs the view.
    View view;
    view = Utils.findRequiredView(source, R.id.bt_save, "method 'clickSave'");
    // `DebouncingOnClickListener` ignores further clicks until the first one has been handled on
    // the main thread, so a double tap calls `clickSave` once.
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
   * Empty: fields keep their views and listeners stay attached after `unbind`.
   */
  @Override
  public void unbind() {
  }
}
