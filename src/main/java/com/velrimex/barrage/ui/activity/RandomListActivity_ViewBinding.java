/*
 * Wires RandomListActivity to its views from the given root. recyclerView and bt_delete are
 * assigned to the activity's fields, and the delete, back, image and video views get click
 * listeners that call clickDelete, clickBack, clickImage and clickVideo. Every lookup is required,
 * so a layout missing any of these ids fails during construction. unbind does nothing, so fields
 * and listeners stay set after it runs.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;

public class RandomListActivity_ViewBinding implements Unbinder {
  @UiThread
  public RandomListActivity_ViewBinding(final RandomListActivity target, View source) {
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    View view;
    // bt_delete is looked up once and used for both the field and the clickDelete listener.
    view = Utils.findRequiredView(source, R.id.bt_delete, "field 'bt_delete' and method 'clickDelete'");
    target.bt_delete = Utils.castView(view, R.id.bt_delete, "field 'bt_delete'", MaterialButton.class);
    // DebouncingOnClickListener ignores a click that closely follows another, so a quick double
    // tap doesn't run clickDelete twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_back, "method 'clickBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_image, "method 'clickImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_video, "method 'clickVideo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVideo();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
