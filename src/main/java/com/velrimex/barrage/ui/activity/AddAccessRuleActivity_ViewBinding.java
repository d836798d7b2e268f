/*
 * Connects an AddAccessRuleActivity to its layout with ButterKnife. The constructor looks up each
 * required view in source, assigns it to the matching activity field, attaches debounced click
 * listeners that call activity methods, and finally resolves two colours from resources. The
 * description strings passed to Utils name the field or method in the error raised when a required
 * view is missing.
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

public class AddAccessRuleActivity_ViewBinding implements Unbinder {

  @UiThread
  public AddAccessRuleActivity_ViewBinding(final AddAccessRuleActivity target, View source) {


    target.tv_rule = Utils.findRequiredViewAsType(source, R.id.tv_rule, "field 'tv_rule'", NewWaveTextView.class);

    target.ll_warn = Utils.findRequiredViewAsType(source, R.id.ll_warn, "field 'll_warn'", ConstraintLayout.class);

    target.tv_warning = Utils.findRequiredViewAsType(source, R.id.tv_warning, "field 'tv_warning'", AppCompatTextView.class);

    // The view is looked up once as a plain View so the same instance becomes the tv_course field
    // and receives the click listener.
    View view = Utils.findRequiredView(source, R.id.tv_course, "field 'tv_course' and method 'clickCourse'");

    target.tv_course = Utils.castView(view, R.id.tv_course, "field 'tv_course'", AppCompatTextView.class);

    // DebouncingOnClickListener ignores a further click arriving before the previous one has been
    // handled, so a quick double tap calls clickCourse once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCourse();
      }
    });

    view = Utils.findRequiredView(source, R.id.tv_float, "field 'tv_float' and method 'showFloat'");

    target.tv_float = Utils.castView(view, R.id.tv_float, "field 'tv_float'", AppCompatTextView.class);

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFloat();
      }
    });

    // The fab is not kept in a field; only its click listener, which calls addRule, is attached.
    view = Utils.findRequiredView(source, R.id.fab, "method 'addRule'");

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addRule();
      }
    });


    // Colours come from the source view's context, so they follow that context's resources and
    // theme.
    final Context context = source.getContext();
    target.colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
    target.errorColor = ContextCompat.getColor(context, R.color.errorTintColor);

  }

  /**
   * Nothing is cleared here: the activity keeps its view fields and every listener stays attached.
   */
  @Override
  public void unbind() {

  }
}
