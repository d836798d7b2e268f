/*
 * Shows one full-screen overlay effect at a time above other apps, through a lazily built
 * singleton whose WindowManager and layout parameters are fixed in the constructor. show keeps the
 * current TileLoader view when the requested type equals effectType and only pushes the new
 * config. Otherwise it releases and detaches the old view and attaches a new ShootView or GifView.
 * update goes through the same type check and then calls play with the bounds and tile, so a view
 * must be attached before play runs. Failures in show are logged and sent to the crash reporter
 * rather than thrown to the caller.
 */
package accessibility;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.view.effects.GifView;
import com.velrimex.barrage.view.effects.ShootView;
import com.tencent.bugly.crashreport.CrashReport;

import app.tiles.TileLoader;

public class EffectWindow {
    private static volatile EffectWindow instance;
    /**
     * The attached effect view, cast to View for the WindowManager; effectType holds the type
     * string it was built for and decides between reuse and replacement.
     */
    private TileLoader effectView;
    private String effectType;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    public EffectWindow() {
        windowManager = (WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 and later only accept TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps; older releases use the system overlay type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        //透明度
        layoutParams.format = PixelFormat.RGBA_8888;
        //穿透，全屏
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Screen size is read once here, so the window keeps these dimensions for the life of the
        // singleton.
        layoutParams.width = MyApp.screenWidth;
        layoutParams.height = MyApp.screenHeight;
        //Android 12及以上，透明度限制在0.8以下
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && layoutParams.alpha >= 0.8f) {
            // alpha defaults to 1.0, so on Android 12 and later this always lowers it to 0.79,
            // under the 0.8 opacity limit the platform applies to overlays that let touches pass
            // through.
            layoutParams.alpha = 0.79f;
        }
    }

    public static EffectWindow getInstance() {
        if (instance == null) {
            synchronized (EffectWindow.class) {
                if (instance == null) {
                    instance = new EffectWindow();
                }
            }
        }
        return instance;
    }

    public void show(Context context, String type, String configJson) {
        try {
            if (effectView != null) {
                if (type.equals(effectType)) {
                    effectView.setConfig(configJson);
                    return;
                } else {
                    effectView.release();
                    // removeView throws for a view that was never attached, for example when an
                    // earlier addView failed, so the parent is checked first.
                    if (((View) effectView).getParent() != null) {
                        windowManager.removeView((View) effectView);
                    }
                }
            }
            switch (type) {
                case "爱心发射特效":
                    effectView = new ShootView(context);
                    break;
                default:
                    effectView = new GifView(context);
                    break;
            }
            effectView.setConfig(configJson);
            windowManager.addView((View) effectView, layoutParams);
            effectType = type;

        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    }

    public void update(Context context, Rect bounds, String tile, String type, String configJson) {
        if (effectView != null && type.equals(effectType)) {
            effectView.setConfig(configJson);
        } else {
            show(context, type, configJson);
        }
        // Runs in both branches, so a matching type only gets its config refreshed before the next
        // play, with no new view.
        effectView.play(bounds, tile);
    }

}
