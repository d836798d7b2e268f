/*
 * Started service that parses a JSON "config" extra into a RuleConfig and passes it to
 * WallpaperWindow.refresh. A missing or empty config, or one that parses to null, does nothing.
 */
package com.velrimex.barrage.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.bean.RuleConfig;

import accessibility.WallpaperWindow;

public class MyService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("config")) {
            String config = intent.getStringExtra("config");
            if (!TextUtils.isEmpty(config)) {
                RuleConfig ruleConfig = JSON.parseObject(config, RuleConfig.class);
                if (ruleConfig != null)
                    WallpaperWindow.getInstance().refresh(ruleConfig);

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; such restarts
        // can arrive with a null intent, which the check above ignores.
        return Service.START_STICKY;
    }
}
