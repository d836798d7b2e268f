/*
 * Binds PersonalFragment's views from its inflated layout with ButterKnife and wires the click
 * handlers. The name text, the edit icon, the avatar and the VIP block each get a
 * DebouncingOnClickListener that calls a method on the fragment; the name text and the edit icon
 * both call clickEditName. Every lookup is required, so a missing view stops the binding with an
 * exception.
 */
package com.velrimex.barrage.ui.fragment;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;
import com.velrimex.barrage.R;

public class PersonalFragment_ViewBinding implements Unbinder {
  @UiThread
  public PersonalFragment_ViewBinding(final PersonalFragment target, View source) {
    target.tv_comment = Utils.findRequiredViewAsType(source, R.id.tv_comment, "field 'tv_comment'", AppCompatTextView.class);
    View view;
    // The same view is both stored in tv_name and given the click listener, so it is looked up
    // once and then cast.
    view = Utils.findRequiredView(source, R.id.tv_name, "field 'tv_name' and method 'clickEditName'");
    target.tv_name = Utils.castView(view, R.id.tv_name, "field 'tv_name'", AppCompatTextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEditName();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_avatar, "field 'iv_avatar' and method 'clickAvatar'");
    target.iv_avatar = Utils.castView(view, R.id.iv_avatar, "field 'iv_avatar'", AppCompatImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAvatar();
      }
    });
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    view = Utils.findRequiredView(source, 2131296392, "field 'cl_vip' and method 'onClickVip2'");
    target.cl_vip = Utils.castView(view, 2131296392, "field 'cl_vip'", ConstraintLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVip2();
      }
    });
    target.tv_vip_title = Utils.findRequiredViewAsType(source, 2131296953, "field 'tv_vip_title'", AppCompatTextView.class);
    target.tv_vip_content = Utils.findRequiredViewAsType(source, 2131296951, "field 'tv_vip_content'", AppCompatTextView.class);
    target.tv_vip_recharge = Utils.findRequiredViewAsType(source, 2131296952, "field 'tv_vip_recharge'", AppCompatTextView.class);
    // The edit icon is not kept in a field; it only forwards clicks to the same handler as the
    // name text.
    view = Utils.findRequiredView(source, R.id.iv_edit, "method 'clickEditName'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickEditName();
      }
    });
  }

  /**
   * The fragment's fields and listeners are left in place after unbinding.
   */
  @Override
  public void unbind() {
    // Nothing is held by this binding.
  }
}
