package com.velrimex.barrage.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.blankj.utilcode.util.ThreadUtils;
import com.tencent.bugly.crashreport.CrashReport;

import accessibility.EventRuleManager;

/**
 * Intents without an action are dropped. The rest go to EventRuleManager inside a ThreadUtils.g
 * task, and any Throwable passed to k is reported to Bugly.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null||TextUtils.isEmpty(intent.getAction())) return;
        ThreadUtils.g(new ThreadUtils.e_2<Object>() {
            @Override
            public Object f() throws Throwable {
                EventRuleManager.getInstance().dispatchEvent(intent);
                return null;
            }

            public void l(Object result) {
            }

            public void k(Throwable t) {
                CrashReport.postCatchedException(t);
            }

            @Override
            public void i() {

            }
        });
    }
}
