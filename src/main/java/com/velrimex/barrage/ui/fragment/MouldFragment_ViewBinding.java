/*
 * Finds the fragment's list and refresh layout in the inflated view by id and assigns them to its
 * fields; ButterKnife's required lookup throws if either view is missing or has another type.
 */
package com.velrimex.barrage.ui.fragment;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;

public class MouldFragment_ViewBinding implements Unbinder {
  @UiThread
  public MouldFragment_ViewBinding(MouldFragment target, View source) {
    target.rv_mould = Utils.findRequiredViewAsType(source, R.id.rv_mould, "field 'rv_mould'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  /**
   * Does nothing, so both fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }
}
