/*
 * Shows a round, optionally spinning record in a floating window that the caller adds through the
 * given WindowManager, drawing a border ring, a disc and a circle-cropped cover sized from
 * MmkvStore settings. onTouchEvent runs a touchMode state machine: an ordinary drag moves the
 * window but animateToSavedPosition pulls it back on release, right, down and up swipes run their
 * callbacks, a left swipe asks ActionDispatcher to remove the view, and only a drag after a long
 * press moves it for good, with snapToEdge saving lastLeft and lastTop. getLayoutParams must hold
 * WindowManager.LayoutParams before touches or applyLayoutSettings.
 */
package com.velrimex.barrage.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.MusicFunc;
import com.velrimex.barrage.utils.ActionDispatcher;

import accessibility.MmkvStore;

public class MusicView extends View {
    /**
     * Both values are in pixels, converted from the dp values stored under recordSize and
     * borderSize; the window side is recordSize + 2 * borderSize, so 70 dp and 7 dp give 84 dp.
     */
    private int recordSize = SizeUtils.dp2px(MmkvStore.getInt("recordSize", 70));//歌曲唱片尺寸
    private int borderSize = SizeUtils.dp2px(MmkvStore.getInt("borderSize", 7));//边框大小
    private WindowManager windowManager;
    // 记录上次触摸位置
    private float lastRawX, lastRawY;
    private float downRawX, downRawY;//记录按下触摸位置
    private int touchMode;//按下：0，已触发手势（回位中）：1，滑动中：2，长按拖动：5
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap cover;//歌曲封面

    private ObjectAnimator rotateAnimator;//唱片转动动画

    public MusicView(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        updateRotation();
    }

    /**
     * Time of the last ACTION_DOWN: a release under 150 ms later can be a click, and a move over
     * 600 ms later can be a long press.
     */
    private long downTime;

    /**
     * Counts as a click only if released within 150 ms of the down and within SizeUtils.dp2px(5) of the down
     * point on both axes. A throwing callback is caught so touch handling continues.
     */
    private void runClickFunc(MotionEvent event) {
        if ((System.currentTimeMillis() - downTime) < 150 && Math.abs(event.getRawX() - downRawX) < SizeUtils.dp2px(5) && Math.abs(event.getRawY() - downRawY) < SizeUtils.dp2px(5) && clickFunc != null) {
            try {
                clickFunc.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slides the window from its current spot to the saved lastLeft and lastTop in 300 ms. The
     * animator runs from 1 to 0 and each frame sets saved + delta * percent: with x 400 and
     * lastLeft 0, percent 0.5 gives 200 and 0 lands on 0. Setting touchMode to 1 first stops
     * ACTION_MOVE from dragging against the animation until ACTION_UP resets it.
     */
    private void animateToSavedPosition() {
        this.touchMode = 1;

        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) MusicView.this.getLayoutParams();

        final int lastLeft = MmkvStore.getInt("lastLeft", 0);
        final int lastTop = MmkvStore.getInt("lastTop", (ScreenUtils.isPortrait() ? MyApp.screenHeight : MyApp.screenWidth) / 2);

        final int deltaX = layoutParams.x - lastLeft;
        final int deltaY = layoutParams.y - lastTop;

        final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                layoutParams.x = (int) (lastLeft + deltaX * percent);
                layoutParams.y = (int) (lastTop + deltaY * percent);
                // updateViewLayout throws IllegalArgumentException once the view is no longer
                // attached to the window manager; that frame is then skipped.
                try {
                    windowManager.updateViewLayout(MusicView.this, layoutParams);
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });
        animator.start();
    }

    /**
     * Ends a long-press drag. With recordAuto on, the default, x slides in 300 ms to 0 or to the
     * right edge depending on whether the left x is past half the screen width, and the target x
     * and current y are saved at once, before the slide ends. The right-edge x is width minus the
     * window side: 1080 px wide with a 252 px window gives 828. With recordAuto off the current
     * spot is saved as it is.
     */
    private void snapToEdge() {
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        if (MmkvStore.getBoolean("recordAuto", true)) {
            int screenWidth = ScreenUtils.isPortrait() ? MyApp.screenWidth : MyApp.screenHeight;
            int startX = layoutParams.x;
            final ValueAnimator animator;
            if (startX > screenWidth / 2) { // 靠近右边
                animator = ValueAnimator.ofInt(startX, screenWidth - recordSize - borderSize * 2);
                MmkvStore.putInt("lastTop", layoutParams.y);
                MmkvStore.putInt("lastLeft", screenWidth - recordSize - borderSize * 2);
            } else { // 靠近左边
                animator = ValueAnimator.ofInt(startX, 0);
                MmkvStore.putInt("lastTop", layoutParams.y);
                MmkvStore.putInt("lastLeft", 0);
            }
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.x = (Integer) animation.getAnimatedValue();
                    try {
                        windowManager.updateViewLayout(MusicView.this, layoutParams);
                    } catch (IllegalArgumentException exception) {
                        exception.printStackTrace();
                    }
                }
            });
            animator.start();
        } else {
            MmkvStore.putInt("lastTop", layoutParams.y);
            MmkvStore.putInt("lastLeft", layoutParams.x);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap that keeps only the input's pixels inside its inscribed oval:
     * the oval is drawn opaque, then SRC_IN draws the bitmap only where that oval has alpha. A
     * non-square input yields an ellipse, and onDraw builds a fresh one on each draw.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public void recycleCover() {
        if (cover != null) {
            cover.recycle();
            cover = null;
        }
    }

    /**
     * The previous cover is recycled, so the caller must not use it after handing over a new one;
     * null is accepted and brings back the white default circle.
     */
    public void setCover(Bitmap cover) {
        if (this.cover != null && !this.cover.isRecycled()) {
            this.cover.recycle();
            this.cover = null;
        }
        this.cover = cover;
        invalidate();
    }

    /**
     * Pauses or resumes the spin and keeps its angle. Does nothing when no animator exists, which
     * is when rotation is off, and only resumes a paused animator or pauses a running one.
     */
    public void setPlaying(boolean playing) {
        if (rotateAnimator == null){
            return;
        }
        if (playing) {
            if (rotateAnimator.isPaused()) {
                rotateAnimator.resume();
            }
        } else {
            if (rotateAnimator.isRunning()) {
                rotateAnimator.pause();
            }
        }
    }

    /**
     * Rebuilds the spin from recordRotate: 0 turns clockwise from 0 to 360 degrees, 1 turns back
     * from 360 to 0, and any other value leaves no animator, with the view staying at its current
     * angle. One turn takes recordSpeed seconds, default 20, and repeats forever. The new animator
     * starts at once, so an earlier paused state is not kept.
     */
    public void updateRotation() {
        int rotation = MmkvStore.getInt("recordRotate", 0);
        if (rotation == 0) {
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
            rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.setDuration(MmkvStore.getInt("recordSpeed", 20) * 1000);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.start();
        } else if (rotation == 1) {
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
            rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", 360f, 0f);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.setDuration(MmkvStore.getInt("recordSpeed", 20) * 1000);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.start();
        } else {
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
                rotateAnimator = null;
            }
        }
    }

    /**
     * Re-reads size, ring width and opacity and resizes the window to a square of recordSize + 2 *
     * borderSize. recordAlpha runs 0 to 255 and maps to a window alpha of 0 to 1, so the default
     * 250 gives about 0.98. The view must already be attached, since its
     * WindowManager.LayoutParams are cast and pushed.
     */
    public void applyLayoutSettings() {
        recordSize = SizeUtils.dp2px(MmkvStore.getInt("recordSize", 70));
        borderSize = SizeUtils.dp2px(MmkvStore.getInt("borderSize", 7));
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        layoutParams.alpha = MmkvStore.getInt("recordAlpha", 250) / 255.0f;
        layoutParams.width = layoutParams.height = recordSize + borderSize * 2;
        invalidate();
        windowManager.updateViewLayout(MusicView.this, getLayoutParams());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final float centerX = recordSize / 2.0f + borderSize;
        final float centerY = recordSize / 2.0f + borderSize;

        paint.setColor(MmkvStore.getInt("borderColor", 0x54FAFAFA));//唱片边框颜色
        canvas.drawCircle(centerX, centerY, centerX, paint);

        float coverSize = MmkvStore.getInt("coverSize", 80) / 100.0f;
        // At 100 percent or more the cover or the default circle hides the disc, so the disc is
        // skipped.
        if (coverSize < 1) {
            paint.setColor(MmkvStore.getInt("recordColor", 0xFF000000));//唱片颜色
            canvas.drawCircle(centerX, centerY, recordSize / 2.0f, paint);
        }
        if (cover != null && !cover.isRecycled()) {
            // The scale comes from the cover's width and is used on both axes: recordSize 210 px,
            // coverSize 0.8 and a 300 px wide cover give 0.56, so the cover is drawn 168 px wide
            // and shifted by borderSize + 21 px to sit centred.
            final float coverScale = (recordSize * coverSize) / cover.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(coverScale, coverScale);
            matrix.postTranslate(borderSize + (recordSize - recordSize * coverSize) / 2.0f, borderSize + (recordSize - recordSize * coverSize) / 2.0f);
            canvas.drawBitmap(toCircleBitmap(cover), matrix, null);
        } else {
            //绘制默认封面
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, recordSize / 2.0f * (MmkvStore.getInt("coverSize", 80) / 100.0f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = downRawX = event.getRawX();
                lastRawY = downRawY = event.getRawY();
                touchMode = 0;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode != 1) {//手势未触发，跟随手指移动
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
                    layoutParams.x += (event.getRawX() - lastRawX);
                    layoutParams.y += (event.getRawY() - lastRawY);
                    windowManager.updateViewLayout(this, layoutParams);
                    // Long press: held over 600 ms while staying within SizeUtils.dp2px(5) of the down
                    // point. This switches to mode 5, vibrates and enlarges the view. It triggers
                    // at most once per touch.
                    if (touchMode != 5 && (System.currentTimeMillis() - downTime) > 600 && Math.abs(event.getRawX() - downRawX) < SizeUtils.dp2px(5) && Math.abs(event.getRawY() - downRawY) < SizeUtils.dp2px(5)) {
                        touchMode = 5;
                        ((Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(200);
                        setScaleX(1.2f);
                        setScaleY(1.2f);
                    }
                }
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Swipe checks run only in modes 0 and 2, so after a long press the window can be
                // dragged anywhere without firing callbacks.
                if (touchMode == 0 || touchMode == 2) {
                    // A move of more than SizeUtils.dp2px(10) to the left with under
                    // SizeUtils.dp2px(15) of vertical drift asks ActionDispatcher to remove the
                    // view stored under this view's tag.
                    if (lastRawX - downRawX < -SizeUtils.dp2px(10) && Math.abs(downRawY - lastRawY) < SizeUtils.dp2px(15)) {
                        touchMode = 1;
                        ActionDispatcher.getInstance().removeMusicView((String) getTag());
                    }
                    // Right, down and up swipes need more than SizeUtils.dp2px(30) along the axis and less
                    // than SizeUtils.dp2px(15) across it. animateToSavedPosition sets mode 1, so each
                    // callback fires at most once per touch.
                    if (lastRawX - downRawX > SizeUtils.dp2px(30) && Math.abs(downRawY - lastRawY) < SizeUtils.dp2px(15)) {
                        if (rightFunc != null) {
                            try {
                                rightFunc.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        animateToSavedPosition();
                    } else if (lastRawY - downRawY > SizeUtils.dp2px(30) && Math.abs(lastRawX - downRawX) < SizeUtils.dp2px(15)) {
                        if (bottomFunc != null) {
                            try {
                                bottomFunc.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        animateToSavedPosition();
                    } else if (lastRawY - downRawY < -SizeUtils.dp2px(30) && Math.abs(lastRawX - downRawX) < SizeUtils.dp2px(15)) {
                        if (topFunc != null) {
                            try {
                                topFunc.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        animateToSavedPosition();
                    } else {
                        touchMode = 2;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag without a long press goes back to the saved spot and can still count as a
                // click if it was short and small. Mode 5 undoes the 1.2x scale and lets
                // snapToEdge save the new spot; mode 0 means no move came, so only the click test
                // runs; mode 1 needs nothing.
                if (touchMode == 2) {
                    animateToSavedPosition();
                    runClickFunc(event);
                } else if (touchMode == 5) {
                    //还原大小
                    this.setScaleX(1f);
                    this.setScaleY(1f);
                    snapToEdge();
                } else if (touchMode == 0) {
                    runClickFunc(event);
                }
                touchMode = 0;
                break;
        }
        return true;
    }

    public void setRightFunc(MusicFunc rightFunc) {
        this.rightFunc = rightFunc;
    }

    public void setBottomFunc(MusicFunc bottomFunc) {
        this.bottomFunc = bottomFunc;
    }

    public void setTopFunc(MusicFunc topFunc) {
        this.topFunc = topFunc;
    }

    public void setClickFunc(MusicFunc clickFunc) {
        this.clickFunc = clickFunc;
    }

    /**
     * Each callback is optional; a null one is skipped, yet a swipe still sends the window back.
     */
    private MusicFunc rightFunc;
    private MusicFunc topFunc;

    private MusicFunc clickFunc;
    private MusicFunc bottomFunc;
}
