/*
 * Main screen with four pages in a ViewPager2 kept in step with a bottom navigation bar: tapping a
 * tab moves the pager, and each page change checks the matching tab and restyles the status bar.
 * The personal page, index 3, is guarded by a login check that reads the stored token and returns
 * to home when it is empty. onCreate binds the views, attaches MainViewModel, requests an update
 * check, optionally hides the task from recents and starts a timer that watches whether the
 * notification listener has loaded. Each resume reads the clipboard and, when it holds an
 * activation code, offers a VIP activation dialog whose result is stored and pushed into
 * MainViewModel.
 */
package com.velrimex.barrage.ui.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.MyPagerAdapter;
import com.velrimex.barrage.bean.AppUpdate;
import com.velrimex.barrage.ui.fragment.CourseFragment;
import com.velrimex.barrage.ui.fragment.HomeFragment;
import com.velrimex.barrage.ui.fragment.MouldFragment;
import com.velrimex.barrage.ui.fragment.PersonalFragment;
import com.velrimex.barrage.utils.NotifyService;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.RxTransformers;

import accessibility.BarrageHelper;
import accessibility.ClipboardHelper;
import accessibility.LoginHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import http.ApiClient;

import loading.RxLifecycleUtils;

import com.zhihu.matisse.Matisse;

/**
 * 首页设计
 * 首页 模版 课程 我的
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate through MainActivity_ViewBinding and null before
     * that, so setupNavigation must run after binding.
     */
    @BindView(R.id.nav_view)
    BottomNavigationView navView;
    @BindView(R.id.view_pager)
    ViewPager2 viewPager;

    /**
     * Menu item checked for the last selected page, so the next page change can uncheck it; before
     * the first change, menu item 0 is unchecked instead.
     */
    private MenuItem lastMenuItem;
    /**
     * Created only when the notification listener is enabled; cancelled by its own task or in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Count of 500 ms ticks the monitor task has run; read and incremented only on the timer
     * thread.
     */
    private int tickCount;

    private MainViewModel viewModel;

    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources work through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * 设置导航
     */
    private void setupNavigation() {
        // A null tint list shows the menu icons in their own colors instead of a single tint.
        navView.setItemIconTintList(null);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                new StringBuilder().append("onNavigationItemSelected ").append((Object) item.getTitle());
                // Tabs and pages differ in order: templet is page 1 and course is page 2, matching
                // the order in which fragments are added below.
                switch (item.getItemId()) {
                    case R.id.navigation_home: {
                        viewPager.setCurrentItem(0);
                    }
                    break;
                    case R.id.navigation_course: {
                        viewPager.setCurrentItem(2);
                    }
                    break;
                    case R.id.navigation_templet: {
                        viewPager.setCurrentItem(1);
                    }
                    break;
                    case R.id.navigation_personal: {
                        // ensureLoggedIn returns true when there is no token; it then asks for a
                        // login and the pager stays on its current page.
                        if (ensureLoggedIn()) {
                            break;
                        }
                        viewPager.setCurrentItem(3);
                    }
                    break;
                }
                // Returning true lets the bar mark the tapped item as selected, even when the
                // login check kept the pager where it was.
                return true;
            }
        });
        // Insertion order fixes the page indices: 0 home, 1 templet, 2 course, 3 personal, which
        // both listeners use.
        List<Fragment> fragments = new ArrayList<>(4);
        fragments.add(new HomeFragment());
        fragments.add(new MouldFragment());
        fragments.add(new CourseFragment());
        fragments.add(new PersonalFragment());
        MyPagerAdapter adapter = new MyPagerAdapter(this, fragments);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                new StringBuilder().append("onPageSelected ").append(position);
                if (lastMenuItem != null) {
                    lastMenuItem.setChecked(false);
                } else {
                    navView.getMenu().getItem(0).setChecked(false);
                }
                // Checks the menu item with the same index as the page, so the menu must list its
                // tabs in page order.
                lastMenuItem = navView.getMenu().getItem(position);
                lastMenuItem.setChecked(true);

                // Swiping also reaches page 3, so the login guard runs here as well; when it
                // fails, selecting the home tab runs the tab listener, which moves the pager to
                // page 0.
                if (position == 3) {
                    // 个人设置
                    if (ensureLoggedIn()) {
                        // 如果未登录,切换到首页
                        navView.setSelectedItemId(R.id.navigation_home);
                    }
                }

                // 更新状态栏
                if (position == 3) {
                    // The personal page gets a white status bar; every other page uses the home
                    // base color set in onCreate.
                    ImmersionBar.with(MainActivity.this)
                            .flymeOSStatusBarFontColor(R.color.black)
                            .statusBarColor(R.color.colorWhite)
                            .statusBarDarkFont(true, 0.5f)
                            .fitsSystemWindows(true)
                            .init();
                } else {
                    ImmersionBar.with(MainActivity.this)
                            .flymeOSStatusBarFontColor(R.color.black)
                            .statusBarColor(R.color.colorHomeBase)
                            .statusBarDarkFont(true, 0.5f)
                            .fitsSystemWindows(true)
                            .init();
                }
            }
        });

    }

    /**
     * 监听状态变化
     */
    private void observeViewModel() {
        // ViewModelProviders scopes the model to this activity, so it survives configuration
        // changes; activateVip and onActivityResult write to it and need this to have run.
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // The observer is bound to the activity lifecycle and only receives values while the
        // activity is started.
        viewModel.getStatus().observe(this, MainActivity.this::onStatusChanged);
    }

    private void onStatusChanged(Integer newStatus) {
        // Only status 201 is acted on: it starts a login check and switches to the home tab; any
        // other value is ignored.
        if (newStatus == 201) {
            LoginHelper.checkLogin(this);
            navView.setSelectedItemId(R.id.navigation_home);
        }
    }

    /**
     * 检测剪切板内容
     */
    private void checkClipboardLater() {
        readClipboardCode();
    }

    /**
     * 未登录时提示并跳转登录
     *
     * @return 是否未登录
     */
    private boolean ensureLoggedIn() {
        // Login is judged only by a non-empty "token" string in MmkvStore; the "" default makes a
        // missing key count as logged out.
        if (TextUtils.isEmpty(MmkvStore.getString("token", ""))) {
            // 拦截下来
            ToastUtil.showLong("请先登录！");
            LoginHelper.checkLogin(this);
            return true;
        }
        return false;
    }

    private void showActivationDialog(String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with a null root because the builder attaches the view itself through setView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_vip, null);

        AppCompatEditText editText = view.findViewById(R.id.edt_code);
        editText.setHint("请输入购买的激活码");
        // Prefilled with the code found on the clipboard, which the user can still edit.
        editText.setText(code);

        // 设置对话框的标题
        builder.setTitle("激活VIP");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton("激活", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field again at click time, so any edits are used; this local hides the
                // method parameter of the same name.
                String code = editText.getText().toString();
                // Empty input only shows a toast; the dialog button still closes the dialog, so no
                // request is sent.
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.showToastQuietly("激活码不能为空");
                    return;
                }
                activateVip(code);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 检测软件更新
     */
    private void checkAppUpdate() {
        // Request body holds the app code and the version string exactly as written here.
        Map<String, String> map = new HashMap<>();
        map.put("appCode", "barrage");
        map.put("appVersion", "8.1.9");
        ApiClient.create(ApiService.class)
                        .checkUpdate(map)
                        .compose(RxTransformers.applySchedulers(null))
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                        .subscribe(new BaseDataObserver<AppUpdate>() {
                            @Override
                            protected void onFailure(String errorMsg) {
                                ToastUtil.showLongNoCheck(errorMsg);
                            }

                            @Override
                            protected void onSuccess(AppUpdate appUpdate) {
                                // A null result means no update to offer, so no dialog is shown.
                                if (appUpdate != null) {
                                    showUpdateDialog(appUpdate);
                                }
                            }
                        });
    }

    private void showUpdateDialog(AppUpdate appUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 设置对话框的标题
        builder.setTitle("软件更新");
        builder.setMessage(appUpdate.getUpdateContent());
        builder.setCancelable(false);
        // For a forced update, the dialog has no cancel button and cannot be cancelled, so the
        // only exit is Update, which opens the download URL and then finishes the activity.
        if (!appUpdate.isForceUpdate()) {
            builder.setNegativeButton("取消", null);
        }
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BarrageHelper.openUrl(appUpdate.getApkUrl());
                if (appUpdate.isForceUpdate()) {
                    // 强制更新
                    finish();
                }
            }
        });
        builder.show();
    }

    private void activateVip(String activeCode) {
        Map<String, String> map = new HashMap<>();
        map.put("appCode", "barrage");
        map.put("activeCode", activeCode);
        ApiClient.create(ApiService.class)
                        .activateVip(map)
                        .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MainActivity.this)))
                        .subscribe(new BaseDataObserver<Long>() {
                            @Override
                            protected void onFailure(String errorMsg) {
                                ToastUtil.showLongNoCheck(errorMsg);
                            }

                            @Override
                            protected void onSuccess(Long expire) {
                                // A null expiry is treated as a failed activation.
                                if (expire != null) {
                                    // vip到期时间
                                    MmkvStore.putLong("vip", expire);
                                    ToastUtil.showLongText("开通VIP成功!");
                                    // 清空剪切板
                                    ClipboardHelper.clearClipboard();
                                    // Pushes the new expiry to anyone observing the view model.
                                    viewModel.setVipExpire(expire);
                                } else {
                                    ToastUtil.showShort("激活VIP失败");
                                }
                            }
                        });
    }

    private void startPermissionMonitor() {
        // Runs only when the notification listener permission is granted; otherwise timer stays
        // null and no task is scheduled.
        if (BarrageHelper.isNotificationListenerEnabled(this)) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // tickCount 121 is reached at 2000 + 121 × 500 = 62500 ms, about a minute
                    // after start. The dialog is shown once, from the UI thread, and the timer
                    // stopped.
                    if (tickCount > 120) {
                        // 60秒没能开启,提示用户如何操作
                        runOnUiThread(() -> new XPopup
                                .Builder(MainActivity.this)
                                .isDestroyOnDismiss(true)
                                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                .dismissOnTouchOutside(false)
                                .maxWidth(0)
                                .dismissOnBackPressed(false)
                                .asConfirm("权限失效",
                                        "当前通知使用权处于打开状态，但因异常情况导致服务不可用，请重新关闭在打开通知使用权！",
                                        "取消",
                                        "关闭然后打开",
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                // Does the same disable-then-enable of NotifyService
                                                // as the first tick, then opens the listener
                                                // settings and tells the user to turn the permission
                                                // off and on.
                                                PackageManager packageManager = getPackageManager();
                                                packageManager.setComponentEnabledSetting(
                                                                new ComponentName(MainActivity.this, NotifyService.class),
                                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                                PackageManager.DONT_KILL_APP
                                                );
                                                packageManager.setComponentEnabledSetting(
                                                                new ComponentName(MainActivity.this, NotifyService.class),
                                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                                PackageManager.DONT_KILL_APP
                                                );
                                                BarrageHelper.openNotificationListenerSettings(MainActivity.this);
                                                ToastUtil.showLong("找到 👇全局弹幕通知👇 \n然后先关闭再打开权限");
                                            }
                                        }, null, false, R.layout.dialog_tips)
                                .show());
                        // The dialog is only posted to the UI thread at this point, so cancelling
                        // here stops further ticks while the dialog still appears.
                        if (timer != null) {
                            timer.cancel();
                        }
                    } else {
                        // Once MyApp.isLoaded is true, the task cancels the timer and the monitor
                        // ends without a dialog.
                        if (MyApp.isLoaded) {
                            if (timer != null) {
                                timer.cancel();
                            }
                        } else {
                            // On the first tick only, and only while not yet loaded, NotifyService
                            // is disabled and then enabled again; DONT_KILL_APP keeps the process
                            // running through the change.
                            if (tickCount == 0) {
                                PackageManager packageManager = getPackageManager();
                                packageManager.setComponentEnabledSetting(
                                                new ComponentName(MainActivity.this, NotifyService.class),
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP
                                );
                                packageManager.setComponentEnabledSetting(
                                                new ComponentName(MainActivity.this, NotifyService.class),
                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                PackageManager.DONT_KILL_APP
                                );
                            }
                        }
                    }
                    tickCount++;
                }
            };
            // timer was just created above, so this check always passes; the first run comes after
            // 2000 ms, then one run every 500 ms.
            if (timer != null) {
                timer.schedule(timerTask, 2_000, 500);
            }
        }
    }

    /**
     * 隐藏任务列表中预览
     */
    private void hideFromRecents() {
        // Opt-in setting that defaults to false, so nothing is hidden unless the key was stored as
        // true.
        boolean isHide = MmkvStore.getBoolean("KEY_HIDE_TASK", false);
        if (!isHide) {
            return;
        }
        Context context = MyApp.getInstance();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks needs API 21; only the first returned task is excluded from recents.
        if (activityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                tasks.get(0).setExcludeFromRecents(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        new StringBuilder().append("onActivityResult resultCode ").append(resultCode).append(" requestCode ").append(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 1001 is read: Matisse extracts the picked
        // paths, and the first one becomes the view model text.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            List<String> books = Matisse.obtainPathResult(data);
            if (books != null && books.size() > 0) {
                String text = books.get(0);
                viewModel.setText(text);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: ButterKnife.bind must come before setupNavigation, which uses navView and
        // viewPager, and observeViewModel sets viewModel before any request or result can write to
        // it.
        super.onCreate(savedInstanceState);
        // 设置状态栏
        ImmersionBar.with(this)
                        .flymeOSStatusBarFontColor(R.color.black)
                        .statusBarColor(R.color.colorHomeBase)
                        .statusBarDarkFont(true, 0.5f)
                        .fitsSystemWindows(true)
                        // 设置导航栏背景色
                        .navigationBarColor("#ffffffff")
                        .init();
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setupNavigation();
        observeViewModel();
        checkAppUpdate();
        hideFromRecents();
        startPermissionMonitor();
        // 检测登录是否过期
        LoginHelper.checkLogin(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and clearing the timer stops the monitor task from running after the activity
        // is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽退出新增返回桌面返回
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the home screen and leaves this activity in its task instead of finishing
            // it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 加载完成后再获取焦点,防止提前获取剪切板内容
        getWindow()
                .getDecorView().post(this::checkClipboardLater);
    }

    /**
     * 读取剪切板内容
     */
    public void readClipboardCode() {
        // Example: for "barrage0123456789xyz", "barrage" is at index 0, so substring(0, 17) gives
        // "barrage0123456789"; the end index is absolute, so a prefix shortens the result, as in "
        // barrage…", which gives 16 characters.
        String text = null;
        try {
            CharSequence texts = ClipboardHelper.getClipboardText();
            new StringBuilder().append("texts ").append((Object) texts);
            if (TextUtils.isEmpty(texts)) {
                // 为空直接返回
                return;
            }
            String temp = texts.toString();
            if (!temp.contains("barrage")) {
                return;
            }
            if (temp.length() < 17) {
                return;
            }
            text = temp.substring(temp.indexOf("barrage"), 17);
        } catch (Exception e) {
            e.toString();
            text = null;
        }
        if (!TextUtils.isEmpty(text)) {
            // 弹出
            showActivationDialog(text);
        }
    }

}
