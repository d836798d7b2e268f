// Stand-in for DanmakuFlameMaster's DrawHandler (master.flame.danmaku.controller): here only its Callback, which DanmakuView calls.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public final class DrawHandler {
    private DrawHandler() {
    }

    public interface Callback {
        /** The view has loaded its parser's items and may be started. */
        void prepared();

        /** Called on every frame with the view's clock. */
        void updateTimer(DanmakuTimer timer);

        /** An item has been given its place and is drawn for the first time. */
        void danmakuShown(BaseDanmaku danmaku);

        /** The last item on screen has gone and none is waiting. */
        void drawingFinished();
    }
}
