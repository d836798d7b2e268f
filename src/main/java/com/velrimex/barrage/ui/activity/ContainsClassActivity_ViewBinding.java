package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import bindings.ViewClickListener;
import bindings.ViewBindingUtils;

import butterknife.Unbinder;

import com.velrimex.barrage.view.NewWaveTextView;

/**
 * Wires the target's views and click handlers by resource id. Each id must match the layout the
 * target inflates. Fields are assigned directly, so they cannot be private.
 */
public class ContainsClassActivity_ViewBinding implements Unbinder {
  @UiThread
  public ContainsClassActivity_ViewBinding(final ContainsClassActivity target, View source) {
    target.rv_contains = ViewBindingUtils.findRequiredViewAsType(source, 2131296686, "field 'rv_contains'", RecyclerView.class);
    target.tv_title = ViewBindingUtils.findRequiredViewAsType(source, 2131296938, "field 'tv_title'", NewWaveTextView.class);
    View view;
    // clickSave, addText and addReg share the local view. Each listener is attached before the
    // variable is reused for the next id.
    view = ViewBindingUtils.findRequiredView(source, 2131296356, "method 'clickSave'");
    view.setOnClickListener(new ViewClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSave();
      }
    });
    view = ViewBindingUtils.findRequiredView(source, 2131296346, "method 'addText'");
    view.setOnClickListener(new ViewClickListener() {
      @Override
      public void doClick(View v) {
        target.addText();
      }
    });
    view = ViewBindingUtils.findRequiredView(source, 2131296345, "method 'addReg'");
    view.setOnClickListener(new ViewClickListener() {
      @Override
      public void doClick(View v) {
        target.addReg();
      }
    });
  }
}
