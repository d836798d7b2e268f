/*
 * Binds BubbleListActivity's views by id into its fields. It routes select-button clicks to
 * clickSelect through ButterKnife's debouncing listener, which drops rapid repeat clicks.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;

public class BubbleListActivity_ViewBinding implements Unbinder {
  @UiThread
  public BubbleListActivity_ViewBinding(final BubbleListActivity target, View source) {
    // The findRequired helpers throw when the id is missing from the layout, naming the quoted
    // field in the message.
    target.rv_bubbles = Utils.findRequiredViewAsType(source, R.id.rv_bubbles, "field 'rv_bubbles'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'clickSelect'");
    target.bt_select = Utils.castView(view, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSelect();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.rl_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  /**
   * Releases nothing, so the fields keep their view references after unbind.
   */
  @Override
  public void unbind() {
  }
}
