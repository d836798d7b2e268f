/*
 * Binds the views of SelectSoundActivity for ButterKnife. The constructor looks up the list, the
 * select button and the refresh layout by id, stores them in the activity's fields and routes
 * button clicks to selectAction. A missing view makes the required lookup fail, and unbind leaves
 * the fields as they are.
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

public class SelectSoundActivity_ViewBinding implements Unbinder {

  @UiThread
  public SelectSoundActivity_ViewBinding(SelectSoundActivity target, View source) {
    target.rv_sound = Utils.findRequiredViewAsType(source, R.id.rv_sound, "field 'rv_sound'", RecyclerView.class);
    View selectView;
    selectView = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'selectAction'");
    target.bt_select = Utils.castView(selectView, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap runs selectAction only once.
    selectView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectAction();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
  }
}
