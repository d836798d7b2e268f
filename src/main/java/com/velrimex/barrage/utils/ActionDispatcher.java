/*
 * Manages the app's floating overlay windows through one shared WindowManager: a scrolling danmaku
 * layer, music cover views keyed by package name, a lyric view, a notification control bubble, an
 * accessibility event inspector and a preview of the danmaku area. getInstance returns one lazily
 * built object whose fields hold each window, so callers add, update and remove overlays through
 * it, and the matching release or dismiss method clears a field before it is rebuilt. Notification
 * text flows through showBarrage into createDanmakuItem, sometimes after an async icon load cached
 * by key. Layout params are rebuilt from MmkvStore settings on every add or update. danmakuHidden
 * and the timed hide dialog together decide whether the danmaku window is attached.
 */
package com.velrimex.barrage.utils;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.NotificationHelper;
import accessibility.ToastUtil;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import barrage.BarrageDisplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hjq.xtoast.XToast;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.LyricInfo;
import com.velrimex.barrage.bean.MusicFunc;
import com.velrimex.barrage.bean.WindowBean;
import com.velrimex.barrage.view.ControlView;
import com.velrimex.barrage.view.LyricView;
import com.velrimex.barrage.view.MusicView;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ActionDispatcher {
    /**
     * 系统服务窗口管理器 WindowManager
     */
    private WindowManager windowManager = (WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);

    /**
     * Music cover overlays keyed by package name. The map stays null until addMusicView or
     * addCoverMusicView creates it, and releaseMusicViews sets it back to null, so every reader
     * checks for null before use.
     */
    private Map<String, MusicView> musicViews;

    /**
     * Floating event inspector that updateInfoToast writes into; its view's tag must hold an
     * Integer event-type filter before events arrive.
     */
    private XToast infoToast;

    /**
     * Translucent preview of the danmaku area, sized from top and bottom percentages by
     * showAreaToast and updateAreaToast.
     */
    private XToast areaToast;

    /**
     * Created lazily by showLyric and cleared by releaseLyric only after a successful removeView.
     */
    private LyricView lyricView;

    /**
     * Replaced on every showControl call, which removes the previous bubble first.
     */
    private ControlView controlView;
    /**
     * danmakuView and danmakuContext are built together in createDanmaku and reused afterwards;
     * the view can stay referenced here while detached from the window.
     */
    private DanmakuView danmakuView;
    private DanmakuContext danmakuContext;
    /**
     * Non-null only while the timed hide dialog is on screen, which keeps toggleDanmaku from
     * adding a second copy.
     */
    private View hideView;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ActionDispatcher instance;

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two racing threads from both constructing one.
     */
    public static ActionDispatcher getInstance() {
        if (instance == null) {
            synchronized (ActionDispatcher.class) {
                if (instance == null) {
                    instance = new ActionDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy, and it is null before any music view has been added.
     */
    public Map<String, MusicView> getMusicViews() {
        return musicViews;
    }

    /**
     * Makes the inspector invisible by setting alpha to 0 while keeping its window attached, so
     * showInfoToast can bring it back with its content intact; dismissInfoToast destroys it
     * instead.
     */
    public void hideInfoToast() {
        if (infoToast == null) return;
        infoToast.getWindowParams().alpha = 0f;
        infoToast.update();
    }

    /**
     * Flips the danmaku window between shown and hidden and returns the new hidden flag. When the
     * stored "dismiss" option is on, hiding does not remove the window directly: it opens the
     * timed hide dialog, whose long-press confirm removes it and schedules dismissRunnable.
     * Without that option, hiding removes the view at once.
     */
    public boolean toggleDanmaku() {
        if (MmkvStore.getBoolean("dismiss", false)) {
            if (danmakuHidden) {
                if (danmakuView != null) {
                    // Re-attaches the existing view with freshly built params so area settings
                    // changed while hidden take effect; createDanmaku runs only when no view was
                    // ever built.
                    windowManager.addView(danmakuView, createBarrageLayoutParams());
                } else {
                    createDanmaku();
                }
                // Cancels a pending automatic restore from an earlier timed hide, so that runnable
                // cannot attach the view a second time.
                ThreadUtils.getMainHandler().removeCallbacks(dismissRunnable);
                danmakuHidden = false;
                ToastUtil.showShort("弹幕已显示");
            } else {
                // Returns without changing danmakuHidden; the hidden state is set only when the
                // dialog's long-press confirm runs.
                if (hideView == null) {
                    hideView = createHideDialogView();
                    windowManager.addView(hideView, createPopupLayoutParams());
                }
            }
        } else {
            if (danmakuHidden) {
                if (danmakuView != null) {
                    windowManager.addView(danmakuView, createBarrageLayoutParams());
                } else {
                    createDanmaku();
                }
                danmakuHidden = false;
                ToastUtil.showShort("弹幕已显示");
            } else {
                if (danmakuView != null) {
                    try {
                        windowManager.removeView(danmakuView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                danmakuHidden = true;
                ToastUtil.showShort("弹幕已隐藏");
            }
        }
        return danmakuHidden;
    }

    /**
     * Acts only while the stored "lyricStatus" option is on, default true; resumeLyric uses the
     * same gate.
     */
    public void pauseLyric() {
        if (MmkvStore.getBoolean("lyricStatus", true)) {
            if (lyricView != null) lyricView.pause();
        }
    }

    /**
     * Removal errors, such as the view not being attached, are swallowed. The finally block still
     * marks the window hidden, and the toast appears only on a shown-to-hidden change, so repeated
     * calls stay silent.
     */
    public void hideDanmaku() {
        try {
            if (danmakuView != null) {
                windowManager.removeView(danmakuView);
            }
        } catch (Exception e) {
        } finally {
            if (!danmakuHidden) {
                ToastUtil.showShort("弹幕已隐藏");
            }
            danmakuHidden = true;
        }
    }

    /**
     * Fully tears down the inspector: pending callbacks are removed before cancel and recycle, and
     * the field is nulled so updateInfoToast, hideInfoToast and showInfoToast become no-ops.
     */
    public void dismissInfoToast() {
        if (infoToast != null) {
            infoToast.removeCallbacks();
            infoToast.cancel();
            infoToast.recycle();
            infoToast = null;
        }
    }

    /**
     * Frees each cover bitmap before removing its window; a failure on one view is printed and the
     * loop continues with the rest. The map is then set to null, so the next addMusicView or
     * addCoverMusicView builds a new one.
     */
    public void releaseMusicViews() {
        if (musicViews == null || musicViews.isEmpty()) return;
        for (MusicView musicView : musicViews.values()) {
            try {
                musicView.recycleCover();
                windowManager.removeView(musicView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        musicViews.clear();
        musicViews = null;
    }

    public void dismissAreaToast() {
        if (areaToast != null) {
            areaToast.cancel();
            areaToast.recycle();
            areaToast = null;
        }
    }

    /**
     * release runs before removeView. If removal throws, the exception is reported through
     * CrashReport and lyricView keeps its reference, so a later showLyric reuses that view instead
     * of inflating another.
     */
    public void releaseLyric() {
        if (lyricView != null) {
            try {
                lyricView.release();
                windowManager.removeView(lyricView);
                lyricView = null;
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
        }
    }

    /**
     * No-op for an empty name or an unknown package. The map entry is dropped only after
     * removeView succeeds, so an exception leaves the entry in place.
     */
    public void removeMusicView(String packageName) {
        if (TextUtils.isEmpty(packageName)) return;
        if (musicViews == null || musicViews.isEmpty() || musicViews.get(packageName) == null)
            return;
        try {
            MusicView musicView = musicViews.get(packageName);
            musicView.recycleCover();
            windowManager.removeView(musicView);
            musicViews.remove(packageName);
        } catch (Exception ignored) {
        }
    }

    public void resumeLyric() {
        if (MmkvStore.getBoolean("lyricStatus", true)) {
            if (lyricView != null) lyricView.resume();
        }
    }

    /**
     * setBottomFunc, setClickFunc, setRightFunc and setTopFunc each route one gesture callback to
     * the music view registered for packageName and silently do nothing when there is none.
     */
    public void setBottomFunc(String packageName, MusicFunc musicFunc) {
        if (musicViews == null || musicViews.isEmpty()) return;
        MusicView musicView = musicViews.get(packageName);
        if (musicView == null) return;
        musicView.setBottomFunc(musicFunc);
    }

    public void setClickFunc(String packageName, MusicFunc musicFunc) {
        if (musicViews == null || musicViews.isEmpty()) return;
        MusicView musicView = musicViews.get(packageName);
        if (musicView == null) return;
        musicView.setClickFunc(musicFunc);
    }

    public void setRightFunc(String packageName, MusicFunc musicFunc) {
        if (musicViews == null || musicViews.isEmpty()) return;
        MusicView musicView = musicViews.get(packageName);
        if (musicView == null) return;
        musicView.setRightFunc(musicFunc);
    }

    public void setTopFunc(String packageName, MusicFunc musicFunc) {
        if (musicViews == null || musicViews.isEmpty()) return;
        MusicView musicView = musicViews.get(packageName);
        if (musicView == null) return;
        musicView.setTopFunc(musicFunc);
    }

    /**
     * Reverses hideInfoToast by restoring full opacity; does nothing once the inspector has been
     * dismissed.
     */
    public void showInfoToast() {
        if (infoToast == null) return;
        infoToast.getWindowParams().alpha = 1f;
        infoToast.update();
    }

    /**
     * Counterpart of hideDanmaku: attaches the stored view or builds one, swallows add errors, and
     * in finally clears danmakuHidden, toasting only on a hidden-to-shown change.
     */
    public void showDanmaku() {
        try {
            if (danmakuView != null) {
                windowManager.addView(danmakuView, createBarrageLayoutParams());
            } else {
                createDanmaku();
            }
        } catch (Exception e) {
        } finally {
            if (danmakuHidden) {
                ToastUtil.showShort("弹幕已显示");
            }
            danmakuHidden = false;
        }
    }

    /**
     * top and bottom are percentages of MyApp.screenHeight, multiplied in float before truncation.
     * With top 5, bottom 70 and a 2000 px screen, the preview sits at y 100 with height 1300.
     */
    public void updateAreaToast(int top, int bottom) {
        if (areaToast != null) {
            WindowManager.LayoutParams layoutParams = areaToast.getWindowParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = (int) ((bottom - top) * MyApp.screenHeight / 100f);
            layoutParams.x = 0;
            layoutParams.y = (int) (top * MyApp.screenHeight / 100f);
            // From Android 12, touches pass through an untrusted overlay only while its opacity
            // stays under 0.8, so any window at 0.8 or more is capped at 0.79; every overlay this
            // class sizes repeats this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && layoutParams.alpha >= 0.8f) {
                layoutParams.alpha = 0.79f;
            }
            areaToast.update();
        }
    }

    /**
     * Re-applies the stored area percentages with integer math against screenHeight: with defaults
     * 5 and 70 on a 2000 px screen, y is 100 and height 1300. It leaves areaAdjusted untouched, so
     * the orientation check in showBarrage may still rewrite the layout later.
     */
    public void updateDanmakuArea() {
        if (danmakuView != null) {
            int top, bottom;
            top = MmkvStore.getInt("BARRAGE_AREA_TOP", 5)
                    * MyApp.screenHeight / 100;
            bottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70)
                    * MyApp.screenHeight / 100;
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) danmakuView.getLayoutParams();
            layoutParams.y = top;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = bottom - top;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && layoutParams.alpha >= 0.8f) {
                layoutParams.alpha = 0.79f;
            }
            try {
                windowManager.updateViewLayout(danmakuView, layoutParams);
            } catch (Exception e) {
                windowManager.addView(danmakuView, layoutParams);
            }
        }
    }

    /**
     * Installs a bundled cover image and gesture callbacks that only show a toast naming the
     * gesture; applyMusicLayouts and updateMusicRotations use it for the view registered under
     * this app's own package.
     */
    public void bindMusicFuncs(String packageName) {
        setMusicCover(packageName,
                BitmapFactory.decodeResource(
                        MyApp.getInstance().getResources()
                        , R.drawable.test_music));
        setRightFunc(packageName, () -> ToastUtil.showShort("右滑"));
        setTopFunc(packageName, () -> ToastUtil.showShort("上滑"));
        setBottomFunc(packageName, () -> ToastUtil.showShort("下滑"));
        setClickFunc(packageName, () -> ToastUtil.showShort("点击"));
    }

    /**
     * Re-reads the style settings into the existing lyric view, rebuilds its paint and redraws it,
     * then recomputes the window bounds, which depend on orientation and on stored rectangles.
     */
    public void refreshLyricStyle() {
        if (lyricView != null) {
            applyLyricStyle();
            lyricView.setupPaint();
            lyricView.invalidate();
            try {
                windowManager.updateViewLayout(lyricView, createLyricLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only position and size are recomputed from createLyricLayoutParams; the text style is left
     * as it is.
     */
    public void updateLyricLayout() {
        if (lyricView != null) {
            try {
                windowManager.updateViewLayout(lyricView, createLyricLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no music views, a view is created under this app's own package name and given the demo
     * cover and callbacks; otherwise every existing view re-reads its layout settings.
     */
    public void applyMusicLayouts(Context context) {
        if (musicViews == null || musicViews.isEmpty()) {
            addMusicView(context, context.getPackageName());
            bindMusicFuncs(context.getPackageName());
        } else {
            for (MusicView musicView : musicViews.values()) {
                musicViews.values().toString();
                musicView.applyLayoutSettings();
            }
        }
    }

    /**
     * Ignored for an empty name or a package without a view. A NullPointerException from setCover
     * is reported through CrashReport instead of propagating.
     */
    public void setMusicCover(String packageName, Bitmap bitmap) {
        if (TextUtils.isEmpty(packageName)) return;
        if (musicViews == null || musicViews.isEmpty() || musicViews.get(packageName) == null)
            return;
        try {
            musicViews.get(packageName).setCover(bitmap);
        } catch (NullPointerException e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Like applyMusicLayouts, falls back to creating the own-package view when none exist;
     * otherwise each view updates its rotation.
     */
    public void updateMusicRotations(Context context) {
        if (musicViews == null || musicViews.isEmpty()) {
            addMusicView(context, context.getPackageName());
            bindMusicFuncs(context.getPackageName());
        } else {
            for (MusicView musicView : musicViews.values()) {
                musicView.updateRotation();
            }
        }
    }

    /**
     * playing true resumes the lyric and false pauses it. With keyCoverStatus off, the lyric follows
     * even without a music view. Everything after the first block needs a view for packageName.
     * When one exists, setPlaying is applied again, and two listed packages toggle the
     * lyric again.
     */
    public void setMusicPlaying(String packageName, boolean playing) {
        if (!MmkvStore.getBoolean("keyCoverStatus", true)) {
            if (playing) {
                resumeLyric();
            } else {
                pauseLyric();
            }
        } else {
            if (TextUtils.isEmpty(packageName)) return;
            if (musicViews == null || musicViews.isEmpty() || musicViews.get(packageName) == null)
                return;
            if (playing) {
                resumeLyric();
            } else {
                pauseLyric();
            }
            musicViews.get(packageName).setPlaying(playing);
        }
        if (TextUtils.isEmpty(packageName)) return;
        if (musicViews == null || musicViews.isEmpty() || musicViews.get(packageName) == null)
            return;
        if ("com.netease.cloudmusic".equals(packageName) || "com.tencent.qqmusic".equals(packageName)) {
            if (playing) {
                resumeLyric();
            } else {
                pauseLyric();
            }
        }
        musicViews.get(packageName).setPlaying(playing);
    }

    /**
     * Shows the notification's app icon on the control bubble, preferring the bitmap cached in
     * memory under packageName. On a miss it loads the large icon, or the small icon when there is
     * no large one, asynchronously with the callback posted on the main handler, then caches the
     * result so later notifications from the same package skip the load. Icon.loadDrawableAsync
     * exists only from API 23, hence the version check.
     */
    private void loadControlIcon(String packageName, StatusBarNotification sbn
            , ControlView controlView) {
        Bitmap iconBitmap = com.blankj.utilcode.util.CacheMemoryStaticUtils.get(packageName);
        if (iconBitmap == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (sbn.getNotification().getLargeIcon() == null) {
                    if (sbn.getNotification().getSmallIcon() != null) {
                        sbn.getNotification().getSmallIcon().loadDrawableAsync(
                                MyApp.getInstance()
                                , new Icon.OnDrawableLoadedListener() {
                                    @Override
                                    public void onDrawableLoaded(Drawable d) {
                                        if (d != null) {
                                            new StringBuilder().append("width ").append(d.getIntrinsicWidth())
                                                    .append(" height: ").append(d.getIntrinsicHeight());
                                            Bitmap drawableBitmap = ImageUtils.drawable2Bitmap(d);
                                            controlView.setIconBitmap(drawableBitmap);
                                            com.blankj.utilcode.util.CacheMemoryStaticUtils.put(packageName, drawableBitmap);
                                        }
                                    }
                                }, ThreadUtils.getMainHandler());
                    } else {
                        // The notification carries no icon at all, so the bubble is told to show
                        // none.
                        controlView.setIconBitmap(null);
                    }
                } else {
                    sbn.getNotification().getLargeIcon().loadDrawableAsync(
                            MyApp.getInstance()
                            , new Icon.OnDrawableLoadedListener() {
                                @Override
                                public void onDrawableLoaded(Drawable d) {
                                    if (d != null) {
                                        new StringBuilder().append("width ").append(d.getIntrinsicWidth())
                                                .append(" height: ").append(d.getIntrinsicHeight());
                                        Bitmap drawableBitmap = ImageUtils.drawable2Bitmap(d);
                                        controlView.setIconBitmap(drawableBitmap);
                                        com.blankj.utilcode.util.CacheMemoryStaticUtils.put(packageName, ImageUtils.drawable2Bitmap(d));
                                    } else {
                                        controlView.setIconBitmap(null);
                                    }
                                }
                            }, ThreadUtils.getMainHandler());
                }
            }
        } else {
            controlView.setIconBitmap(iconBitmap);
        }
    }

    public void applyStrokeStyle(int strokeStyle, int strokeWidth) {
        // Reconfigures only when the style or the width differs from what is in effect, so
        // repeated items with the same stroke cost nothing. Style 3 is remembered without calling
        // danmakuContext.setDanmakuStyle. Needs createDanmaku to have run, since danmakuContext is dereferenced.
        if (lastStrokeStyle != strokeStyle || strokeWidth != danmakuContext.getDisplayer().getStrokeWidth()) {
            if (strokeStyle != 3) {
                danmakuContext.setDanmakuStyle(strokeStyle, strokeWidth);
            }
            lastStrokeStyle = strokeStyle;
        }
    }

    /**
     * Starts at 0, so the first style-0 item reconfigures the context only when its stroke width
     * differs from the displayer's current one.
     */
    private int lastStrokeStyle;

    /**
     * Any previous inspector is torn down first, so at most one exists. The window is built on the
     * application context, aligned left-bottom, 200 dp wide and draggable;
     * TYPE_APPLICATION_OVERLAY is used from Android 8.0 because apps can no longer add TYPE_PHONE
     * windows there.
     */
    public void showInfoWindow(Activity context, View view) {
        if (infoToast != null) {
            infoToast.removeCallbacks();
            infoToast.cancel();
            infoToast.recycle();
            infoToast = null;
        }
        infoToast = new XToast(MyApp.getInstance())
                .setView(view)
                .setDraggable()
                .setWidth(SizeUtils.dp2px(200))
                .setGravity(Gravity.LEFT | Gravity.BOTTOM)
                .setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE)
                .show();
    }

    /**
     * Creates the area preview on the first call and only resizes it afterwards. It starts from
     * createBarrageLayoutParams for window type and the no-touch, no-focus flags, then replaces
     * the geometry with the given percentages exactly as updateAreaToast does.
     */
    public void showAreaToast(int top, int bottom) {
        if (areaToast == null) {
            WindowManager.LayoutParams areaLayoutParams = createBarrageLayoutParams();
            areaLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            areaLayoutParams.height = (int) ((bottom - top) * MyApp.screenHeight / 100f);
            areaLayoutParams.x = 0;
            areaLayoutParams.y = (int) (top * MyApp.screenHeight / 100f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && areaLayoutParams.alpha >= 0.8f) {
                areaLayoutParams.alpha = 0.79f;
            }
            TextView textView = new AppCompatTextView(MyApp.getInstance());
            textView.setBackgroundColor(0x60673AB7);
            textView.setTextColor(Color.BLACK);
            textView.setText("此区域为弹幕显示的区域");
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(20);
            areaToast = new XToast(MyApp.getInstance())
                    .setView(textView)
                    .setWindowParams(areaLayoutParams).show();
        } else {
            updateAreaToast(top, bottom);
        }
    }

    /**
     * Entry point for a notification's text. Nothing happens while danmakuHidden is set. When no
     * danmaku view exists yet, this call only creates it and the text passed here is not shown;
     * later calls first realign the window to the current orientation, then choose plain or icon
     * rendering.
     */
    public void showBarrage(final String key, final String text, BarrageConfig barrageConfig
            , StatusBarNotification sbn) {
        if (danmakuHidden) return;
        if (danmakuView == null) {
            createDanmaku();
        } else {
            if (com.blankj.utilcode.util.ScreenUtils.isPortrait()) {
                // areaAdjusted records which basis the window currently uses: false for
                // percentages of screenHeight, true for percentages of screenWidth. The layout is
                // rewritten only when ScreenUtils.isPortrait() disagrees with it, so each switch costs one
                // updateViewLayout. It starts false, matching createBarrageLayoutParams.
                if (areaAdjusted) {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) danmakuView.getLayoutParams();
                    int top, bottom;
                    top = MmkvStore.getInt("BARRAGE_AREA_TOP", 5)
                            * MyApp.screenHeight / 100;
                    bottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70)
                            * MyApp.screenHeight / 100;
                    layoutParams.y = top;
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = bottom - top;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && layoutParams.alpha >= 0.8f) {
                        layoutParams.alpha = 0.79f;
                    }
                    windowManager.updateViewLayout(danmakuView, layoutParams);
                    areaAdjusted = false;
                }
            } else {
                // Landscape takes the same percentages of MyApp.screenWidth instead: with defaults
                // 5 and 70 and a width of 1080, y is 54 and height is 756 minus 54, which is 702.
                if (!areaAdjusted) {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) danmakuView.getLayoutParams();
                    int top, bottom;
                    top = MmkvStore.getInt("BARRAGE_AREA_TOP", 5)
                            * MyApp.screenWidth / 100;
                    bottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70)
                            * MyApp.screenWidth / 100;
                    layoutParams.y = top;
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = bottom - top;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && layoutParams.alpha >= 0.8f) {
                        layoutParams.alpha = 0.79f;
                    }
                    windowManager.updateViewLayout(danmakuView, layoutParams);
                    areaAdjusted = true;
                }
            }
            // styleType 1 always goes through the icon loader, 2 does so only when iconPadding is
            // 1, and any other value sends plain text.
            switch (barrageConfig.getStyleType()) {
                case 2:
                    if (barrageConfig.getIconPadding() == 1) {
                        showWithIcon(key, text, barrageConfig, sbn);
                    } else {
                        danmakuView.addDanmaku(createDanmakuItem(key, text, barrageConfig));
                    }
                    break;
                case 1:
                    showWithIcon(key, text, barrageConfig, sbn);
                    break;
                default:
                    danmakuView.addDanmaku(createDanmakuItem(key, text, barrageConfig));
            }
        }
    }

    /**
     * Public and read and written by showBarrage's orientation check; see the comment there for
     * what each value means.
     */
    public boolean areaAdjusted;

    /**
     * Creates a cover view for packageName unless one is already registered. The view is put in
     * the map before addView so the catch can undo the entry, and a failure shows a toast asking
     * the user to confirm the overlay permission.
     */
    public void addMusicView(Context context, String packageName) {
        if (musicViews == null) {
            musicViews = new HashMap<>();
        }
        if (musicViews.get(packageName) == null) {
            MusicView musicView = new MusicView(
                    context,
                    windowManager);
            musicView.setTag(packageName);
            musicViews.put(packageName, musicView);
            // 添加窗口
            try {
                windowManager.addView(musicView,
                        createMusicLayoutParams(new WindowManager.LayoutParams()));
            } catch (Exception e) {
                ToastUtil.showLong("请确认是否已经授权悬浮窗权限！");
                musicViews.remove(packageName);
            }
        }
    }

    /**
     * Fills the inspector with details of one accessibility event. The view's tag holds an Integer
     * filter: the event's own type, or -1 to accept any type. Only click, window-state and
     * windows-changed events update the fields; other types return before anything is written. The
     * collected fields are stored as a JSONObject in the view's tag under R.id.scrollview,
     * replacing the previous event's data.
     */
    public void updateInfoToast(final AccessibilityService service, final AccessibilityEvent event) {
        if (infoToast == null) return;
        if (event.getEventType() == (int) infoToast.getView().getTag()
                || (int) infoToast.getView().getTag() == -1) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventType", event.getEventType());
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    infoToast.setVisibility(R.id.index, View.VISIBLE);
                    infoToast.setVisibility(R.id.window_count, View.VISIBLE);
                    infoToast.setText(R.id.window_count_label, "应用包名：");
                    infoToast.setText(R.id.message_type_label, "事件类名：");
                    infoToast.setText(R.id.item_type, "点击事件");
                    break;
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    infoToast.setVisibility(R.id.index, View.VISIBLE);
                    infoToast.setVisibility(R.id.window_count, View.VISIBLE);
                    infoToast.setText(R.id.window_count_label, "应用包名：");
                    infoToast.setText(R.id.message_type_label, "事件类名：");
                    infoToast.setText(R.id.item_type, "页面切换事件");
                    break;
                case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                    infoToast.setVisibility(R.id.index, View.GONE);
                    infoToast.setVisibility(R.id.window_count, View.GONE);
                    infoToast.setText(R.id.window_count_label, "当前窗口数量：");
                    infoToast.setText(R.id.message_type_label, "窗口变动类型值：");
                    infoToast.setText(R.id.item_type, "窗口变动事件");
                    break;
                default:
                    return;
            }
            // For a windows-changed event without a package name, the field shows the current
            // window count instead; AccessibilityService.getWindows exists from API 21, and 0 is
            // shown when the service or its list is missing.
            if (event.getPackageName() != null) {
                infoToast.setText(R.id.pkg_name, event.getPackageName());
                jsonObject.put("packageName", event.getPackageName().toString());
            } else {
                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (service != null && service.getWindows() != null) {
                            infoToast.setText(R.id.pkg_name, String.valueOf(service.getWindows().size()));
                        } else {
                            infoToast.setText(R.id.pkg_name, "0");
                        }
                    } else {
                        infoToast.setText(R.id.pkg_name, "安卓版本不支持");
                    }
                } else {
                    infoToast.setText(R.id.pkg_name, "无");
                }
            }
            // Likewise the class field falls back to the change flags from getWindowChanges, which
            // exists from API 28.
            if (event.getClassName() != null) {
                infoToast.setText(R.id.class_name, event.getClassName());
                jsonObject.put("className", event.getClassName().toString());
            } else {
                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        infoToast.setText(R.id.class_name, String.valueOf(event.getWindowChanges()));
                    } else {
                        infoToast.setText(R.id.class_name, "安卓版本不支持");
                    }
                } else {
                    infoToast.setText(R.id.class_name, "无");
                }
            }
            // Text comes from the content description when it is non-empty, else from the first
            // entry of getText. Only the chosen value goes into the JSON, and no "texts" key is
            // stored when both are empty.
            if (event.getContentDescription() != null && !TextUtils.isEmpty(event.getContentDescription().toString())) {
                infoToast.setText(R.id.texts, event.getContentDescription().toString());
                jsonObject.put("texts", event.getContentDescription().toString());
            } else if (event.getText() != null && event.getText().size() != 0
                    && !TextUtils.isEmpty(event.getText().get(0))) {
                infoToast.setText(R.id.texts, event.getText().get(0));
                jsonObject.put("texts", event.getText().get(0));
            } else {
                infoToast.setText(R.id.texts, "无内容");
            }
            infoToast.getView().setTag(R.id.scrollview, jsonObject);
        }
    }

    /**
     * Applies stored lyric settings to lyricView, which must already exist. lyricGravity 1 centres
     * the text, 2 right-aligns it and any other value left-aligns it, all vertically centred
     * except the plain centre case which centres both ways.
     */
    private void applyLyricStyle() {
        switch (MmkvStore.getInt("lyricGravity", 0)) {
            case 1:
                lyricView.setGravity(Gravity.CENTER);
                break;
            case 2:
                lyricView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            default:
                lyricView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        int textSize = MmkvStore.getInt("lyricSize", 10);
        // In multi-line mode the text auto-sizes uniformly from 3 sp up to the stored size in 1 sp
        // steps. The upper bound is raised to at least 4 because autosizing rejects a maximum that
        // does not exceed the minimum; a stored size of 2 therefore gives a 3 to 4 sp range.
        if (MmkvStore.getBoolean("lyricTextStyle", false)) {
            lyricView.setSingleLine(false);
            lyricView.setEllipsize(null);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(lyricView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lyricView, 3, Math.max(4, textSize), 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Single-line mode switches autosizing off first, since a fixed text size has no
            // effect while autosizing is on, then lets overflowing text scroll as a marquee.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(lyricView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            lyricView.setSingleLine(true);
            lyricView.setTextSize(textSize);
            lyricView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }

        lyricView.setTextColor(MmkvStore.getInt("lyricColor", 0xFF03BD61));
        // The stored 0 to 255 alpha becomes a 0 to 1 view alpha; the default 250 gives about 0.98.
        lyricView.setAlpha(MmkvStore.getInt("lyricAlpha", 250) / 255f);
    }

    /**
     * Inflates and attaches the lyric window on first use, styling it before it is added. If
     * addView fails, the view is still kept and receives the lyrics, and later calls do not retry
     * the add.
     */
    public void showLyric(long timeCode, List<LyricInfo> lyricInfos) {
        if (lyricView == null) {
            lyricView = (LyricView) LayoutInflater.from(MyApp.getInstance()).inflate(R.layout.music_renderer, null);
            applyLyricStyle();
            try {
                windowManager.addView(lyricView, createLyricLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToastQuietly("无法添加歌词");
            }
        }
        lyricView.setLyrics(timeCode, lyricInfos);
    }

    /**
     * Does nothing while the stored keyCoverStatus option is off. Before adding, it removes the
     * view registered under this app's own package, so that demo view and a player's view are not
     * shown together. On an addView failure the entry is dropped without a toast, unlike
     * addMusicView.
     */
    public void addCoverMusicView(Context context, String packageName) {
        if (!MmkvStore.getBoolean("keyCoverStatus", true)) return;
        if (musicViews == null) {
            musicViews = new HashMap<>();
        } else {
            if (musicViews.containsKey(MyApp.getInstance().getPackageName())) {
                removeMusicView(MyApp.getInstance().getPackageName());
            }
        }
        if (musicViews.get(packageName) == null) {
            MusicView musicView = new MusicView(
                    context,
                    windowManager);
            musicView.setTag(packageName);
            musicViews.put(packageName, musicView);
            // 添加窗口
            try {
                windowManager.addView(musicView,
                        createMusicLayoutParams(new WindowManager.LayoutParams()));
            } catch (Exception e) {
                musicViews.remove(packageName);
            }
        }
    }

    /**
     * Shows a bubble for a notification. Its position and size come from the WindowBean stored for
     * the current orientation, falling back to BarrageHelper's default serialized to JSON. Any
     * existing bubble has its pending dismissal cancelled and is removed, and the field is cleared
     * in finally even if removal fails.
     */
    public void showControl(String packageName
            , BarrageConfig barrageConfig, StatusBarNotification sbn) {
        final WindowBean windowBean;
        if (com.blankj.utilcode.util.ScreenUtils.isPortrait()) {
            String windowJson = MmkvStore.getString("PORTRAIT_BARRAGE",
                    JSON.toJSONString(BarrageHelper.defaultWindowBean()));
            windowBean = JSON.parseObject(windowJson, WindowBean.class);
        } else {
            String windowJson = MmkvStore.getString("LANDSCAPE_BARRAGE",
                    JSON.toJSONString(BarrageHelper.defaultWindowBean()));
            windowBean = JSON.parseObject(windowJson, WindowBean.class);
        }
        if (controlView != null) {
            try {
                controlView.cancelDismiss();
                windowManager.removeView(controlView);
            } catch (Exception ignored) {
            } finally {
                controlView = null;
            }
        }
        controlView = new ControlView(
                MyApp.getInstance(),
                windowBean, windowManager);
        controlView.setContentIntent(sbn);
        loadControlIcon(packageName, sbn, controlView);
        // Unlike the other overlays, this addView is not wrapped in a try, so an exception reaches
        // the caller and the dismiss time is never set.
        windowManager.addView(controlView,
                createWindowLayoutParams(windowBean));
        // The dismiss time is the config's duration times 100, the same scaling createDanmakuItem
        // uses; a duration of 50 gives 5000.
        controlView.setDismissTime(barrageConfig.getDuration() * 100);
    }

    /**
     * Scheduled by the hide dialog's confirm button to restore the danmaku window after the chosen
     * delay. It acts only if the window is still hidden, so a manual show in between turns it into
     * a no-op, and toggleDanmaku also removes it from the main handler when showing.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (danmakuHidden) {
                danmakuHidden = false;
                ToastUtil.showShort("弹幕已显示");
                if (danmakuView != null) {
                    windowManager.addView(danmakuView, createBarrageLayoutParams());
                    NotificationHelper.showNotification(MyApp.getInstance(), "全局弹幕通知", "弹幕显示已恢复，若没弹幕，重启软件设置！");
                } else {
                    ToastUtil.showLong("悬浮窗重启失败，请去软件设置！");
                }
            }
        }
    };

    /**
     * Builds a touch-transparent, unfocusable lyric window positioned from a rectangle JSON stored
     * per orientation with keys left, top, width and height. Portrait defaults to BarrageHelper's
     * narrow top bar rectangle and landscape to its top bar rectangle; getIntValue turns a missing
     * key into 0.
     */
    private WindowManager.LayoutParams createLyricLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        int orientation = MyApp.getInstance().getResources().getConfiguration().orientation;
        BuglyLog.d("getLyricLayout", "orientation " + orientation);
        // Any orientation other than portrait or landscape is decided by comparing ScreenUtils.getScreenHeight() with
        // ScreenUtils.getScreenWidth().
        if (orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = com.blankj.utilcode.util.ScreenUtils.getScreenHeight() > com.blankj.utilcode.util.ScreenUtils.getScreenWidth() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            String lyricRectJson = MmkvStore.getString("PORTRAIT_LYRIC", BarrageHelper.topBarNarrowRectJson());
            BuglyLog.d("getLyricLayout", "1竖 " + lyricRectJson);
            JSONObject jsonObject = JSON.parseObject(lyricRectJson);
            layoutParams.x = jsonObject.getIntValue("left");
            layoutParams.y = jsonObject.getIntValue("top");
            layoutParams.width = jsonObject.getIntValue("width");
            layoutParams.height = jsonObject.getIntValue("height");
        } else {
            String lyricRectJson = MmkvStore.getString("LANDSCAPE_LYRIC", BarrageHelper.topBarRectJson());
            BuglyLog.d("getLyricLayout", "2横 " + lyricRectJson);
            JSONObject jsonObject = JSON.parseObject(lyricRectJson);
            layoutParams.x = jsonObject.getIntValue("left");
            layoutParams.y = jsonObject.getIntValue("top");
            layoutParams.width = jsonObject.getIntValue("width");
            layoutParams.height = jsonObject.getIntValue("height");
        }
        // With lyricType set, the window shrinks to a single pixel at the top-left corner while
        // staying attached.
        boolean lyricSwitch = MmkvStore.getBoolean("lyricType", false);
        if (lyricSwitch) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = 1;
            layoutParams.height = 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (layoutParams.alpha >= 0.8f) {
                layoutParams.alpha = 0.79f;
            }
        }
        return layoutParams;
    }

    /**
     * Shared by the danmaku window, its re-attachment and the area preview. Percentages use
     * integer math against screenHeight: with defaults 5 and 70 on a 2340 px screen, y is 117 and
     * height is 1638 minus 117, which is 1521. x keeps its default of 0 and the width fills the
     * screen.
     */
    public WindowManager.LayoutParams createBarrageLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 弹幕窗口不获取焦点，也不响应触摸
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 指定窗口绘制的位置，比如左上角、右下角
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        int top, bottom;
        top = MmkvStore.getInt("BARRAGE_AREA_TOP", 5)
                * MyApp.screenHeight / 100;
        bottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70)
                * MyApp.screenHeight / 100;
        layoutParams.y = top;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = bottom - top;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (layoutParams.alpha >= 0.8f) {
                layoutParams.alpha = 0.79f;
            }
        }
        return layoutParams;
    }

    /**
     * Sizes the control bubble as a square whose side is the larger of the bean's border and icon
     * sizes, truncated to int; 60 and 48 give 60. FLAG_NOT_TOUCH_MODAL lets touches outside the
     * bubble reach the windows beneath while the bubble still receives its own.
     */
    private WindowManager.LayoutParams createWindowLayoutParams(WindowBean windowBean) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.x = (int) windowBean.getLeft();
        layoutParams.y = (int) windowBean.getTop();
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = layoutParams.height = (int) Math.max(windowBean.getBorderSize(), windowBean.getIconSize());
        return layoutParams;
    }

    /**
     * 创建音乐窗口的布局参数配置
     *
     * @return 返回配置好的 WindowManager.LayoutParams 参数对象
     */
    private WindowManager.LayoutParams createMusicLayoutParams(WindowManager.LayoutParams layoutParams) {
        // 读取音乐View的尺寸、边框大小、上次位置信息
        int cropSize = SizeUtils.dp2px(MmkvStore.getInt("recordSize", 70));
        // The side is the cover plus a border on each side, which with the defaults is SizeUtils.dp2px(70) +
        // 2 * SizeUtils.dp2px(7). lastTop defaults to half the screen height. The passed params object is
        // filled in and returned.
        int borderSize = SizeUtils.dp2px(MmkvStore.getInt("borderSize", 7));
        // lastLeft and lastTop are read again for every new view, so all cover views open at the
        // same stored position.
        int left = MmkvStore.getInt("lastLeft", 0);
        int top = MmkvStore.getInt("lastTop", MyApp.screenHeight / 2);

        // 设置窗口的基本格式，如像素格式、类型等
        layoutParams.format = PixelFormat.RGBA_8888;

        // 判断Android系统版本，设置窗口的显示层级类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0及以上版本设置为TYPE_APPLICATION_OVERLAY
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // 其他版本采用TYPE_PHONE类型
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 设置窗口的标志位，包括不获取焦点等属性
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // 设置窗口在屏幕上的初始位置
        layoutParams.x = left;
        layoutParams.y = top;

        // 设置窗口的重心，决定窗口在屏幕上的位置对齐方式
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // 根据裁剪尺寸和边框大小计算窗口的宽度和高度
        layoutParams.width = layoutParams.height = cropSize + borderSize * 2;

        // 返回配置好的布局参数对象
        return layoutParams;
    }

    /**
     * Centres the hide dialog at 80 percent of screenWidth, so a 1080 px wide screen gives 864 px,
     * with the height following its content. Unlike the danmaku window it stays touchable so its
     * buttons work, and FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
     */
    private WindowManager.LayoutParams createPopupLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = (int) (MyApp.screenWidth * 0.8f);
        return layoutParams;
    }

    /**
     * True while the danmaku window is meant to be off screen. showBarrage drops incoming items
     * while it is set, and each show, hide and restore path updates it.
     */
    private boolean danmakuHidden;

    public boolean isDanmakuHidden() {
        return danmakuHidden;
    }

    /**
     * Builds one danmaku item; danmakuView and danmakuContext must already exist. With randomPos
     * 1, a top margin is drawn from 0 up to 80 percent of the view height, so a 1000 px view gives
     * values below 800, and a view of 1 px or less falls back to a range of 10. Otherwise the
     * margin is reset to 0.
     */
    public BaseDanmaku createDanmakuItem(String qqNick, String text, BarrageConfig barrageConfig) {
        if (barrageConfig.getRandomPos() == 1) {
            int maxHeight = (int) (danmakuView.getViewHeight() * 0.8);
            int posY = new Random().nextInt(maxHeight <= 1 ? 10 : maxHeight);
            // posY is passed to danmakuContext.setMarginTop only when it differs by more than
            // SizeUtils.dp2px(20) from getAllMarginTop(). Smaller differences keep the current value.
            if (Math.abs(posY - danmakuContext.getDisplayer().getAllMarginTop()) > SizeUtils.dp2px(20)) {
                danmakuContext.setMarginTop(posY);
            }
        } else {
            danmakuContext.setMarginTop(0);
        }

        applyStrokeStyle(barrageConfig.getStrokeStyle(), barrageConfig.getStrokeWidth());

        int animate;
        // Direction 0 scrolls right to left, and any other direction left to right.
        if (barrageConfig.getDirection() == 0) {
            animate = BaseDanmaku.TYPE_SCROLL_RL;
        } else {
            animate = BaseDanmaku.TYPE_SCROLL_LR;
        }
        BaseDanmaku mDanmaku = danmakuContext.mDanmakuFactory.createDanmaku(animate, danmakuContext);

        // The whole config travels with the item as its tag.
        mDanmaku.setTag(barrageConfig);
        mDanmaku.priority = 1;
        mDanmaku.isLive = false;

        // 设置时间
        long time = danmakuView.getCurrentTime() + 10;
        mDanmaku.setTime(time);

        // composeType 2 draws nick and text as two separate lines, 1 joins them with a full-width
        // colon on one line, and any other value shows the text alone; nick "A" and text "hi" with
        // type 1 give "A：hi".
        if (barrageConfig.getComposeType() == 2) {
            mDanmaku.lines = new String[]{qqNick, text};
        } else if (barrageConfig.getComposeType() == 1) {
            mDanmaku.text = qqNick + "：" + text;
        } else {
            mDanmaku.text = text;
        }
        // Runs after composition, so StringUtils.reverse sees the joined string.
        if (barrageConfig.getDirection() == 1 && mDanmaku.text != null) {
            mDanmaku.text = StringUtils.reverse(mDanmaku.text.toString());
        }

        mDanmaku.textSize = SizeUtils.sp2px(barrageConfig.getTextSize());
        //设置停留时间
        long maxDuration = danmakuContext.mDanmakuFactory.MAX_DANMAKU_DURATION;

        // The stay time is duration * 100, capped at MAX_DANMAKU_DURATION. A duration of 50 gives
        // 5000 unless the cap is lower.
        mDanmaku.duration = new Duration(Math.min(barrageConfig.getDuration() * 100, maxDuration));
        // A color of 1000000 marks a random color per item from ColorUtils.getRandomColor(false);
        // any other value is used as the color itself. The background color below follows the same
        // rule.
        mDanmaku.textColor = barrageConfig.getColor() == 1000000 ? ColorUtils.getRandomColor(false) : barrageConfig.getColor();
        //仅仅背景色风格下才设置底色
        if (barrageConfig.getStyleType() == 2) {
            mDanmaku.textShadowColor = barrageConfig.getBgColor() == 1000000 ? ColorUtils.getRandomColor(false) : barrageConfig.getBgColor();
        } else {
            mDanmaku.textShadowColor = 0x00000000;
        }
        return mDanmaku;
    }

    /**
     * Builds the danmaku view and its context, then attaches the view. Duplicate merging is off,
     * the scroll speed factor is 8, all four visibility settings are on and the line count is
     * unlimited; the map passed to preventOverlapping switches overlap prevention on for five item
     * types. The parser yields an empty Danmakus, so items arrive only through addDanmaku, and the
     * view starts itself once its prepared callback fires.
     */
    private void createDanmaku() {
        HashMap<Integer, Boolean> maxLinesPair = new HashMap<>();
        maxLinesPair.put(1, true);
        maxLinesPair.put(6, true);
        maxLinesPair.put(5, true);
        maxLinesPair.put(4, true);
        maxLinesPair.put(7, true);
        danmakuView = new DanmakuView(MyApp.getInstance());
        danmakuContext = DanmakuContext.create();
        danmakuContext.setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(8.0f)
                .setDanmakuBold(false)
                .setL2RDanmakuVisibility(true)
                .setR2LDanmakuVisibility(true)
                .setFBDanmakuVisibility(true)
                .setSpecialDanmakuVisibility(true)
                .setMaximumLines(null)
                .setCacheStuffer(new BarrageDisplayer(), new BaseCacheStuffer.Proxy() {
                    @Override
                    public void releaseResource(BaseDanmaku config) {
                        if (config.text instanceof Spanned) {
                            config.text = "";
                        }
                    }

                    @Override
                    public void prepareDrawing(BaseDanmaku danmaku, boolean fromSeek) {

                    }
                })
                .preventOverlapping(maxLinesPair);
        if (danmakuView != null) {
            danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared() {
                    danmakuView.start();
                }

                @Override
                public void drawingFinished() {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {

                }

                @Override
                public void updateTimer(DanmakuTimer danmakuTimer) {

                }
            });
        }
        danmakuView.prepare(new BaseDanmakuParser() {
            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }
        }, danmakuContext);
        //使用正常的 Cache 即可
        danmakuView.enableDanmakuDrawingCache(true);
        // If the overlay cannot be added, the view and context are still kept, so later
        // showDanmaku or toggleDanmaku calls retry addView with the existing view instead of
        // rebuilding it.
        try {
            windowManager.addView(danmakuView, createBarrageLayoutParams());
        } catch (Exception e) {
            ToastUtil.showLongText("请授予软件悬浮窗权限，不然无法使用此软件！");
        }
    }

    /**
     * Creates the item and, before queueing it on the view, stores under tag key 123 the cache key
     * of its icon, or null when there is no icon.
     */
    private void showDanmakuItem(String key, String text, BarrageConfig barrageConfig
            , String packageName) {
        BaseDanmaku baseDanmaku = createDanmakuItem(key, text, barrageConfig);
        baseDanmaku.setTag(123, packageName);
        danmakuView.addDanmaku(baseDanmaku);
    }

    private void showWithIcon(String key, String text, BarrageConfig barrageConfig
            , StatusBarNotification sbn) {
        // When CacheMemoryStaticUtils.get(key) returns a bitmap, the item goes out at once, tagged with key. Otherwise
        // the notification's large icon is loaded, or the small icon when there is no large one.
        // The result is stored with CacheMemoryStaticUtils.put under key before the item is shown.
        Bitmap iconBitmap = com.blankj.utilcode.util.CacheMemoryStaticUtils.get(key);
        if (iconBitmap != null) {
            showDanmakuItem(key, text, barrageConfig, key);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (sbn.getNotification().getLargeIcon() == null) {
                    if (sbn.getNotification().getSmallIcon() != null) {
                        sbn.getNotification().getSmallIcon().loadDrawableAsync(
                                MyApp.getInstance()
                                , new Icon.OnDrawableLoadedListener() {
                                    @Override
                                    public void onDrawableLoaded(Drawable d) {

                                        // If the drawable fails to load, d is null and no item is
                                        // shown for this notification; the large-icon branch below
                                        // behaves the same way.
                                        if (d != null) {
                                            com.blankj.utilcode.util.CacheMemoryStaticUtils.put(key, ImageUtils.drawable2Bitmap(d));
                                            showDanmakuItem(key, text, barrageConfig, key);
                                        }
                                    }
                                }, ThreadUtils.getMainHandler());
                    } else {
                        // No icon is available, so the item is still shown, with a null tag; the
                        // same happens below API 23, where Icon.loadDrawableAsync does not exist.
                        showDanmakuItem(key, text, barrageConfig, null);
                    }
                } else {
                    sbn.getNotification().getLargeIcon().loadDrawableAsync(MyApp.getInstance(), new Icon.OnDrawableLoadedListener() {
                        @Override
                        public void onDrawableLoaded(Drawable d) {

                            if (d != null) {
                                com.blankj.utilcode.util.CacheMemoryStaticUtils.put(key, ImageUtils.drawable2Bitmap(d));
                                showDanmakuItem(key, text, barrageConfig, key);
                            }
                        }
                    }, ThreadUtils.getMainHandler());
                }
            } else {
                showDanmakuItem(key, text, barrageConfig, null);
            }
        }
    }

    /**
     * Inserts label into the hint text and styles only the label. The prefix before it is seven
     * characters, six plus a newline, so the span runs from 7 to 7 plus the label length; "5秒钟",
     * three characters, is styled from 7 to 10. Changing the prefix means changing both offsets.
     */
    private void setHideHint(TextView hideHint, String label) {
        SpannableString spannableString = new SpannableString("隐藏之后将在\n" + label + "\n后自动重启显示弹幕！\n如果设置隐藏的时间太长，\n想提前显示弹幕效果,\n只能去软件设置里,\n关闭隐藏悬浮窗设置选项 \n才可正常恢复显示。");
        spannableString.setSpan(new TextAppearanceSpan(MyApp.getInstance(), R.style.normal_text)
                , 7, label.length() + 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        hideHint.setText(spannableString);
    }

    /**
     * Builds the timed hide dialog in code: a title, a hint naming the delay, a seconds, minutes
     * or hours choice, a 1 to 100 slider starting at 5, a long-press confirm and a cancel button.
     * Moving the slider or switching the unit rewrites the hint. The layout is created on the
     * application context and returned unattached; toggleDanmaku adds it with
     * createPopupLayoutParams and keeps it in hideView.
     */
    private View createHideDialogView() {
        int padding = SizeUtils.dp2px(20f);
        LinearLayout superLayout = new LinearLayout(MyApp.getInstance());
        superLayout.setPadding(padding, padding, padding, padding);
        superLayout.setBackgroundColor(0x33FF0000);
        superLayout.setOrientation(LinearLayout.VERTICAL);
        superLayout.setBackgroundResource(R.drawable.sp_frame);

        TextView titleView = new TextView(MyApp.getInstance());
        titleView.setText("临时隐藏悬浮窗");
        titleView.setTextSize(17);
        titleView.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        superLayout.addView(titleView);

        TextView hideHint = new TextView(MyApp.getInstance());
        hideHint.setTextSize(15);
        hideHint.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = padding / 2;
        hideHint.setLayoutParams(hintParams);
        superLayout.addView(hideHint);
        setHideHint(hideHint, "5秒钟");

        RadioGroup timeUnitGroup = new RadioGroup(MyApp.getInstance());
        timeUnitGroup.setOrientation(RadioGroup.HORIZONTAL);
        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        radioGroupParams.topMargin = padding / 2;
        timeUnitGroup.setLayoutParams(radioGroupParams);
        superLayout.addView(timeUnitGroup);

        RadioButton radioSecond = new RadioButton(MyApp.getInstance());
        radioSecond.setId(R.id.timer_second);
        radioSecond.setText("秒");
        radioSecond.setChecked(true);

        RadioGroup.LayoutParams radioSecondParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        radioSecondParams.weight = 1;
        timeUnitGroup.addView(radioSecond, radioSecondParams);

        RadioButton radioMinute = new RadioButton(MyApp.getInstance());
        radioMinute.setId(R.id.timer_minute);
        radioMinute.setText("分");

        RadioGroup.LayoutParams radioMinuteParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        radioMinuteParams.weight = 1;
        timeUnitGroup.addView(radioMinute, radioMinuteParams);

        RadioButton radioHour = new RadioButton(MyApp.getInstance());
        radioHour.setId(R.id.timer_hour);
        radioHour.setText("时");

        RadioGroup.LayoutParams radioHourParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        radioHourParams.weight = 1;
        timeUnitGroup.addView(radioHour, radioHourParams);

        DiscreteSeekBar discreteSeekBar = new DiscreteSeekBar(MyApp.getInstance());
        discreteSeekBar.setMin(1);
        discreteSeekBar.setMax(100);
        discreteSeekBar.setProgress(5);
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seekBarParams.topMargin = padding / 2;
        discreteSeekBar.setLayoutParams(seekBarParams);
        superLayout.addView(discreteSeekBar);

        // The hint reflects whichever unit is checked right now; seconds is the default case,
        // which also covers any unexpected id.
        discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                String message;
                switch (timeUnitGroup.getCheckedRadioButtonId()) {
                    case R.id.timer_hour:
                        message = value + "小时";
                        break;
                    case R.id.timer_minute:
                        message = value + "分钟";
                        break;
                    default:
                        message = value + "秒钟";
                }
                setHideHint(hideHint, message);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        TextView save = new TextView(MyApp.getInstance());
        save.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        saveParams.topMargin = padding / 2;
        save.setLayoutParams(saveParams);
        save.setText("长按确定");
        // A long press is needed to confirm. The slider value is converted to seconds, so 5
        // minutes becomes 300 and dismissRunnable runs after 300000 ms; the largest choice, 100
        // hours, is 360000000 ms, well inside int range. The window is hidden and the restore
        // scheduled only when a danmaku view exists, while the dialog is removed either way.
        save.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int value = discreteSeekBar.getProgress();
                String message;
                switch (timeUnitGroup.getCheckedRadioButtonId()) {
                    case R.id.timer_hour:
                        value *= 60 * 60;
                        message = "悬浮窗将在 " + discreteSeekBar.getProgress() + " 小时后自动重启";
                        break;
                    case R.id.timer_minute:
                        value *= 60;
                        message = "悬浮窗将在 " + discreteSeekBar.getProgress() + " 分钟后自动重启";
                        break;
                    default:
                        message = "悬浮窗将在 " + discreteSeekBar.getProgress() + " 秒后自动重启";
                        break;
                }
                ToastUtil.showLong(message);
                try {
                    if (danmakuView != null) {
                        windowManager.removeView(danmakuView);
                        danmakuHidden = true;
                        ToastUtil.showShort("弹幕已隐藏");
                        ThreadUtils.runOnUiThreadDelayed(dismissRunnable, (long) (value * 1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (hideView != null) {
                    windowManager.removeView(hideView);
                    hideView = null;
                }
                return true;
            }
        });
        save.setGravity(Gravity.CENTER);
        save.setTextColor(Color.WHITE);
        superLayout.addView(save);
        save.setBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.colorPrimaryDark));

        TextView cancel = new TextView(MyApp.getInstance());
        cancel.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = padding / 2;
        cancel.setLayoutParams(cancelParams);
        cancel.setText("取消");
        cancel.setGravity(Gravity.CENTER);
        // Cancel closes the dialog without touching danmakuHidden, so the danmaku window stays as
        // it was.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideView != null) {
                    windowManager.removeView(hideView);
                    hideView = null;
                }
            }
        });
        cancel.setTextColor(ContextCompat.getColor(MyApp.getInstance(), R.color.colorPrimaryDark));
        // Same hint update as the slider listener, but keyed on the newly checked id instead of
        // asking the group.
        timeUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String message;
                int value = discreteSeekBar.getProgress();
                switch (checkedId) {
                    case R.id.timer_hour:
                        message = value + "小时";
                        break;
                    case R.id.timer_minute:
                        message = value + "分钟";
                        break;
                    default:
                        message = value + "秒钟";
                }
                setHideHint(hideHint, message);
            }
        });
        superLayout.addView(cancel);

        return superLayout;
    }
}
