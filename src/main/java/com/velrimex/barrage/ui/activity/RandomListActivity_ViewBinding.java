package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import b.b_2;
import b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;

/**
 * Connects layout views to RandomListActivity's fields and click handlers. Every id looked up here
 * must exist in the layout the activity sets.
 */
public class RandomListActivity_ViewBinding implements Unbinder {
  @UiThread
  public RandomListActivity_ViewBinding(final RandomListActivity target, View source) {
    target.recyclerView = c_2.c(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    View view;
    // bt_delete is both a bound field and a click target, so one lookup serves both.
    view = c_2.b(source, R.id.bt_delete, "field 'bt_delete' and method 'clickDelete'");
    target.bt_delete = c_2.a(view, R.id.bt_delete, "field 'bt_delete'", MaterialButton.class);
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.clickDelete();
      }
    });
    view = c_2.b(source, R.id.fab_back, "method 'clickBack'");
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.clickBack();
      }
    });
    view = c_2.b(source, R.id.bt_image, "method 'clickImage'");
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.clickImage();
      }
    });
    view = c_2.b(source, R.id.bt_video, "method 'clickVideo'");
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View p0) {
        target.clickVideo();
      }
    });
  }

}
