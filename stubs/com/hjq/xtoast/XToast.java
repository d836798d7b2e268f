// Stand-in for XToast (com.hjq.xtoast): a floating window that holds one view until it is cancelled.
package com.hjq.xtoast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class XToast {
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private View view;
    private boolean showing;

    public XToast(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.packageName = context.getPackageName();
    }

    public XToast setView(View view) {
        this.view = view;
        return this;
    }

    public View getView() {
        return view;
    }

    public XToast setWidth(int width) {
        params.width = width;
        update();
        return this;
    }

    public XToast setGravity(int gravity) {
        params.gravity = gravity;
        update();
        return this;
    }

    public XToast setWindowType(int type) {
        params.type = type;
        update();
        return this;
    }

    public XToast setWindowParams(WindowManager.LayoutParams params) {
        this.params = params;
        update();
        return this;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    /** Lets the user move the window by dragging its view. */
    public XToast setDraggable() {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int gravity = Gravity.getAbsoluteGravity(params.gravity, v.getLayoutDirection());
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;
                        // Offsets count from the edge the gravity names, so they grow the other way at right/bottom.
                        params.x += (int) ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? -dx : dx);
                        params.y += (int) ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? -dy : dy);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        update();
                        break;
                }
                return false;
            }
        });
        return this;
    }

    public XToast show() {
        runOnMain(() -> {
            if (showing) {
                windowManager.updateViewLayout(view, params);
            } else {
                windowManager.addView(view, params);
                showing = true;
            }
        });
        return this;
    }

    /** Applies changed window params to the shown window. */
    public void update() {
        runOnMain(() -> {
            if (showing) {
                windowManager.updateViewLayout(view, params);
            }
        });
    }

    public void cancel() {
        runOnMain(() -> {
            if (showing) {
                showing = false;
                windowManager.removeViewImmediate(view);
            }
        });
    }

    /** Drops whatever this toast still has queued on the main thread. */
    public void removeCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    public void recycle() {
        if (!showing && view != null) {
            view.setOnTouchListener(null);
            view = null;
        }
    }

    public XToast setText(int viewId, CharSequence text) {
        ((TextView) view.findViewById(viewId)).setText(text);
        return this;
    }

    public XToast setVisibility(int viewId, int visibility) {
        view.findViewById(viewId).setVisibility(visibility);
        return this;
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }
}
