/*
 * Drives the bubble-style config editor under Robolectric. Each test opens the editor from the
 * config list, which it reaches through the rule editor. It then moves seek bars, switches and the
 * colour picker, draws the timed preview onto a shadow canvas, saves under a name, and checks the
 * stored BarrageConfig row and the shared MMKV settings. setUp routes RxJava computation work to
 * the shared clock, so the preview adds items only when a test advances it. tearDown closes every
 * screen the helpers opened. bar and drawPreview are reused by the icon-style test.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.addConfig;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.click;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.clickLink;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.clock;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.configList;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.next;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.popupView;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.ruleEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import accessibility.MmkvStore;

import io.reactivex.plugins.RxJavaPlugins;
import master.flame.danmaku.ui.widget.DanmakuView;

@RunWith(RobolectricTestRunner.class)
public class AddConfigActivityTest {
    /**
     * Applied once for the whole class, so whatever it prepares is shared by all three tests
     * rather than rebuilt for each one.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Every computation scheduler becomes the shared clock, so the preview's one-second
        // additions happen only when clock.advanceTimeBy is called, and the canvas checks see a
        // fixed number of items.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // Finishes the screens and popups opened through the BarrageConfigActivityTest helpers so
        // the next test does not find them still attached.
        BarrageConfigActivityTest.closeAll();
    }

    /**
     * The checks straight after each call expect the editor's progress listener to run on
     * setProgress just as it would on a drag.
     */
    static void bar(android.app.Activity screen, int id, int value) {
        ((DiscreteSeekBar) screen.findViewById(id)).setProgress(value);
    }

    /** Draws the preview without its drawing cache, so the text calls reach the canvas. */
    static ShadowCanvas drawPreview(DanmakuView preview) {
        // With the cache on, text would be rendered into cached bitmaps and the shadow would
        // record no drawText events to inspect.
        preview.enableDanmakuDrawingCache(false);
        // Height is clamped to at least 1 because createBitmap rejects a zero size: an unlaid-out
        // height of 0 gives a 1-pixel-tall bitmap, while the width is used as is.
        Canvas canvas = new Canvas(Bitmap.createBitmap(preview.getWidth(), Math.max(1, preview.getHeight()), Bitmap.Config.ARGB_8888));
        preview.draw(canvas);
        // The shadow records drawText calls in order, so event 0 is the first text drawn.
        return shadowOf(canvas);
    }

    @Test
    public void addsABubbleConfigFromTheRuleEditorLink() {
        // Index 0 in the add menu is the bubble style; the other tests use 1 for icon style and 2
        // for stroke.
        BarrageConfigActivity list = configList(ruleEditor());
        AddConfigActivity editor = addConfig(list, 0, AddConfigActivity.class);

        // Each bar gets a distinct value so every saved column below can be matched to its own
        // control.
        bar(editor, R.id.sb_alpha, 200);
        bar(editor, R.id.sb_text_size, 20);
        bar(editor, R.id.sb_left_padding, 10);
        bar(editor, R.id.sb_top_padding, 12);
        bar(editor, R.id.sb_right_padding, 14);
        bar(editor, R.id.sb_bottom_padding, 16);
        bar(editor, R.id.sb_duration, 35);
        // Each switch toggles once from its starting state; the saved row later shows direction 1
        // and randomPos 1.
        click(editor.findViewById(R.id.sw_direction));
        click(editor.findViewById(R.id.sw_random));
        // Opens the colour popup; the mode switch exposes the hex field, and the typed FF336699 is
        // read as the ARGB int 0xFF336699 on confirm.
        click(editor.findViewById(R.id.btn_change_color));
        click(popupView(editor, R.id.tvModeSwitch));
        ((EditText) popupView(editor, R.id.etHexColor)).setText("FF336699");
        click(popupView(editor, R.id.tvConfirm));

        // The preview adds an item every second, measured and drawn by BarrageDisplayer: the text
        // starts at the config's left padding, reversed for the left-to-right direction.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        // After exactly one second the preview holds one item, so drawn event 0 is its text.
        ShadowCanvas.TextHistoryEvent text = drawPreview(editor.findViewById(R.id.danmaku_view)).getDrawnTextEvent(0);
        assertEquals(StringUtils.reverse("通知标题：通知内容，预览效果"), text.text);
        // x equals the left padding of 10 set above, even with the text reversed.
        assertEquals(10f, text.x, 0f);
        assertEquals(0xFF336699, text.paint.getColor());

        // Save first asks for a name in a popup, and the editor finishes only after that name is
        // confirmed.
        click(editor.findViewById(R.id.btn_save));
        ((EditText) popupView(editor, R.id.inputField)).setText("蓝字气泡");
        click(popupView(editor, R.id.confirmButton));

        assertTrue(editor.isFinishing());
        // The new config is expected first in getAllConfigs.
        BarrageConfig saved = MyApp.getDatabase().barrageDao().getAllConfigs().get(0);
        assertEquals("蓝字气泡", saved.getName());
        // Style type 0 marks the bubble editor; the icon-style editor stores 1.
        assertEquals(0, (int) saved.getStyleType());
        assertEquals(200, saved.getAlpha());
        assertEquals(20, saved.getTextSize());
        assertEquals(10, saved.getLeftPadding());
        assertEquals(12, saved.getTopPadding());
        assertEquals(14, saved.getRightPadding());
        assertEquals(16, saved.getBottomPadding());
        assertEquals(35, (int) saved.getDuration());
        assertEquals(1, (int) saved.getDirection());
        assertEquals(1, (int) saved.getRandomPos());
        assertEquals(0xFF336699, saved.getColor());
        // The list screen that launched the editor now shows two rows, so it refreshed after the
        // save without being reopened.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_config)).getAdapter().getItemCount());
    }

    @Test
    public void sharedSettingsAreStoredReadBackByTheOtherEditorsAndReset() {
        BarrageConfigActivity list = configList(ruleEditor());
        AddConfigActivity editor = addConfig(list, 0, AddConfigActivity.class);
        // Touching a band bar shows the band over the screen until the finger lifts.
        DiscreteSeekBar top = editor.findViewById(R.id.sb_area_top);
        // A bare ACTION_DOWN at (0, 0) is enough to show the band overlay, which bandShown finds
        // among the window manager's views.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(bandShown());
        // Progress changes between the down and up events, as during a drag, so the top edge
        // becomes 30 while the band is shown.
        top.setProgress(30);
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(bandShown());
        // Bottom must stay at least 10 below top: 35 is pushed back to 40.
        bar(editor, R.id.sb_area_bottom, 35);
        assertEquals(40, ((DiscreteSeekBar) editor.findViewById(R.id.sb_area_bottom)).getProgress());
        bar(editor, R.id.sb_max_length, 25);
        bar(editor, R.id.sb_max_lines, 3);
        // No save happens in this test, so these values reach MMKV as soon as each bar changes.
        assertEquals(30, MmkvStore.getInt("BARRAGE_AREA_TOP", 0));
        assertEquals(40, MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 0));
        assertEquals(25, MmkvStore.getInt("BARRAGE_MAX_LENGTH", 0));
        assertEquals(3, MmkvStore.getInt("BARRAGE_MAX_LINES", 0));

        // Hidden in apps: 124 to the app picker, its 126 answer stored.
        shadowOf((UsageStatsManager) editor.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.chat").setFirstTimeStamp(System.currentTimeMillis() - 1000)
                        .setLastTimeStamp(System.currentTimeMillis()).build());
        // The usage record above and this installed package share one package name, so the picker
        // can list the app under the label set here.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "聊天";
        shadowOf(editor.getPackageManager()).installPackage(chat);
        // clickLink taps the span with this text inside waveView, which starts the app picker.
        clickLink(editor.findViewById(R.id.waveView), "哪些应用");
        SelectAppActivity apps = next(editor, SelectAppActivity.class);
        RecyclerView rows = apps.findViewById(R.id.rv_apps);
        // The row is found by package name rather than position, so any other apps in the picker's
        // list do not affect which one is chosen.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (((AppInfo) ((BaseQuickAdapter<?, ?>) rows.getAdapter()).getItem(i)).getPackageName().equals(chat.packageName)) {
                click(BarrageConfigActivityTest.row(rows, i));
            }
        }
        // Confirming returns the selection to the editor, which stores it and rewrites the
        // sentence with the app's label.
        click(apps.findViewById(R.id.bt_select));
        assertTrue(MmkvStore.getBoolean("BARRAGE_APP_FROM", false));
        // The app list is stored as a JSON array of AppInfo; only the first entry's package is
        // checked.
        assertEquals("com.example.chat", JSON.parseArray(MmkvStore.getString("BARRAGE_APP_LIST", ""), AppInfo.class).get(0).getPackageName());
        assertEquals("当处于 聊天 的界面时，不显示弹幕通知", ((TextView) editor.findViewById(R.id.waveView)).getText().toString());

        // Another editor reads them back; its reset restores the defaults.
        editor.onBackPressed();
        AddStrokeActivity stroke = addConfig(list, 2, AddStrokeActivity.class);
        // The stroke editor shows the same four values and sentence, so they come from the shared
        // store and not from a config row.
        assertEquals(30, ((DiscreteSeekBar) stroke.findViewById(R.id.sb_area_top)).getProgress());
        assertEquals(40, ((DiscreteSeekBar) stroke.findViewById(R.id.sb_area_bottom)).getProgress());
        assertEquals(25, ((DiscreteSeekBar) stroke.findViewById(R.id.sb_max_length)).getProgress());
        assertEquals(3, ((DiscreteSeekBar) stroke.findViewById(R.id.sb_max_lines)).getProgress());
        assertEquals("当处于 聊天 的界面时，不显示弹幕通知", ((TextView) stroke.findViewById(R.id.waveView)).getText().toString());
        // Reset writes the defaults 5, 70, 40 and 2 and an empty app list back to MMKV, and the
        // bars follow.
        click(stroke.findViewById(R.id.bt_reset_common));
        assertEquals(5, MmkvStore.getInt("BARRAGE_AREA_TOP", 0));
        assertEquals(70, MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 0));
        assertEquals(40, MmkvStore.getInt("BARRAGE_MAX_LENGTH", 0));
        assertEquals(2, MmkvStore.getInt("BARRAGE_MAX_LINES", 0));
        // The default of null would fail this check if the key were removed rather than set to an
        // empty string.
        assertEquals("", MmkvStore.getString("BARRAGE_APP_LIST", null));
        assertEquals(5, ((DiscreteSeekBar) stroke.findViewById(R.id.sb_area_top)).getProgress());
        // With no app chosen, the sentence falls back to its link text.
        assertEquals("当处于 哪些应用 的界面时，不显示弹幕通知", ((TextView) stroke.findViewById(R.id.waveView)).getText().toString());
    }

    @Test
    public void previewsTitleAndContentOnTwoLinesInTheLeftToRightDirection() {
        // Compose type 2 makes the preview lay the title and the content out on separate lines.
        AddConfigActivity editor = addConfig(configList(ruleEditor()), 0, AddConfigActivity.class);
        bar(editor, R.id.sb_compose_type, 2);
        click(editor.findViewById(R.id.sw_direction));
        DiscreteSeekBar padding = editor.findViewById(R.id.sb_left_padding);
        padding.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // No clock advance follows, so the item drawn below comes from this down-and-up touch on
        // the padding bar.
        padding.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        ShadowCanvas drawn = drawPreview(editor.findViewById(R.id.danmaku_view));
        // The title is drawn first and not reversed, unlike the single-line left-to-right preview
        // in the first test.
        assertEquals("通知标题", drawn.getDrawnTextEvent(0).text);
        // startsWith leaves room for anything the displayer adds after the content.
        assertTrue(drawn.getDrawnTextEvent(1).text.startsWith("通知内容，预览效果"));
    }

    private static boolean bandShown() {
        // Scans every view held by the shadow window manager and matches the band overlay by its
        // exact label text.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("此区域为弹幕显示的区域")) {
                return true;
            }
        }
        return false;
    }
}
