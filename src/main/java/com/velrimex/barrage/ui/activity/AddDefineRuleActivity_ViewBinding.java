/*
 * Connects AddDefineRuleActivity to its inflated layout. It finds each required view by id and
 * casts it into the matching field, and it gives the add button a debounced click listener that
 * calls addRule. It also resolves the two color resources through ContextCompat.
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

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

public class AddDefineRuleActivity_ViewBinding implements Unbinder {
  @UiThread
  public AddDefineRuleActivity_ViewBinding(final AddDefineRuleActivity target, View source) {
    target.tv_rule = Utils.findRequiredViewAsType(source, R.id.tv_rule, "field 'tv_rule'", NewWaveTextView.class);
    target.ll_warn = Utils.findRequiredViewAsType(source, R.id.ll_warn, "field 'll_warn'", ConstraintLayout.class);
    View view;
    // A single lookup serves both the bt_add field and the click listener, which calls addRule on
    // the target.
    view = Utils.findRequiredView(source, R.id.bt_add, "field 'bt_add' and method 'addRule'");
    target.bt_add = Utils.castView(view, R.id.bt_add, "field 'bt_add'", MaterialButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addRule();
      }
    });
    target.tv_warning = Utils.findRequiredViewAsType(source, R.id.tv_warning, "field 'tv_warning'", AppCompatTextView.class);
    // Colors are resolved from the layout's context, so they follow the active theme and
    // configuration.
    Context context = source.getContext();
    target.colorPrimary = ContextCompat.getColor(context, R.color.color_primary);
    target.errorColor = ContextCompat.getColor(context, R.color.error_color);
  }

  @Override
  public void unbind() {
  }
}
