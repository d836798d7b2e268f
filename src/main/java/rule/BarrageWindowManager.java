/*
 * Contract for a wallpaper layer: applyRule shows a rule's media, and release frees it.
 */
package rule;

import com.velrimex.barrage.bean.RuleConfig;

/**
 * A wallpaper layer view (MyImageView, MyTextureView) that WallpaperWindow adds as an overlay.
 */
public interface BarrageWindowManager {
    /**
     * Shows the rule's media (eventClass path) with its WallpaperBean settings (eventExtra).
     */
    void applyRule(RuleConfig config);

    void release();
}
