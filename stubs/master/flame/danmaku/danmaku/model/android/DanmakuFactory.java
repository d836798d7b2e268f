// Stand-in for DanmakuFlameMaster's DanmakuFactory: makes items with the scroll duration the context asks for.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;

public class DanmakuFactory {
    /** Time an item takes to cross the view at scroll speed factor 1. */
    public static final long BASE_DURATION = 3800;
    /** The longest stay an item may be given. */
    public long MAX_DANMAKU_DURATION = BASE_DURATION;
    private long scrollDuration = BASE_DURATION;

    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        BaseDanmaku danmaku = new BaseDanmaku(type);
        danmaku.duration = new Duration(scrollDuration);
        return danmaku;
    }

    void updateDurationFactor(float factor) {
        scrollDuration = (long) (BASE_DURATION * factor);
        MAX_DANMAKU_DURATION = Math.max(BASE_DURATION, scrollDuration);
    }
}
