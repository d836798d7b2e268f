/*
 * Binds VipActivity's three plan cards, five price text views, close button and buy button to the
 * layout when ButterKnife.bind runs. Each card is stored in its field and also given a click
 * listener. All three cards route to clickCard with the tapped view, which lets that method tell
 * them apart by id. Every listener is debouncing, so a quick double tap fires its handler once. A
 * missing or wrongly typed view makes the lookup fail with the quoted description, and unbind does
 * nothing.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

import butterknife.Unbinder;

import com.google.android.material.card.MaterialCardView;
import com.velrimex.barrage.R;

public class VipActivity_ViewBinding implements Unbinder {
    @UiThread
    public VipActivity_ViewBinding(final VipActivity target, View source) {
        View view;
        // The lookup and the cast are done separately, instead of in one findRequiredViewAsType
        // call, because the same view object also needs the listener.
        view = Utils.findRequiredView(source, R.id.cv_max, "field 'cv_max' and method 'clickCard'");
        target.cv_max = Utils.castView(view, R.id.cv_max, "field 'cv_max'", MaterialCardView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCard(v);
            }
        });
        view = Utils.findRequiredView(source,R.id.cv_year, "field 'cv_year' and method 'clickCard'");
        target.cv_year = Utils.castView(view, R.id.cv_year, "field 'cv_year'", MaterialCardView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCard(v);
            }
        });
        view = Utils.findRequiredView(source,R.id.cv_month, "field 'cv_month' and method 'clickCard'");
        target.cv_month = Utils.castView(view, R.id.cv_month, "field 'cv_month'", MaterialCardView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCard(v);
            }
        });
        // Text views need no listener, so each is looked up and cast in one step.
        target.tv_max = Utils.findRequiredViewAsType(source, R.id.tv_max, "field 'tv_max'", TextView.class);
        target.tv_year = Utils.findRequiredViewAsType(source, R.id.tv_year, "field 'tv_year'", TextView.class);
        target.tv_month = Utils.findRequiredViewAsType(source, R.id.tv_month, "field 'tv_month'", TextView.class);
        target.tv_original = Utils.findRequiredViewAsType(source, R.id.tv_original, "field 'tv_original'", TextView.class);
        target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tv_content'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_close, "method 'clickClose'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickClose();
            }
        });
        view = Utils.findRequiredView(source,R.id.btn_buy, "method 'clickBuy'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBuy();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
