// Stand-in for DanmakuFlameMaster's DanmakuView (master.flame.danmaku.ui.widget): moves barrage items across on its own clock.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {

    /** An item and the line it was given when first shown. */
    private static class Item {
        final BaseDanmaku danmaku;
        float top;
        boolean placed;

        Item(BaseDanmaku danmaku) {
            this.danmaku = danmaku;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawHandler.Callback callback;
    private DanmakuContext context;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean drawingCache;
    private boolean hadItems;
    private long clockBase;
    private long resumedAt;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /** Takes the parser's items and the settings; tells the callback once ready. */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        context = config;
        for (BaseDanmaku danmaku : parser.getDanmakus().getCollection()) {
            addDanmaku(danmaku);
        }
        // The prepared callback runs here on the main thread. In the library it is called from the
        // DrawHandler's own worker thread.
        handler.post(() -> {
            if (context == null) {
                return;
            }
            prepared = true;
            if (callback != null) {
                callback.prepared();
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Starts the clock at 0. */
    public void start() {
        clockBase = 0;
        resumedAt = SystemClock.uptimeMillis();
        started = true;
        paused = false;
        postInvalidate();
    }

    public void pause() {
        if (started && !paused) {
            clockBase = getCurrentTime();
            paused = true;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void resume() {
        if (started && paused) {
            resumedAt = SystemClock.uptimeMillis();
            paused = false;
            postInvalidate();
        }
    }

    /** Milliseconds the view has run since start, not counting pauses. */
    public long getCurrentTime() {
        return started && !paused ? clockBase + SystemClock.uptimeMillis() - resumedAt : clockBase;
    }

    public int getViewHeight() {
        return getHeight();
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCache = enable;
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        if (danmaku.isLive) {
            danmaku.setTime(getCurrentTime());
        }
        synchronized (items) {
            if (context != null && context.isDuplicateMergingEnabled()) {
                for (Item item : items) {
                    if (TextUtils.equals(item.danmaku.text, danmaku.text)) {
                        return;
                    }
                }
            }
            items.add(new Item(danmaku));
        }
        postInvalidate();
    }

    /** Removes the items whose time has come; later ones stay queued. */
    public void clearDanmakusOnScreen() {
        long now = getCurrentTime();
        List<Item> gone = new ArrayList<>();
        synchronized (items) {
            for (Item item : items) {
                if (item.danmaku.getTime() <= now) {
                    gone.add(item);
                }
            }
            items.removeAll(gone);
        }
        releaseAll(gone);
        postInvalidate();
    }

    /** Stops the view and lets every item go. */
    public void release() {
        started = false;
        paused = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
        List<Item> gone;
        synchronized (items) {
            gone = new ArrayList<>(items);
            items.clear();
        }
        releaseAll(gone);
        context = null;
        postInvalidate();
    }

    private void releaseAll(List<Item> gone) {
        if (context == null) {
            return;
        }
        for (Item item : gone) {
            context.getCacheStuffer().releaseResource(item.danmaku);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (context == null || !started) {
            return;
        }
        long now = getCurrentTime();
        timer.update(now);
        if (callback != null) {
            callback.updateTimer(timer);
        }
        List<Item> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        BaseCacheStuffer stuffer = context.getCacheStuffer();
        AndroidDisplayer displayer = context.getDisplayer();
        List<Item> gone = new ArrayList<>();
        for (Item item : snapshot) {
            BaseDanmaku danmaku = item.danmaku;
            long elapsed = now - danmaku.getTime();
            if (elapsed < 0) {
                continue;
            }
            if (elapsed > danmaku.getDuration()) {
                gone.add(item);
                continue;
            }
            if (!context.isTypeVisible(danmaku.getType())) {
                continue;
            }
            if (!danmaku.isMeasured()) {
                stuffer.measure(danmaku, displayer.getPaint(danmaku), false);
                stuffer.prepare(danmaku, false);
            }
            if (!item.placed) {
                if (!place(item, snapshot, now)) {
                    gone.add(item);
                    continue;
                }
                item.placed = true;
                if (callback != null) {
                    callback.danmakuShown(danmaku);
                }
            }
            stuffer.drawDanmaku(danmaku, canvas, left(danmaku, now), item.top, false, displayer, drawingCache);
            hadItems = true;
        }
        boolean empty;
        synchronized (items) {
            items.removeAll(gone);
            empty = items.isEmpty();
        }
        releaseAll(gone);
        if (!empty && !paused) {
            postInvalidateOnAnimation();
        } else if (empty && hadItems) {
            hadItems = false;
            if (callback != null) {
                callback.drawingFinished();
            }
        }
    }

    /** Scrolling items cross the whole width over their duration; other types stand centred. */
    private float left(BaseDanmaku danmaku, long now) {
        float progress = (float) (now - danmaku.getTime()) / danmaku.getDuration();
        float distance = getWidth() + danmaku.paintWidth;
        switch (danmaku.getType()) {
            case BaseDanmaku.TYPE_SCROLL_RL:
                return getWidth() - progress * distance;
            case BaseDanmaku.TYPE_SCROLL_LR:
                return -danmaku.paintWidth + progress * distance;
            default:
                return (getWidth() - danmaku.paintWidth) / 2;
        }
    }

    /** An item still partly outside the edge it enters from blocks its line. */
    private boolean entering(Item item, long now) {
        float left = left(item.danmaku, now);
        return item.danmaku.getType() == BaseDanmaku.TYPE_SCROLL_LR ? left < 0
                : left + item.danmaku.paintWidth > getWidth();
    }

    /**
     * Gives the item the first line, from the top margin down, that no item of its type is still
     * entering, within the type's line limit and the view's height. Returns false when there is
     * none and the type must not overlap (unless the item has priority); otherwise it goes on top.
     */
    private boolean place(Item item, List<Item> all, long now) {
        BaseDanmaku danmaku = item.danmaku;
        int maxLines = context.getMaximumLines(danmaku.getType());
        float top = context.getDisplayer().getAllMarginTop();
        float y = top;
        for (int line = 0; maxLines <= 0 || line < maxLines; line++) {
            if (line > 0 && y + danmaku.paintHeight > getHeight()) {
                break;
            }
            Item blocker = null;
            for (Item other : all) {
                if (other != item && other.placed && other.danmaku.getType() == danmaku.getType()
                        && other.top < y + danmaku.paintHeight && y < other.top + other.danmaku.paintHeight
                        && entering(other, now)) {
                    blocker = other;
                    break;
                }
            }
            if (blocker == null) {
                item.top = y;
                return true;
            }
            y = blocker.top + blocker.danmaku.paintHeight;
        }
        if (context.isOverlappingPrevented(danmaku.getType()) && danmaku.priority <= 0) {
            return false;
        }
        item.top = top;
        return true;
    }
}
