/*
 * Drives MusicConfigActivity through its preference screen and checks that each change reaches
 * both MmkvStore and the floating MusicView held by the window manager, and that the app picker
 * opened from the screen saves its choice. Each screen is opened through open, which records its
 * controller so tearDown can take it down afterwards. The shared helpers of
 * EffectsConfigActivityTest and ImageListActivityTest set, click and pick values and read the
 * overlays. Every action is followed by idling the main looper, so posted UI work has run before
 * any assertion.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppExtra;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.MusicView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class MusicConfigActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Controllers of every screen a test opened, in opening order; tearDown walks this list so no
     * activity or its overlay lingers into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // The dispatcher is the app's singleton; the app is new for each test.
        ReflectionHelpers.setStaticField(ActionDispatcher.class, "instance", null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Running the lifecycle down lets each screen release what it added to the window
            // manager before the next test starts.
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, such as preference listeners and posted
        // layout, so assertions see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Fails if the intent targets another class, so a test passes only when the UI under test
        // really launches this screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its preference fragment
        // and overlay exist when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    static PreferenceFragmentCompat settings(androidx.fragment.app.FragmentActivity activity) {
        // The preference fragment is hosted in R.id.LyDefault; the cast fails if another fragment
        // type sits there.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.LyDefault);
    }

    static MusicView record() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first MusicView among the overlay views, or null when none is attached, as
        // after the record is switched off.
        for (View view : ImageListActivityTest.overlays(windowManager)) {
            if (view instanceof MusicView) return (MusicView) view;
        }
        return null;
    }

    static void clickRow(RecyclerView list, String text) {
        // Only rows the RecyclerView currently has laid out are searched, so the wanted row must
        // be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (has(row, text)) {
                row.performClick();
                idle();
                return;
            }
        }
        // Reached when no laid-out row contains the text.
        throw new AssertionError(text + " not listed");
    }

    private static boolean has(View view, String text) {
        // Matches only a TextView whose whole text equals the string; a partial match does not
        // count, and groups are searched depth first.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void recordSettingsGoToMmkvAndTheFloatingRecord() {
        MusicConfigActivity activity = open(MusicConfigActivity.class, ImageListActivityTest.fromMould(R.id.layout_btn1));
        PreferenceFragmentCompat settings = settings(activity);
        MusicView record = record();
        // The floating record is tagged with the package name of the screen that placed it.
        assertEquals(activity.getPackageName(), record.getTag());

        EffectsConfigActivityTest.set(settings, "recordSize", 120);
        EffectsConfigActivityTest.set(settings, "borderSize", 10);
        EffectsConfigActivityTest.set(settings, "recordAlpha", 102);
        assertEquals(120, MmkvStore.getInt("recordSize", 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) record.getLayoutParams();
        // The window holds the record plus a border on each side: with recordSize 120 and
        // borderSize 10 the width is dp2px(120) + 2 × dp2px(10).
        assertEquals(SizeUtils.dp2px(120) + 2 * SizeUtils.dp2px(10), params.width);
        // recordAlpha is stored on a 0 to 255 scale and applied as a fraction: 102 / 255 = 0.4.
        assertEquals(0.4f, params.alpha, 0.001f);

        EffectsConfigActivityTest.set(settings, "recordSpeed", 5);
        EffectsConfigActivityTest.set(settings, "recordRotate", 1);
        assertEquals("唱片旋转方向：逆时针", settings.findPreference("recordRotate").getTitle().toString());
        android.animation.ObjectAnimator spin = ReflectionHelpers.getField(record, "rotateAnimator");
        // A recordSpeed of 5 gives one full turn every 5000 ms.
        assertEquals(5000, spin.getDuration());
        EffectsConfigActivityTest.set(settings, "recordRotate", 2);
        // Value 2 leaves the record with no rotate animator, so it does not spin.
        assertNull(ReflectionHelpers.getField(record, "rotateAnimator"));

        EffectsConfigActivityTest.click(settings, "recordColor");
        EffectsConfigActivityTest.pickColor(activity, "FF3F51B5");
        // The picked hex string is stored as the ARGB int, alpha byte included.
        assertEquals(0xFF3F51B5, MmkvStore.getInt("recordColor", 0));

        // The player's start and stop ids swap when its play state reads the wrong way round.
        MmkvStore.putString("mooStartId", "com.moo:id/play");
        MmkvStore.putString("mooStopId", "com.moo:id/pause");
        EffectsConfigActivityTest.click(settings, "keyMooCon");
        assertEquals("com.moo:id/pause", MmkvStore.getString("mooStartId", ""));
        assertEquals("com.moo:id/play", MmkvStore.getString("mooStopId", ""));

        EffectsConfigActivityTest.click(settings, "keyReset");
        // Reset restores the defaults: size 70, black colour and a top offset of half the screen
        // height.
        assertEquals(70, MmkvStore.getInt("recordSize", 0));
        assertEquals(Color.BLACK, MmkvStore.getInt("recordColor", 0));
        assertEquals(MyApp.screenHeight / 2, MmkvStore.getInt("lastTop", 0));
        // After reset the window follows the defaults: a 70 dp record with a 7 dp border on each
        // side.
        assertEquals(SizeUtils.dp2px(70) + 2 * SizeUtils.dp2px(7), record.getLayoutParams().width);

        EffectsConfigActivityTest.click(settings, "keyMusicStatus");
        assertFalse(MmkvStore.getBoolean("keyMusicStatus", true));
        // The record is released (the screen then shows its preview record again).
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        assertFalse(ImageListActivityTest.overlays(windowManager).contains(record));
        // Cover and lyric options need the record, so they are disabled while it is off.
        assertFalse(settings.findPreference("keyCoverStatus").isEnabled());
        assertFalse(settings.findPreference("keyLyricStatus").isEnabled());
    }

    @Test
    public void theAppsTheRecordShowsForArePickedInSelectApp() {
        // The player gets a fixed label so its row can be found by that text in the picker.
        ApplicationInfo player = new ApplicationInfo();
        player.packageName = "com.netease.cloudmusic";
        player.nonLocalizedLabel = "网易云音乐";
        PackageInfo info = new PackageInfo();
        info.packageName = player.packageName;
        info.applicationInfo = player;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Usage access granted: the system reports usage for the last minute.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // The entry runs from 30 s to 1 s ago, inside the daily interval, so the picker sees
        // recent usage for the player.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(player.packageName).setFirstTimeStamp(now - 30_000).setLastTimeStamp(now - 1000).build());

        MusicConfigActivity activity = open(MusicConfigActivity.class, ImageListActivityTest.fromMould(R.id.layout_btn1));
        EffectsConfigActivityTest.click(settings(activity), "recordShowList");
        // The picker is built from the intent the settings screen started; open also checks that
        // it targets SelectAppActivity.
        SelectAppActivity apps = open(SelectAppActivity.class, shadowOf(activity).getNextStartedActivity());
        // Tapping the row only marks the app; the choice is saved when bt_select is pressed.
        clickRow(apps.findViewById(R.id.rv_apps), "网易云音乐");
        apps.findViewById(R.id.bt_select).performClick();
        idle();

        // The selection is stored as AppExtra JSON under the preference's own key; null here means
        // nothing was saved.
        AppExtra chosen = JSON.parseObject(MmkvStore.getString("recordShowList", null), AppExtra.class);
        assertNotNull(chosen);
        assertEquals(1, chosen.getAppList().size());
        assertEquals("com.netease.cloudmusic", chosen.getAppList().get(0).getPackageName());
        // Confirming the selection finishes the picker.
        assertTrue(apps.isFinishing());
    }
}
