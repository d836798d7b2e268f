/*
 * Wires ImageListActivity to its layout. The ViewPager2 and TabLayout are assigned directly into
 * the activity's fields. The image, video, random and close layouts get debounced listeners that
 * call the matching click methods. Finally the two `@BindColor` fields are resolved from the
 * view's context.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Context;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.velrimex.barrage.R;

public class ImageListActivity_ViewBinding implements Unbinder {
  @UiThread
  public ImageListActivity_ViewBinding(final ImageListActivity target, View source) {
    // Either lookup throws if the id is absent or the view has another type, so the pager is
    // non-null once binding returns.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager2.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.layout_image, "method 'clickImage'");
    // Debouncing keeps a double tap from opening two popups or two permission requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_video, "method 'clickVideo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_random, "method 'clickRandom'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRandom();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_close, "method 'clickClose'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickClose();
      }
    });
    // Colours are read once, at bind time, from the root view's context. Binding runs before any
    // tabs are built, so `setupTabs` always sees real values instead of the default 0.
    Context context = source.getContext();
    target.activeColor = ContextCompat.getColor(context, R.color.black);
    target.disabledColor = ContextCompat.getColor(context, R.color.disabledColor);
  }

  /**
   * Empty: views, listeners and colours stay assigned.
   */
  @Override
  public void unbind() {
  }
}
