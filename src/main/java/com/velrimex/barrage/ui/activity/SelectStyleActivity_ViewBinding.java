/*
 * Binds SelectStyleActivity's style list by looking up rv_style in the inflated layout and storing
 * it in the activity's field; unbind does nothing.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import butterknife.Unbinder;
import com.velrimex.barrage.R;

public class SelectStyleActivity_ViewBinding implements Unbinder {

  @UiThread
  public SelectStyleActivity_ViewBinding(SelectStyleActivity target, View source) {
    target.rv_style = Utils.findRequiredViewAsType(source, R.id.rv_style, "field 'rv_style'", RecyclerView.class);
  }

  @Override
  public void unbind() {
  }
}
