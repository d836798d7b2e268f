/*
 * Fills its bounds white and then draws light grey squares of cellSize on alternate cells,
 * shifting each row by one cell to form a checkerboard.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Checkerboard of white and light grey cells, drawn behind a colour preview so its transparency
 * shows.
 */
public class PreviewDrawable extends Drawable {
    private final int cellSize;
    private final Paint paint = new Paint();

    public PreviewDrawable(int cellSize) {
        // With at least 1, the loops below always advance.
        this.cellSize = Math.max(1, cellSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // The clip trims edge cells that would reach past the bounds.
        canvas.clipRect(bounds);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.LTGRAY);
        for (int top = bounds.top, row = 0; top < bounds.bottom; top += cellSize, row++) {
            // Odd rows start one cell to the right, which makes the checker pattern.
            for (int left = bounds.left + (row % 2) * cellSize; left < bounds.right; left += 2 * cellSize) {
                canvas.drawRect(left, top, left + cellSize, top + cellSize, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the grey cells use paint; drawColor ignores it, so the white stays opaque. That is
        // why getOpacity can report OPAQUE.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
