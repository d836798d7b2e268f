package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import binding.ViewBindingUtils;

import butterknife.Unbinder;

public class SelectStyleActivity_ViewBinding implements Unbinder {

  /**
   * Only rv_style is bound here, because row clicks are handled through the adapter listener.
   */
  @UiThread
  public SelectStyleActivity_ViewBinding(SelectStyleActivity target, View source) {
    target.rv_style = ViewBindingUtils.findRequiredViewAsType(source, 2131296691, "field 'rv_style'", RecyclerView.class);
  }
}
