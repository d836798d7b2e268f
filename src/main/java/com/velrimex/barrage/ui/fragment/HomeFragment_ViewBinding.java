/*
 * Connects HomeFragment's layout to its code. The constructor looks up the required RecyclerView
 * and SwipeRefreshLayout by id and assigns them to the fragment's fields. It also routes clicks on
 * bt_add to addRule.
 */
package com.velrimex.barrage.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velrimex.barrage.R;

public class HomeFragment_ViewBinding implements Unbinder {

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    target.rv_rule = Utils.findRequiredViewAsType(source, R.id.rv_rule, "field 'rv_rule'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // The debouncing listener calls doClick, and through it addRule, instead of the plain onClick,
    // so closely repeated taps are filtered.
    Utils.findRequiredView(source, R.id.bt_add, "method 'addRule'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addRule();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // this binding keeps no references to release
  }
}
