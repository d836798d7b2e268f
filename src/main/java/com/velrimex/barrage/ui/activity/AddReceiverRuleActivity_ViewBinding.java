/*
 * Binds AddReceiverRuleActivity. The rule text view, the warning container and the warning text
 * are looked up as required views, and the add button's debounced click calls addRule. Two colors
 * are resolved into int fields. A missing id or a wrong view type throws here.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Context;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

public class AddReceiverRuleActivity_ViewBinding implements Unbinder {
  @UiThread
  public AddReceiverRuleActivity_ViewBinding(final AddReceiverRuleActivity target, View source) {
    target.tv_rule = Utils.findRequiredViewAsType(source, R.id.tv_rule, "field 'tv_rule'", NewWaveTextView.class);
    target.ll_warn = Utils.findRequiredViewAsType(source, R.id.ll_warn, "field 'll_warn'", ConstraintLayout.class);
    target.tv_warning = Utils.findRequiredViewAsType(source, R.id.tv_warning, "field 'tv_warning'", AppCompatTextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bt_add, "method 'addRule'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addRule();
      }
    });
    // Colors are read once from source's context at bind time, so the fields hold plain color ints
    // and do not follow later resource or theme changes.
    Context context = source.getContext();
    target.colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
    target.errorColor = ContextCompat.getColor(context, R.color.error_color);
  }

  @Override
  public void unbind() {
  }
}
