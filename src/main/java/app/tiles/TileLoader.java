package app.tiles;

import android.graphics.Rect;

public interface TileLoader {
    /**
     * Takes the effect's config as JSON; an empty value selects the defaults.
     */
    void setConfig(String configJson);

    void play(Rect bounds, String tileKey);

    void release();
}
