/*
 * Lets the user pick installed apps from a searchable three-column grid and sends the picked set
 * back over EventBus. A sticky MsgEvent delivered when the activity registers sets which outgoing
 * event to use (actionType, sourceMode) and which apps start checked. loadApps reads the package
 * list on an io thread, retries on error and falls back to loadAppsFromCache on an empty result;
 * results are sorted, pre-checked by package name and shown. Taps toggle the checked flag on
 * shared AppInfo objects, updateSelectedCount keeps button and title in step, and the select
 * button posts the checked apps and closes the activity.
 */
package com.velrimex.barrage.ui.activity;

import android.animation.ValueAnimator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.AppAdapter;
import com.velrimex.barrage.bean.AppExtra;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.utils.GridItemDecoration;
import com.velrimex.barrage.view.NewWaveTextView;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.barrage.data.FeedbackBackupUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import accessibility.AppNameComparator;
import accessibility.BarrageHelper;
import accessibility.PinyinUtils;
import accessibility.ToastUtil;

import loading.RxLifecycleUtils;

import io.reactivex.schedulers.Schedulers;

public class SelectAppActivity extends AppCompatActivity {
    @BindView(R.id.tv_title)
    NewWaveTextView tv_title;
    @BindView(R.id.et_search)
    AppCompatEditText et_search;
    @BindView(R.id.rv_apps)
    RecyclerView rv_apps;
    @BindView(R.id.bt_select)
    MaterialButton bt_select;

    private List<AppInfo> allApps;
    private AppAdapter adapter;
    //来自0，不来自1
    private int sourceMode;
    /**
     * 0, 1 or 2, taken from the incoming event; selectApp uses it to choose the event pair to
     * post, and 2 means the result is wrapped in an AppExtra.
     */
    private int actionType;
    /**
     * Apps to show as checked after loading, matched by package name; null leaves every app
     * unchecked.
     */
    private List<AppInfo> preselectedApps;
    /**
     * Counts loadApps calls so the first call alone shows the progress dialog and the retry loop
     * stops after 301 attempts.
     */
    private AtomicInteger loadAttempts;
    /**
     * Builder anchored to the title, reused each time the source picker opens.
     */
    private XPopup.Builder sourceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_create_app);
        ButterKnife.bind(this);
        loadAttempts = new AtomicInteger(0);
        setupViews();
        // loadApps returns at once, and its result is delivered to the main thread only after
        // onCreate ends, so the sticky event handled during register below has already set
        // preselectedApps and the mode fields by then.
        loadApps();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still showing; the load streams are disposed through
        // AutoDispose when the lifecycle ends.
        RxLifecycleUtils.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so an event posted before this activity existed is delivered when it registers; each
     * handled event is removed so it is not delivered again. Codes map to (actionType,
     * sourceMode): 101 to (0,0), 123 to (0,1), 124 to (1,0), 125 to (1,1).
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MsgEvent event) {
        switch (event.getWhat()) {
            case 101:
                actionType = 0;
                sourceMode = 0;
                preselectedApps = (List<AppInfo>) event.getMsg();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 123:
                actionType = 0;
                sourceMode = 1;
                preselectedApps = (List<AppInfo>) event.getMsg();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 124:
                actionType = 1;
                sourceMode = 0;
                preselectedApps = (List<AppInfo>) event.getMsg();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 125:
                actionType = 1;
                sourceMode = 1;
                preselectedApps = (List<AppInfo>) event.getMsg();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 130:
                try {
                    // Code 130 carries JSON text; the fields change only if parsing succeeds, but
                    // the event is removed either way.
                    AppExtra appExtra = JSON.parseObject((String) event.getMsg(), AppExtra.class);
                    actionType = 2;
                    sourceMode = appExtra.isFrom() ? 0 : 1;
                    preselectedApps = appExtra.getAppList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            default:
                break;
        }
    }


    @OnClick(R.id.bt_select)
    public void selectApp() {
        // allApps is the empty list from setupViews until a load succeeds, so a press before that
        // posts an empty list.
        if (allApps == null) {
            ToastUtil.showShort("未读取到应用列表信息，请查看是否授予权限！");
            return;
        }
        List<AppInfo> currentAppList = new ArrayList<>();
        for (AppInfo appInfo : allApps) {
            if (appInfo.isChecked()) {
                // The entries are the same objects held by allApps and the adapter, so clearing
                // the icon here also clears it in the grid just before the activity closes.
                appInfo.setIcon(null);
                currentAppList.add(appInfo);
            }
        }
        // An empty list is posted when nothing is checked, which the button labels as choosing all
        // apps. Example: actionType 1 with sourceMode 1 posts code 127.
        switch (actionType) {
            case 0:
                if (sourceMode == 0) {
                    EventBus.getDefault().post(new MsgEvent(100, currentAppList));
                } else {
                    EventBus.getDefault().post(new MsgEvent(123, currentAppList));
                }
                break;
            case 1:
                if (sourceMode == 0) {
                    EventBus.getDefault().post(new MsgEvent(126, currentAppList));
                } else {
                    EventBus.getDefault().post(new MsgEvent(127, currentAppList));
                }
                break;
            case 2:
                AppExtra appExtra = new AppExtra();
                appExtra.setFrom(sourceMode == 0);
                appExtra.setAppList(currentAppList);
                EventBus.getDefault().post(new MsgEvent(131, appExtra));
                break;
            default:
                break;
        }

        SelectAppActivity.this.finish();
    }

    private void loadAppsFromCache() {
        // Fallback path: the list comes from BarrageHelper instead of the PackageManager, and an
        // empty result only shows a permission message, with no further retry.
        RxLifecycleUtils.create(this, "查询应用...").show();
        // 查询应用信息为耗时操作，需要在子线程中执行
        Observable
                .create((ObservableOnSubscribe<List<AppInfo>>) emitter -> {
                    List listOpen = BarrageHelper.getInstalledApps(false);
                    emitter.onNext(listOpen);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(@NonNull List<AppInfo> appInfos) {
                        // 排序
                        AppNameComparator appNameComparator = new AppNameComparator();
                        if (appInfos != null && !appInfos.isEmpty()) {
                            Collections.sort(appInfos, appNameComparator);
                            // Nested match is apps × preselected comparisons; duplicates in the
                            // preselected list just check the same app again.
                            if(preselectedApps!=null){
                                for (AppInfo appInfo : appInfos) {
                                    for (AppInfo appInfo1 : preselectedApps) {
                                        if(appInfo.getPackageName() != null && appInfo.getPackageName().equals(appInfo1.getPackageName())){
                                            appInfo.setChecked(true);
                                        }
                                    }
                                }
                            }
                            // The adapter and allApps share this list, so checked flags set
                            // through either one are seen by the other.
                            adapter.setList(appInfos);
                            allApps = appInfos;
                            updateSelectedCount();
                        } else {
                            ToastUtil.showShort("请授予软件读取应用列表的权限NO ICON！");
                        }
                        RxLifecycleUtils.dismiss();
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Failures here are reported as feedback and to the crash reporter instead
                        // of being retried.
                        FeedbackBackupUtils.sendFeedbackFromActivity("查询应用列表失败8.1.1NO ICON", "NO ICON", e, SelectAppActivity.this);
                        ToastUtil.showShort("查询应用列表失败NO ICON！" + e.getMessage());
                        CrashReport.postCatchedException(e);
                        RxLifecycleUtils.dismiss();
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the title as full-width "notification messages", then the clickable "from"/"not from"
     * word in purple, then the count. Example: selectCount 3 gives the suffix " 3个应用"; 0 gives "
     * 所有应用" (all apps).
     */
    private void updateTitle(int selectCount) {
        String countLabel =" " ;
        if(selectCount>0){
            countLabel +=  selectCount+"个应用";
        }else{
            countLabel += "所有应用";
        }
        SpanUtils.with(tv_title)
                .append(StringUtils.toSBC("通知消息 "))
                .append(sourceMode == 0 ? "来自" : "不来自")
                .setClickSpan(0xff9946fa,false, v -> {
                    // The click passes the count captured when the title was built, so the picker
                    // redraws the title with the same count.
                    showSourcePicker(selectCount,v);
                })
                .append(StringUtils.toSBC(countLabel))
                .create();
    }

    private void setupViews() {
        // Starts as an empty list so search, count and clear work before loading finishes.
        allApps = new ArrayList<>();
        //选择为空或为0的时候显示所有应用
        sourceDialog = new XPopup.Builder(SelectAppActivity.this)
                .atView(tv_title);
        // Drawn with sourceMode still at its default; updateSelectedCount redraws it after the
        // load, when the event has set the mode.
        updateTitle(0);

        //填充APP视图列表
        adapter = new AppAdapter();
        rv_apps.setLayoutManager(new GridLayoutManager(this, 3));
        // Spacing is 10dp converted to pixels for the three-column decoration.
        int space = SizeUtils.dp2px(10.0F);
        rv_apps.addItemDecoration(new GridItemDecoration(3, space));
        rv_apps.setAdapter(adapter);
        adapter.setAnimationEnable(true);
        // Items animate with ScaleIn every time they are bound, not only the first time.
        adapter.setAnimationFirstOnly(false);
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        adapter.setOnItemClickListener((BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) -> {
            // getItem reads the adapter's current list, which may be a search result; the objects
            // are shared with allApps, so checks made while filtered still count and survive
            // clearing the search.
            AppInfo appInfo = (AppInfo) adapter.getItem(position);
            if (appInfo.isChecked()) {
                animateDeselect(view);
                appInfo.setChecked(false);
            } else {
                animateSelect(view);
                appInfo.setChecked(true);
            }
            //更新已选数量
            updateSelectedCount();
        });


        //搜索框
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box restores the full list with its current checked flags.
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    adapter.setList(allApps);
                    return;
                }
                // Lower-cased with spaces removed, and matched against the name, its full pinyin,
                // then its pinyin initials, each normalised the same way. Example: typing "O B"
                // gives key "ob", which matches a name "Foo Bar" through "foobar".
                String key = s.toString().toLowerCase().replaceAll(" ", "");
                List<AppInfo> searchApps = new ArrayList<>();
                for (AppInfo app : allApps) {
                    try {
                        if (app.getAppName().toLowerCase().replaceAll(" ", "").contains(key)) {
                            searchApps.add(app);
                        } else if (PinyinUtils.toPinyin(app.getAppName()).toLowerCase().replaceAll(" ", "").contains(key)) {
                            searchApps.add(app);
                        } else if (PinyinUtils.toPinyinFirstLetters(app.getAppName()).toLowerCase().replaceAll(" ", "").contains(key)) {
                            searchApps.add(app);
                        }
                    } catch (Exception e) {
                    }
                }
                adapter.setList(searchApps);
            }
        });
    }

    /**
     * 查询本地应用信息
     */
    private void loadApps() {
        // The counter is checked before it is incremented: call k sees k-1, so calls 1 to 301 run
        // a query and call 302 gives up, reports feedback and closes the activity.
        if (loadAttempts.get() > 300) {
            RxLifecycleUtils.dismiss();
            FeedbackBackupUtils.sendFeedback("查询应用", "失败了300次", new Throwable("失败了300次"));
            ToastUtil.showShort("查询应用失败，请重启软件再试");
            SelectAppActivity.this.finish();
            return;
        }
        if (loadAttempts.get() == 0) {
            RxLifecycleUtils.create(this, "查询应用...").show();
        }
        loadAttempts.set(loadAttempts.get() + 1);
        //列出应用程序信息
        PackageManager pm = getPackageManager();
        // 查询应用信息为耗时操作，需要在子线程中执行
        Observable
                .create((ObservableOnSubscribe<List<AppInfo>>) emitter -> loadInstalledApps(pm, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(@NonNull List<AppInfo> appInfos) {
                        // 排序
                        AppNameComparator appNameComparator = new AppNameComparator();
                        // Same sorting and pre-checking as in loadAppsFromCache.
                        if (appInfos != null && !appInfos.isEmpty()) {
                            Collections.sort(appInfos, appNameComparator);
                            if(preselectedApps!=null){
                                for (AppInfo appInfo : appInfos) {
                                    for (AppInfo appInfo1 : preselectedApps) {
                                        if(appInfo.getPackageName() != null && appInfo.getPackageName().equals(appInfo1.getPackageName())){
                                            appInfo.setChecked(true);
                                        }
                                    }
                                }
                            }
                            adapter.setList(appInfos);
                            allApps = appInfos;
                            updateSelectedCount();
                        } else {
                            // 改用另一种方式查询应用
                            loadAppsFromCache();
                            ToastUtil.showShort("请授予软件读取应用列表的权限！");
                        }
                        RxLifecycleUtils.dismiss();
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Any error, including one thrown while loading icons or labels, starts
                        // another attempt until the cap above is reached.
                        loadApps();
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Runs on the io thread; loading every icon and label can be slow, and an exception thrown
     * here reaches onError through the create call.
     */
    private static void loadInstalledApps(PackageManager pm, ObservableEmitter<List<AppInfo>> emitter) throws Exception {
        List<AppInfo> appInfoList = new ArrayList<>();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : packages) {
            String packageName = info.packageName;
            Drawable icon = info.loadIcon(pm);
            String appName = info.loadLabel(pm).toString();
            AppInfo ai = new AppInfo(icon, appName, packageName);
            appInfoList.add(ai);
        }
        emitter.onNext(appInfoList);
        emitter.onComplete();
    }

    private void showSourcePicker(int selectCount,View v) {
        sourceDialog.asAttachList(new String[]{"来自", "不来自"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int position, String value) {
                // Positions 0 and 1 are used directly as sourceMode, so the item order must stay
                // "来自" then "不来自".
                sourceMode = position;
                updateTitle(selectCount);
            }
        }).show();
    }

    private void animateSelect(View itemView) {
        View selectIcon = itemView.findViewById(R.id.drawer_bg);
        // The badge grows to cover the item: scale = 2 + item height / badge height. Example: a
        // 300px item with a 60px badge gives 2 + 5 = 7. A badge of height 0 (not yet laid out)
        // would divide by zero, so 4 is used instead.
        float scale = 2.0f;
        if (selectIcon.getHeight() != 0) {
            scale += (float) itemView.getHeight() / selectIcon.getHeight();
        } else {
            scale = 4.0f;
        }

        ImageView logo = itemView.findViewById(R.id.iv_image);
        TextView name = itemView.findViewById(R.id.name_res);
        ValueAnimator badgeAnim = new ValueAnimator();
        badgeAnim.setDuration(500);
        badgeAnim.setStartDelay(20);
        badgeAnim.setFloatValues(1.0f, scale);
        badgeAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // The name turns white once the badge has grown past 1.5 times its size, so the text
            // stays readable on it.
            if (value > 1.5f) {
                name.setTextColor(Color.WHITE);
            }
            selectIcon.setScaleX(value);
            selectIcon.setScaleY(value);
        });
        badgeAnim.start();

        ValueAnimator logoAnim = new ValueAnimator();
        logoAnim.setDuration(500);
        logoAnim.setStartDelay(100);
        logoAnim.setFloatValues(1.0f, 1.3f);
        logoAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            logo.setScaleX(value);
            logo.setScaleY(value);
        });
        logoAnim.start();
    }

    private void animateDeselect(View itemView) {
        View selectIcon = itemView.findViewById(R.id.drawer_bg);
        // Same scale rule as animateSelect, so deselecting shrinks from the size a select would
        // reach.
        float scale = 2.0f;
        if (selectIcon.getHeight() != 0) {
            scale += (float) itemView.getHeight() / selectIcon.getHeight();
        } else {
            scale = 4.0f;
        }
        ImageView logo = itemView.findViewById(R.id.iv_image);
        TextView name = itemView.findViewById(R.id.name_res);
        ValueAnimator badgeAnim = new ValueAnimator();
        badgeAnim.setDuration(500);
        badgeAnim.setStartDelay(20);
        badgeAnim.setFloatValues(scale, 1.0f);
        badgeAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // The name returns to dark grey once the shrinking badge drops below 1.5.
            if (value < 1.5f) {
                name.setTextColor(0xFF333333);
            }
            selectIcon.setScaleX(value);
            selectIcon.setScaleY(value);
        });
        badgeAnim.start();

        ValueAnimator logoAnim = new ValueAnimator();
        logoAnim.setDuration(500);
        logoAnim.setStartDelay(100);
        logoAnim.setFloatValues(1.3f, 1.0f);
        logoAnim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            logo.setScaleX(value);
            logo.setScaleY(value);
        });
        logoAnim.start();
    }

    /**
     * Counts over allApps, not the adapter's list, so apps hidden by a search are still counted.
     */
    private void updateSelectedCount() {
        int selectCount = 0;
        if (allApps != null) {
            for (AppInfo app : allApps) {
                if (app.isChecked()) {
                    selectCount++;
                }
            }
        }
        // Zero selected shows "select all apps" on the button and "all apps" in the title;
        // otherwise both show the count, e.g. 2 gives "选中2个应用".
        if (selectCount < 1) {
            bt_select.setText("选择所有应用");
            updateTitle(0);
        } else {
            updateTitle(selectCount);
            bt_select.setText("选中" + selectCount + "个应用");
        }
    }


    @OnClick(R.id.tv_clear)
    public void clearSelected() {
        // Setting allApps on the adapter also replaces any search result, while the search text
        // stays as typed.
        if (allApps != null) {
            for (AppInfo app : allApps) {
                if (app.isChecked()) {
                    app.setChecked(false);
                }
            }
            adapter.setList(allApps);
            updateSelectedCount();
        }
    }

}
