/*
 * Exercises MainActivity as the launcher starts it. The tests cover bottom-navigation tabs and the
 * login gate on the personal tab, logging in through the start prompt, the update check at start,
 * an activation code taken from the clipboard on resume, and the watcher that re-enables
 * NotifyService. Each test keeps its controller in the field so tearDown can destroy it. tearDown
 * also restores the server's app version, which the update test raises. The public static helpers,
 * such as start, idle, grantPermissions, logInFromPrompt, popupTexts, alertDialog and clickText,
 * are shared with other test classes.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.utils.NotifyService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Set by each test that starts the app; null if a test never started one, which tearDown
     * allows for.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Runs any work still queued from the test before the activity is destroyed.
        idle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs after every test, even a failing one, so a raised version never reaches the next
        // test.
        standIn.server.setAppVersion("8.1.9");
    }

    /** Starts the app's launcher as Android does and runs what it posted. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the activity posted while starting, so its dialogs and first pages exist when
        // start returns.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a user grants on a device before the rules can work: the overlay and notification access. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted through ShadowSettings.
        ShadowSettings.setCanDrawOverlays(true);
        // NotifyService's flattened component name goes into enabled_notification_listeners, the
        // secure setting that lists enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyService.class).flattenToString());
    }

    /** Fills the login prompt the app shows and presses its button. */
    public static void logInFromPrompt(Dialog dialog, String account, String password) {
        ((TextView) dialog.findViewById(R.id.account_input)).setText(account);
        ((TextView) dialog.findViewById(R.id.pwd_input)).setText(password);
        ((android.widget.CheckBox) dialog.findViewById(R.id.agree_check_box)).setChecked(true);
        // The agreement box is checked first, so the click reaches the login itself. The idle
        // after it lets the response and its UI changes land.
        dialog.findViewById(R.id.login_btn).performClick();
        idle();
    }

    /** The text views of the popups the app has put over the activity. */
    public static List<String> popupTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Starts at 1: child 0 of the decor is skipped, and only views attached after it are
        // collected.
        for (int i = 1; i < decor.getChildCount(); i++) {
            collect(decor.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Any TextView, including subclasses such as buttons, adds its text. Its children are
        // never searched, since a TextView is not a ViewGroup.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Records the codes of the MsgEvents posted while registered. */
    public static class Events {
        /**
         * Codes in delivery order, duplicates kept, so a test can check that a code was posted at
         * all.
         */
        public final List<Integer> seen = new ArrayList<>();

        /**
         * With the default thread mode, the handler runs on the thread that posts, so codes are
         * recorded before the post returns.
         */
        @Subscribe
        public void on(MsgEvent event) {
            seen.add(event.getWhat());
        }
    }

    @Test
    public void tabsFollowTheMenuAndPersonalNeedsALogin() {
        controller = start();
        MainActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(0, pager.getCurrentItem());

        nav.setSelectedItemId(R.id.navigation_templet);
        idle();
        assertEquals(1, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.navigation_course);
        idle();
        assertEquals(2, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.navigation_personal);
        idle();
        // Without a login, choosing the personal tab leaves the pager on 2 and shows the login
        // toast.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());

        // Moving the pager to page 3 directly, bypassing the menu, while logged out sends it back
        // to 0 with home selected.
        pager.setCurrentItem(3, false);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
    }

    @Test
    public void loginFromThePromptStoresTheTokensAndTells201() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            controller = start();
            Dialog prompt = ShadowDialog.getLatestDialog();
            logInFromPrompt(prompt, "demo_user", "wrong_pass");
            // A wrong password leaves the token empty and the prompt open, so the same dialog can
            // be filled again.
            assertEquals("", MmkvStore.getString("token", ""));
            assertTrue(prompt.isShowing());

            logInFromPrompt(prompt, "demo_user", "demo_pass");
            assertFalse(MmkvStore.getString("token", "").isEmpty());
            assertFalse(MmkvStore.getString("REFRESH_TOKEN", "").isEmpty());
            assertEquals("演示用户", MmkvStore.getString("nickname", ""));
            // Read with a default of -1, so 0 shows that the login actually wrote vip rather than
            // leaving it unset.
            assertEquals(0L, MmkvStore.getLong("vip", -1L));
            // Code 201 must have been posted on the default EventBus after login.
            assertTrue(events.seen.contains(201));
            assertFalse(prompt.isShowing());

            BottomNavigationView nav = controller.get().findViewById(R.id.nav_view);
            nav.setSelectedItemId(R.id.navigation_personal);
            idle();
            // Once logged in, the personal tab is reachable and the pager moves to page 3.
            assertEquals(3, ((ViewPager2) controller.get().findViewById(R.id.view_pager)).getCurrentItem());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void updateCheckAtStartShowsTheDialogOnlyForANewerVersion() {
        controller = start();
        // With the server's version unchanged, no dialog titled "软件更新" is showing after start.
        assertNull(alertDialog("软件更新"));
        // The first activity is destroyed before the second start, so its dialogs are no longer
        // showing when alertDialog looks again.
        controller.pause().stop().destroy();

        standIn.server.setAppVersion("8.2.0");
        controller = start();
        AlertDialog dialog = alertDialog("软件更新");
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The positive button starts an activity whose data is the server URL followed by
        // "files/barrage.apk". It is recorded on the application's shadow rather than the
        // activity's.
        assertEquals(standIn.server.url() + "files/barrage.apk", opened.getDataString());
    }

    /** The showing AlertDialog with this title. */
    public static AlertDialog alertDialog(String title) {
        // getShownDialogs also returns dialogs since dismissed, so isShowing filters those out.
        // contentEquals compares the title as a CharSequence.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.contentEquals(
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void aCodeOnTheClipboardIsOfferedOnResumeAndARefusedCodeLeavesVipOff() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is put on the clipboard before start, so the activation dialog shows it
        // pre-filled when the activity resumes.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "barrage1234567890"));
        controller = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("barrage1234567890",
                ((TextView) dialog.findViewById(R.id.edt_code)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A refused code shows the invalid-code toast, leaves vip at 0 and leaves the clipboard
        // untouched.
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, MmkvStore.getLong("vip", 0L));
        assertEquals("barrage1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theListenerWatcherRebindsTheServiceAndAfterAMinuteAsksTheUserToToggleIt() throws Exception {
        grantPermissions();
        // MyApp.isLoaded is set to false before start; the watcher is exercised in that state.
        MyApp.isLoaded = false;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), NotifyService.class);
        controller = start();
        // await polls until the watcher has set NotifyService's component to enabled.
        await(() -> pm.getComponentEnabledSetting(service) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // a minute without the service connecting: the ticks counted so far stand for it
        Field ticks = MainActivity.class.getDeclaredField("tickCount");
        ticks.setAccessible(true);
        // getDeclaredField throws if MainActivity has no field named tickCount, so renaming it
        // breaks this test.
        ticks.setInt(controller.get(), 121);
        await(() -> popupTexts(controller.get()).contains("权限失效"));
        // Reset to the default state first, so the assertion after the click proves that the click
        // itself enabled the service again.
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        clickText(controller.get(), "关闭然后打开");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(service));
        // The same click also opens the system's notification listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** Clicks the popup view showing this text. */
    public static void clickText(Activity activity, String text) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // find searches from the last child back, so a popup added later wins over content with
        // the same text.
        View found = find(decor, text);
        assertNotNull(text, found);
        found.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly; a TextView with a longer text containing it is not
        // returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
