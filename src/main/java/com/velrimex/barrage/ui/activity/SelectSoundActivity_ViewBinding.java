package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;

public class SelectSoundActivity_ViewBinding implements Unbinder {

  /**
   * Binds the three views by ID. The select button is also the click source for selectAction.
   */
  @UiThread
  public SelectSoundActivity_ViewBinding(SelectSoundActivity target, View source) {
    target.rv_sound = Utils.findRequiredViewAsType(source, 2131296690, "field 'rv_sound'", RecyclerView.class);
    View selectView;
    selectView = Utils.findRequiredView(source, 2131296357, "field 'bt_select' and method 'selectAction'");
    target.bt_select = Utils.castView(selectView, 2131296357, "field 'bt_select'", MaterialButton.class);
    // Clicks on bt_select go to selectAction, which acts only once a sound is selected.
    selectView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectAction();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, 2131296789, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
  }
}
