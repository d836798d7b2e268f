package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.view.NewWaveTextView;

public class ContainsSettingActivity_ViewBinding implements Unbinder {
  @UiThread
  public ContainsSettingActivity_ViewBinding(final ContainsSettingActivity target, View source) {
    // Direct assignment needs rv_contains and tv_title to be non-private fields in the same
    // package.
    target.rv_contains = Utils.findRequiredViewAsType(source, 2131296686, "field 'rv_contains'", RecyclerView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, 2131296938, "field 'tv_title'", NewWaveTextView.class);
    View view;
    // The add-reg, add-text and save buttons each forward to the activity method named in the
    // description string.
    view = Utils.findRequiredView(source, 2131296356, "method 'clickSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSave();
      }
    });
    view = Utils.findRequiredView(source, 2131296346, "method 'addText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addText();
      }
    });
    view = Utils.findRequiredView(source, 2131296345, "method 'addReg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addReg();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
