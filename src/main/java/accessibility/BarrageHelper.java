/*
 * Static helpers for the barrage app: they open system settings screens (notification listener,
 * usage access, accessibility), check whether those grants and AutoService are active, build
 * default config objects and JSON rectangles for overlays, list installed apps, and load the
 * stored barrage rule. Several helpers reach the app through the MyApp singleton, so it must be
 * initialized before they run. restoreServices ties the permission checks to the rule loaders,
 * reloading each handler only while its grant is active. Intent and storage failures are caught
 * and turned into a printed trace, a toast, or a null or default result rather than thrown.
 */
package accessibility;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.HeartEffect;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SpeechConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.bean.WindowBean;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.utils.MusicNotificationHandler;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BarrageHelper {


    /**
     * If the settings screen cannot open, the failure is printed and swallowed, so the caller gets
     * no signal that nothing opened.
     */
    public static void openNotificationListenerSettings(Context context) {

        try {
            Intent intent;
            // API 22 and above use the framework constant; older releases get the same action as a
            // literal string, because the constant does not exist for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            } else {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // NEW_TASK lets this start from a non-Activity context such as the application; any
        // failure is ignored silently.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    /**
     * Re-arms rule handling. MusicNotificationHandler reloads only while the notification listener
     * grant is on, and EventRuleHandler only while AutoService appears among running services.
     * EventRuleManager always reloads. Requires MyApp to be initialized.
     */
    public static void restoreServices() {
        if (isNotificationListenerEnabled(MyApp.getInstance())) {
            MusicNotificationHandler.getInstance().reloadRules();
        }

        if (isServiceRunning(MyApp.getInstance(), AutoService.class.getName())) {
            EventRuleHandler.getInstance().loadRules();
        }

        EventRuleManager.getInstance().loadRules();
    }

    /**
     * Looks up a drawable by resource name in the app's fixed package. Resources.getIdentifier
     * returns 0 when no drawable has that name, so callers must check for 0.
     */
    public static int getDrawableResId(String drawableName) {

        return MyApp.getInstance().getResources().getIdentifier(drawableName,
                "drawable", "com.velrimex.barrage");
    }

    /**
     * Draws source clipped to a circle on a new bitmap the same size as source, with color filling
     * the circle behind it and the corners left transparent. The circle's diameter is the shorter
     * side. When recycle is true, source is recycled afterwards, so the caller must not use it
     * again.
     */
    public static Bitmap toCircleBitmap(Bitmap source, int color, boolean recycle) {
        int width = source.getWidth();
        int height = source.getHeight();
        int outer = Math.min(width, height);

        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, source.getConfig());

        float outerRadius = outer / 2f;
        RectF rectF = new RectF(0, 0, width, height);
        // The insets centre a square of side outer inside the full rect. Example: 200x100 gives
        // outer 100, radius 50, and insets 50 and 0, so rectF becomes (50,0)-(150,100).
        float widthInset = (width - outer) / 2f;
        float heightInset = (height - outer) / 2f;
        rectF.inset(widthInset, heightInset);

        Matrix matrix = new Matrix();
        matrix.setTranslate(rectF.left, rectF.top);
        // For a non-square source the shader is scaled unevenly so the whole image fits the
        // square. With 200x100 the x scale is 50/100 = 0.5 and the y scale is 50/50 = 1, squeezing
        // the width rather than cropping it.
        if (width != height) {
            matrix.preScale(outerRadius / (width / 2f), outerRadius / (height / 2f));
        }

        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        outerPaint.setShader(shader);

        Canvas canvas = new Canvas(resultBitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(color);
        // The background circle is drawn first so transparent pixels in source show color. A round
        // rect whose corner radius is half its side is a circle, filled here with the shader.
        canvas.drawCircle(width / 2f, height / 2f, outerRadius, bgPaint);
        canvas.drawRoundRect(rectF, outerRadius, outerRadius, outerPaint);

        if (recycle && !source.isRecycled() && resultBitmap != source) {
            source.recycle();
        }

        return resultBitmap;
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW; NEW_TASK is needed because this starts from
     * the application context. An empty url does nothing, and any exception shows a toast.
     */
    public static void openUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApp.getInstance().startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showShort("跳转失败！");
        }

    }


    /**
     * Usage access is inferred by querying daily stats for the last minute (60,000 ms); a null or
     * empty list is read as no access. Before API 21 this permission does not exist, so the method
     * returns true.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return false;
            }
            long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 60, currentTime);
            if (stats == null || stats.size() == 0) {
                return false;
            }
            return true;
        }
        return true;
    }


    /**
     * Builds an AppInfo with label, icon and version name. Loading the icon drawable makes this
     * heavier than toAppInfo. Returns null only for a null PackageInfo.
     */
    private static AppInfo toAppInfoWithIcon(PackageManager pm, PackageInfo info) {
        if (info == null) {
            return null;
        }

        ApplicationInfo appInfo = info.applicationInfo;

        String packageName = info.packageName;
        String appName = appInfo.loadLabel(pm).toString();
        Drawable appIcon = appInfo.loadIcon(pm);
        String appVersionName = info.versionName;

        AppInfo a = new AppInfo(appIcon, appName, packageName);
        a.setVersionName(appVersionName);
        return a;
    }

    /**
     * Each call returns a fresh instance, so callers may change it without affecting later
     * defaults; the same holds for the other default builders here.
     */
    public static SpeechConfig defaultSpeechConfig() {

        SpeechConfig config = new SpeechConfig();
        config.setSpeed(50);
        config.setIntonation(50);
        config.setTimeFlag(0);
        config.setVolume(70);
        config.setChannel(0);
        config.setStartHour(8);
        config.setEndHour(18);
        return config;

    }

    /**
     * Unlike the style presets below, the paddings here are raw numbers rather than dp
     * conversions, and it sets a name but no style type.
     */
    public static BarrageConfig defaultBarrageConfig() {

        BarrageConfig config = new BarrageConfig();
        config.setName("默认配置");
        config.setAlpha(240);
        config.setTextSize(15);
        config.setColor(Color.BLACK);
        config.setDuration(50);
        config.setComposeType(1);
        config.setRightPadding(36);
        config.setLeftPadding(51);
        config.setTopPadding(32);
        config.setBottomPadding(40);

        return config;

    }


    /**
     * Time flag, volume, channel and hour window match defaultSpeechConfig, with an added delay of
     * 15.
     */
    public static SoundBean defaultSoundBean() {

        SoundBean sound = new SoundBean();
        sound.setTimeFlag(0);
        sound.setName("默认提示音");
        sound.setVolume(70);
        sound.setChannel(0);
        sound.setStartHour(8);
        sound.setEndHour(18);
        sound.setDelay(15);
        return sound;

    }


    /**
     * Serialises a rectangle with top, left, width and height keys to a JSON string; the values
     * are used as given, not converted from dp.
     */
    public static String defaultTopRectJson() {
        JSONObject object = new JSONObject();
        object.put("top", 200);
        object.put("left", "0");
        object.put("width", 300);
        object.put("height", 400);
        return object.toJSONString();
    }


    /**
     * Screen size comes from MyApp.screenWidth and screenHeight as they stand at call time. The
     * landscape fields swap them, so a 1080x2340 portrait area gives a 2340x1080 landscape area.
     */
    public static WallpaperBean defaultWallpaperBean() {

        WallpaperBean bean = new WallpaperBean();
        bean.setName("默认全屏配置");
        bean.setTop(0);
        bean.setLeft(0);
        bean.setWidth(MyApp.screenWidth);
        bean.setHeight(MyApp.screenHeight);
        bean.setAlpha(30);

        bean.setLandscapeTop(0);
        bean.setLandscapeLeft(0);
        bean.setLandscapeWidth(MyApp.screenHeight);
        bean.setLandscapeHeight(MyApp.screenWidth);
        return bean;

    }


    /**
     * Styles 1 and 2 share direction, duration, dp paddings, alpha and text size. Style 2 shrinks
     * the icon to 85 with padding 1, uses a black background and adds a stroke, while style 1
     * keeps icon scale 100 on its own background color.
     */
    public static BarrageConfig defaultStyle1BarrageConfig() {

        BarrageConfig config = new BarrageConfig();
        config.setStyleType(1);
        config.setDirection(0);
        config.setDuration(50);
        config.setLeftPadding(SizeUtils.dp2px(28.0F));
        config.setTopPadding(SizeUtils.dp2px(5.0F));
        config.setRightPadding(SizeUtils.dp2px(22.0F));
        config.setBottomPadding(SizeUtils.dp2px(12.0F));
        config.setAlpha(255);
        config.setTextSize(12);
        config.setIconScale(100);
        config.setIconPadding(0);
        config.setComposeType(1);
        config.setColor(Color.WHITE);
        config.setBgColor(0xFFFF5722);
        config.setIconColor(Color.WHITE);

        return config;

    }

    public static BarrageConfig defaultStyle2BarrageConfig() {

        BarrageConfig config = new BarrageConfig();
        config.setStyleType(2);
        config.setDirection(0);
        config.setDuration(50);
        config.setLeftPadding(SizeUtils.dp2px(28.0F));
        config.setTopPadding(SizeUtils.dp2px(5.0F));
        config.setRightPadding(SizeUtils.dp2px(22.0F));
        config.setBottomPadding(SizeUtils.dp2px(12.0F));
        config.setAlpha(255);
        config.setTextSize(12);
        config.setIconScale(85);
        config.setIconPadding(1);
        config.setComposeType(1);
        config.setBgColor(0xFF000000);
        config.setIconColor(Color.WHITE);
        config.setColor(Color.WHITE);
        config.setStrokeStyle(2);
        config.setStrokeWidth(2);

        return config;

    }

    /**
     * Gives a replacement config the id and name of the saved config it replaces, so that saving
     * it updates that row. A config without a row (id 0) passes nothing on.
     */
    public static void keepSavedRow(BarrageConfig saved, BarrageConfig replacement) {
        // A null saved config also leaves replacement unchanged.
        if (saved != null && saved.getId() > 0) {
            replacement.setId(saved.getId());
            replacement.setName(saved.getName());
        }
    }


    /**
     * Places the floating window at the right edge: left is the screen width minus the larger of
     * border size and icon size, so both size setters must run first. With a 42dp border and a
     * 40dp icon, the left edge sits 42dp from the right and 100dp from the top.
     */
    public static WindowBean defaultWindowBean() {

        WindowBean window = new WindowBean();
        window.setIconSize(SizeUtils.dp2px(40.0F));
        window.setBorderColor(0xFF03BD61);
        window.setBorderSize(SizeUtils.dp2px(42.0F));
        window.setLeft(ScreenUtils.getAppScreenWidth() - Math.max(window.getBorderSize(), window.getIconSize()));
        window.setTop(SizeUtils.dp2px(100.0F));

        return window;
    }


    public static GifEffect defaultGifEffect() {

        GifEffect e = new GifEffect();
        e.setAlpha(230);
        e.setName("默认配置");
        e.setImageSize(110);
        e.setPlaySpeed(50);
        e.setDuration(1500);

        return e;
    }

    public static HeartEffect defaultHeartEffect() {

        HeartEffect e = new HeartEffect();
        e.setName("默认配置");
        e.setColor(0xFFF48FB1);
        e.setAlpha(240);
        e.setLoveNum(15);
        e.setLoveSize(12);
        e.setDuration(800);

        return e;
    }

    /**
     * Default rule with action 11. Its event extra holds the full-screen wallpaper defaults as
     * JSON, so it fixes the screen size at the moment of creation.
     */
    public static RuleConfig defaultRuleConfig() {
        RuleConfig rule = new RuleConfig();
        rule.setAction(11);
        rule.setEventExtra(JSONObject.toJSONString(defaultWallpaperBean()));
        return rule;
    }


    /**
     * Builds a file URI for a new crop output under DCIM/barrage/crop on external storage,
     * creating the folder if needed. The name is a timestamp to the second, so two calls within
     * one second give the same file. Any exception gives null.
     */
    @Nullable
    public static Uri createCropImageUri() {
        try {
            File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM/barrage/crop");
            if (!f.exists()) {
                f.mkdirs();
            }
            return Uri.fromFile(new File(f, TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss") + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On API 29 and above the file goes straight into the app's external files directory and
     * fileName is ignored. Earlier releases create fileName as a folder under external storage. In
     * both cases format is the file name. Any exception gives null.
     */
    @Nullable
    public static Uri getFileUri(String fileName, String format) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File file1 = new File(MyApp.getInstance().getExternalFilesDir(null), format);
                return Uri.fromFile(file1);
            }

            File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + fileName);
            if (!f.exists()) {
                f.mkdirs();
            }

            return Uri.fromFile(new File(f, format));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Falls back to "1.0" when the package cannot be found or the lookup throws.
     */
    public static String getAppVersionName(Context context, String packageName) {
        String versionName = "1.0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Top bar rectangle in dp-converted pixels: 200dp wide and 40dp high, at the top and 40dp from
     * the left. topBarNarrowRectJson is the same with half the width.
     */
    public static String topBarRectJson() {
        JSONObject object = new JSONObject();
        object.put("top", 0);
        object.put("left", SizeUtils.dp2px(40.0F));
        object.put("width", SizeUtils.dp2px(200.0F));
        object.put("height", SizeUtils.dp2px(40.0F));
        return object.toJSONString();
    }

    /**
     * Popup rectangle in raw numbers, not converted from dp.
     */
    public static String defaultPopupRectJson() {
        JSONObject object = new JSONObject();
        object.put("top", 250);
        object.put("left", "0");
        object.put("width", 420);
        object.put("height", 560);
        return object.toJSONString();
    }


    /**
     * Lists every installed package PackageManager returns, with no launcher filtering. withIcon
     * also loads each icon, which costs more time and memory. A null package manager gives an
     * empty list.
     */
    public static List<AppInfo> getInstalledApps(boolean withIcon) {
        List<AppInfo> list = new ArrayList<>();
        Context context = Utils.getApp();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return list;
        }

        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        for (PackageInfo p : packs) {
            AppInfo bean = null;

            if (withIcon) {
                bean = toAppInfoWithIcon(pm, p);
            } else {
                bean = toAppInfo(pm, p);
            }

            // Skipped only when the converter returns null, which happens for a null PackageInfo.
            if (bean == null) {
                continue;
            }

            list.add(bean);
        }
        return list;
    }


    /**
     * Same as toAppInfoWithIcon, but without loading the icon.
     */
    private static AppInfo toAppInfo(PackageManager pm, PackageInfo info) {
        if (info == null) {
            return null;
        }

        ApplicationInfo appInfo = info.applicationInfo;

        String packageName = info.packageName;
        String appName = appInfo.loadLabel(pm).toString();
        String appVersionName = info.versionName;

        AppInfo a = new AppInfo(appName, packageName);
        a.setVersionName(appVersionName);
        return a;
    }

    /**
     * True when the app's own package is among the enabled notification listener packages.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        if (packageNames.contains(MyApp.getInstance().getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Right after launching the screen, shows a toast telling the user which entry to switch on.
     * If the screen cannot open, the exception's cause goes to the crash reporter and a toast asks
     * the user to enable the service by hand.
     */
    public static void openAccessibilitySettings(Context context) {
        try {
            Intent accessibleIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            accessibleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(accessibleIntent);
            ToastUtil.showLong("请找到 👇全局弹幕通知👇 然后打开！");
        } catch (Exception e) {
            CrashReport.postCatchedException(e.getCause());
            ToastUtil.showLongText("打开失败，请手动到手机设置打开无障碍服务");
        }
    }

    /**
     * Scans at most 100 running services and matches when a service class name contains
     * serviceName, so a shorter name can match longer ones. Later Android releases report only the
     * caller's own services here.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lists = activityManager.getRunningServices(100);

        if (lists.size() < 0) {
            return false;
        }

        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).service.getClassName().contains(serviceName)) {
                return true;
            }
        }

        return false;
    }

    public static String topBarNarrowRectJson() {
        JSONObject object = new JSONObject();
        object.put("top", 0);
        object.put("left", SizeUtils.dp2px(40.0F));
        object.put("width", SizeUtils.dp2px(100.0F));
        object.put("height", SizeUtils.dp2px(40.0F));
        return object.toJSONString();
    }


    /**
     * Reads the newest active barrage rule (action 1). An empty extra gives the default config. A missing rule, a
     * database error or bad JSON all give null.
     */
    @Nullable
    public static BarrageConfig loadBarrageConfig() {
        try {
            List<RuleConfig> list = MyApp.getDatabase().ruleDao().getRulesByAction(1);
            if (list == null || list.size() < 1) {
                return null;
            }

            // Only the first rule in the DAO's list is used; any other rules with action 1 are
            // ignored.
            RuleConfig ruleConfig = list.get(0);
            if (!TextUtils.isEmpty(ruleConfig.getExtra())) {
                return JSONObject.parseObject(ruleConfig.getExtra(), BarrageConfig.class);
            } else {
                return defaultBarrageConfig();
            }
        } catch (Exception e) {
            return null;
        }

    }

    // 前两位十六进制为透明度
    public static String toColorHex(int rgb, String color) {
        // The int is treated as alpha, and 0-255 yields two hex digits after padding. Example:
        // toColorHex(5, "#FF0000") pads "5" to "05" and returns "#05FF0000". color may be passed
        // with or without its leading #.
        String hex = Integer.toHexString(rgb);
        while (hex.length() < 2) {
            hex = "0" + hex;
        }

        return "#" + hex + color.replace("#", "");
    }


}
