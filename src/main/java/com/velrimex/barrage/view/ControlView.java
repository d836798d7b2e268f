/*
 * A floating overlay bubble, placed through a WindowManager, that draws a round icon inside a
 * colored circle and turns touches into actions. onTouchEvent drives a small state field. A quick
 * tap fires the notification's stored PendingIntent, and a long still press enlarges the bubble so
 * it can be dragged and its spot saved. A vertical swipe either opens the source app in a windowed
 * launch or removes the bubble. setContentIntent must supply the intent and package before those
 * actions do anything. setDismissTime schedules removal through dismissRunnable, which the other
 * removal paths cancel before removing the view.
 */
package com.velrimex.barrage.view;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.WindowBean;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Method;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

public class ControlView extends View {

    private Bitmap iconBitmap;
    private WindowManager windowManager;
    /**
     * Posted by setDismissTime. When it fires it removes the bubble and swallows any exception,
     * such as one raised when the view was already removed.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (windowManager != null)
                    windowManager.removeView(ControlView.this);
            } catch (Exception ignored) {
            }
        }
    };
    private long downTime;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PendingIntent contentIntent;
    private float lastY;
    private float lastX;
    private float downY;
    private float downX;
    /**
     * Touch state: 0 after a down, 1 once the bubble is being opened, removed or animated back, 2
     * after a move that was not a swipe, 5 after a long press. Moves neither reposition nor swipe
     * while it is 1, and ACTION_UP resets it to 0.
     */
    private int state;
    /**
     * Holds the bubble's size, colors and saved position. onDraw falls back to
     * BarrageHelper.defaultWindowBean() when it is null.
     */
    private WindowBean windowBean;
    /**
     * Package of the notification behind this bubble. setContentIntent sets it and
     * launchAppInWindow reads it.
     */
    private String packageName;

    public ControlView(Context context, WindowBean windowBean, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        this.windowBean = windowBean;
    }

    /**
     * Handles a downward swipe by launching the app windowed, cancelling auto-dismiss, firing the
     * intent and removing the bubble. removeView comes after send(), so a cancelled intent shows a
     * toast and leaves the bubble on screen.
     */
    private void openAndRemove() {
        state = 1;
        try {
            launchAppInWindow();
            removeCallbacks(dismissRunnable);
            contentIntent.send();
            windowManager.removeView(this);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            ToastUtil.showShort("跳转失败！");
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }


    /**
     * Sends before removing, so a CanceledException keeps the bubble and its auto-dismiss timer.
     * It does nothing when no intent was supplied.
     */
    private void sendContentIntent() {
        if (contentIntent != null) {
            try {
                contentIntent.send();
                removeCallbacks(dismissRunnable);
                windowManager.removeView(this);
            } catch (PendingIntent.CanceledException e) {
                ToastUtil.showToastQuietly("跳转失败！");
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
        }
    }

    /**
     * Counts as a tap only if released within 150 ms of down and within SizeUtils.dp2px(5) of the down point
     * on both axes.
     */
    private void handleTap(MotionEvent event) {
        if (System.currentTimeMillis() - downTime < 150) {//点击行为
            // Raw screen coordinates are compared because the window itself moves during the
            // gesture, which would shift view-relative coordinates.
            if (Math.abs(event.getRawX() - downX) < SizeUtils.dp2px(5) && Math.abs(event.getRawY() - downY) < SizeUtils.dp2px(5)) {
                sendContentIntent();
            }
        }
    }

    /**
     * Persists the view's current x/y in the bean as JSON. It goes under PORTRAIT_BARRAGE when
     * ScreenUtils.isPortrait() is true and under LANDSCAPE_BARRAGE otherwise, so each key keeps its own position.
     */
    private void savePosition() {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        try {
            windowBean.setLeft(layoutParams.x);
            windowBean.setTop(layoutParams.y);
            if (ScreenUtils.isPortrait())
                MmkvStore.putString("PORTRAIT_BARRAGE", JSONObject.toJSONString(windowBean));
            else
                MmkvStore.putString("LANDSCAPE_BARRAGE", JSONObject.toJSONString(windowBean));
            // Pushes the params back so the window reflects the dropped position. Any failure
            // here, such as a detached view, is only printed.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Slides the bubble from where it is back to the position stored in windowBean over 300 ms.
     * The value runs from 1 to 0 and x = beanLeft + dx * value, so a bubble at x 400 with beanLeft
     * 100 has dx 300 and moves from 400 to 100. The interpolator makes it start slowly and speed
     * up.
     */
    private void animateToBean() {
        state = 1;
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        final int beanLeft = (int) windowBean.getLeft();
        final int beanTop = (int) windowBean.getTop();
        final int dx = layoutParams.x - beanLeft;
        final int dy = layoutParams.y - beanTop;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                layoutParams.x = (int) (beanLeft + (dx * value));
                layoutParams.y = (int) (beanTop + (dy * value));
                try {
                    windowManager.updateViewLayout(ControlView.this, layoutParams);
                } catch (IllegalArgumentException ignored) {
                    ignored.printStackTrace();
                }
            }

        });
        valueAnimator.start();
    }

    /**
     * Starts the notification's app from its launcher intent with a windowing mode and stored
     * bounds. It returns at once without a package or below Android N. The windowing setters are
     * reached by reflection because they are not part of the public SDK. A missing method or any
     * other failure is reported and shown as a toast instead of launching.
     */
    private void launchAppInWindow() {
        if (TextUtils.isEmpty(packageName)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Context context = MyApp.getInstance();
                PackageManager pm = context.getPackageManager();
                // 获取目标应用的启动Intent
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    // NEW_TASK is required because startActivity is called on the application
                    // context rather than an activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // 创建ActivityOptions用于设置窗口属性
                    ActivityOptions options = ActivityOptions.makeBasic();
                    // 设置小窗模式和窗口位置
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  // Android 9+
                        Method mSetMode = ActivityOptions.class.getMethod("setLaunchWindowingMode", int.class);
                        mSetMode.invoke(options, 5);
                    } else {    // Android 7-8/ Android 7.x
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            Method mSetMode = ActivityOptions.class.getMethod("setLaunchStackId", int.class);
                            mSetMode.invoke(options, 2);
                        }
                    }
                    // Bounds are read from stored JSON chosen by ScreenUtils.isPortrait(). A width of 0 or less
                    // leaves the bounds unset. For example, left 0, top 100, width 500 and height
                    // 800 give Rect(0, 100, 500, 900).
                    if (ScreenUtils.isPortrait()) {
                        JSONObject portraitWindow = JSONObject.parseObject(MmkvStore.getString("portraitWindow", BarrageHelper.defaultPopupRectJson()));
                        if (portraitWindow.getIntValue("width") > 0)
                            options.setLaunchBounds(new Rect(portraitWindow.getIntValue("left"), portraitWindow.getIntValue("top"), portraitWindow.getIntValue("left") + portraitWindow.getIntValue("width"), portraitWindow.getIntValue("top") + portraitWindow.getIntValue("height")));
                    } else {
                        JSONObject landscapeWindow = JSONObject.parseObject(MmkvStore.getString("landscapeWindow", BarrageHelper.defaultTopRectJson()));
                        if (landscapeWindow.getIntValue("width") > 0)
                            options.setLaunchBounds(new Rect(landscapeWindow.getIntValue("left"), landscapeWindow.getIntValue("top"), landscapeWindow.getIntValue("left") + landscapeWindow.getIntValue("width"), landscapeWindow.getIntValue("top") + landscapeWindow.getIntValue("height")));
                    }
                    // Passing the options bundle is what applies the windowing mode and launch
                    // bounds.
                    MyApp.getInstance().startActivity(launchIntent, options.toBundle());
                }
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                ToastUtil.showToastQuietly("打开小窗失败！");
            }
        }
    }

    /**
     * Handles an upward swipe: it removes the bubble without opening anything.
     */
    private void dismissView() {
        state = 1;
        try {
            removeCallbacks(dismissRunnable);
            windowManager.removeView(this);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Masks the bitmap to the ellipse inscribed in its bounds. The oval is painted first, then
     * SRC_IN keeps source pixels only where the oval is opaque, so a 100x60 input gives a 100x60
     * oval. Each call allocates a new bitmap.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        //新建一个空的bitmap，用来存放圆形的bitmap
        Bitmap emptyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //创建一个新的画布
        Canvas canvas = new Canvas(emptyBitmap);
        //创建画笔
        Paint paint = new Paint();
        //创建一个和原图一样大的矩形
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //转换为浮点矩形
        final RectF rectF = new RectF(rect);

        //抗锯齿
        paint.setAntiAlias(true);
        //绘制一个透明的背景
        canvas.drawARGB(0, 0, 0, 0);
        //设置画笔颜色为灰色
        paint.setColor(0xFF424242);
        //在这个画布上绘制一个和上面矩形大小一样的椭圆
        canvas.drawOval(rectF, paint);

        // This must follow the oval draw, since SRC_IN needs the oval as its destination alpha.
        // That is what keeps the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //drawBitmap，就是用来画原始图片的
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return emptyBitmap;
    }

    /**
     * Keeps the bubble up by dropping any scheduled auto-dismiss.
     */
    public void cancelDismiss() {
        removeCallbacks(dismissRunnable);
    }

    /**
     * Draws a border circle of diameter borderSize, with half the view width used for both center
     * coordinates. The circular icon is then scaled to iconSize and centered inside that circle.
     * For borderSize 60, iconSize 40 and a 200 px icon, the scale is 0.2 and the icon shifts 10 px
     * on each axis.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (windowBean == null)
            windowBean = BarrageHelper.defaultWindowBean();
        // A stored border color of 1000000 selects ColorUtils.getRandomColor(false) instead of the stored value.
        if (windowBean.getBorderColor() == 1000000)
            borderPaint.setColor(ColorUtils.getRandomColor(false));
        else
            borderPaint.setColor(windowBean.getBorderColor());
        // Wipes the canvas to fully transparent before each frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Decodes the default icon when none was set or the given one was recycled.
        if (iconBitmap == null || iconBitmap.isRecycled())
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.window_bean_icon);
        float borderRadius = (float) getWidth() / 2;
        canvas.drawCircle(borderRadius, borderRadius, windowBean.getBorderSize() / 2, borderPaint);
        float scale = windowBean.getIconSize() / (float) iconBitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        float offset = windowBean.getBorderSize() - windowBean.getIconSize();
        if (offset > 0) {
            offset = offset / 2;
            matrix.postTranslate(offset, offset);
        }
        canvas.drawBitmap(toCircleBitmap(iconBitmap), matrix, borderPaint);
    }

    /**
     * Always returns true so the bubble receives the whole gesture, from down through up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press resets state and records where and when it began. lastX and lastY
                // then follow each event so moves apply as deltas.
                state = 0;
                downTime = System.currentTimeMillis();
                lastX = downX = event.getRawX();
                lastY = downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (state != 1) {
                    final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                    // Moves the window by the delta since the previous event. For example, raw x
                    // going from 300 to 312 adds 12 to layoutParams.x.
                    layoutParams.x += event.getRawX() - lastX;
                    layoutParams.y += event.getRawY() - lastY;
                    windowManager.updateViewLayout(this, layoutParams);
                    // More than 600 ms after down, while still within SizeUtils.dp2px(5) of the down point,
                    // the view enters drag state 5 once. It vibrates for 200 ms and grows to 1.2x.
                    if (state != 5 && System.currentTimeMillis() - downTime > 600 && Math.abs(event.getRawX() - downX) < SizeUtils.dp2px(5) && Math.abs(event.getRawY() - downY) < SizeUtils.dp2px(5)) {
                        state = 5;
                        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                        setScaleX(1.2f);
                        setScaleY(1.2f);
                    }
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                // From state 0 or 2, a move more than SizeUtils.dp2px(30) down and within SizeUtils.dp2px(15) sideways
                // opens the app. The same distance upward removes the view. Anything else marks
                // state 2.
                if (state == 0 || state == 2) { //射击模式
                    // Distances are measured from the down point, not from the previous event. On
                    // a density-3 screen dp2px(30) is 90 px, so ending 100 px lower and 10 px
                    // sideways opens the app.
                    if (lastY - downY > SizeUtils.dp2px(30) && Math.abs(lastX - downX) < SizeUtils.dp2px(15)) {//打开
                        openAndRemove();
                    } else if (lastY - downY < (-SizeUtils.dp2px(30)) && Math.abs(lastX - downX) < SizeUtils.dp2px(15)) {//删除
                        dismissView();
                    } else {
                        state = 2;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A free move makes the bubble slide back to its saved spot. handleTap still runs,
                // and any short, nearly still gesture that produced a move event ends up here, so
                // it can still count as a tap.
                if (state == 2) { //射击模式
                    animateToBean();
                    handleTap(event);
                } else if (state == 5) { //拖动模式
                    setScaleX(1);
                    setScaleY(1);
                    savePosition();
                } else if (state == 0) {
                    handleTap(event);
                }
                state = 0;
                break;
        }
        return true;
    }

    /**
     * Takes the package and the notification's contentIntent. A null notification replaces the
     * package but keeps any earlier intent.
     */
    public void setContentIntent(StatusBarNotification sbn) {
        if (sbn != null) {
            packageName = sbn.getPackageName();
            if (sbn.getNotification() != null)
                this.contentIntent = sbn.getNotification().contentIntent;
        }
    }

    /**
     * Restarts the auto-dismiss countdown at time milliseconds from now, replacing any earlier
     * schedule.
     */
    public void setDismissTime(int time) {
        removeCallbacks(dismissRunnable);
        postDelayed(dismissRunnable, time);
    }


    /**
     * Null falls back to the bundled default icon. invalidate() triggers onDraw, which builds the
     * circular copy again.
     */
    public void setIconBitmap(Bitmap iconBitmap) {
        if (iconBitmap == null)
            this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.window_bean_icon);
        else
            this.iconBitmap = iconBitmap;
        invalidate();
    }
}
