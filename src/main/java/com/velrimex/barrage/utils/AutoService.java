/*
 * Accessibility service that feeds every accessibility event to EventRuleHandler and keeps
 * MyApp.isReady in step with its connection: true in onServiceConnected, false in onUnbind and
 * onDestroy. On connection it starts a background HandlerThread and hands its ServiceHandler to
 * EventRuleHandler.init. Start commands carry an extra with text to paste, a request for the
 * node-inspector overlay, or lyric JSON with a time, and each is routed to the matching singleton.
 */
package com.velrimex.barrage.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.LyricInfo;

import java.util.List;

import accessibility.EventRuleHandler;
import accessibility.NodeInspector;

public class AutoService extends AccessibilityService {
    private HandlerThread handlerThread;
    private ServiceHandler serviceHandler;

    /**
     * The null guard makes repeated connections reuse one thread. The thread is started before
     * ServiceHandler is built because the handler takes its Looper, which an unstarted
     * HandlerThread does not yet have.
     */
    private void initHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handlerThread");
            handlerThread.start();
            serviceHandler = new ServiceHandler(this);
        }
    }

    private void showFloatingLayout() {
        // NodeInspector is initialised with this service before its overlay is refreshed.
        NodeInspector.getInstance().init(this);
        NodeInspector.getInstance().updateOverlay();
        ActionDispatcher.getInstance().hideInfoToast();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append("onAccessibilityEvent ").append(event.toString());
        // All handling happens in EventRuleHandler, on the thread that delivers accessibility
        // events.
        EventRuleHandler.getInstance().onEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApp.isReady = false;
        if (serviceHandler != null) {
            // Pending callbacks and messages are dropped before the thread quits, and both fields
            // are cleared so a later initHandler builds a fresh pair.
            serviceHandler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            serviceHandler = null;
            handlerThread = null;
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        MyApp.isReady = true;
        PackageManager pm = getPackageManager();
        // Switches the NotifyService component off and straight back on, ending enabled;
        // DONT_KILL_APP keeps this process running through the change.
        pm.setComponentEnabledSetting(new ComponentName(this, NotifyService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, NotifyService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The handler must exist before EventRuleHandler.init, which receives it.
        initHandler();
        //启动事件分发
        EventRuleHandler.getInstance().init(this, serviceHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Extras are tested in order, so an intent carrying several acts only on the first one
            // found; an empty PASTE value is dropped.
            if (intent.hasExtra("PASTE")) {
                String stringExtra = intent.getStringExtra("PASTE");
                if (!TextUtils.isEmpty(stringExtra)) EventRuleHandler.getInstance().inputText(stringExtra);

            } else if (intent.hasExtra("showLayout")) {
                showFloatingLayout();
            } else if (intent.hasExtra("showLyric")) {
                String lyricInfoList = intent.getStringExtra("showLyric");
                List<LyricInfo> lyricInfos = JSON.parseArray(lyricInfoList, LyricInfo.class);
                // A missing timeLyric extra gives 0.
                long time = intent.getLongExtra("timeLyric", 0);
                ActionDispatcher.getInstance().showLyric(time, lyricInfos);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyApp.isReady = false;
        return super.onUnbind(intent);
    }

    public static class ServiceHandler extends Handler {

        public ServiceHandler(AutoService service) {
            // Needs handlerThread already started, since the Looper comes from it.
            super(service.handlerThread.getLooper());
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // No message types are handled here; everything gets the default Handler behaviour.
            super.handleMessage(msg);
        }
    }
}
