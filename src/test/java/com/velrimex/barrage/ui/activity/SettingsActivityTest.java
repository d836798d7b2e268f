/*
 * Opens SettingsActivity as Home's header does and checks each preference: switches write their
 * MmkvStore keys, entries start the matching system settings screen or app screen, tutorial
 * entries open pages built on the server's URL, and an unpaid user is turned away from auto
 * backup. openSettings stores the MainActivity controller in main, which tearDown takes down, so
 * every test must call openSettings first.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.MainActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.MainActivityTest.grantPermissions;
import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static com.velrimex.barrage.ui.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.utils.NotifyService;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Runs pending main-looper work before the screen is destroyed.
        idle();
        main.pause().stop().destroy();
    }

    /** Opens the settings as Home's header does and returns its preference screen. */
    private PreferenceFragmentCompat openSettings() {
        // Permissions are granted first so MainActivity starts without stopping to ask for them.
        grantPermissions();
        main = start();
        main.get().findViewById(R.id.iv_setup).performClick();
        // Settings is built from the intent the header click started, so its extras match the
        // app's own launch.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // The preference screen is hosted in R.id.settings.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String nextAction() {
        return shadowOf(app()).getNextStartedActivity().getAction();
    }

    @Test
    public void eachPreferenceStoresItsSettingOrOpensItsSystemScreen() {
        PreferenceFragmentCompat screen = openSettings();
        // Drains services started while opening, so the next read returns only what the service
        // switch starts.
        while (shadowOf(app()).getNextStartedService() != null) {
        }

        screen.findPreference("hide").performClick();
        assertTrue(MmkvStore.getBoolean("KEY_HIDE_TASK", false));
        screen.findPreference("service").performClick();
        assertFalse(MmkvStore.getBoolean("SERVICE_KEY", true));
        // Toggling the service switch also records a start of NotifyService.
        assertEquals(NotifyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        screen.findPreference("dismiss").performClick();
        assertTrue(MmkvStore.getBoolean("dismiss", false));

        // Drains started activities so each nextAction below reads only what the click before it
        // started.
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        screen.findPreference("barrage").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextAction());
        screen.findPreference("rule").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextAction());
        screen.findPreference("clearNotify").performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextAction());
        screen.findPreference("auto").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction());
        screen.findPreference("white").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextAction());
        screen.findPreference("window").performClick();
        // The window entry opens an app screen rather than a system one.
        assertEquals(WindowSizeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        screen.findPreference("upload").performClick();
        idle();
        // The upload entry confirms with a toast.
        assertEquals("开始上传，等待三秒再退出...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialsOpenThePagesTheServerLooksUp() {
        PreferenceFragmentCompat screen = openSettings();
        // Drains started activities so the next reads belong to the tutorial clicks.
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        screen.findPreference("question").performClick();
        // The page address is the server URL followed by pages/ and the entry's name.
        assertEquals(standIn.server.url() + "pages/question", shadowOf(app()).getNextStartedActivity().getDataString());
        screen.findPreference("video").performClick();
        assertEquals(standIn.server.url() + "pages/video", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoBackupIsRefusedToAnUnpaidUserAndOffersTheMembership() {
        PreferenceFragmentCompat screen = openSettings();
        TwoStatePreference autoBackup = screen.findPreference("autoBackup");
        autoBackup.performClick();
        // The click is refused: the switch stays off and false is stored.
        assertFalse(autoBackup.isChecked());
        assertFalse(MmkvStore.getBoolean("autoBackup", true));

        // Confirming the refusal dialog leads to the membership screen.
        clickText(screen.getActivity(), "确定");
        assertEquals(VipActivity.class.getName(), shadowOf(screen.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
