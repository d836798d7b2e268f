package app.tiles;

import android.graphics.Rect;

public interface TileLoader {
    /**
     * Takes the same key that was passed to load.
     */
    void cancel(String tileKey);

    void load(Rect tileBounds, String tileKey);

    void release();
}
