// Stand-in for DanmakuFlameMaster's DanmakuTimer (master.flame.danmaku.danmaku.model): the barrage view's clock.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;

    /** Moves the clock to curr and returns how far it moved. */
    public long update(long curr) {
        long elapsed = curr - currMillisecond;
        currMillisecond = curr;
        return elapsed;
    }
}
