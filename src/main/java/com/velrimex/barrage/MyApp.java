/*
 * Application entry point that sets up process-wide services in onCreate and exposes them through
 * static accessors. onCreate stores the instance first, because createHttpClient, initNetwork and
 * the static getters all read it. It then measures the screen, initializes MMKV, configures the
 * shared ApiClient with an OkHttp client built by HttpConfig, starts crash reporting, and finally
 * opens and seeds the Room database. Main-thread queries are allowed, which lets initDatabase
 * count and insert rows synchronously during startup.
 */
package com.velrimex.barrage;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import accessibility.BarrageHelper;
import accessibility.FeatureFlags;
import accessibility.MmkvStore;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.barrage.data.ServerSetting;

import http.ApiClient;

import com.blankj.utilcode.util.ScreenUtils;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.io.AppDatabase;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import http.HttpConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class MyApp extends MultiDexApplication {

    /**
     * Assigned in onCreate; it stays null until the application object has been created.
     */
    private static MyApp instance;
    /**
     * Real display size in pixels, filled by initScreenSize and including areas covered by system
     * bars.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static AppDatabase database;
    public static boolean isReady;
    public static boolean isLoaded=false;
    /**
     * Each migration adds columns with ALTER TABLE so existing rows keep their data; Room chains
     * the registered steps, so a version 1 database passes through each step in turn.
     */
    static final Migration migration1To2=new Migration(1,2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE BarrageConfig ADD bgColor INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD styleType INTEGER  DEFAULT 0");
            database.execSQL("ALTER TABLE BarrageConfig ADD direction INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD iconScale INTEGER  DEFAULT 0");
            database.execSQL("ALTER TABLE BarrageConfig ADD iconPadding INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD iconColor INTEGER  DEFAULT 0");
        }
    };
    static final Migration migration2To3=new Migration(2,3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing rows get a duration of 40 rather than 0, unlike the other added columns.
            database.execSQL("ALTER TABLE BarrageConfig ADD duration INTEGER  DEFAULT 40 ");
        }
    };

    static final Migration migration3To4=new Migration(3,4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE RuleConfig ADD eventType INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE RuleConfig ADD ruleType INTEGER  DEFAULT 0");
            database.execSQL("ALTER TABLE RuleConfig ADD delay INTEGER  DEFAULT 0");
            // These TEXT columns are added without a default, so existing rows hold NULL there.
            database.execSQL("ALTER TABLE RuleConfig ADD eventExtra TEXT ");
            database.execSQL("ALTER TABLE RuleConfig ADD eventClass TEXT ");
        }
    };

    static final Migration migration4To5=new Migration(4,5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE BarrageConfig ADD randomPos INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD strokeWidth INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD strokeStyle INTEGER  DEFAULT 0 ");
            database.execSQL("ALTER TABLE BarrageConfig ADD textStyle INTEGER  DEFAULT 0 ");
        }
    };

    /**
     * Builds the OkHttp client used by ApiClient from the bundled certificate asset, per-request
     * headers from createHeaders, caching and equal read, write and connect timeouts. Debug
     * logging follows FeatureFlags.ENABLE_DEBUG_LOG.
     */
    private static OkHttpClient createHttpClient() {
        InputStream certificate=null;
        try {
             certificate= instance.getAssets().open("server.crt");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConfig.Builder(instance)
                .setHeaders(MyApp::createHeaders)
                .setCache(true)
                .setCacheTime(10)
                .setCertificate(certificate)
                .setReadTimeout(10L)
                .setWriteTimeout(10L)
                .setConnectTimeout(10L)
                .setDebug(FeatureFlags.ENABLE_DEBUG_LOG)
                .build();
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static AppDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initScreenSize();
        // MMKV has to be initialized before createHeaders reads the stored token through
        // MmkvStore.
        MMKV.initialize(this);
        initNetwork();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        initDatabase();

    }

    private void initScreenSize() {
        //量屏幕尺寸
        WindowManager wind = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wind.getDefaultDisplay();
        Point point = new Point();
        // getRealSize reports the full physical display, not the area left after system
        // decorations.
        display.getRealSize(point);
        screenHeight = point.y;
        screenWidth = point.x;
        new StringBuilder().append(" ScreenUtils.getScreenWidth(); ").append(ScreenUtils.getScreenWidth()).append(" ScreenUtils.getScreenHeight(); ").append(ScreenUtils.getScreenHeight()).append(" SCREEN_HEIGHT").append(MyApp.screenHeight).append(" SCREEN_WIDTH ").append(MyApp.screenWidth).append(" appwidth ").append(ScreenUtils.getAppScreenWidth()).append(" appheight ").append(ScreenUtils.getAppScreenHeight());
    }

    private void initDatabase() {
        // Registered migrations are used where a path exists. fallbackToDestructiveMigration lets
        // Room drop and recreate the tables when no path covers the version jump, which loses
        // stored data.
        database = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "barrage").allowMainThreadQueries().fallbackToDestructiveMigration()
                .addMigrations(MyApp.migration1To2,MyApp.migration2To3,MyApp.migration3To4,MyApp.migration4To5).build();
        // Seeding runs only when a table is empty, so restarts never insert duplicates. An empty
        // config table gets the BarrageHelper default; an empty rule table gets one active rule
        // with id 1 and action 1.
        if (database.barrageDao().countConfigs() == 0) {
            BarrageConfig defaultBarrageConfig = BarrageHelper.defaultBarrageConfig();
            database.barrageDao().insertConfig(defaultBarrageConfig);
        }
        if (database.ruleDao().countRules() == 0) {
            RuleConfig config = new RuleConfig();
            config.setId(1);
            config.setAction(1);
            config.setActive(true);
            config.setPhoneName("朕");
            config.setContent("当 朕 从 所有应用 获取到 包含任意文字 的消息内容时，然后 发出弹幕通知 采用 默认弹幕配置");
            database.ruleDao().insertRule(config);
        }
    }

    private static void initNetwork() {
        ApiClient.getInstance()
                .init(instance)
                .config()
                .setBaseUrl(ServerSetting.url("https://server.example/"))
                .setOkClient(createHttpClient());
    }


    /**
     * Rebuilt on each call: the Authorization header is added as a Bearer value only when a
     * non-empty token is stored, while the client header is always present.
     */
    private static Map createHeaders(){
        Map headers=new HashMap<>();
        String token = MmkvStore.getString("token", "");
        if(!TextUtils.isEmpty(token)){
            headers.put("Authorization","Bearer "+token);
        }
        headers.put("client","barrage");
        return headers;
    }

}
