/*
 * Quick Settings tile that shows and toggles whether danmaku are hidden, taking that state from
 * ActionDispatcher. A hidden state maps to STATE_INACTIVE and a visible one to STATE_ACTIVE, each
 * with its own label.
 */
package com.velrimex.barrage.utils;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MyTitleService extends TileService {

    @Override
    public void onClick() {
        super.onClick();
        try {
            // The returned flag is treated as "hidden": true gives the inactive state.
            boolean disable = ActionDispatcher.getInstance().toggleDanmaku();
            Tile tile = getQsTile();
            // getQsTile can return null, and the tile is then left untouched.
            if (tile == null) return;
            if (disable) {
                tile.setState(Tile.STATE_INACTIVE);
                tile.setLabel("显示弹幕");
            } else {
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("隐藏弹幕");
            }
            // State and label changes only appear once updateTile is called.
            tile.updateTile();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        try {
            // Resyncs each time the tile starts listening, so a change made elsewhere shows when
            // the panel opens.
            boolean disable = ActionDispatcher.getInstance().isDanmakuHidden();
            Tile tile = getQsTile();
            if (tile == null) return;
            if (disable) {
                tile.setState(Tile.STATE_INACTIVE);
                tile.setLabel("显示弹幕");
            } else {
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("隐藏弹幕");
            }
            tile.updateTile();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
    }
}
