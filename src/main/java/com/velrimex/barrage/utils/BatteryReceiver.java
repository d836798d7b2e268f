package com.velrimex.barrage.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.blankj.utilcode.util.ThreadUtils;
import com.tencent.bugly.crashreport.CrashReport;

import accessibility.EventRuleManager;

/**
 * Intents without an action are dropped. The rest go to EventRuleManager inside a ThreadUtils.executeByCached
 * task, and any Throwable passed to onFail is reported to Bugly.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null||TextUtils.isEmpty(intent.getAction())) return;
        ThreadUtils.executeByCached(new ThreadUtils.Task<Object>() {
            @Override
            public Object doInBackground() throws Throwable {
                EventRuleManager.getInstance().dispatchEvent(intent);
                return null;
            }

            public void onSuccess(Object result) {
            }

            public void onFail(Throwable t) {
                CrashReport.postCatchedException(t);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
