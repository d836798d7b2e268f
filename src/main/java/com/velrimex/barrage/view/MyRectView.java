/*
 * Draws a stroke-only red rectangle, one density unit wide, just inside its own bounds. The view
 * stays clickable whether or not a listener is set.
 */
package com.velrimex.barrage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Box over one leaf node in NodeInspector: a thin outline across the view's bounds. It is
 * clickable, so a tap on the box reaches its click listener.
 */
public class MyRectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyRectView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        // Setting the stroke width to density makes it 1 dp, so the outline looks equally thin on
        // every screen.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke, so the whole line lies inside the view.
        float half = paint.getStrokeWidth() / 2;
        // On a 2x screen the stroke is 2 px, so the rectangle runs from 1 to width - 1.
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
    }
}
