/*
 * Binds the same three ids, add button and two colors as AddReceiverRuleActivity_ViewBinding, but
 * onto AddRuleActivity. Each lookup throws if its id is missing or the view has another type.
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

public class AddRuleActivity_ViewBinding implements Unbinder {
  @UiThread
  public AddRuleActivity_ViewBinding(final AddRuleActivity target, View source) {
    target.tv_rule = Utils.findRequiredViewAsType(source, R.id.tv_rule, "field 'tv_rule'", NewWaveTextView.class);
    target.ll_warn = Utils.findRequiredViewAsType(source, R.id.ll_warn, "field 'll_warn'", ConstraintLayout.class);
    target.tv_warning = Utils.findRequiredViewAsType(source, R.id.tv_warning, "field 'tv_warning'", AppCompatTextView.class);
    View view;
    // Its click calls addRule.
    view = Utils.findRequiredView(source, R.id.bt_add, "method 'addRule'");
    // Debounced, so a repeated tap before the listener's posted re-enable step runs on the main
    // thread does not call addRule twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addRule();
      }
    });
    // colorPrimary and errorColor are resolved after the views, from the layout's context, and
    // stored as ints on the activity.
    Context context = source.getContext();
    target.colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
    target.errorColor = ContextCompat.getColor(context, R.color.error_color);
  }

  @Override
  public void unbind() {
  }
}
