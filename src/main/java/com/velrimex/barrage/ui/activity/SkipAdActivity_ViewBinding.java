/*
 * ButterKnife binding for SkipAdActivity: the constructor finds the search box and app grid in the
 * given root view and assigns them to the activity's fields, failing if either id is missing or of
 * another type; unbind does nothing.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import butterknife.Unbinder;
import com.velrimex.barrage.R;

public class SkipAdActivity_ViewBinding implements Unbinder {
  @UiThread
  public SkipAdActivity_ViewBinding(SkipAdActivity target, View source) {
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AppCompatEditText.class);
    target.rv_apps = Utils.findRequiredViewAsType(source, R.id.rv_apps, "field 'rv_apps'", RecyclerView.class);
  }

  @Override
  public void unbind() {
  }
}
