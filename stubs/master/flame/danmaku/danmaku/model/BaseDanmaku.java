// Stand-in for DanmakuFlameMaster's BaseDanmaku (master.flame.danmaku.danmaku.model): one barrage item and its measured size.
package master.flame.danmaku.danmaku.model;

import java.util.HashMap;
import java.util.Map;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_SCROLL_LR = 6;

    public CharSequence text;
    /** Text split over several lines; when set it is drawn instead of text. */
    public String[] lines;
    /** Free slot for a cache stuffer's own data. */
    public Object obj;
    public Object tag;
    public int textColor;
    /** Colour of the stroke or shadow the displayer's style draws; 0 draws none. */
    public int textShadowColor;
    public float textSize = -1;
    public int padding;
    /** Above 0: shown even when there is no free line for it. */
    public byte priority;
    public float paintWidth = -1;
    public float paintHeight = -1;
    public Duration duration;
    /** A live item is timed by its arrival, not by the time set on it. */
    public boolean isLive;
    public int requestFlags;

    private final int type;
    private long time;
    private Map<Integer, Object> tags;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration == null ? 0 : duration.value;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTag(int key, Object value) {
        if (tags == null) {
            tags = new HashMap<>();
        }
        tags.put(key, value);
    }

    public Object getTag(int key) {
        return tags == null ? null : tags.get(key);
    }

    public boolean isMeasured() {
        return paintWidth > -1 && paintHeight > -1;
    }
}
