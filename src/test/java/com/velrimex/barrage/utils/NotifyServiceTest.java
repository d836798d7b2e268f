/*
 * Checks that NotifyService goes into the foreground in create(), using id 0x1234 and a
 * notification in channel "1" that it registers itself. Each later start re-reads the
 * "SERVICE_KEY" setting to decide whether to stop or resume foreground mode.
 */
package com.velrimex.barrage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velrimex.barrage.StandInRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Test
    public void runsInTheForegroundUntilTheServiceSettingIsTurnedOff() {
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        assertEquals(0x1234, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("1", notification.getChannelId());
        assertEquals("全局弹幕通知", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel already exists here, so creating the service must also have created it.
        assertEquals("弹幕通知", manager.getNotificationChannel("1").getName().toString());

        // SettingsActivity stores the switch, then starts the service again
        MmkvStore.putBoolean("SERVICE_KEY", false);
        service.onStartCommand(new Intent(service, NotifyService.class), 0, 2);
        // With the setting off, a start drops foreground mode.
        assertTrue(shadowOf(service).isForegroundStopped());
        MmkvStore.putBoolean("SERVICE_KEY", true);
        service.onStartCommand(new Intent(service, NotifyService.class), 0, 3);
        // With the setting back on, a start brings the service back to the foreground, so each
        // start acts on the current setting.
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
