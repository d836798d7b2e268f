/*
 * Exercises the quick-settings tile MyTitleService against the barrage overlay. The first test
 * toggles twice and checks the tile's label, its state and the toast. The second turns on the
 * "dismiss" setting, so a click opens a confirmation overlay instead; the test long-presses its
 * confirm text and then advances the main looper until the barrage returns with a notification.
 * Both tests drain the main looper after each click, because the tile's effects are queued there.
 */
package com.velrimex.barrage.utils;

import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrimex.barrage.StandInRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import accessibility.MmkvStore;
import master.flame.danmaku.ui.widget.DanmakuView;

@RunWith(RobolectricTestRunner.class)
public class MyTitleServiceTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() throws Exception {
        MusicNotificationHandlerTest.resetSingletons();
    }

    @Test
    public void tileTogglesTheBarrageWithItsLabelAndState() {
        MyTitleService service = Robolectric.buildService(MyTitleService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        // 隐藏弹幕 means "hide barrage": while the barrage is shown, the label offers the next action
        // and the state is active.
        assertEquals("隐藏弹幕", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        service.onClick();
        // The toggle's work is queued on the main looper, so it is drained before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("显示弹幕", tile.getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("弹幕已隐藏", ShadowToast.getTextOfLatestToast());

        service.onClick();
        ShadowLooper.idleMainLooper();
        assertEquals("隐藏弹幕", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // Showing the barrage again adds a DanmakuView as the first overlay.
        assertTrue(overlays().get(0) instanceof DanmakuView);
    }

    @Test
    public void withTimedHidingTheTileHidesTheBarrageForTheChosenSeconds() {
        MmkvStore.putBoolean("dismiss", true);
        // The barrage is shown first, so it is overlay 0 and the dialog that the click opens is
        // overlay 1.
        ActionDispatcher.getInstance().showDanmaku();
        MyTitleService service = Robolectric.buildService(MyTitleService.class).create().get();
        service.onClick();
        ViewGroup dialog = (ViewGroup) overlays().get(1);
        for (int i = 0; i < dialog.getChildCount(); i++) {
            View child = dialog.getChildAt(i);
            // The confirm control is found by its text 长按确定 ("long-press to confirm"), and it is
            // triggered with a long click.
            if (child instanceof TextView && "长按确定".contentEquals(((TextView) child).getText())) child.performLongClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(ActionDispatcher.getInstance().isDanmakuHidden());
        // Confirming removes both the barrage and the dialog.
        assertTrue(overlays().isEmpty());

        // No duration is picked in the dialog, so five seconds of looper time must cover the one
        // it starts with.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ActionDispatcher.getInstance().isDanmakuHidden());
        assertTrue(overlays().get(0) instanceof DanmakuView);
        // The restore is reported in the first posted notification.
        assertEquals("弹幕显示已恢复，若没弹幕，重启软件设置！", shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
