/*
 * Takes posted and removed status-bar notifications from a notification listener service and uses
 * them for two things: user-defined rules and a floating media-control view. For each posted
 * notification, a package-specific handler reads the player's media-session actions or inflates
 * its custom big layout. It then binds top, bottom, click and open callbacks and cover art on
 * ActionDispatcher, and may start a lyric lookup. Removal handlers take that view down again.
 * After that, the title and text pass a short-lived duplicate cache, and each active RuleConfig
 * then decides, through its app filter and contain conditions, whether its numbered action runs.
 * State shared across calls lives on the singleton: the listener service captured from the
 * callbacks, the loaded rule list, the last song looked up, and pending snooze tasks keyed by
 * notification key.
 */
package com.velrimex.barrage.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.AppExtra;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.LyricInfo;
import com.velrimex.barrage.bean.MusicFunc;
import com.velrimex.barrage.bean.MuteBean;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SpeechConfig;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import http.ApiClient;
import rx.RxTransformers;

import accessibility.AudioModeUtils;
import accessibility.BarrageHelper;
import accessibility.CacheHelper;
import accessibility.ClipboardHelper;
import accessibility.LyricTimeComparator;
import accessibility.MmkvStore;
import accessibility.RegexUtils;
import accessibility.SpeechManager;
import accessibility.ToastUtil;
import accessibility.VibrationHelper;
import accessibility.WallpaperWindow;

/**
 * Lazily created singleton. All state is held in instance fields, so every caller shares one rule
 * list, one captured service and one snooze map.
 */
public class MusicNotificationHandler {
    /**
     * The instance holds a service Context through notificationService, which is what the
     * StaticFieldLeak lint check flags. The field is volatile so the double-checked locking in
     * getInstance never lets another thread see a partly built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile MusicNotificationHandler instance;
    /**
     * Captured from the callbacks. onNotificationPosted replaces it on every call, while
     * onNotificationRemoved sets it only when it is still null. Foreground-app lookup, view
     * inflation, cancel and snooze all go through it, so those paths expect a callback to have
     * arrived first.
     */
    private NotificationListenerService notificationService;
    /**
     * Null until the first reloadRules call. dispatchToRules reads null as "not loaded yet": it
     * loads the rules and drops the notification in hand.
     */
    private List<RuleConfig> ruleConfigs;
    /**
     * Together with lastArtists, this is the pair last sent for a lyric lookup. A repeat of the
     * same pair returns early, so a player that reposts its notification does not query again.
     */
    private String lastSongName;
    private String lastArtists;
    /**
     * Pending snooze tasks by notification key, consulted when the same key reaches
     * onNotificationRemoved.
     */
    private Map<String, ThreadUtils.SimpleTask<String>> snoozeTasks = new HashMap<>();
    /**
     * Timestamp of the latest lyric request, passed to showLyric as its time reference. It is read
     * inside the response callback, so it holds whatever the most recent request set at that
     * moment.
     */
    private long lastLyricTime = 0L;

    /**
     * Double-checked locking. The unsynchronized read serves the common path, and the second check
     * under the class lock stops two racing threads from each building an instance.
     */
    public static MusicNotificationHandler getInstance() {
        if (instance == null) {
            synchronized (MusicNotificationHandler.class) {
                if (instance == null) {
                    instance = new MusicNotificationHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels any pending snooze for the removed key first. Then, if the music switch is on, it
     * lets the per-package remove handler decide whether that player's floating view goes. Unlike
     * the posted path, it never replaces an existing service reference and it does not consult the
     * foreground-app filter.
     */
    public void onNotificationRemoved(NotifyService service, StatusBarNotification sbn) {
        if (service == null || sbn == null) {
            return;
        }

        if (notificationService == null) {
            notificationService = service;
        }
        // getKey needs API 20, so older devices skip the snooze lookup. This matches
        // scheduleNotificationSnooze, which only stores tasks on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            String key = sbn.getKey();
            if (!TextUtils.isEmpty(key)) {
                // Cancelling here stops a delayed snooze from firing for a notification that is
                // already gone.
                Map<String, ThreadUtils.SimpleTask<String>> tasks = snoozeTasks;
                if (tasks != null) {
                    ThreadUtils.SimpleTask<String> cancelTask = tasks.get(key);
                    if (cancelTask != null) {
                        ThreadUtils.cancel(cancelTask);
                    }
                }
            }
        }

        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }

        String pkg = sbn.getPackageName();
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        // keyMusicStatus defaults to true, so the remove handlers run unless the user has switched
        // the feature off.
        if (MmkvStore.getBoolean("keyMusicStatus", true)) {
            // One case per player package. Packages without a case leave every floating view in
            // place.
            switch (pkg) {
                case "com.android.mediacenter":
                    removeMediacenterMusic(notification);
                    break;
                case "com.tencent.qqmusic":
                    removeQqMusic(notification);
                    break;
                case "com.yibasan.lizhifm":
                    removeLizhiMusic(notification);
                    break;
                case "com.miui.player":
                    removeMiuiMusic(notification);
                    break;
                case "cmccwm.mobilemusic":
                    removeMobileMusic(notification);
                    break;
                case "fm.xiami.main":
                    removeXiamiMusic(notification);
                    break;
                case "com.tencent.blackkey":
                    removeBlackkeyMusic(notification);
                    break;
                case "com.kuss.rewind":
                    removeRewindMusic(notification);
                    break;
                case "com.kugou.android":
                    removeKugouMusic(notification);
                    break;
                case "com.ximalaya.ting.android":
                    removeXimalayaMusic(notification);
                    break;
                case "com.netease.cloudmusic":
                    removeNeteaseMusic(notification);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Works in two stages. First comes the music handler for the package, if the switch and the
     * foreground filter allow it. Then comes rule dispatch on the title and text. The music stage
     * runs even for notifications that later fail the title check or hit the duplicate cache.
     */
    public void onNotificationPosted(NotificationListenerService service, StatusBarNotification sbn) {
        if (service == null || sbn == null) {
            return;
        }
        // Always replaced here, so later view inflation and system calls use the newest service
        // reference.
        notificationService = service;
        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }

        String pkg = sbn.getPackageName();
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        // The && short-circuits, so the usage-stats query inside isRecordShowAllowed only runs
        // while music handling is switched on.
        if (MmkvStore.getBoolean("keyMusicStatus", true) && isRecordShowAllowed()) {
            switch (pkg) {
                case "com.android.mediacenter":
                    handleMediacenterNotification(notification);
                    break;
                case "com.shoujiduoduo.dj":
                    handleDuoduoNotification(notification);
                    break;
                case "com.tencent.qqmusic":
                    handleQqMusicMediaSession(notification);
                    break;
                case "com.yibasan.lizhifm":
                    handleLizhiNotification(notification);
                    break;
                case "com.miui.player":
                    handleMiuiMediaSession(notification);
                    break;
                case "cmccwm.mobilemusic":
                    handleMobileMusicNotification(notification);
                    break;
                case "fm.xiami.main":
                    handleXiamiMediaSession(notification);
                    break;
                case "com.tencent.blackkey":
                    handleBlackkeyMediaSession(notification);
                    break;
                case "com.kuss.rewind":
                    handleRewindMediaSession(notification);
                    break;
                case "com.kugou.android":
                    handleKugouMediaSession(notification);
                    break;
                case "com.ximalaya.ting.android":
                    handleXimalayaNotification(notification);
                    break;
                case "com.netease.cloudmusic":
                    handleNeteaseNotification(notification);
                    break;
                default:
                    break;
            }
        }

        // From here on, the notification feeds the rule engine, independent of the music stage
        // above.
        Bundle extras = notification.extras;
        if (extras == null) {
            return;
        }
        // A notification without a title never reaches the rules, even when its text is set.
        String notifyTitle = extras.getString(Notification.EXTRA_TITLE);
        if (TextUtils.isEmpty(notifyTitle)) {
            return;
        }
        // EXTRA_TEXT is read as a CharSequence, so styled text counts too; without it the ticker
        // text fills in. If neither is present, notifyContent stays empty.
        String notifyContent = "";
        // Bundle.getCharSequence returns null when the key is absent, which makes toString throw.
        // The empty catch turns that into the empty-content case handled next.
        try {
            notifyContent = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        } catch (Exception ex) {
        }
        if (TextUtils.isEmpty(notifyContent)) {
            CharSequence tickerText = notification.tickerText;
            if (tickerText != null) {
                notifyContent = tickerText.toString();
            }
        }

        // Skip a foreign notification whose title and content were just seen
        if (!pkg.equals(MyApp.getInstance().getPackageName()) && CacheHelper.get(notifyTitle) != null
                && CacheHelper.get(notifyTitle).equals(notifyContent)) {
            // The app's own package is exempt, so its own notifications always reach the rules.
            // Example: another app posts title A with text B twice while the first pair is still
            // cached; the second post returns here and no rule sees it.
            return;
        }
        // Stored only after the duplicate check has passed, so the cached pair is present whatever
        // happens in the rule pass below.
        CacheHelper.put(notifyTitle, notifyContent, 10);

        // Rule failures are caught and printed, so an exception from one rule or action does not
        // escape the listener callback. Rules later in the list are not run for this notification.
        try {
            dispatchToRules(notifyTitle, notifyContent, pkg, sbn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads active rules from the database. An existing list is cleared and refilled in place, so
     * holders of that list see the new rules. The speech login is kept only while some rule uses
     * action 7; otherwise the speech engine is destroyed.
     */
    public void reloadRules() {
        // Reading into a local lets the null case assign a fresh list. If the DAO returns null on
        // first load, ruleConfigs stays null and the next dispatch tries to load again.
        List<RuleConfig> configs = ruleConfigs;
        if (configs == null) {
            ruleConfigs = MyApp.getDatabase().ruleDao().getActiveRules();
        } else {
            // The list is cleared before the query. If the query throws, the shared list is left
            // empty rather than holding the old rules.
            configs.clear();
            List<RuleConfig> ruleConfigList = MyApp.getDatabase().ruleDao().getActiveRules();
            if (ruleConfigList != null) {
                ruleConfigs.addAll(ruleConfigList);
            }
        }
        List<RuleConfig> loaded = ruleConfigs;
        if (loaded != null) {
            for (RuleConfig ruleConfig : loaded) {
                // Returns on the first rule with action 7. The engine is destroyed only when the
                // loop finishes without finding one, which also covers an empty list. A null list
                // skips both calls.
                if (ruleConfig.getAction() == 7) {
                    SpeechManager.getInstance().ensureLogin();
                    return;
                }
            }
            SpeechManager.getInstance().destroy();
        }
    }

    /**
     * Decides from the foreground app and the recordShowList setting whether the music handlers
     * may run. Every missing piece allows: no foreground app, no setting, unparsable JSON, or an
     * empty list. With isFrom true the list blocks, so a foreground match gives false. With isFrom
     * false the list allows, so only a match gives true. Example: isFrom false, list [x],
     * foreground y gives false.
     */
    private boolean isRecordShowAllowed() {
        String packageName = getTopPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }
        String recordShowList = MmkvStore.getString("recordShowList", "");
        if (TextUtils.isEmpty(recordShowList)) {
            return true;
        }

        AppExtra appExtra = null;
        try {
            appExtra = JSON.parseObject(recordShowList, AppExtra.class);
        } catch (Exception ex) {
        }
        if (appExtra == null) {
            return true;
        }
        List<AppInfo> appList = appExtra.getAppList();
        if (appList == null || appList.isEmpty()) {
            return true;
        }
        // Note that isFrom reads the opposite way in isAppAllowedByConfig, where true makes the
        // list an allow list.
        if (appExtra.isFrom()) {
            for (AppInfo info : appList) {
                if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                    return false;
                }
            }
            return true;
        }
        for (AppInfo info : appList) {
            if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gate for action 4, reading the rule's own extra JSON. isFrom true makes the list an allow
     * list, where a foreground match gives true and anything else false. isFrom false makes it a
     * block list. No foreground app, empty or unparsable extra, or an empty list all allow.
     * Example: isFrom true, list [x], foreground x gives true and the notification is opened.
     */
    private boolean isAppAllowedByConfig(RuleConfig ruleConfig) {
        String packageName = getTopPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }
        String extra = ruleConfig.getExtra();
        if (TextUtils.isEmpty(extra)) {
            return true;
        }

        AppExtra appExtra = null;
        try {
            appExtra = JSON.parseObject(extra, AppExtra.class);
        } catch (Exception ex) {
        }
        if (appExtra == null) {
            return true;
        }
        List<AppInfo> appList = appExtra.getAppList();
        if (appList != null && !appList.isEmpty()) {
            if (appExtra.isFrom()) {
                for (AppInfo info : appList) {
                    if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                        return true;
                    }
                }
                return false;
            }
            for (AppInfo info : appList) {
                if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gate for overlay messages (action 1), based on the foreground app and the global
     * BARRAGE_APP_LIST. An unknown foreground app, this service's own package in the foreground,
     * or no list all give true. With BARRAGE_APP_FROM true a foreground match gives false.
     * Otherwise only a match gives true.
     */
    private boolean isNotInAppList() {
        String packageName = getTopPackageName();
        // notificationService.getPackageName is this app's own package, so the check still passes
        // while the app itself is in front.
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(notificationService.getPackageName())) {
            String barrageAppList = MmkvStore.getString("BARRAGE_APP_LIST", "");
            if (!TextUtils.isEmpty(barrageAppList)) {
                List<AppInfo> appList = JSON.parseArray(barrageAppList, AppInfo.class);
                if (appList != null && !appList.isEmpty()) {
                    if (MmkvStore.getBoolean("BARRAGE_APP_FROM", false)) {
                        for (AppInfo info : appList) {
                            if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                                return false;
                            }
                        }
                        return true;
                    }
                    for (AppInfo info : appList) {
                        if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the package used most recently in the last minute, from usage stats on API 21 and
     * up, or the top running task's package on older versions. Any exception, a missing manager or
     * no stats in the window all give an empty string. Without usage-access permission the query
     * yields no stats, so callers see empty and allow.
     */
    private String getTopPackageName() {
        String topPackageName = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The literal is the usage-stats service name, the same value as
                // Context.USAGE_STATS_SERVICE.
                UsageStatsManager usageStatsManager = (UsageStatsManager) notificationService.getSystemService("usagestats");
                if (usageStatsManager != null) {
                    long ts = System.currentTimeMillis();
                    // Usage stats of the last minute
                    List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 1000 * 60, ts);
                    if (stats != null && !stats.isEmpty()) {
                        // Pick the most recently used app
                        int topIndex = 0;
                        for (int i = 0; i < stats.size(); i++) {
                            // Strict greater-than keeps the earliest entry among ties. Example:
                            // last-used times [5, 9, 9] give index 1.
                            if (stats.get(i).getLastTimeUsed() > stats.get(topIndex).getLastTimeUsed()) {
                                topIndex = i;
                            }
                        }
                        topPackageName = stats.get(topIndex).getPackageName();
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) notificationService.getSystemService("activity");
                // getRunningTasks(1) returns at most the top task. An empty result throws on
                // get(0), and the catch turns that into an empty string.
                topPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
        } catch (Exception e) {
        }
        return topPackageName;
    }

    /**
     * Decides per rule whether its app filter lets this notification through, then hands it to
     * matchContainsAndExecute. Notifications from this app's own package skip the app filter for
     * every rule. A missing or empty apps list applies the rule to every package. appFrom true
     * makes the list an allow list; appFrom false makes it a block list.
     */
    private void dispatchToRules(String title, String text, String packageName, StatusBarNotification sbn) {
        List<RuleConfig> configs = ruleConfigs;
        // When rules are not loaded yet, they are loaded now and this notification is not matched;
        // the next one is.
        if (configs == null) {
            reloadRules();
            return;
        }
        for (RuleConfig ruleConfig : configs) {
            if (packageName.equals(notificationService.getPackageName())) {
                matchContainsAndExecute(title, text, ruleConfig, sbn);
                continue;
            }
            List<AppInfo> apps = ruleConfig.getApps();
            if (apps != null && apps.size() > 0) {
                // Example: appFrom false, apps [p], posting package q. No entry matches, found
                // stays false, and the rule runs. For package p the loop breaks with found true
                // and nothing runs.
                boolean found = false;
                for (AppInfo info : apps) {
                    if (info.getPackageName() == null || !info.getPackageName().equals(packageName)) {
                        continue;
                    }
                    found = true;
                    if (ruleConfig.isAppFrom()) {
                        matchContainsAndExecute(title, text, ruleConfig, sbn);
                    }
                    break;
                }
                if (!ruleConfig.isAppFrom() && !found) {
                    matchContainsAndExecute(title, text, ruleConfig, sbn);
                }
                continue;
            }
            matchContainsAndExecute(title, text, ruleConfig, sbn);
        }
    }

    /**
     * No conditions means the action always runs. With allContain every condition must hold and
     * the action runs once. Otherwise the action runs once per matching condition, so two matching
     * conditions fire it twice. Conditions may also set the rule's copy text, which action 5
     * reads.
     */
    private void matchContainsAndExecute(String title, String text, RuleConfig ruleConfig, StatusBarNotification sbn) {
        List<ContainBean> containBeans = ruleConfig.getContains();

        if (containBeans == null || containBeans.isEmpty()) {
            executeRuleAction(title, text, ruleConfig, sbn);
            return;
        }

        if (ruleConfig.isAllContain()) {
            for (ContainBean containBean : containBeans) {
                // Stops at the first failing condition. Conditions checked before it may already
                // have written copy on the rule.
                if (!matchContainBean(title, text, containBean, ruleConfig)) {
                    return;
                }
            }
            executeRuleAction(title, text, ruleConfig, sbn);
        } else {
            // No break after a hit: every matching condition triggers its own executeRuleAction
            // call with the same title and text.
            for (ContainBean containBean : containBeans) {
                if (matchContainBean(title, text, containBean, ruleConfig)) {
                    executeRuleAction(title, text, ruleConfig, sbn);
                }
            }
        }
    }

    /**
     * Position 0 checks title or text, 1 checks the title only, 2 checks the text only. Any other
     * position leaves correspond false, so after negation a notContains condition with an unknown
     * position always matches. Regex hits store the first match in the rule's copy field; plain
     * substring hits leave copy as it was.
     */
    private boolean matchContainBean(String title, String text, ContainBean containBean, RuleConfig ruleConfig) {
        boolean correspond = false;
        switch (containBean.getPosition()) {
            case 0:
                if (containBean.isReg()) {
                    if (RegexUtils.containsPattern(containBean.getText(), title)
                            || RegexUtils.containsPattern(containBean.getText(), text)) {
                        // Both strings are passed because the pattern may have hit either one.
                        ruleConfig.setCopy(RegexUtils.findFirstMatchWithFallback(containBean.getText(), title, text));
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                } else {
                    // String.contains is case-sensitive, and an empty condition text matches every
                    // title and text, since every string contains the empty string.
                    if (title.contains(containBean.getText()) || text.contains(containBean.getText())) {
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                }
                break;
            case 1:
                if (containBean.isReg()) {
                    if (RegexUtils.containsPattern(containBean.getText(), title)) {
                        // Position 1 extracts only from the title, so copy never takes text from
                        // the body here.
                        ruleConfig.setCopy(RegexUtils.findFirstMatch(containBean.getText(), title));
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                } else {
                    if (title.contains(containBean.getText())) {
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                }
                break;
            case 2:
                if (containBean.isReg()) {
                    if (RegexUtils.containsPattern(containBean.getText(), text)) {
                        ruleConfig.setCopy(RegexUtils.findFirstMatch(containBean.getText(), text));
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                } else {
                    if (text.contains(containBean.getText())) {
                        correspond = true;
                    } else {
                        correspond = false;
                    }
                }
                break;
            default:
                break;
        }

        // Negation is applied last, after any copy has been written. Example: position 1, text X,
        // notContains true, title without X: correspond is false and flips to true.
        if (containBean.isNotContains()) {
            correspond = !correspond;
        }
        return correspond;
    }

    /**
     * Maps the rule's action number to its effect. Numbers without a case, such as 6, 8, 10 to 12,
     * 15 and 16, end in the unknown-action toast.
     */
    private void executeRuleAction(String title, String text, RuleConfig ruleConfig, StatusBarNotification sbn) {
        int action = ruleConfig.getAction();
        switch (action) {
            case 1:
                // Overlay messages skip the two system titles in isExcludedSource and obey the
                // global app list. The overlay itself is built inside a runOnUiThread callback.
                if (!isExcludedSource(title) && isNotInAppList()) {
                    ThreadUtils.runOnUiThread(() -> queueBarrage(title, text, ruleConfig, sbn));
                }
                break;
            case 2:
                cancelNotification(sbn);
                break;
            case 3:
                // The rule's extra decides whether the current time is inside the mute window.
                muteNotificationsIfInTime(ruleConfig);
                break;
            case 4:
                // For the app's own notifications the method returns rather than breaks. Nothing
                // follows the switch, so the effect is the same.
                if (sbn.getPackageName().equals(MyApp.getInstance().getPackageName())) {
                    return;
                }
                if (isAppAllowedByConfig(ruleConfig)) {
                    try {
                        // Any failure, including a notification without a contentIntent, ends in
                        // the catch and a toast.
                        sbn.getNotification().contentIntent.send();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.showShort("此通知无法跳转！");
                    }
                }
                break;
            case 5: {
                // Copy holds the last regex match written by matchContainBean; when it is empty,
                // the whole text is copied. The field lives on the shared rule object and only
                // regex matches write it.
                String content = ruleConfig.getCopy();
                if (TextUtils.isEmpty(content)) {
                    content = text;
                }
                ClipboardHelper.setClipboardText(content);
                // Extra equal to "Y" also starts AutoService with the PASTE extra, but only while
                // MyApp.isReady is set; otherwise a toast is shown.
                if (ruleConfig.getExtra() != null && ruleConfig.getExtra().equals("Y")) {
                    if (MyApp.isReady) {
                        if (notificationService != null) {
                            Intent intent = new Intent(notificationService, AutoService.class);
                            intent.putExtra("PASTE", content);
                            notificationService.startService(intent);
                        }
                    } else {
                        ToastUtil.showShortText("无障碍服务未启动，无法自动粘贴");
                    }
                }
                // The toast shows at most the first 6 characters. Example: "1234567890" shows
                // "123456" followed by the suffix.
                if (content.length() <= 6) {
                    ToastUtil.showShort(content + " 已复制");
                } else {
                    ToastUtil.showShort(content.substring(0, 6) + " 已复制");
                }
                break;
            }
            case 7:
                if (!isExcludedSource(title)) {
                    speakInScheduledTime(ruleConfig, title, text);
                }
                break;
            case 9:
                // vip is compared against the current time in milliseconds. A missing value (0) or
                // a past value shows the membership toast instead of playing.
                if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                    ToastUtil.showLong("通知提示音功能现需要会员才可使用");
                } else {
                    playSoundIfInTime(ruleConfig);
                }
                break;
            case 13:
                WallpaperWindow.getInstance().release();
                break;
            case 14: {
                // A rule config embedded as JSON in extra is serialized again and sent to
                // MyService. Empty or unparsable extra falls back to BarrageHelper's default
                // config.
                RuleConfig ruleConfig1 = null;
                if (!TextUtils.isEmpty(ruleConfig.getExtra())) {
                    try {
                        ruleConfig1 = JSON.parseObject(ruleConfig.getExtra(), RuleConfig.class);
                    } catch (Exception ex) {
                    }
                }
                if (ruleConfig1 == null) {
                    ruleConfig1 = BarrageHelper.defaultRuleConfig();
                }
                Intent intent = new Intent(MyApp.getInstance(), MyService.class);
                intent.putExtra("config", JSON.toJSONString(ruleConfig1));
                MyApp.getInstance().startService(intent);
                break;
            }
            case 17:
                VibrationHelper.vibrateFromJson(ruleConfig.getExtra());
                break;
            case 18:
                // Extra holds the snooze delay in milliseconds as text.
                scheduleNotificationSnooze(ruleConfig.getExtra(), sbn);
                break;
            default:
                ToastUtil.showLong("未知的执行动作！");
                break;
        }
    }

    /**
     * value is parsed with Long.valueOf, so non-numeric text throws NumberFormatException, which
     * goes to the crash reporter. Scheduling only happens on API 26 and up, the level where
     * snoozeNotification with a duration exists. Without a captured service nothing is scheduled.
     */
    private void scheduleNotificationSnooze(String value, StatusBarNotification sbn) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            long millis = Long.valueOf(value);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String key = sbn.getKey();
                if (notificationService != null) {
                    // doInBackground does no work. The task only carries the delay, and onSuccess
                    // then asks the system to snooze the notification for 10 milliseconds.
                    ThreadUtils.SimpleTask<String> task = new ThreadUtils.SimpleTask<String>() {

                        @Override
                        public String doInBackground() {
                            return null;
                        }

                        @Override
                        public void onSuccess(String result) {
                            notificationService.snoozeNotification(key, 10L);
                        }
                    };
                    if (snoozeTasks == null) {
                        snoozeTasks = new HashMap<>();
                    }
                    // The delay comes from the executor: onSuccess runs once millis have passed,
                    // unless onNotificationRemoved cancels the task first.
                    ThreadUtils.executeByCachedWithDelay(task, millis, TimeUnit.MILLISECONDS);
                    // Stored by key, so a later removal with the same key cancels it in
                    // onNotificationRemoved. A newer task for the same key replaces the entry.
                    snoozeTasks.put(key, task);
                }
            }
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * Titles containing either fixed phrase are left out of the overlay and speech actions. These
     * are substring checks, so longer titles containing a phrase are excluded too.
     */
    private boolean isExcludedSource(String title) {
        return title.contains("其他应用的上层") || title.contains("选择输入法");
    }

    /**
     * Reached from action 1 inside runOnUiThread, so sendBarrage's view work runs on the main
     * thread.
     */
    private void queueBarrage(String title, String text, RuleConfig ruleConfig, StatusBarNotification sbn) {
        sendBarrage(title, text, ruleConfig, sbn);
    }

    /**
     * Builds the overlay style from the rule's extra JSON, falling back to the default when it is
     * empty or unparsable. Then it shortens the text and shows it; with jump set, a control is
     * shown as well.
     */
    private void sendBarrage(String title, String text, RuleConfig ruleConfig, StatusBarNotification sbn) {
        try {
            BarrageConfig barrageConfig;
            if (TextUtils.isEmpty(ruleConfig.getExtra())) {
                barrageConfig = BarrageHelper.defaultBarrageConfig();
            } else {
                try {
                    barrageConfig = JSON.parseObject(ruleConfig.getExtra(), BarrageConfig.class);
                } catch (Exception ex) {
                    barrageConfig = BarrageHelper.defaultBarrageConfig();
                }
            }
            // BARRAGE_MAX_LENGTH defaults to 40. Example: with 40 and a 50-character text, the
            // first 40 characters are kept and "..." is appended, giving 43 characters.
            if (text.length() > MmkvStore.getInt("BARRAGE_MAX_LENGTH", 40)) {
                text = text.substring(0, MmkvStore.getInt("BARRAGE_MAX_LENGTH", 40)) + "...";
            }
            // Both branches show the message; the jump flag only adds the control view.
            if (barrageConfig.isJump()) {
                ActionDispatcher.getInstance().showBarrage(title, text, barrageConfig, sbn);
                ActionDispatcher.getInstance().showControl(title, barrageConfig, sbn);
            } else {
                ActionDispatcher.getInstance().showBarrage(title, text, barrageConfig, sbn);
            }
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex.getCause());
        }
    }

    /**
     * timeFlag 0 always speaks, 1 speaks inside the window, 2 speaks outside it. If SpeechConfig
     * parses to null, nothing is spoken.
     */
    private void speakInScheduledTime(RuleConfig ruleConfig, String title, String text) {
        SpeechConfig speechConfig = JSON.parseObject(ruleConfig.getExtra(), SpeechConfig.class);
        boolean ok = true;
        if (speechConfig != null) {
            if (speechConfig.getTimeFlag() != 0) {
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Hours strictly between start and end are inside. At the boundary hours the start
                // minute is inclusive and the end minute exclusive. Example: window 8:30 to 22:00
                // is inside at 8:30 and 21:59, and outside at 22:00.
                if (hour > speechConfig.getStartHour() && hour < speechConfig.getEndHour()) {
                    ok = true;
                } else if (hour == speechConfig.getStartHour() && hour == speechConfig.getEndHour()) {
                    if (minute > speechConfig.getStartMinute() && minute < speechConfig.getEndMinute()) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else if (hour == speechConfig.getStartHour()) {
                    if (minute >= speechConfig.getStartMinute()) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else if (hour == speechConfig.getEndHour()) {
                    if (minute < speechConfig.getEndMinute()) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else {
                    // A window whose start hour is after its end hour, such as 22:00 to 6:00,
                    // passes only during those two boundary hours, because no hour is both above
                    // 22 and below 6.
                    ok = false;
                }
                // Flag 2 means outside of the time range
                if (speechConfig.getTimeFlag() == 2) {
                    ok = !ok;
                }
            }

            if (ok) {
                SpeechManager.getInstance().speak(speechConfig, title, text);
            }
        }
    }

    /**
     * Empty extra means always mute. Otherwise the window is inclusive at both ends to the minute,
     * unlike the speech and sound windows. Example: 22:00 to 23:30 mutes at 22:00 and at 23:30 but
     * not at 23:31. A start hour later than the end hour never mutes.
     */
    private void muteNotificationsIfInTime(RuleConfig ruleConfig) {
        boolean atMute = true;
        if (!TextUtils.isEmpty(ruleConfig.getExtra())) {
            MuteBean muteBean = JSON.parseObject(ruleConfig.getExtra(), MuteBean.class);
            // isAllTime skips the window test and leaves atMute true.
            if (!muteBean.isAllTime()) {
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                atMute = hour >= muteBean.getStartHour()
                        && (hour != muteBean.getStartHour() || minute >= muteBean.getStartMinute())
                        && hour <= muteBean.getEndHour()
                        && (hour != muteBean.getEndHour() || minute <= muteBean.getEndMinute());
            }
        }
        if (atMute) {
            // Silent mode is set, and after 5000 ms the main thread sets normal mode, whatever
            // mode was active before.
            AudioModeUtils.setRingerSilent();
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioModeUtils.setRingerNormal();
                }
            }, 5000L);
        }
    }

    /**
     * Parses SoundBean from extra, using the default when parsing gives null. The time window
     * follows the same rules as speakInScheduledTime. A delay of 1 or less plays at once.
     * Otherwise four streams are silenced, the thread waits, the streams are restored, and then
     * the sound plays.
     */
    private void playSoundIfInTime(RuleConfig ruleConfig) {
        SoundBean soundBean = JSON.parseObject(ruleConfig.getExtra(), SoundBean.class);
        if (soundBean == null) {
            soundBean = BarrageHelper.defaultSoundBean();
        }
        boolean inTime;
        if (soundBean.getTimeFlag() == 0) {
            inTime = true;
        } else {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Written as one expression. First, hours strictly between start and end pass. When
            // start and end hours are equal, the minute must be strictly between. At the start
            // hour the minute must be at least the start minute; at the end hour it must be below
            // the end minute. Example: window 7:00 to 9:15 gives true at 9:14 and false at 9:15.
            inTime = hour > soundBean.getStartHour() && hour < soundBean.getEndHour()
                    || (hour == soundBean.getStartHour() && hour == soundBean.getEndHour()
                    ? minute > soundBean.getStartMinute() && minute < soundBean.getEndMinute()
                    : hour == soundBean.getStartHour() ? minute >= soundBean.getStartMinute()
                    : hour == soundBean.getEndHour() && minute < soundBean.getEndMinute());
            // Flag 2 means outside of the time range
            if (soundBean.getTimeFlag() == 2) {
                inTime = !inTime;
            }
        }
        if (inTime) {
            if (soundBean.getDelay() <= 1) {
                AudioPlayerUtils.play(soundBean, soundBean.getFilePath());
            } else {
                // Silence these volume channels during the delay, then restore them
                int systemVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM);
                int ringVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_RING);
                int notificationVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION);
                int musicVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC);
                // Only streams that were above zero are changed, so a stream the user had at zero
                // stays there and is not restored to anything.
                if (systemVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM, 0);
                }
                if (ringVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_RING, 0);
                }
                if (notificationVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION, 0);
                }
                if (musicVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC, 0);
                }
                try {
                    // Sleeps on the thread that dispatched the rule, with delay counted in 50 ms
                    // units. Example: delay 10 waits 500 ms.
                    Thread.sleep(soundBean.getDelay() * 50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (systemVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM, systemVolume);
                }
                if (ringVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_RING, ringVolume);
                }
                if (notificationVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION, notificationVolume);
                }
                if (musicVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC, musicVolume);
                }
                // Plays after the volumes are restored, so the sound is heard at the user's own
                // levels.
                AudioPlayerUtils.play(soundBean, soundBean.getFilePath());
            }
        }
    }

    /**
     * API 21 and up cancel by key; older versions use the package, tag and id triple, the only
     * form available there.
     */
    private void cancelNotification(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationService.cancelNotification(sbn.getKey());
        } else {
            notificationService.cancelNotification(sbn.getPackageName(),
                    sbn.getTag(), sbn.getId());
        }
    }

    /**
     * Queries the primary lyric endpoint for an artist and song. Empty values, or the same pair as
     * last time, return early. On success the list is sorted and shown against lastLyricTime. On
     * failure the lyric view is released, the message is shown, and the fallback endpoint is
     * tried.
     */
    private void searchLyric(String artists, String name) {
        if (TextUtils.isEmpty(artists) || TextUtils.isEmpty(name)) {
            return;
        }
        if (artists.equals(lastArtists) && name.equals(lastSongName)) {
            return;
        }
        // The pair is recorded before the request goes out, so a repost that arrives while the
        // request is in flight is skipped too.
        lastSongName = name;
        lastArtists = artists;
        lastLyricTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("artists", artists);
        ApiClient.create(ApiService.class)
                .searchLyric(params)
                .compose(RxTransformers.applySchedulers(null))
                .subscribe(new BaseDataObserver<List<LyricInfo>>() {
                    @Override
                    protected void onFailure(String message) {
                        ActionDispatcher.getInstance().releaseLyric();
                        ToastUtil.showShort(message);
                        // Clearing the song name lets searchLyricFallback pass its own duplicate
                        // check for the same pair; otherwise it would return at once.
                        lastSongName = null;
                        searchLyricFallback(artists, name);
                    }

                    @Override
                    protected void onSuccess(List<LyricInfo> list) {
                        if (list != null && !list.isEmpty()) {
                            // Sorted in place, so showLyric receives the lines in the order
                            // LyricTimeComparator defines.
                            Collections.sort(list, new LyricTimeComparator());
                            ActionDispatcher.getInstance().showLyric(lastLyricTime, list);
                        }
                    }
                });
    }

    /**
     * Same flow as searchLyric but against the second endpoint, with nothing further on failure.
     * One handler calls it directly, skipping the primary endpoint.
     */
    private void searchLyricFallback(String artists, String name) {
        if (TextUtils.isEmpty(artists) || TextUtils.isEmpty(name)) {
            return;
        }
        if (artists.equals(lastArtists) && name.equals(lastSongName)) {
            return;
        }
        lastSongName = name;
        lastArtists = artists;
        lastLyricTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("artists", artists);
        ApiClient.create(ApiService.class)
                .searchLyricFallback(params)
                .compose(RxTransformers.applySchedulers(null))
                .subscribe(new BaseDataObserver<List<LyricInfo>>() {
                    @Override
                    protected void onFailure(String message) {
                        ActionDispatcher.getInstance().releaseLyric();
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(List<LyricInfo> list) {
                        if (list != null && !list.isEmpty()) {
                            Collections.sort(list, new LyricTimeComparator());
                            ActionDispatcher.getInstance().showLyric(lastLyricTime, list);
                        }
                    }
                });
    }

    // Visits every nested view group of a notification layout
    private void walkViewTree(ViewGroup group, String prefix) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                walkViewTree((ViewGroup) child, prefix + "-");
            }
        }
    }

    /**
     * Handles two shapes. With a media session and at least three actions, it looks up lyrics,
     * loads the large icon as cover and binds callbacks by action title. Without a session, it
     * accepts only the post whose ticker equals a fixed phrase, inflates the big custom layout and
     * binds callbacks to child views at fixed indexes.
     */
    private void handleNeteaseNotification(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions == null || actions.length < 3) {
                return;
            }
            if (MmkvStore.getBoolean("lyricStatus", true)) {
                String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
                String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
                if (!TextUtils.isEmpty(notifyContent) && !TextUtils.isEmpty(notifyTitle)) {
                    // split(" - ")[0] keeps everything before the first separator, and a text
                    // without one is passed whole. Example: "A - B" gives artist A.
                    searchLyricFallback(notifyContent.split(" - ")[0], notifyTitle);
                }
            }
            try {
                // getLargeIcon and Icon.loadDrawable exist from API 23, so older devices get no
                // cover. The drawable is loaded here and converted to a bitmap only on the main
                // thread.
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> {
                    ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.netease.cloudmusic");
                    Bitmap bitmap = coverDrawable == null ? null : ImageUtils.drawable2Bitmap(coverDrawable);
                    ActionDispatcher.getInstance().setMusicCover("com.netease.cloudmusic", bitmap);
                });
                ActionDispatcher.getInstance().setRightFunc("com.netease.cloudmusic", () -> notification.contentIntent.send());
                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action == null) {
                        continue;
                    }
                    // Titles are matched as plain strings; actions with other titles bind nothing.
                    switch (action.title.toString()) {
                        case "pre":
                            ActionDispatcher.getInstance().setTopFunc("com.netease.cloudmusic", () -> action.actionIntent.send());
                            break;
                        case "next":
                            ActionDispatcher.getInstance().setBottomFunc("com.netease.cloudmusic", () -> action.actionIntent.send());
                            break;
                        case "toggle": {
                            String icon;
                            // Up to API 23 the int resource id is used; later, the Icon's toString
                            // text is used. In both cases the value only serves for equality
                            // checks against the stored icons.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                icon = String.valueOf(action.icon);
                            } else {
                                icon = action.getIcon().toString();
                            }
                            // The first recorded icon stands for playing, a second one for paused
                            String startIcon = MmkvStore.getString("cloudStartId", "");
                            String stopIcon = MmkvStore.getString("cloudStopId", "");
                            // The store learns two icons. The first icon seen is saved as the
                            // start icon. A different icon is saved as the stop icon. A third
                            // distinct icon replaces the start icon and clears the stop icon.
                            // Example: icons a, b, a, b give playing, paused, playing, paused;
                            // then c gives playing, and the next different icon becomes the new
                            // stop icon.
                            if (TextUtils.isEmpty(startIcon)) {
                                MmkvStore.putString("cloudStartId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", true));
                            } else if (startIcon.equals(icon)) {
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", true));
                            } else if (TextUtils.isEmpty(stopIcon)) {
                                MmkvStore.putString("cloudStopId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", false));
                            } else if (stopIcon.equals(icon)) {
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", false));
                            } else {
                                MmkvStore.remove("cloudStopId");
                                MmkvStore.putString("cloudStartId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", true));
                            }
                            ActionDispatcher.getInstance().setClickFunc("com.netease.cloudmusic", () -> action.actionIntent.send());
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else {
            // Custom-layout shape: only the post whose ticker equals the fixed phrase is read, and
            // others are ignored.
            CharSequence tickerText = notification.tickerText;
            if (tickerText != null && tickerText.toString().equals("网易云音乐正在播放")) {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) {
                    return;
                }
                ViewGroup root;
                try {
                    // apply inflates the RemoteViews inside this process into a throwaway
                    // FrameLayout parent, so the children can be read and clicked. An inflation
                    // failure returns with nothing bound.
                    root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                if (root != null) {
                    try {
                        // Fixed indexes follow this package's layout: child 0 is the cover, 2 the
                        // text block, 4 the button row. A different layout throws
                        // ClassCastException, which the catch below absorbs.
                        ImageView coverImage = (ImageView) root.getChildAt(0);
                        LinearLayout clickLayout = (LinearLayout) root.getChildAt(4);
                        if (clickLayout != null && clickLayout.getChildCount() > 3) {
                            ThreadUtils.runOnUiThread(() -> {
                                ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.netease.cloudmusic");
                                Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                                ActionDispatcher.getInstance().setMusicCover("com.netease.cloudmusic", bitmap);
                            });
                            // Button row indexes: 1 is bound to top, 3 to bottom and 2 to click,
                            // each by performing a click on the inflated view.
                            ActionDispatcher.getInstance().setTopFunc("com.netease.cloudmusic", () -> clickLayout.getChildAt(1).performClick());
                            ActionDispatcher.getInstance().setBottomFunc("com.netease.cloudmusic", () -> clickLayout.getChildAt(3).performClick());
                            ActionDispatcher.getInstance().setRightFunc("com.netease.cloudmusic", () -> notification.contentIntent.send());
                            ImageView playImage = (ImageView) clickLayout.getChildAt(2);
                            Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                            // Playing state comes from the centre pixel of the play button's
                            // bitmap. An ARGB value of 0 there counts as playing; any other value
                            // counts as paused.
                            int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                            ActionDispatcher.getInstance().setClickFunc("com.netease.cloudmusic", () -> playImage.performClick());
                            ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.netease.cloudmusic", pixel == 0));
                        }
                        if (MmkvStore.getBoolean("lyricStatus", true)) {
                            LinearLayout infoLayout = (LinearLayout) root.getChildAt(2);
                            if (infoLayout != null && infoLayout.getChildCount() > 1) {
                                TextView titleView = (TextView) infoLayout.getChildAt(0);
                                TextView artistView = (TextView) infoLayout.getChildAt(1);
                                if (artistView != null) {
                                    // The second text view supplies the artist (before the first "
                                    // - ") and the first supplies the title.
                                    searchLyricFallback(artistView.getText().toString().split(" - ")[0], titleView.getText().toString());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Media-session shape only; posts without a session change nothing. Actions are bound by
     * English titles. An offered Play action marks the player as not playing, and an offered Pause
     * marks it as playing.
     */
    private void handleRewindMediaSession(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> updateRewindCover(coverDrawable));
                ActionDispatcher.getInstance().setRightFunc("com.kuss.rewind", () -> sendRewindContentIntent(notification));
                // The actions array is read without a null or length check here; any exception
                // ends in the catch, after the cover and open bindings are already set.
                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action == null) {
                        continue;
                    }
                    switch (action.title.toString()) {
                        case "Previous":
                            ActionDispatcher.getInstance().setTopFunc("com.kuss.rewind", () -> sendRewindPrevAction(action));
                            break;
                        case "Next":
                            ActionDispatcher.getInstance().setBottomFunc("com.kuss.rewind", () -> sendRewindNextAction(action));
                            break;
                        case "Play":
                            ActionDispatcher.getInstance().setClickFunc("com.kuss.rewind", () -> sendRewindPlayAction(action));
                            ThreadUtils.runOnUiThread(() -> stopRewindPlayback());
                            break;
                        case "Pause":
                            ActionDispatcher.getInstance().setClickFunc("com.kuss.rewind", () -> sendRewindPauseAction(action));
                            ThreadUtils.runOnUiThread(() -> startRewindPlayback());
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Custom layout only, used when title and text are both empty. The cover is root child 0. The
     * button row is the first child of the RelativeLayout at root child 1, with indexes 2 for top,
     * 4 for bottom and 3 for play.
     */
    private void handleDuoduoNotification(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) {
                    return;
                }
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 0) {
                    ImageView coverImage = (ImageView) root.getChildAt(0);
                    // Two casts chained in one line. A different layout throws ClassCastException,
                    // which is reported to the crash reporter.
                    LinearLayout clickLayout = (LinearLayout) ((RelativeLayout) root.getChildAt(1)).getChildAt(0);
                    if (clickLayout != null && clickLayout.getChildCount() >= 2) {
                        ThreadUtils.runOnUiThread(() -> updateDuoduoCover(coverImage));
                        ActionDispatcher.getInstance().setTopFunc("com.shoujiduoduo.dj", () -> clickDuoduoPrev(clickLayout));
                        ActionDispatcher.getInstance().setBottomFunc("com.shoujiduoduo.dj", () -> clickDuoduoNext(clickLayout));
                        ActionDispatcher.getInstance().setRightFunc("com.shoujiduoduo.dj", () -> sendDuoduoContentIntent(notification));
                        ImageView playImage = (ImageView) clickLayout.getChildAt(3);
                        if (playImage == null) {
                            return;
                        }
                        ActionDispatcher.getInstance().setClickFunc("com.shoujiduoduo.dj", () -> playImage.performClick());
                        Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                        // Same centre-pixel rule as the other custom layouts: setDuoduoPlaying
                        // treats 0 as playing.
                        int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                        ThreadUtils.runOnUiThread(() -> setDuoduoPlaying(pixel));
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Returns when title or text is set, so only the custom-layout post is handled. Path: root
     * child 1 is the header, its child 0 the cover and child 1 the body, whose child 1 is the
     * button row. Each callback catches its own failure and shows a toast.
     */
    private void handleMediacenterNotification(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (!TextUtils.isEmpty(notifyContent) || !TextUtils.isEmpty(notifyTitle)) {
            return;
        }
        try {
            RemoteViews bigView = notification.bigContentView;
            if (bigView == null) return;
            ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
            // At least two root children are needed for the header read at index 1.
            if (root == null || root.getChildCount() <= 1) return;
            RelativeLayout header = (RelativeLayout) root.getChildAt(1);
            if (header == null) return;
            ImageView coverImage = (ImageView) header.getChildAt(0);
            RelativeLayout bodyLayout = (RelativeLayout) header.getChildAt(1);
            if (bodyLayout == null) return;
            LinearLayout clickLayout = (LinearLayout) bodyLayout.getChildAt(1);
            if (clickLayout == null || clickLayout.getChildCount() < 3) return;

            ThreadUtils.runOnUiThread(() -> updateMediacenterCover(coverImage));

            ActionDispatcher.getInstance().setTopFunc("com.android.mediacenter", new MusicFunc() {
                @Override
                public void run() {
                    try {
                        // Button row indexes for this layout: 2 for top, 6 for bottom, 4 for play.
                        clickLayout.getChildAt(2).performClick();
                    } catch (Exception ex) {
                        ToastUtil.showToastQuietly("无法跳转");
                    }
                }
            });
            ActionDispatcher.getInstance().setBottomFunc("com.android.mediacenter", new MusicFunc() {
                @Override
                public void run() {
                    try {
                        clickLayout.getChildAt(6).performClick();
                    } catch (Exception ex) {
                        ToastUtil.showToastQuietly("无法跳转");
                    }
                }
            });
            ActionDispatcher.getInstance().setRightFunc("com.android.mediacenter", new MusicFunc() {
                @Override
                public void run() {
                    try {
                        notification.contentIntent.send();
                    } catch (Exception ex) {
                        ToastUtil.showToastQuietly("无法跳转");
                    }
                }
            });

            ImageView playImage = (ImageView) clickLayout.getChildAt(4);
            if (playImage == null) return;
            ActionDispatcher.getInstance().setClickFunc("com.android.mediacenter", new MusicFunc() {
                @Override
                public void run() {
                    try {
                        playImage.performClick();
                    } catch (Exception ex) {
                        ToastUtil.showToastQuietly("无法跳转");
                    }
                }
            });
            Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
            // The centre of the play button bitmap is sampled. setMediacenterPlaying treats an
            // ARGB value of 0 as playing.
            int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
            ThreadUtils.runOnUiThread(() -> setMediacenterPlaying(pixel));
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * With a session, at least one action is needed, and lyric lookup needs both lyricStatus and
     * lyricCompatible. Without a session, only posts with empty title and text but a ticker take
     * the custom-layout path.
     */
    private void handleKugouMediaSession(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions == null || actions.length < 1) {
                return;
            }
            try {
                if (MmkvStore.getBoolean("lyricStatus", true) && MmkvStore.getBoolean("lyricCompatible", true)) {
                    String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
                    String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
                    if (!TextUtils.isEmpty(notifyContent) && !TextUtils.isEmpty(notifyTitle)) {
                        // The text is passed whole as the artist, unlike the handlers that split
                        // on " - ".
                        searchLyric(notifyContent, notifyTitle);
                    }
                }
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> {
                    ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.kugou.android");
                    Bitmap bitmap = coverDrawable == null ? null : ImageUtils.drawable2Bitmap(coverDrawable);
                    ActionDispatcher.getInstance().setMusicCover("com.kugou.android", bitmap);
                });
                ActionDispatcher.getInstance().setRightFunc("com.kugou.android", () -> notification.contentIntent.send());
                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action == null) {
                        continue;
                    }
                    switch (action.title.toString()) {
                        case "Prev":
                            ActionDispatcher.getInstance().setTopFunc("com.kugou.android", () -> action.actionIntent.send());
                            break;
                        case "Next":
                            ActionDispatcher.getInstance().setBottomFunc("com.kugou.android", () -> action.actionIntent.send());
                            break;
                        case "PlayOrPause": {
                            String icon;
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                icon = String.valueOf(action.icon);
                            } else {
                                icon = action.getIcon().toString();
                            }
                            // The first recorded icon stands for playing, a second one for paused
                            String startIcon = MmkvStore.getString("kuGouStartId", "");
                            String stopIcon = MmkvStore.getString("kuGouStopId", "");
                            // The keys are specific to this package, so icon learning here runs
                            // independently of the other players.
                            if (TextUtils.isEmpty(startIcon)) {
                                MmkvStore.putString("kuGouStartId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", true));
                            } else if (startIcon.equals(icon)) {
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", true));
                            } else if (TextUtils.isEmpty(stopIcon)) {
                                MmkvStore.putString("kuGouStopId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", false));
                            } else if (stopIcon.equals(icon)) {
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", false));
                            } else {
                                MmkvStore.remove("kuGouStopId");
                                MmkvStore.putString("kuGouStartId", icon);
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", true));
                            }
                            ActionDispatcher.getInstance().setClickFunc("com.kugou.android", () -> action.actionIntent.send());
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            // TextUtils.isEmpty accepts the CharSequence ticker directly, and a null ticker counts
            // as empty.
            if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle) && !TextUtils.isEmpty(notification.tickerText)) {
                try {
                    RemoteViews bigView = notification.bigContentView;
                    if (bigView == null) {
                        return;
                    }
                    ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                    if (root != null && root.getChildCount() > 2) {
                        walkViewTree(root, "-");
                        ImageView coverImage = (ImageView) root.getChildAt(0);
                        LinearLayout linearLayout = (LinearLayout) root.getChildAt(2);
                        if (linearLayout == null || linearLayout.getChildCount() < 3) {
                            return;
                        }
                        // getChildAt returns null for an index past the last child, so the null
                        // check also covers a short column.
                        LinearLayout clickLayout = (LinearLayout) linearLayout.getChildAt(3);
                        if (clickLayout != null && clickLayout.getChildCount() > 3) {
                            ThreadUtils.runOnUiThread(() -> {
                                ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.kugou.android");
                                Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                                ActionDispatcher.getInstance().setMusicCover("com.kugou.android", bitmap);
                            });
                            // Button row indexes: 3 for top, 7 for bottom, 5 for play, which is
                            // cast to ImageButton.
                            ActionDispatcher.getInstance().setTopFunc("com.kugou.android", () -> clickLayout.getChildAt(3).performClick());
                            ActionDispatcher.getInstance().setBottomFunc("com.kugou.android", () -> clickLayout.getChildAt(7).performClick());
                            ActionDispatcher.getInstance().setRightFunc("com.kugou.android", () -> notification.contentIntent.send());
                            ImageButton playImage = (ImageButton) clickLayout.getChildAt(5);
                            if (playImage == null) {
                                return;
                            }
                            Bitmap bitmap = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                            ActionDispatcher.getInstance().setClickFunc("com.kugou.android", () -> playImage.performClick());
                            ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.kugou.android", pixel == 0));
                            if (MmkvStore.getBoolean("lyricStatus", true) && MmkvStore.getBoolean("lyricCompatible", true)) {
                                // The second child of the info column holds the text views: index
                                // 1 is passed as artist and index 0 as title, both whole.
                                LinearLayout lyricsLayout = (LinearLayout) linearLayout.getChildAt(1);
                                if (lyricsLayout != null) {
                                    TextView textView0 = (TextView) lyricsLayout.getChildAt(0);
                                    searchLyric(((TextView) lyricsLayout.getChildAt(1)).getText().toString(),
                                            textView0.getText().toString());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Custom layout only, used when title and text are both empty. The cover is root child 1, and
     * the button row is root child 3 (0 top, 1 play, 2 bottom).
     */
    private void handleLizhiNotification(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) return;
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 2) {
                    ImageView coverImage = (ImageView) root.getChildAt(1);
                    LinearLayout clickLayout = (LinearLayout) root.getChildAt(3);
                    if (clickLayout != null && clickLayout.getChildCount() >= 3) {
                        ThreadUtils.runOnUiThread(() -> {
                            ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.yibasan.lizhifm");
                            Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                            ActionDispatcher.getInstance().setMusicCover("com.yibasan.lizhifm", bitmap);
                        });
                        ActionDispatcher.getInstance().setTopFunc("com.yibasan.lizhifm", () -> clickLayout.getChildAt(0).performClick());
                        ActionDispatcher.getInstance().setBottomFunc("com.yibasan.lizhifm", () -> clickLayout.getChildAt(2).performClick());
                        ActionDispatcher.getInstance().setRightFunc("com.yibasan.lizhifm", () -> notification.contentIntent.send());
                        ImageView playImage = (ImageView) clickLayout.getChildAt(1);
                        if (playImage == null) return;
                        ActionDispatcher.getInstance().setClickFunc("com.yibasan.lizhifm", () -> playImage.performClick());
                        // Unlike the centre-pixel reads, this samples the fixed point (97, 58) and
                        // treats a nonzero value as playing. A bitmap smaller than that makes
                        // getPixel throw IllegalArgumentException, which is caught below.
                        int pixel = ImageUtils.drawable2Bitmap(playImage.getDrawable()).getPixel(97, 58);
                        ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.yibasan.lizhifm", pixel != 0));
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Three cases. A session with at least two actions is bound by lowercase titles. Otherwise the
     * custom layout is read when title and text both equal the same fixed name. Any other post
     * changes nothing.
     */
    private void handleMobileMusicNotification(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions == null || actions.length < 2) return;
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> {
                    ActionDispatcher.getInstance().addCoverMusicView(notificationService, "cmccwm.mobilemusic");
                    Bitmap bitmap = coverDrawable == null ? null : ImageUtils.drawable2Bitmap(coverDrawable);
                    ActionDispatcher.getInstance().setMusicCover("cmccwm.mobilemusic", bitmap);
                });
                ActionDispatcher.getInstance().setRightFunc("cmccwm.mobilemusic", () -> sendMobileMusicContentIntent(notification));

                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action != null) {
                        switch (action.title.toString()) {
                            case "pre":
                                ActionDispatcher.getInstance().setTopFunc("cmccwm.mobilemusic", () -> sendMobileMusicPrevAction(action));
                                break;
                            case "next":
                                ActionDispatcher.getInstance().setBottomFunc("cmccwm.mobilemusic", () -> sendMobileMusicNextAction(action));
                                break;
                            // An offered play action means the player is paused, so it is marked
                            // not playing; pause marks it playing.
                            case "play":
                                ActionDispatcher.getInstance().setClickFunc("cmccwm.mobilemusic", () -> sendMobileMusicPlayAction(action));
                                ThreadUtils.runOnUiThread(() -> stopMobileMusic());
                                break;
                            case "pause":
                                ActionDispatcher.getInstance().setClickFunc("cmccwm.mobilemusic", () -> sendMobileMusicPauseAction(action));
                                ThreadUtils.runOnUiThread(() -> startMobileMusic());
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else if ("咪咕音乐".equals(notifyContent) && "咪咕音乐".equals(notifyTitle)) {
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) return;
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 1) {
                    // Layout path: the FrameLayout at root 0 holds the cover, and root 1 is a
                    // column whose child 2 is the button row (3 top, 7 bottom, 5 play).
                    FrameLayout frameLayout = (FrameLayout) root.getChildAt(0);
                    if (frameLayout == null) return;
                    ImageView coverImage = (ImageView) frameLayout.getChildAt(0);
                    LinearLayout linearLayout = (LinearLayout) root.getChildAt(1);
                    if (linearLayout == null) return;
                    LinearLayout clickLayout = (LinearLayout) linearLayout.getChildAt(2);
                    if (clickLayout != null && clickLayout.getChildCount() >= 3) {
                        ThreadUtils.runOnUiThread(() -> {
                            ActionDispatcher.getInstance().addCoverMusicView(notificationService, "cmccwm.mobilemusic");
                            Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                            ActionDispatcher.getInstance().setMusicCover("cmccwm.mobilemusic", bitmap);
                        });
                        ActionDispatcher.getInstance().setTopFunc("cmccwm.mobilemusic", () -> clickMobileMusicPrev(clickLayout));
                        ActionDispatcher.getInstance().setBottomFunc("cmccwm.mobilemusic", () -> clickMobileMusicNext(clickLayout));
                        ActionDispatcher.getInstance().setRightFunc("cmccwm.mobilemusic", () -> sendMobileMusicLayoutContentIntent(notification));

                        ImageView playImage = (ImageView) clickLayout.getChildAt(5);
                        if (playImage == null) return;
                        ActionDispatcher.getInstance().setClickFunc("cmccwm.mobilemusic", () -> clickMobileMusicPlay(playImage));
                        Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                        // setMobileMusicPlaying treats an ARGB value of 0 at the centre of the
                        // play bitmap as playing.
                        int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                        ThreadUtils.runOnUiThread(() -> setMobileMusicPlaying(pixel));
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Media session with at least two actions only. Four fixed literal titles are bound to the
     * top, bottom and click callbacks. As elsewhere, the title bound with false marks not playing
     * and the one bound with true marks playing.
     */
    private void handleMiuiMediaSession(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions != null && actions.length >= 2) {
                try {
                    Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                            ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                    ThreadUtils.runOnUiThread(() -> {
                        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.miui.player");
                        Bitmap bitmap = coverDrawable == null ? null : ImageUtils.drawable2Bitmap(coverDrawable);
                        ActionDispatcher.getInstance().setMusicCover("com.miui.player", bitmap);
                    });
                    ActionDispatcher.getInstance().setRightFunc("com.miui.player", () -> notification.contentIntent.send());
                    for (int k = 0; k < notification.actions.length; k++) {
                        Notification.Action action = notification.actions[k];
                        if (action != null) {
                            switch (action.title.toString()) {
                                case "切换上一首":
                                    ActionDispatcher.getInstance().setTopFunc("com.miui.player", () -> action.actionIntent.send());
                                    break;
                                case "切换下一首":
                                    ActionDispatcher.getInstance().setBottomFunc("com.miui.player", () -> action.actionIntent.send());
                                    break;
                                case "播放":
                                    ActionDispatcher.getInstance().setClickFunc("com.miui.player", () -> action.actionIntent.send());
                                    ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.miui.player", false));
                                    break;
                                case "暂停":
                                    ActionDispatcher.getInstance().setClickFunc("com.miui.player", () -> action.actionIntent.send());
                                    ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.miui.player", true));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                }
            }
        }
    }

    /**
     * The session path learns the play icon under its own start and stop keys, like the other
     * icon-learning handlers. The custom-layout path, taken when both texts are empty, reads root
     * 0 as cover and root 1 as a column whose child 2 is the button row (1 top, 3 bottom, 2 play).
     */
    private void handleBlackkeyMediaSession(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions == null || actions.length < 2) return;
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> updateBlackkeyCover(coverDrawable));
                ActionDispatcher.getInstance().setRightFunc("com.tencent.blackkey", () -> sendBlackkeyContentIntent(notification));

                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action != null) {
                        switch (action.title.toString()) {
                            case "上一曲":
                                ActionDispatcher.getInstance().setTopFunc("com.tencent.blackkey", () -> sendBlackkeyPrevAction(action));
                                break;
                            case "下一曲":
                                ActionDispatcher.getInstance().setBottomFunc("com.tencent.blackkey", () -> sendBlackkeyNextAction(action));
                                break;
                            case "播放暂停": {
                                String icon;
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    icon = String.valueOf(action.icon);
                                } else {
                                    icon = action.getIcon().toString();
                                }
                                // The first recorded icon stands for playing, a second one for paused
                                String startIcon = MmkvStore.getString("mooStartId", "");
                                String stopIcon = MmkvStore.getString("mooStopId", "");
                                // Same learning order as the other handlers: first icon becomes
                                // start, a different one becomes stop, a third distinct one
                                // replaces start and clears stop.
                                if (TextUtils.isEmpty(startIcon)) {
                                    MmkvStore.putString("mooStartId", icon);
                                    ThreadUtils.runOnUiThread(() -> markBlackkeyStarted());
                                } else if (startIcon.equals(icon)) {
                                    ThreadUtils.runOnUiThread(() -> startBlackkeyPlayback());
                                } else if (TextUtils.isEmpty(stopIcon)) {
                                    MmkvStore.putString("mooStopId", icon);
                                    ThreadUtils.runOnUiThread(() -> markBlackkeyStopped());
                                } else if (stopIcon.equals(icon)) {
                                    ThreadUtils.runOnUiThread(() -> stopBlackkeyPlayback());
                                } else {
                                    MmkvStore.remove("mooStopId");
                                    MmkvStore.putString("mooStartId", icon);
                                    ThreadUtils.runOnUiThread(() -> resumeBlackkeyPlayback());
                                }
                                ActionDispatcher.getInstance().setClickFunc("com.tencent.blackkey", () -> sendBlackkeyPlayAction(action));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
                try {
                    RemoteViews bigView = notification.bigContentView;
                    if (bigView == null) return;
                    ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                    if (root != null && root.getChildCount() > 0) {
                        ImageView coverImage = (ImageView) root.getChildAt(0);
                        LinearLayout linearLayout = (LinearLayout) root.getChildAt(1);
                        if (linearLayout == null) return;
                        LinearLayout clickLayout = (LinearLayout) linearLayout.getChildAt(2);
                        if (clickLayout != null && clickLayout.getChildCount() >= 2) {
                            ThreadUtils.runOnUiThread(() -> updateBlackkeyCoverFromView(coverImage));
                            ActionDispatcher.getInstance().setTopFunc("com.tencent.blackkey", () -> clickBlackkeyPrev(clickLayout));
                            ActionDispatcher.getInstance().setBottomFunc("com.tencent.blackkey", () -> clickBlackkeyNext(clickLayout));
                            ActionDispatcher.getInstance().setRightFunc("com.tencent.blackkey", () -> sendContentIntent(notification));

                            ImageView playImage = (ImageView) clickLayout.getChildAt(2);
                            if (playImage == null) return;
                            ActionDispatcher.getInstance().setClickFunc("com.tencent.blackkey", () -> performViewClick(playImage));
                            Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                            // setBlackkeyPlaying treats an ARGB value of 0 at the bitmap centre as
                            // playing.
                            int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                            ThreadUtils.runOnUiThread(() -> setBlackkeyPlaying(pixel));
                        }
                    }
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                }
            }
        }
    }

    /**
     * The session path starts a lyric lookup before binding, with the artist taken from the text
     * before the first " - ". Without a session, only posts with empty texts and a ticker are read
     * through the custom layout.
     */
    private void handleQqMusicMediaSession(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (notification.extras.containsKey("android.mediaSession")) {
            Notification.Action[] actions = notification.actions;
            if (actions == null || actions.length < 1) return;
            if (MmkvStore.getBoolean("lyricStatus", true) && !TextUtils.isEmpty(notifyContent) && !TextUtils.isEmpty(notifyTitle)) {
                searchLyric(notifyContent.split(" - ")[0], notifyTitle);
            }
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> updateQqMusicCover(coverDrawable));
                // This open callback catches its own failure and shows a toast, unlike the plain
                // lambda in the layout path below.
                ActionDispatcher.getInstance().setRightFunc("com.tencent.qqmusic", new MusicFunc() {
                    @Override
                    public void run() throws Exception {
                        try {
                            notification.contentIntent.send();
                        } catch (Exception ex) {
                            ToastUtil.showToastQuietly("无法跳转");
                        }
                    }
                });
                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action != null) {
                        switch (action.title.toString()) {
                            case "上一首":
                                ActionDispatcher.getInstance().setTopFunc("com.tencent.qqmusic", () -> action.actionIntent.send());
                                break;
                            case "下一首":
                                ActionDispatcher.getInstance().setBottomFunc("com.tencent.qqmusic", () -> action.actionIntent.send());
                                break;
                            case "播放":
                                ActionDispatcher.getInstance().setClickFunc("com.tencent.qqmusic", () -> action.actionIntent.send());
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.tencent.qqmusic", false));
                                break;
                            case "暂停":
                                ActionDispatcher.getInstance().setClickFunc("com.tencent.qqmusic", () -> action.actionIntent.send());
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.tencent.qqmusic", true));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle) && !TextUtils.isEmpty(notification.tickerText)) {
            // Layout path: the RelativeLayout at root 0 holds the cover, root 2 is the button row
            // (1 top, 3 bottom, 2 play), and root 1 holds the title and artist text views.
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) return;
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 2) {
                    RelativeLayout relativeLayout = (RelativeLayout) root.getChildAt(0);
                    if (relativeLayout == null) return;
                    ImageView coverImage = (ImageView) relativeLayout.getChildAt(0);
                    LinearLayout clickLayout = (LinearLayout) root.getChildAt(2);
                    if (clickLayout != null && clickLayout.getChildCount() > 3) {
                        ThreadUtils.runOnUiThread(() -> {
                            ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.tencent.qqmusic");
                            Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                            ActionDispatcher.getInstance().setMusicCover("com.tencent.qqmusic", bitmap);
                        });
                        ActionDispatcher.getInstance().setTopFunc("com.tencent.qqmusic", () -> clickLayout.getChildAt(1).performClick());
                        ActionDispatcher.getInstance().setBottomFunc("com.tencent.qqmusic", () -> clickLayout.getChildAt(3).performClick());
                        ActionDispatcher.getInstance().setRightFunc("com.tencent.qqmusic", () -> notification.contentIntent.send());

                        ImageView playImage = (ImageView) clickLayout.getChildAt(2);
                        if (playImage == null) return;
                        Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                        int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                        ActionDispatcher.getInstance().setClickFunc("com.tencent.qqmusic", () -> performViewClickLogged(playImage));
                        ThreadUtils.runOnUiThread(() -> setQqMusicPlaying(pixel));
                    }
                    // Runs after the button block even when its count check failed, as long as
                    // root has more than two children.
                    if (MmkvStore.getBoolean("lyricStatus", true)) {
                        RelativeLayout relativeLayout1 = (RelativeLayout) root.getChildAt(1);
                        if (relativeLayout1 != null && relativeLayout1.getChildCount() > 1) {
                            TextView textView0 = (TextView) relativeLayout1.getChildAt(0);
                            TextView textView1 = (TextView) relativeLayout1.getChildAt(1);
                            if (textView1 != null) {
                                searchLyric(textView1.getText().toString(), textView0.getText().toString());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * The session path binds by action index, not title: 1 goes to top, 2 to play/pause with icon
     * learning, 3 to bottom, and index 0 or indexes above 3 are ignored. The else path runs for
     * any post without a session, with no title or text check.
     */
    private void handleXiamiMediaSession(Notification notification) {
        if (notification.extras.containsKey("android.mediaSession")) {
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> updateXiamiCoverDrawable(coverDrawable));
                ActionDispatcher.getInstance().setRightFunc("fm.xiami.main", () -> sendXiamiContentIntent(notification));

                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action != null) {
                        // Example: actions [a0, a1, a2, a3] bind a1 to top, a2 to click and a3 to
                        // bottom.
                        switch (k) {
                            case 1:
                                ActionDispatcher.getInstance().setTopFunc("fm.xiami.main", () -> sendXiamiPrevAction(action));
                                break;
                            case 2: {
                                String icon;
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    icon = String.valueOf(action.icon);
                                } else {
                                    icon = action.getIcon().toString();
                                }
                                // The first recorded icon stands for playing, a second one for paused
                                String startIcon = MmkvStore.getString("xiaStartId", "");
                                String stopIcon = MmkvStore.getString("xiaStopId", "");
                                if (TextUtils.isEmpty(startIcon)) {
                                    MmkvStore.putString("xiaStartId", icon);
                                    ThreadUtils.runOnUiThread(() -> markXiamiStarted());
                                } else if (startIcon.equals(icon)) {
                                    ThreadUtils.runOnUiThread(() -> startXiamiPlayback());
                                } else if (TextUtils.isEmpty(stopIcon)) {
                                    MmkvStore.putString("xiaStopId", icon);
                                    ThreadUtils.runOnUiThread(() -> stopXiamiPlayback());
                                } else if (stopIcon.equals(icon)) {
                                    ThreadUtils.runOnUiThread(() -> pauseXiamiPlayback());
                                } else {
                                    MmkvStore.remove("xiaStopId");
                                    MmkvStore.putString("xiaStartId", icon);
                                    ThreadUtils.runOnUiThread(() -> resumeXiamiPlayback());
                                }
                                ActionDispatcher.getInstance().setClickFunc("fm.xiami.main", () -> sendXiamiPlayAction(action));
                                break;
                            }
                            case 3:
                                ActionDispatcher.getInstance().setBottomFunc("fm.xiami.main", () -> sendXiamiNextAction(action));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else {
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) return;
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 0) {
                    ImageView coverImage = (ImageView) root.getChildAt(0);
                    // Layout indexes: root 0 is the cover, root 3 the button row (1 top, 3 bottom,
                    // 2 play).
                    LinearLayout clickLayout = (LinearLayout) root.getChildAt(3);
                    if (clickLayout != null && clickLayout.getChildCount() >= 2) {
                        ThreadUtils.runOnUiThread(() -> updateXiamiCover(coverImage));
                        ActionDispatcher.getInstance().setTopFunc("fm.xiami.main", () -> clickXiamiPrev(clickLayout));
                        ActionDispatcher.getInstance().setBottomFunc("fm.xiami.main", () -> clickXiamiNext(clickLayout));
                        ActionDispatcher.getInstance().setRightFunc("fm.xiami.main", () -> sendXiamiLayoutContentIntent(notification));

                        ImageView playImage = (ImageView) clickLayout.getChildAt(2);
                        if (playImage == null) return;
                        ActionDispatcher.getInstance().setClickFunc("fm.xiami.main", () -> clickXiamiPlay(playImage));
                        Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                        int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                        ThreadUtils.runOnUiThread(() -> setXiamiPlaying(pixel));
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Uses the actions whenever there are more than one, with or without a session: index 1 goes
     * to top, index 2 goes to click by title, index 3 goes to bottom. Otherwise the custom layout
     * is read only when text and title equal two fixed strings.
     */
    private void handleXimalayaNotification(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        Notification.Action[] actions = notification.actions;
        if (actions != null && actions.length > 1) {
            try {
                Drawable coverDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getLargeIcon() != null
                        ? notification.getLargeIcon().loadDrawable(notificationService) : null;
                ThreadUtils.runOnUiThread(() -> {
                    ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.ximalaya.ting.android");
                    Bitmap bitmap = coverDrawable == null ? null : ImageUtils.drawable2Bitmap(coverDrawable);
                    ActionDispatcher.getInstance().setMusicCover("com.ximalaya.ting.android", bitmap);
                });
                ActionDispatcher.getInstance().setRightFunc("com.ximalaya.ting.android", () -> notification.contentIntent.send());
                for (int k = 0; k < notification.actions.length; k++) {
                    Notification.Action action = notification.actions[k];
                    if (action == null) {
                        continue;
                    }
                    switch (k) {
                        case 1:
                            ActionDispatcher.getInstance().setTopFunc("com.ximalaya.ting.android", () -> action.actionIntent.send());
                            break;
                        case 2:
                            // String.equals against the CharSequence title holds only when the
                            // title is a String with the same content. A title of any other
                            // CharSequence type binds nothing at index 2.
                            if ("播放".equals(action.title)) {
                                ActionDispatcher.getInstance().setClickFunc("com.ximalaya.ting.android", () -> action.actionIntent.send());
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.ximalaya.ting.android", false));
                            } else if ("暂停".equals(action.title)) {
                                ActionDispatcher.getInstance().setClickFunc("com.ximalaya.ting.android", () -> action.actionIntent.send());
                                ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.ximalaya.ting.android", true));
                            }
                            break;
                        case 3:
                            ActionDispatcher.getInstance().setBottomFunc("com.ximalaya.ting.android", () -> action.actionIntent.send());
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        } else if ("暂无内容".equals(notifyContent) && "点击收听".equals(notifyTitle)) {
            try {
                RemoteViews bigView = notification.bigContentView;
                if (bigView == null) return;
                ViewGroup root = (ViewGroup) bigView.apply(notificationService, new FrameLayout(notificationService));
                if (root != null && root.getChildCount() > 2) {
                    ImageView coverImage = (ImageView) root.getChildAt(0);
                    // Layout indexes: root 0 is the cover, root 4 the button row (1 top, 3 bottom,
                    // 2 play). The pixel value 0 counts as playing.
                    LinearLayout clickLayout = (LinearLayout) root.getChildAt(4);
                    if (clickLayout != null && clickLayout.getChildCount() > 3) {
                        ThreadUtils.runOnUiThread(() -> {
                            ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.ximalaya.ting.android");
                            Bitmap bitmap = coverImage == null ? null : ImageUtils.drawable2Bitmap(coverImage.getDrawable());
                            ActionDispatcher.getInstance().setMusicCover("com.ximalaya.ting.android", bitmap);
                        });
                        ActionDispatcher.getInstance().setTopFunc("com.ximalaya.ting.android", () -> clickLayout.getChildAt(1).performClick());
                        ActionDispatcher.getInstance().setBottomFunc("com.ximalaya.ting.android", () -> clickLayout.getChildAt(3).performClick());
                        ActionDispatcher.getInstance().setRightFunc("com.ximalaya.ting.android", () -> notification.contentIntent.send());

                        ImageView playImage = (ImageView) clickLayout.getChildAt(2);
                        if (playImage == null) return;
                        Bitmap bp = ImageUtils.drawable2Bitmap(playImage.getDrawable());
                        int pixel = bp.getPixel(bp.getWidth() / 2, bp.getHeight() / 2);
                        ActionDispatcher.getInstance().setClickFunc("com.ximalaya.ting.android", () -> playImage.performClick());
                        ThreadUtils.runOnUiThread(() -> ActionDispatcher.getInstance().setMusicPlaying("com.ximalaya.ting.android", pixel == 0));
                    }
                }
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
        }
    }

    /**
     * Checks the template extra with contains, not equality. A template that is absent gives false
     * without reading the string.
     */
    private boolean isMediaStyle(Notification notification) {
        return notification.extras.containsKey("android.template")
                && notification.extras.getString("android.template").contains("android.app.Notification$MediaStyle");
    }

    /**
     * Removes the view and releases the lyric for a MediaStyle post, any post with a session, or
     * the post with the fixed ticker phrase. Other posts from the package leave both in place.
     */
    private void removeNeteaseMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.netease.cloudmusic");
            ActionDispatcher.getInstance().releaseLyric();
        } else {
            if (!notification.extras.containsKey("android.mediaSession")) {
                CharSequence tickerText = notification.tickerText;
                if (tickerText == null || !tickerText.toString().equals("网易云音乐正在播放")) {
                    return;
                }
            }
            ActionDispatcher.getInstance().removeMusicView("com.netease.cloudmusic");
            ActionDispatcher.getInstance().releaseLyric();
        }
    }

    /**
     * Either a MediaStyle template or a session removes the view. This package has no lyric to
     * release.
     */
    private void removeRewindMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.kuss.rewind");
        } else if (notification.extras.containsKey("android.mediaSession")) {
            ActionDispatcher.getInstance().removeMusicView("com.kuss.rewind");
        }
    }

    /**
     * Only the custom layout with empty title and text removes the entry, the same shape
     * handleMediacenterNotification reads.
     */
    private void removeMediacenterMusic(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
            ActionDispatcher.getInstance().removeMusicView("com.android.mediacenter");
        }
    }

    /**
     * Mirrors the two shapes handleKugouMediaSession accepts, using the MediaStyle template for
     * the first. Both release the lyric view as well.
     */
    private void removeKugouMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.kugou.android");
            ActionDispatcher.getInstance().releaseLyric();
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle) && !TextUtils.isEmpty(notification.tickerText)) {
                ActionDispatcher.getInstance().removeMusicView("com.kugou.android");
                ActionDispatcher.getInstance().releaseLyric();
            }
        }
    }

    /**
     * Matches the only shape handleLizhiNotification reads: both texts empty.
     */
    private void removeLizhiMusic(Notification notification) {
        String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
        String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
        if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
            ActionDispatcher.getInstance().removeMusicView("com.yibasan.lizhifm");
        }
    }

    /**
     * Covers both shapes the posted handler accepts. MediaStyle or a session counts as the first;
     * the shared fixed name in title and text counts as the second.
     */
    private void removeMobileMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("cmccwm.mobilemusic");
        } else if (notification.extras.containsKey("android.mediaSession")) {
            ActionDispatcher.getInstance().removeMusicView("cmccwm.mobilemusic");
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            if ("咪咕音乐".equals(notifyContent) && "咪咕音乐".equals(notifyTitle)) {
                ActionDispatcher.getInstance().removeMusicView("cmccwm.mobilemusic");
            }
        }
    }

    /**
     * MediaStyle or a session removes the view, the same shape the posted handler requires.
     */
    private void removeMiuiMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.miui.player");
        } else if (notification.extras.containsKey("android.mediaSession")) {
            ActionDispatcher.getInstance().removeMusicView("com.miui.player");
        }
    }

    /**
     * The three branches match the session shape and the empty-text custom layout read by
     * handleBlackkeyMediaSession.
     */
    private void removeBlackkeyMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.tencent.blackkey");
        } else if (notification.extras.containsKey("android.mediaSession")) {
            ActionDispatcher.getInstance().removeMusicView("com.tencent.blackkey");
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle)) {
                ActionDispatcher.getInstance().removeMusicView("com.tencent.blackkey");
            }
        }
    }

    /**
     * Same two shapes as handleQqMusicMediaSession: MediaStyle, or empty texts with a ticker. Both
     * release the lyric view too.
     */
    private void removeQqMusic(Notification notification) {
        if (isMediaStyle(notification)) {
            ActionDispatcher.getInstance().removeMusicView("com.tencent.qqmusic");
            ActionDispatcher.getInstance().releaseLyric();
        } else {
            String notifyContent = notification.extras.getString(Notification.EXTRA_TEXT);
            String notifyTitle = notification.extras.getString(Notification.EXTRA_TITLE);
            if (TextUtils.isEmpty(notifyContent) && TextUtils.isEmpty(notifyTitle) && !TextUtils.isEmpty(notification.tickerText)) {
                ActionDispatcher.getInstance().removeMusicView("com.tencent.qqmusic");
                ActionDispatcher.getInstance().releaseLyric();
            }
        }
    }

    /**
     * Removes the view on any removal from this package, whatever its shape.
     */
    private void removeXiamiMusic(Notification notification) {
        ActionDispatcher.getInstance().removeMusicView("fm.xiami.main");
    }

    private void removeXimalayaMusic(Notification notification) {
        ActionDispatcher.getInstance().removeMusicView("com.ximalaya.ting.android");
    }

    /**
     * Meant for the main thread: adds the cover view for the package, then sets its bitmap, or
     * null when there is no ImageView.
     */
    private void updateMediacenterCover(ImageView imageView) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.android.mediacenter");
        Bitmap bitmap = imageView == null ? null : ImageUtils.drawable2Bitmap(imageView.getDrawable());
        ActionDispatcher.getInstance().setMusicCover("com.android.mediacenter", bitmap);
    }

    /**
     * An ARGB value of 0 at the sampled pixel counts as playing; any other value counts as paused.
     */
    private static void setMediacenterPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("com.android.mediacenter", pixel == 0);
    }

    private void updateDuoduoCover(ImageView imageView) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.shoujiduoduo.dj");
        Bitmap bitmap = imageView == null ? null : ImageUtils.drawable2Bitmap(imageView.getDrawable());
        ActionDispatcher.getInstance().setMusicCover("com.shoujiduoduo.dj", bitmap);
    }

    /**
     * Button row index 2 is the top callback. Exceptions pass to whoever runs the MusicFunc.
     */
    private static void clickDuoduoPrev(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(2).performClick();
    }

    /**
     * Button row index 4 is the bottom callback; failures propagate the same way.
     */
    private static void clickDuoduoNext(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(4).performClick();
    }

    private static void sendDuoduoContentIntent(Notification notification) throws Exception {
        notification.contentIntent.send();
    }

    private static void setDuoduoPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("com.shoujiduoduo.dj", pixel == 0);
    }

    /**
     * Takes a Drawable loaded from the large icon, not a view; a null drawable gives a null cover.
     */
    private void updateRewindCover(Drawable cover) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.kuss.rewind");
        Bitmap bitmap = cover == null ? null : ImageUtils.drawable2Bitmap(cover);
        ActionDispatcher.getInstance().setMusicCover("com.kuss.rewind", bitmap);
    }

    /**
     * No catch here, so a failed send reaches the MusicFunc caller.
     */
    private static void sendRewindContentIntent(Notification notification) throws Exception {
        notification.contentIntent.send();
    }

    private static void sendRewindPrevAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    private static void sendRewindNextAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    private static void sendRewindPlayAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    /**
     * Of the four action senders for this package, only the pause one catches and shows a toast;
     * the others let the exception through.
     */
    private static void sendRewindPauseAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    /**
     * Bound when a Play action is offered, meaning the player is paused.
     */
    private static void stopRewindPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("com.kuss.rewind", false);
    }

    /**
     * Bound when a Pause action is offered, meaning the player is playing.
     */
    private static void startRewindPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("com.kuss.rewind", true);
    }

    /**
     * Every sender and click helper for this package catches its own failure and shows the same
     * toast, so nothing reaches the MusicFunc caller.
     */
    private static void sendMobileMusicContentIntent(Notification notification) throws Exception {
        try {
            notification.contentIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendMobileMusicPrevAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendMobileMusicNextAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendMobileMusicPlayAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendMobileMusicPauseAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void stopMobileMusic() {
        ActionDispatcher.getInstance().setMusicPlaying("cmccwm.mobilemusic", false);
    }

    private static void startMobileMusic() {
        ActionDispatcher.getInstance().setMusicPlaying("cmccwm.mobilemusic", true);
    }

    /**
     * Button row index 3 is the top callback in the custom layout.
     */
    private static void clickMobileMusicPrev(LinearLayout clickLayout) throws Exception {
        try {
            clickLayout.getChildAt(3).performClick();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    /**
     * Button row index 7 is the bottom callback in the custom layout.
     */
    private static void clickMobileMusicNext(LinearLayout clickLayout) throws Exception {
        try {
            clickLayout.getChildAt(7).performClick();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendMobileMusicLayoutContentIntent(Notification notification) throws Exception {
        try {
            notification.contentIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void clickMobileMusicPlay(ImageView imageView) throws Exception {
        try {
            imageView.performClick();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void setMobileMusicPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("cmccwm.mobilemusic", pixel == 0);
    }

    /**
     * Session-path cover, from the large icon drawable.
     */
    private void updateBlackkeyCover(Drawable cover) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.tencent.blackkey");
        Bitmap bitmap = cover == null ? null : ImageUtils.drawable2Bitmap(cover);
        ActionDispatcher.getInstance().setMusicCover("com.tencent.blackkey", bitmap);
    }

    /**
     * Custom-layout cover, from the inflated ImageView's drawable.
     */
    private void updateBlackkeyCoverFromView(ImageView imageView) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.tencent.blackkey");
        Bitmap bitmap = imageView == null ? null : ImageUtils.drawable2Bitmap(imageView.getDrawable());
        ActionDispatcher.getInstance().setMusicCover("com.tencent.blackkey", bitmap);
    }

    private static void sendBlackkeyContentIntent(Notification notification) throws Exception {
        try {
            notification.contentIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendBlackkeyPrevAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendBlackkeyNextAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void sendBlackkeyPlayAction(Notification.Action action) throws Exception {
        try {
            action.actionIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    /**
     * markBlackkeyStarted and startBlackkeyPlayback set the same value. The two names only
     * separate the icon-learning branches that call them: first recording versus a match.
     */
    private static void markBlackkeyStarted() {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", true);
    }

    private static void startBlackkeyPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", true);
    }

    /**
     * Same for markBlackkeyStopped and stopBlackkeyPlayback: both mark the player as not playing.
     */
    private static void markBlackkeyStopped() {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", false);
    }

    private static void stopBlackkeyPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", false);
    }

    /**
     * Used when a third distinct icon has replaced the stored start icon.
     */
    private static void resumeBlackkeyPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", true);
    }

    /**
     * Button row index 1 is the top callback, and 3 the bottom callback in clickBlackkeyNext.
     * Failures propagate.
     */
    private static void clickBlackkeyPrev(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(1).performClick();
    }

    private static void clickBlackkeyNext(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(3).performClick();
    }

    /**
     * Same as the other content senders but with its own toast text.
     */
    private static void sendContentIntent(Notification notification) throws Exception {
        try {
            notification.contentIntent.send();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("跳转失败");
        }
    }

    private static void performViewClick(ImageView imageView) throws Exception {
        try {
            imageView.performClick();
        } catch (Exception ex) {
            ToastUtil.showToastQuietly("跳转失败");
        }
    }

    private static void setBlackkeyPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.blackkey", pixel == 0);
    }

    private void updateQqMusicCover(Drawable cover) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "com.tencent.qqmusic");
        Bitmap bitmap = cover == null ? null : ImageUtils.drawable2Bitmap(cover);
        ActionDispatcher.getInstance().setMusicCover("com.tencent.qqmusic", bitmap);
    }

    /**
     * Prints the stack trace before the toast; the other click helpers only show the toast.
     */
    private static void performViewClickLogged(ImageView imageView) throws Exception {
        try {
            imageView.performClick();
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtil.showToastQuietly("无法跳转");
        }
    }

    private static void setQqMusicPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("com.tencent.qqmusic", pixel == 0);
    }

    private void updateXiamiCover(ImageView imageView) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "fm.xiami.main");
        Bitmap bitmap = imageView == null ? null : ImageUtils.drawable2Bitmap(imageView.getDrawable());
        ActionDispatcher.getInstance().setMusicCover("fm.xiami.main", bitmap);
    }

    /**
     * Session-path cover from the large icon drawable; updateXiamiCover above reads the inflated
     * ImageView instead.
     */
    private void updateXiamiCoverDrawable(Drawable cover) {
        ActionDispatcher.getInstance().addCoverMusicView(notificationService, "fm.xiami.main");
        Bitmap bitmap = cover == null ? null : ImageUtils.drawable2Bitmap(cover);
        ActionDispatcher.getInstance().setMusicCover("fm.xiami.main", bitmap);
    }

    /**
     * The plain senders for this package do not catch, so a failed send reaches the MusicFunc
     * caller.
     */
    private static void sendXiamiContentIntent(Notification notification) throws Exception {
        notification.contentIntent.send();
    }

    private static void sendXiamiPrevAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    private static void sendXiamiPlayAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    private static void sendXiamiNextAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
    }

    /**
     * The five setters below mirror the five icon-learning branches: first recording, start match,
     * stop recording, stop match, start replaced.
     */
    private static void markXiamiStarted() {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", true);
    }

    private static void startXiamiPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", true);
    }

    private static void stopXiamiPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", false);
    }

    private static void pauseXiamiPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", false);
    }

    private static void resumeXiamiPlayback() {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", true);
    }

    /**
     * Button row index 1 is the top callback and 3 the bottom one in clickXiamiNext; failures
     * propagate.
     */
    private static void clickXiamiPrev(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(1).performClick();
    }

    private static void clickXiamiNext(LinearLayout clickLayout) throws Exception {
        clickLayout.getChildAt(3).performClick();
    }

    private static void sendXiamiLayoutContentIntent(Notification notification) throws Exception {
        notification.contentIntent.send();
    }

    private static void clickXiamiPlay(ImageView imageView) throws Exception {
        imageView.performClick();
    }

    /**
     * An ARGB value of 0 at the centre of the play bitmap counts as playing.
     */
    private static void setXiamiPlaying(int pixel) {
        ActionDispatcher.getInstance().setMusicPlaying("fm.xiami.main", pixel == 0);
    }
}
