/*
 * Assigns the course fragment's RecyclerView and SwipeRefreshLayout fields from the inflated view,
 * throwing if either id is missing or has another type; it attaches no listeners, and unbind
 * clears nothing.
 */
package com.velrimex.barrage.ui.fragment;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.velrimex.barrage.R;

public class CourseFragment_ViewBinding implements Unbinder {


    @UiThread
    public CourseFragment_ViewBinding(CourseFragment target, View source) {
        target.rv_course = Utils.findRequiredViewAsType(source, R.id.rv_course, "field 'rv_course'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout,
                "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
    }
}
