/*
 * Shows installed applications in a searchable three-column grid and, when one is tapped, fetches
 * that package's cloud rule sets from the server and shows them in a popup. onCreate binds the
 * views, builds the adapter and search listener in initViews, then starts queryInstalledApps,
 * which loads labels and icons on an IO thread, retries on error and falls back to queryAppsNoIcon
 * when the result is empty. Both loaders sort by name, push the list into the adapter and keep it
 * in appList, which the search filter reads as its full, unfiltered source. A loading dialog from
 * RxLifecycleUtils is shown while querying and dismissed once results arrive, on give-up and in
 * onDestroy.
 */
package com.velrimex.barrage.ui.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.AppAdapter;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.utils.GridItemDecoration;
import com.velrimex.barrage.view.popup.CloudTaskPopup;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import app.barrage.data.FeedbackBackupUtils;

import loading.RxLifecycleUtils;

import http.ApiClient;

import rx.RxTransformers;

import com.chad.library.adapter.base.listener.OnItemClickListener;

import accessibility.AppNameComparator;
import accessibility.BarrageHelper;
import accessibility.PinyinUtils;
import accessibility.ToastUtil;

public class SkipAdActivity extends AppCompatActivity
{

    // 第三方应用集合适配器
    private AppAdapter adapter;

    // 全部应用，供搜索过滤使用
    private List<AppInfo> appList;

    // 已查询的次数
    private AtomicInteger failCount;

    /**
     * Search box whose text filters appList; ButterKnife assigns it in onCreate, so it is null
     * before that call.
     */
    @BindView(R.id.et_search)
    AppCompatEditText et_search;
    // 第三方应用列表RecyclerView控件
    @BindView(R.id.rv_apps)
    RecyclerView rv_apps;

    /**
     * 显示云端规则选择选项的对话框
     *
     * @param item          应用程序信息
     * @param ruleArrayList 规则集列表
     */
    private void showCloudRulePopup(final AppInfo item, final List<NewRule> ruleArrayList)
    {
        // Opens a draggable popup listing the rule sets for the tapped app; isDestroyOnDismiss
        // releases the popup when it closes, so each tap builds a new CloudTaskPopup.
        new XPopup.Builder(this)
                .isViewMode(false)
                .enableDrag(true)
                .isDestroyOnDismiss(true)
                .asCustom(new CloudTaskPopup(this, item,ruleArrayList))
                .show();
    }

    /**
     * 查询本地安装的应用列表，出错时重试，超过300次则提示并退出。
     */
    private void queryInstalledApps()
    {

        // Gives up once more than 300 attempts have run: the counter reads 1 after the first
        // query, so this branch is reached on the 302nd call, after 301 failed queries, and it
        // reports the failure, asks the user to restart and closes the screen.
        if(failCount.get() > 300){
            RxLifecycleUtils.dismiss();
            FeedbackBackupUtils.sendFeedback("查询应用","失败了300次",new Throwable("失败了300次"));
            ToastUtil.showLong("查询应用失败，请重启软件再试");
            finish();
            return;
        }
        // Only the first attempt shows the loading dialog; retries run under the dialog already
        // showing instead of stacking new ones.
        if(failCount.get() == 0){
            RxLifecycleUtils.create(this, "查询应用...").show();
        }
        // Counted before the query starts, so every retry started from onError advances the
        // counter even though the work itself fails asynchronously.
        failCount.set(failCount.get() + 1);

        // 微信、网易云音乐、QQ 排在列表前面
        List<AppInfo> priorityApps = new ArrayList<>();
        // 获取包管理器
        PackageManager packageManager = this.getPackageManager();
        // 在非主线程中查询安装列表
        Observable.create((ObservableEmitter<List<AppInfo>> emitter) -> {
            // 存储结果
            List<AppInfo> appInfos = new ArrayList<>();
            // Loading each label and icon below is done per package, which is why the whole loop
            // runs on the IO scheduler rather than the main thread.
            List<ApplicationInfo> packageInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // 遍历应用包列表
            for(ApplicationInfo packageInfo: packageInfoList)
            {
                // 获取应用程序包名
                String packageName = packageInfo.packageName;

                Drawable appIcon = packageInfo.loadIcon(packageManager);
                // 获取应用程序名称
                String appName = packageInfo.loadLabel(packageManager).toString();
                // 将值保存为实体。
                AppInfo appInfo = new AppInfo(appIcon, appName, packageName);
                // 获取当前应用程序版本名
                appInfo.setVersionName(BarrageHelper.getAppVersionName(MyApp.getInstance(), packageName));
                // A package goes to the priority list when its name occurs inside this
                // hyphen-joined string of three package names, so a name equal to any one of the
                // three entries matches.
                if (!TextUtils.isEmpty(packageName) && "com.tencent.mm-com.netease.cloudmusic-com.tencent.mobileqq".contains(packageName) )
                {
                    priorityApps.add(appInfo);
                }
                else
                {
                    appInfos.add(appInfo);
                }
            }
            // Only the non-priority list is emitted; the priority list reaches onNext through the
            // captured local, which the main-thread observer reads after this emission.
            emitter.onNext(appInfos);
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Observer<List<AppInfo>>()
                {
                    // AutoDispose handles disposal, so the Disposable is not kept.
                    @Override
                    public void onSubscribe(Disposable d)
                    {}

                    @Override
                    public void onNext(List<AppInfo> appInfos)
                    {
                        AppNameComparator comparator = new AppNameComparator();

                        // A null or empty result switches to the icon-free loader and shows a hint
                        // asking for the app-list permission; the dismiss below still runs on this
                        // path.
                        if (appInfos == null || appInfos.isEmpty()){
                            queryAppsNoIcon();
                            ToastUtil.showLong("请授予软件读取应用列表的权限！");
                        }else{
                            // The priority group is sorted separately and then inserted at index
                            // 0, so it always leads the grid regardless of where those names would
                            // sort.
                            Collections.sort(appInfos, comparator);

                            if (priorityApps != null)
                            {
                                Collections.sort(priorityApps, comparator);
                                // 添加到集合前面
                                appInfos.addAll(0, priorityApps);
                            }
                            // The adapter and appList hold the same list, so the search filter's
                            // full list is exactly what the grid showed first.
                            adapter.setList(appInfos);
                            appList = appInfos;
                        }
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        // Each error starts a fresh query recursively; the counter check at the
                        // top is what bounds this chain.
                        queryInstalledApps();
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });
    }

    /**
     * 以不带图标的方式查询应用列表。
     */
    private void queryAppsNoIcon()
    {

        // 存储结果
        List<AppInfo> priorityApps = new ArrayList<>();
        // This path is entered from the first loader's empty-result branch and shows its own
        // loading dialog.
        RxLifecycleUtils.create(this, "查询应用...").show();
        Observable.create((ObservableEmitter<List<AppInfo>> emitter) -> {
            emitter.onNext(BarrageHelper.getInstalledApps(false));
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Observer<List<AppInfo>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {}

                    @Override
                    public void onNext(List<AppInfo> appInfos)
                    {
                        AppNameComparator comparator = new AppNameComparator();
                        // Unlike queryInstalledApps, an empty result here ends with only a toast;
                        // there is no further fallback or retry.
                        if (appInfos == null || appInfos.isEmpty()){
                            ToastUtil.showLong("请授予软件读取应用列表的权限NO ICON！");
                        }else {
                            Collections.sort(appInfos, comparator);
                            if (priorityApps != null)
                            {
                                Collections.sort(priorityApps, comparator);
                                // 添加到集合前面
                                appInfos.addAll(0, priorityApps);
                            }
                            adapter.setList(appInfos);
                            appList = appInfos;
                        }
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        // Errors are not retried here: the failure is printed, shown to the user,
                        // sent to the crash reporter and the feedback channel, then the dialog is
                        // closed.
                        t.printStackTrace();
                        ToastUtil.showShort("查询应用列表失败NO ICON！"+t.getMessage());
                        CrashReport.postCatchedException(t);
                        FeedbackBackupUtils.sendFeedbackFromActivity("查询应用列表失败8.1.1NO ICON","NO ICON",t,SkipAdActivity.this);
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();

        setContentView(R.layout.activity_skip_ad);
        ButterKnife.bind(this);
        // failCount must exist before queryInstalledApps reads it, and initViews must create the
        // adapter before any result reaches adapter.setList, so this order is required.
        this.failCount = new AtomicInteger(0);
        // 初始化视图
        initViews();
        // 查询应用程序信息
        queryInstalledApps();
    }

    /**
     * 关闭加载提示。
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes any loading dialog still open when the screen goes away, for example one left by
        // a query that AutoDispose cut off at destroy.
        RxLifecycleUtils.dismiss();
    }

    /**
     * 初始化视图，包括列表绑定、点击监听和搜索过滤。
     */
    private void initViews()
    {

        // 实例化列表适配器
        adapter = new AppAdapter();
        // 设置LayoutManager
        rv_apps.setLayoutManager(new GridLayoutManager(this,3));
        // 设置网格间距
        rv_apps.addItemDecoration(new GridItemDecoration(3, com.blankj.utilcode.util.SizeUtils.dp2px(10.0F)));
        // 绑定适配器
        rv_apps.setAdapter(adapter);
        // With setAnimationFirstOnly false, items scale in every time they are bound, not only the
        // first time, so filtered results animate again too.
        adapter.setAnimationEnable(true);
        adapter.setAnimationFirstOnly(false);
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);

        // 设置列表点击监听
        adapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter1, @NonNull View view, int position)
            {
                // 查询该应用的云端规则
                AppInfo appInfo = (AppInfo) adapter1.getItem(position);
                // The tapped item's package name drives the server query; the popup opens only
                // after the rules arrive.
                queryCloudRules(appInfo);
            }

        });

        et_search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

                // appList stays null until a loader succeeds with a non-empty list, so typing
                // before then, or after both loaders fail, only shows a hint.
                if(appList == null) {
                    ToastUtil.showShort("请重进此页面刷新安装软件列表!");
                    return;
                }

                // An empty box restores the full sorted list, priority apps first.
                if(s == null || TextUtils.isEmpty(s.toString())) {
                    adapter.setList(appList);
                    return;
                }
                // Lowercasing and removing spaces on both sides makes matching case- and
                // space-insensitive: typing "A b" becomes "ab", which matches a name "Abc" because
                // "abc" contains "ab".
                String keyword = s.toString().toLowerCase().replaceAll(" ","");
                final List<AppInfo> searchAppList = new ArrayList<AppInfo>();
                // 依次按名称、拼音首字母、全拼匹配
                for (AppInfo app : appList) {
                    // Matching stops at the first test that passes, so each app is added at most
                    // once and the pinyin conversions run only when the plain name fails; any
                    // exception, such as a null name, skips just that app.
                    try {
                        String appName = app.getAppName().toLowerCase().replaceAll(" ", "");

                        if (appName.contains(keyword)) {
                            searchAppList.add(app);
                        } else {
                            String pingYin = PinyinUtils.toPinyinFirstLetters(app.getAppName()).toLowerCase().replaceAll(" ", "");
                            if (pingYin.contains(keyword)) {
                                searchAppList.add(app);
                            } else {
                                String pingYinALl = PinyinUtils.toPinyin(app.getAppName()).toLowerCase().replaceAll(" ", "");
                                if (pingYinALl.contains(keyword)) {
                                    searchAppList.add(app);
                                }
                            }
                        }

                    } catch (Exception ex) {

                    }
                }
                // The result keeps appList's order, so matching priority apps still come first.
                adapter.setList(searchAppList);
            }
        });
    }


    /**
     * 从服务器查询指定包名App云端任务集
     *
     * @param appInfo 指定App信息
     */
    private void queryCloudRules(AppInfo appInfo)
    {
        // Subscribed after the screen is resumed, so AutoDispose disposes the request at the
        // matching lifecycle event (onPause) if the user leaves before it returns.
        ApiClient.create(ApiService.class)
                .queryRules(appInfo.getPackageName())
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(SkipAdActivity.this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SkipAdActivity.this)))
                .subscribe(new BaseDataObserver<List<NewRule>>()
                {
                    @Override
                    protected void onFailure(String s)
                    {
                        // A failed query only shows the message; no popup opens.
                        ToastUtil.showShort("查询云端规则失败：" + s);
                    }

                    @Override
                    protected void onSuccess(List<NewRule> data)
                    {
                        showCloudRulePopup(appInfo, data);
                    }
                });
    }

}
