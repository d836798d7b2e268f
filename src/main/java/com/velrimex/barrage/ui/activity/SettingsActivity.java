/*
 * Hosts a preference screen that acts as a troubleshooting and permissions hub for the barrage
 * notification features. The activity only sets up the toolbar and swaps in the nested fragment,
 * which loads the preference XML, styles a few summaries and routes each preference click by key
 * to a system settings screen, a network tutorial lookup or an MMKV write. Some switch values are
 * copied from the default SharedPreferences into MmkvStore, either on click or through the
 * registered change listener. Each resume re-reads the accessibility service and notification
 * listener state and rewrites the two status titles, so returning from a system settings screen
 * shows the current state.
 */
package com.velrimex.barrage.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.Lookup;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.utils.NotifyService;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import accessibility.AutoStartHelper;
import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import permission.FloatPermissionManager;
import loading.RxLifecycleUtils;
import http.ApiClient;
import rx.RxTransformers;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Puts the preference fragment into the R.id.settings container, so the layout must
        // contain that view.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow reports android.R.id.home; closing the activity returns to the
        // previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers itself as a listener on the fragment's SharedPreferences so that changes to the
     * "hide" and "service" switches are forwarded right away, while other keys are handled on
     * click in onPreferenceTreeClick.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences sharedPreferences;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Kept in a field because onPreferenceTreeClick reads the new switch values from it.
            sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            Preference barragePref = findPreference("barrage");
            SpannableString summary1 = new SpannableString("两种情况：一是没有打开悬浮窗权限，打开即可，二是规则不起作用导致的弹幕不显示，查看下面解决办法！\n点击开启悬浮窗权限");
            // The span covers the last 9 characters, exactly the call-to-action on the second
            // line, which is drawn in the vip colour; the offset must change if that line's length
            // changes.
            summary1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApp.getInstance(), R.color.vip)), summary1.length() - 9, summary1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            barragePref.setSummary(summary1);

            Preference rulePref = findPreference("rule");
            SpannableString summary2 = new SpannableString("因为通知使用权遇到异常情况失效了，需要重新打开通知使用权，重新打开还是没用的话，重启手机或者重装软件。\n点击重启通知使用权");
            summary2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApp.getInstance(), R.color.vip)), summary2.length() - 9, summary2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            rulePref.setSummary(summary2);

            // Only Android O and later have a per-app notification settings screen, which the
            // clearNotify click opens, so the entry is hidden on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findPreference("clearNotify").setVisible(true);
            } else {
                findPreference("clearNotify").setVisible(false);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey() != null) {
                switch (preference.getKey()) {
                    // Opens the notification settings of the system package "android" rather than
                    // this app; a failed launch is caught and shown as a short toast.
                    case "clearNotify":
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // 打开系统（android）的通知设置
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, "android");
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            ToastUtil.showShort("跳转失败！");
                        }
                        break;

                    case "question":
                        openQuestionTutorial();
                        break;

                    case "barrage":
                        FloatPermissionManager.getInstance().requestOverlayPermission(getContext());
                        break;

                    case "accessibility":
                        BarrageHelper.openAccessibilitySettings(getContext());
                        break;

                    // Disables and then re-enables the NotifyService component so the system sees
                    // it change state, with DONT_KILL_APP keeping the app process alive, then
                    // opens the listener access screen and asks the user to turn access off and
                    // on.
                    case "rule":
                        PackageManager pm = getContext().getPackageManager();
                        pm.setComponentEnabledSetting(new ComponentName(getContext(), NotifyService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        pm.setComponentEnabledSetting(new ComponentName(getContext(), NotifyService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        BarrageHelper.openNotificationListenerSettings(getContext());
                        ToastUtil.showLong("请先关闭然后再打开 👇全局弹幕通知👇 的通知使用权！");
                        break;

                    case "video":
                        openVideoTutorial();
                        break;

                    case "upload":
                        ToastUtil.showLongNoCheck("开始上传，等待三秒再退出...");
                        // Sends a caught exception with the current time in its message to the
                        // crash reporter, so the report and its logs can be told apart.
                        CrashReport.postCatchedException(new Exception("主动上传日志" + System.currentTimeMillis()));
                        break;

                    case "window":
                        startActivity(new Intent(getActivity(), WindowSizeActivity.class));
                        break;

                    case "close":
                        openNotificationSettings();
                        break;

                    case "auto":
                        AutoStartHelper.openAutoStartSettings(getActivity());
                        ToastUtil.showLong("找到 👇全局弹幕通知👇 并且设置允许自启动");
                        break;

                    case "dismiss":
                        // By the time this runs, the switch has already toggled and saved its new
                        // value, so reading it here gives the state the user just chose.
                        boolean isDismiss = sharedPreferences.getBoolean("dismiss", false);
                        MmkvStore.putBoolean("dismiss", isDismiss);
                        break;

                    case "white":
                        openBatterySettings();
                        break;

                    case "autoBackup":
                        boolean switchOn = sharedPreferences.getBoolean("autoBackup", false);
                        // The "vip" value is compared with the current time as an expiry in
                        // milliseconds; the default 0 makes a missing value count as expired, so
                        // turning the switch on without an unexpired value is refused.
                        if (switchOn && MmkvStore.getLong("vip", 0) < System.currentTimeMillis()) {
                            // A confirm dialog that neither outside taps nor the back key can
                            // dismiss; confirming opens VipActivity and cancelling only closes it.
                            new XPopup.Builder(getActivity())
                                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                    .dismissOnTouchOutside(false).maxWidth(0).dismissOnBackPressed(false).asConfirm("开通会员", "规则需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！", "取消", "确定", new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            startActivity(new Intent(getActivity(), VipActivity.class));
                                        }
                                    }, null, false, R.layout.layout_ali_pay).show();

                            ((SwitchPreferenceCompat) preference).setChecked(false);
                            // The switch is turned back off and MMKV is set to false, so both
                            // stores agree that the feature is off.
                            MmkvStore.putBoolean("autoBackup", false);
                        } else {
                            MmkvStore.putBoolean("autoBackup", switchOn);
                        }
                        break;
                }

            }

            // The super call lets the framework carry on with the preference's own fragment or
            // intent, if it has one.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the status titles on each resume, because the user often comes back here
            // from a system settings screen opened by a click.
            updateAccessibilityStatus();
            updateRuleStatus();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only "hide" and "service" are mirrored here; any other key, including ones written
            // by setChecked, is ignored.
            switch (key) {
                case "hide":
                    try {
                        boolean enable = sharedPreferences.getBoolean(key, false);
                        // The value is stored before the task flag is set, so the MMKV value is
                        // written even if changing the task throws.
                        MmkvStore.putBoolean("KEY_HIDE_TASK", enable);
                        setExcludeFromRecents(enable);
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e.getCause());
                    }
                    break;
                case "service":
                    try {
                        // Defaults to true, unlike the other switches, so a missing value counts
                        // as the service being on; the service is then started so it can read the
                        // new value.
                        boolean b = sharedPreferences.getBoolean(key, true);
                        MmkvStore.putBoolean("SERVICE_KEY", b);
                        getActivity().startService(new Intent(getActivity(), NotifyService.class));
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e.getCause());
                    }
                    break;
            }
        }

        /**
         * 跳转到电池优化界面
         */
        private void openBatterySettings() {
            // From Android M onward, asks the system to exempt the app from battery optimisation,
            // or only shows a toast when it is already exempt; older versions open the app details
            // screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) MyApp.getInstance().getSystemService(Context.POWER_SERVICE);
                // 判断当前APP是否在白名单里
                boolean hasIgnored = pm.isIgnoringBatteryOptimizations(MyApp.getInstance().getPackageName());
                if (!hasIgnored) {
                    // 这里会申请加入白名单以及弹框
                    @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The request intent needs the app's own package URI to know which app to
                    // exempt.
                    intent.setData(Uri.parse("package:" + MyApp.getInstance().getPackageName()));
                    getActivity().startActivity(intent);
                } else {
                    ToastUtil.showShort("已加入电量优化白名单");
                }
            } else {
                Intent intent = new Intent();
                // NEW_TASK is set because the intent may be started from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        }

        private void openQuestionTutorial() {
            // Looks up the "barrage_question" entry through the API. The scheduler transform is
            // tied to the activity, and AutoDispose cancels the request when the fragment's
            // lifecycle ends, so callbacks do not run on a dead fragment.
            ApiClient.create(ApiService.class).getLookup("barrage_question").compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity()))).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(new BaseDataObserver<Lookup>() {
                @Override
                protected void onFailure(String message) {
                    ToastUtil.showLongNoCheck("暂无教程，过几天来看看吧！");
                }

                @Override
                protected void onSuccess(Lookup data) {
                    // The lookup's content is used as a URL; a null result or empty content gets
                    // the same "no tutorial yet" toast as a failed request.
                    if (data != null && !TextUtils.isEmpty(data.getContent())) {
                        BarrageHelper.openUrl(data.getContent());
                    } else {
                        ToastUtil.showLongNoCheck("暂无教程，过几天来看看吧！");
                    }
                }
            });
        }

        /**
         * 跳转到通知管理
         */
        private void openNotificationSettings() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On GINGERBREAD and later, opens the app details screen of a fixed package, not this
            // app, where the user is told to turn off its heads-up notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.tencent.mm", null);
                intent.setData(uri);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
            }
            // The toast is shown after the launch because the user needs the hint while on that
            // screen.
            startActivity(intent);
            ToastUtil.showLong("找到通知管理，然后关闭顶部悬浮通知");
        }

        /**
         * 在最近任务中隐藏任务
         *
         * @param value true 隐藏
         */
        private void setExcludeFromRecents(boolean value) {
            // Needs API 21 for getAppTasks; on older versions the user only gets a toast saying
            // the setting is not supported.
            ActivityManager service = (ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (service != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<ActivityManager.AppTask> appTasks = service.getAppTasks();
                    if (appTasks != null) {
                        if (appTasks.size() > 0) {
                            // Only the first task returned is changed; an empty list leaves
                            // recents as they are.
                            appTasks.get(0).setExcludeFromRecents(value);
                        }
                    }
                } else {
                    ToastUtil.showLong("当前安卓版本不支持此设置！");
                }
            }
        }

        private void openVideoTutorial() {
            // Same flow as openQuestionTutorial but with the "barrage_video" key: a non-empty
            // content string is opened as a URL, and anything else shows the same toast.
            ApiClient.create(ApiService.class).getLookup("barrage_video").compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity()))).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(new BaseDataObserver<Lookup>() {
                @Override
                protected void onFailure(String message) {
                    ToastUtil.showLongNoCheck("暂无教程，过几天来看看吧！");
                }

                @Override
                protected void onSuccess(Lookup data) {
                    if (data != null && !TextUtils.isEmpty(data.getContent())) {
                        BarrageHelper.openUrl(data.getContent());
                    } else {
                        ToastUtil.showLongNoCheck("暂无教程，过几天来看看吧！");
                    }
                }
            });
        }

        /**
         * Picks one of three title states: service running and MyApp.isReady gives opened, running
         * but not ready gives invalid, and not running gives closed. Each uses its own text
         * appearance on the last three characters.
         */
        private void updateAccessibilityStatus() {
            Preference preference = findPreference("accessibility");

            if (BarrageHelper.isServiceRunning(getContext(), AutoService.class.getName())) {
                if (MyApp.isReady) {
                    SpannableString spannableString = new SpannableString("无障碍服务 已打开");
                    // The last 3 characters are the status word, so only that word is styled; all
                    // three variants keep the status word the same length.
                    spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Opened),
                            spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    preference.setTitle(spannableString);
                } else {
                    SpannableString spannableString = new SpannableString("无障碍服务 已失效");
                    spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Invalid),
                            spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    preference.setTitle(spannableString);
                }
            } else {
                SpannableString spannableString = new SpannableString("无障碍服务 已关闭");
                spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Closed),
                        spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                preference.setTitle(spannableString);
            }

            // As in the other summaries, the last 9 characters are the tap-to-restart line, drawn
            // in the vip colour.
            SpannableString spannableString = new SpannableString("无障碍服务如果不起作用，请重新关闭在打开服务，或重启手机或重装软件或强制停止运行本软件两次再打开服务。\n点击重启无障碍服务");
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApp.getInstance(), R.color.vip)), spannableString.length() - 9, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            preference.setSummary(spannableString);
        }

        /**
         * Same three-state logic as updateAccessibilityStatus, but based on notification listener
         * access and MyApp.isLoaded; only the title changes, because the summary was set once in
         * onCreatePreferences.
         */
        private void updateRuleStatus() {
            Preference preference = findPreference("rule");

            if (BarrageHelper.isNotificationListenerEnabled(getContext())) {
                if (MyApp.isLoaded) {
                    SpannableString spannableString = new SpannableString("规则不起作用 已打开");
                    spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Opened),
                            spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    preference.setTitle(spannableString);
                } else {
                    SpannableString spannableString = new SpannableString("规则不起作用 已失效");
                    spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Invalid),
                            spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    preference.setTitle(spannableString);
                }
            } else {
                SpannableString spannableString = new SpannableString("规则不起作用 已关闭");
                spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.TextAppearance_Closed),
                        spannableString.length() - 3, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                preference.setTitle(spannableString);
            }
        }
    }
}
