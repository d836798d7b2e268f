// Stand-in for DanmakuFlameMaster's DanmakuContext: the settings a DanmakuView lays out and draws its items by.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    private final AndroidDisplayer displayer = new AndroidDisplayer();
    private final Set<Integer> hiddenTypes = new HashSet<>();
    private BaseCacheStuffer cacheStuffer = new SimpleTextCacheStuffer();
    private boolean duplicateMerging;
    private Map<Integer, Integer> maxLines;
    private Map<Integer, Boolean> preventOverlap;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public AndroidDisplayer getDisplayer() {
        return displayer;
    }

    public BaseCacheStuffer getCacheStuffer() {
        return cacheStuffer;
    }

    /** When on, an item whose text is already on screen is not added again. */
    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMerging = enabled;
        return this;
    }

    public boolean isDuplicateMergingEnabled() {
        return duplicateMerging;
    }

    /** Scroll items made by the factory take BASE_DURATION times this factor to cross. */
    public DanmakuContext setScrollSpeedFactor(float factor) {
        mDanmakuFactory.updateDurationFactor(factor);
        return this;
    }

    public DanmakuContext setDanmakuBold(boolean bold) {
        displayer.setFakeBoldText(bold);
        return this;
    }

    public DanmakuContext setR2LDanmakuVisibility(boolean visible) {
        return setTypeVisible(1, visible);
    }

    public DanmakuContext setFBDanmakuVisibility(boolean visible) {
        return setTypeVisible(4, visible);
    }

    public DanmakuContext setFTDanmakuVisibility(boolean visible) {
        return setTypeVisible(5, visible);
    }

    public DanmakuContext setL2RDanmakuVisibility(boolean visible) {
        return setTypeVisible(6, visible);
    }

    public DanmakuContext setSpecialDanmakuVisibility(boolean visible) {
        return setTypeVisible(7, visible);
    }

    private DanmakuContext setTypeVisible(int type, boolean visible) {
        if (visible) {
            hiddenTypes.remove(type);
        } else {
            hiddenTypes.add(type);
        }
        return this;
    }

    public boolean isTypeVisible(int type) {
        return !hiddenTypes.contains(type);
    }

    /** Lines each item type may use, by type; null or a missing type means no limit. */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLinesPair) {
        maxLines = maxLinesPair;
        return this;
    }

    public int getMaximumLines(int type) {
        Integer lines = maxLines == null ? null : maxLines.get(type);
        return lines == null ? 0 : lines;
    }

    /** Types whose items are dropped, rather than drawn over others, when no line is free. */
    public DanmakuContext preventOverlapping(Map<Integer, Boolean> preventPairs) {
        preventOverlap = preventPairs;
        return this;
    }

    public boolean isOverlappingPrevented(int type) {
        return preventOverlap != null && Boolean.TRUE.equals(preventOverlap.get(type));
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer cacheStuffer, BaseCacheStuffer.Proxy proxy) {
        this.cacheStuffer = cacheStuffer;
        cacheStuffer.setProxy(proxy);
        return this;
    }

    /** Space left free above the first line. */
    public DanmakuContext setMarginTop(int marginTop) {
        displayer.setAllMarginTop(marginTop);
        return this;
    }

    /** Style 1 draws a shadow of radius values[0], style 2 a stroke of width values[0]; others plain text. */
    public DanmakuContext setDanmakuStyle(int style, float... values) {
        // Only values[0] is kept. So style 3 (projection), which the library draws as an offset
        // shadow using an x offset, a y offset and an alpha taken from the values, is drawn as
        // plain text in this stub.
        displayer.setDanmakuStyle(style, values.length > 0 ? values[0] : 0);
        return this;
    }
}
