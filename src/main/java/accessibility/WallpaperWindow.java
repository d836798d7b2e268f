/*
 * Shows a non-touchable overlay window for a rule's media. It uses a still-image view when the
 * rule's file is an image or missing, and a texture view otherwise. While a view of the same type
 * exists, the rule is reapplied and the window layout updated; a different type releases and
 * removes the old view before adding a new one. Position, size and opacity come from JSON in the
 * rule's extra field, parsed into a WallpaperBean with a default fallback.
 */
package accessibility;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.view.wallpaper.MyImageView;
import com.velrimex.barrage.view.wallpaper.MyTextureView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import rule.BarrageWindowManager;

public class WallpaperWindow {
    /**
     * The current overlay, cast to View for every window manager call. Null when nothing is shown.
     */
    private BarrageWindowManager wallpaperView;
    /**
     * The type of the current view: 0 means MyImageView and any other value means MyTextureView.
     */
    private int viewType;
    private WindowManager windowManager = (WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
    private static volatile WallpaperWindow instance;

    /**
     * Returns 1 only when getEventClass names an existing file that ImageUtils does not recognize
     * as an image. A null rule, an empty path, a missing file or an image file all give 0.
     */
    public static int checkRuleFile(RuleConfig rule) {
        if (rule == null) {
            return 0;
        }
        if (TextUtils.isEmpty(rule.getEventClass())) {
            return 0;
        }
        File file = new File(rule.getEventClass());
        if (file.exists()) {
            return ImageUtils.isImage(file) ? 0 : 1;
        }
        return 0;
    }

    public static WallpaperWindow getInstance() {
        if (instance == null) {
            synchronized (WallpaperWindow.class) {
                if (instance == null) {
                    instance = new WallpaperWindow();
                }
            }
        }
        return instance;
    }

    /**
     * Parses data as JSON into a WallpaperBean. Empty data, a parse exception or a null result
     * fall back to BarrageHelper.defaultWallpaperBean().
     */
    private WindowManager.LayoutParams buildLayoutParams(String data) {
        WallpaperBean wallpaperBean = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                wallpaperBean = com.alibaba.fastjson.JSON.parseObject(data, WallpaperBean.class);
            } catch (Exception e) {
                wallpaperBean = null;
            }
        }

        if (wallpaperBean == null) {
            wallpaperBean = BarrageHelper.defaultWallpaperBean();
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // ScreenUtils.isPortrait() chooses between the plain and the Landscape-prefixed position and size fields.
        if (ScreenUtils.isPortrait()) {
            params.x = wallpaperBean.getLeft();
            params.y = wallpaperBean.getTop();
            params.width = wallpaperBean.getWidth();
            params.height = wallpaperBean.getHeight();
        } else {
            params.x = wallpaperBean.getLandscapeLeft();
            params.y = wallpaperBean.getLandscapeTop();
            params.width = wallpaperBean.getLandscapeWidth();
            params.height = wallpaperBean.getLandscapeHeight();
        }

        params.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // Not focusable and not touchable, so all input reaches the apps beneath the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Alpha is read as a percentage: 50 gives 0.5f, while 0 or a negative value gives 0.3f.
        if (wallpaperBean.getAlpha() <= 0) {
            params.alpha = 0.3f;
        } else {
            params.alpha = (float) wallpaperBean.getAlpha() / 100;
        }
        // Android 12+ blocks touches through overlays at 0.8 opacity or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && params.alpha >= 0.8f) {
            params.alpha = 0.79f;
        }
        new StringBuilder()
                .append("x ").append(params.x)
                .append(" y ").append(params.y)
                .append(" alpha ").append(params.alpha)
                .append(" width ").append(params.width)
                .append(" height ").append(params.height);
        return params;
    }

    /**
     * Reapplies the rule to the existing view and relays it out. When updateViewLayout throws
     * IllegalArgumentException, as it does for a view not attached to the window manager, the view
     * is added instead.
     */
    private void updateView(RuleConfig configRule) {
        wallpaperView.applyRule(configRule);
        try {
            windowManager.updateViewLayout((View) wallpaperView, buildLayoutParams(configRule.getEventExtra()));
        } catch (IllegalArgumentException e) {
            windowManager.addView((View) wallpaperView, buildLayoutParams(configRule.getEventExtra()));
        }

    }

    /**
     * When a view of the same type already exists, the rule is only reapplied. Otherwise any old
     * view is released and removed, and a new one is built, configured and added. viewType is
     * updated after the new view receives the rule. Exceptions are printed and reported, never
     * thrown.
     */
    public void showWallpaper(Context context, int type, RuleConfig configRule) {
        try {
            if (wallpaperView != null) {
                if (type == viewType) {
                    updateView(configRule);
                    return;
                }
                wallpaperView.release();
                windowManager.removeView((View) wallpaperView);
            }
            if (type != 0) {
                wallpaperView = new MyTextureView(context);
            } else {
                wallpaperView = new MyImageView(context);
            }
            wallpaperView.applyRule(configRule);
            viewType = type;
            windowManager.addView((View) wallpaperView, buildLayoutParams(configRule.getEventExtra()));
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Removes and releases the view, then clears windowManager and the singleton so that the next
     * getInstance builds a fresh object. With no view present, nothing is cleared. If removal
     * throws, the error is reported and the fields stay as they were.
     */
    public void release() {
        if (windowManager == null) {
            return;
        }
        if (wallpaperView == null) {
            return;
        }
        try {
            windowManager.removeView((View) wallpaperView);
            wallpaperView.release();
            wallpaperView = null;
            windowManager = null;
            instance = null;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * The type is recomputed from the rule on every call, so a rule that switches between an image
     * and a non-image file swaps the view.
     */
    public void refresh(RuleConfig rule) {
        int type = checkRuleFile(rule);
        if (wallpaperView != null && viewType == type) {
            updateView(rule);
        } else {
            showWallpaper(MyApp.getInstance(), type, rule);
        }
    }
}
