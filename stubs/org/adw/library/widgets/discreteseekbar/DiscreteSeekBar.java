// Stand-in for DiscreteSeekBar (org.adw.library.widgets.discreteseekbar): a seek bar over whole values from min to max.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int min = 0;
    private int max = 100;
    private int value = 0;
    private int trackColor = 0xFFB0B0B0;
    private int scrubberColor = 0xFF3F51B5;
    private boolean dragging;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        // Layouts give the range with the platform's android:max and android:min (ids ascending, as required).
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        // The library takes its range and starting value from its own dsb_min, dsb_max and
        // dsb_value attributes. This stub reads android:max and android:min instead and always
        // starts at min.
        max = a.getInt(0, max);
        min = Math.min(a.getInt(1, min), max);
        value = min;
        a.recycle();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        setValue(value, false);
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        setValue(value, false);
    }

    public void setProgress(int progress) {
        setValue(progress, false);
    }

    public int getProgress() {
        return value;
    }

    public void setTrackColor(int color) {
        trackColor = color;
        invalidate();
    }

    public void setScrubberColor(int color) {
        scrubberColor = color;
        invalidate();
    }

    private void setValue(int newValue, boolean fromUser) {
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue == value) {
            return;
        }
        value = newValue;
        if (listener != null) {
            listener.onProgressChanged(this, value, fromUser);
        }
        invalidate();
    }

    private float thumbRadius() {
        return 8 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius() * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Only the track, the filled part and the thumb are drawn. The library also pops up a bubble
     * above the thumb that shows the value while dragging, which this stub never shows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = max == min ? left : left + (right - left) * (value - min) / (max - min);
        paint.setStrokeWidth(2 * density);
        paint.setColor(trackColor);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(scrubberColor);
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, dragging ? thumbRadius() * 1.5f : thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                valueAt(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    valueAt(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void valueAt(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        float fraction = right <= left ? 0 : Math.max(0, Math.min(1, (x - left) / (right - left)));
        setValue(min + Math.round(fraction * (max - min)), true);
    }
}
