/*
 * Notification listener that also hosts the rule engine. It loads rules into EventRuleManager on
 * creation and on listener connection. Posted notifications go to MusicNotificationHandler on a
 * pooled thread, and removals go there on the calling thread. Whether it runs in the foreground
 * follows the SERVICE_KEY flag, default true, read on create and on every start command. A start
 * command with a "battery" extra instead registers or unregisters a BatteryReceiver for power,
 * battery, screen and configuration broadcasts.
 */
package com.velrimex.barrage.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.blankj.utilcode.util.ThreadUtils;
import com.velrimex.barrage.MyApp;
import com.tencent.bugly.crashreport.CrashReport;

import accessibility.EventRuleManager;
import accessibility.MmkvStore;
import accessibility.NotificationHelper;

// 通知栏服务
public class NotifyService extends NotificationListenerService {
    /**
     * Non-null exactly while registered; every unregister path checks it first and then clears it,
     * so unregisterReceiver is never called twice.
     */
    private BatteryReceiver batteryReceiver;
    /**
     * One id for both startForeground paths, so later calls replace the same notification rather
     * than add another.
     */
    private static int notificationId = 0x1234;

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            boolean foregroundService = MmkvStore.getBoolean("SERVICE_KEY", true);
            if (foregroundService) {
                // buildNotification is used from API 26 on, and the legacy builder below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(notificationId, NotificationHelper.buildNotification(this, "全局弹幕通知", "点击进入应用进行设置"));
                } else
                    startForeground(notificationId, NotificationHelper.buildLegacyNotification(this, "全局弹幕通知", "点击进入应用进行设置"));
            } else {
                // With the flag off, stopForeground(true) also removes any notification shown
                // earlier.
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rules load even if the foreground setup above threw.
        EventRuleManager.getInstance().loadRules();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // onStartCommand checks this flag to decide whether to request a rebind.
        MyApp.isLoaded = true;
        EventRuleManager.getInstance().loadRules();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }


    // 接到通知时
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // The work runs inside a ThreadUtils.executeByCached task, and any Throwable passed to onFail is reported to
        // Bugly.
        ThreadUtils.executeByCached(new ThreadUtils.Task<Object>() {
            // Runs on a ThreadUtils cached-pool thread, so several posted notifications can be
            // handled at the same time.
            @Override
            public Object doInBackground() throws Throwable {

                StringBuilder sb = new StringBuilder();
                sb.append("Thread doInBackground ").append(Thread.currentThread().getName());
                MusicNotificationHandler.getInstance().onNotificationPosted(NotifyService.this, sbn);
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                StringBuilder sb = new StringBuilder();
                sb.append("Thread onSuccess ").append(Thread.currentThread().getName());
            }

            @Override
            public void onFail(Throwable t) {
                CrashReport.postCatchedException(t);
                StringBuilder sb = new StringBuilder();
                sb.append("onFail ").append(t.getMessage());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // 当通知删除时回调
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        MusicNotificationHandler.getInstance().onNotificationRemoved(this, sbn);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "battery" extra only toggles the receiver and returns early, skipping rebind and
        // foreground handling; a value that is not a boolean counts as true.
        if (intent != null && intent.hasExtra("battery")) {
            if (intent.getBooleanExtra("battery", true)) {
                registerBatteryReceiver();
            } else {
                // Rules are released only when a receiver was actually registered.
                if (batteryReceiver != null) {
                    unregisterReceiver(batteryReceiver);
                    batteryReceiver = null;
                    EventRuleManager.getInstance().release();
                }
            }
            return Service.START_STICKY;
        }
        // requestRebind exists only from API 24; it is requested on each start until
        // onListenerConnected sets isLoaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !MyApp.isLoaded) {
            ComponentName thisComponent = new ComponentName(this, NotifyService.class);
            NotificationListenerService.requestRebind(thisComponent);
        }
        // Re-read on every start, so a changed SERVICE_KEY takes effect on the next start command.
        boolean foregroundService = MmkvStore.getBoolean("SERVICE_KEY", true);
        if (foregroundService) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(notificationId, NotificationHelper.buildNotification(this, "全局弹幕通知", "点击进入应用进行设置"));
            } else
                startForeground(notificationId, NotificationHelper.buildLegacyNotification(this, "全局弹幕通知", "点击进入应用进行设置"));
        } else {
            stopForeground(true);
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // From API 24 on, the service asks to be rebound whenever it is unbound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName thisComponent = new ComponentName(this, NotifyService.class);
            NotificationListenerService.requestRebind(thisComponent);
        }
        return super.onUnbind(intent);
    }

    /**
     * synchronized together with the null check, so the receiver is registered at most once.
     */
    private synchronized void registerBatteryReceiver() {
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // Battery-changed and screen on/off broadcasts reach only receivers registered at
            // runtime like this one, not ones declared in the manifest.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            registerReceiver(batteryReceiver, filter);

        }
    }

}
