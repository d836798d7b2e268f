/*
 * Assigns ImageTypeFragment's recyclerView and swipeRefreshLayout fields from the inflated layout
 * when ButterKnife.bind runs in onCreateView, before initViews uses them.
 */
package com.velrimex.barrage.ui.fragment;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;

public class ImageTypeFragment_ViewBinding implements Unbinder {

    @UiThread
    public ImageTypeFragment_ViewBinding(ImageTypeFragment target, View source) {
        // A missing id or a wrong view type throws, with the quoted field name in the message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
    }
}
