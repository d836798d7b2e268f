/*
 * Shows a paged list of courses fetched from the API, with pull-to-refresh and load-more.
 * onCreateView binds the views and calls initView, which starts the first request and sets up the
 * adapter. loadData records the requested page in the page field and sends page, size 20 and the
 * app name. On success it replaces the list for page 1 or appends to it for later pages. Tapping
 * an item's root view opens, through ACTION_VIEW, the string returned by getComment on the
 * CourseBean stored in that view's tag.
 */
package com.velrimex.barrage.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.CourseAdapter;
import com.velrimex.barrage.bean.CourseBean;
import com.velrimex.barrage.view.SpacesItemDecoration;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.RxTransformers;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import accessibility.ToastUtil;

import http.ApiClient;

public class CourseFragment extends Fragment {

    /**
     * Both fields are filled by ButterKnife.bind in onCreateView, before initView uses them.
     */
    @BindView(R.id.rv_course)
    RecyclerView rv_course;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set in onCreateView before initView, which uses it to inflate the empty view and build the
     * layout manager.
     */
    private Activity activity;
    private CourseAdapter adapter;
    private TextView emptyView;

    /**
     * Inflates the view_title layout and also stores the result in the emptyView field.
     */
    private TextView createEmptyView() {
        emptyView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_title, null);
        if (emptyView != null) {
            emptyView.setText(getString(R.string.no_data));
        }
        return emptyView;
    }

    /**
     * The reply callbacks use adapter, so the first response must arrive after this method has
     * assigned it further down.
     */
    private void initView() {
        // The spinner is shown up front; every page-1 branch of the reply turns it off again.
        swipeRefreshLayout.setRefreshing(true);
        loadData(1);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh());
        adapter = new CourseAdapter();
        adapter.setEmptyView(createEmptyView());
        // 10dp is converted to pixels and passed as both spacing values of the item decoration.
        rv_course.addItemDecoration(new SpacesItemDecoration(SizeUtils.dp2px(10.0F), SizeUtils.dp2px(10.0F)));
        rv_course.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Item taps arrive as child clicks on root_view and go to onItemChildClick.
        adapter.addChildClickViewIds(R.id.root_view);
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
        // With this off, load-more does not trigger while the first page is too short to fill the
        // list.
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
        // Load-more asks for the page after the one recorded in page.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> loadMore());
        rv_course.setAdapter(adapter);

    }

    /**
     * Always starts over at page 1: this resets page, and a non-empty reply replaces the list
     * through setNewInstance.
     */
    private void refresh() {
        loadData(1);
    }

    /**
     * A missing tag, a null or unparsable string, or no app that handles ACTION_VIEW all end in
     * the catch, which only prints the stack trace.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            String url = ((CourseBean) view.getTag()).getComment();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadData sets this before sending the request. If a later page fails, it is set back to the
     * page before, so load-more asks for the failed page again.
     */
    private int page = 0;

    /**
     * For example, if page is 3 this asks for 4. If page 4 fails, page goes back to 3, so the next
     * load-more asks for 4 again.
     */
    private void loadMore() {
        loadData(page + 1);
    }

    /**
     * The parameter shadows the field. The callbacks below capture the parameter, so each one
     * knows which page it answers even after the field has moved on.
     */
    private void loadData(final int page) {
        // Recorded before sending, so a load-more that starts while this request is still running
        // builds on the latest requested page.
        this.page = page;
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("size", 20);
        map.put("app", "barrage");
        // AutoDispose ties the subscription to this fragment's lifecycle and disposes it at the
        // matching end event.
        ApiClient.create(ApiService.class).getCourseList(map)
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<List<CourseBean>>() {
                    @Override
                    protected void onFailure(String errorMsg) {
                        // A failed first page shows the error and stops the spinner, and leaves
                        // the current list unchanged.
                        if (page == 1) {
                            ToastUtil.showShort(errorMsg);
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Rolls back only if no newer request has changed page. For example, a
                            // failed page 4 with the field still at 4 sets it to 3. If a refresh
                            // has set it to 1 in the meantime, it stays 1.
                            if (CourseFragment.this.page == page) CourseFragment.this.page = page - 1;
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }

                    @Override
                    protected void onSuccess(List<CourseBean> data) {
                        // A null or empty list is handled as the end of the data, not as a
                        // failure.
                        if (data != null && data.size() > 0) {
                            if (page == 1) {
                                swipeRefreshLayout.setRefreshing(false);
                                adapter.setNewInstance(data);
                            } else {
                                adapter.getLoadMoreModule().loadMoreComplete();
                                adapter.addData(data);
                            }
                        } else {
                            // On page 1 an empty reply stops the spinner without replacing the
                            // list. In both cases loadMoreEnd stops further load-more requests.
                            if (page == 1) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * activity has to be set before initView, and ButterKnife.bind has to run before initView
     * touches the bound views.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);
        ButterKnife.bind(this, view);
        activity = getActivity();
        initView();
        return view;
    }

}
