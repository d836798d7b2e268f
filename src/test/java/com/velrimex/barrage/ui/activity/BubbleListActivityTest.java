/*
 * Tests the bubble picker opened from the bubble config editor. setUp logs in over HTTP to the
 * rule's server, stores the token, grants storage permission and opens the editor through the
 * config list. The computation scheduler runs on the shared clock, io work on one worker thread,
 * and main-thread work posts back to the main looper. settle drains all three in turns after each
 * step. The tests cover a listed bubble download, a picked nine-patch file with its padding, and
 * refusal of a member-only bubble.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.addConfig;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.click;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.clock;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.configList;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.next;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.row;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.ruleEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.BarrageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import accessibility.MmkvStore;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class BubbleListActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * One thread, so an empty task submitted after earlier ones completes only when they have.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in setUp; every test starts from this editor.
     */
    private AddConfigActivity editor;

    /**
     * Glide's blocking download refuses the main thread, so here the io work runs on a worker and
     * its results come back through the main looper, as on a device.
     */
    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // io work runs on the worker instead of the test thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(worker));
        // Keeps the default main-thread scheduler, so results are posted to the main looper and
        // need idling.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        // A password-grant request to the server's oauth/token; the token is read from
        // data.access_token.
        String answer = new OkHttpClient().newCall(new Request.Builder().url(standIn.server.url() + "oauth/token")
                .post(new FormBody.Builder().add("grant_type", "password").add("username", "demo_user")
                        .add("password", "demo_pass").build()).build()).execute().body().string();
        // The token is stored under "token" before any screen asks for bubbles.
        MmkvStore.putString("token", JSON.parseObject(answer).getJSONObject("data").getString("access_token"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Style row 0 leads to AddConfigActivity.
        editor = addConfig(configList(ruleEditor()), 0, AddConfigActivity.class);
    }

    @After
    public void tearDown() {
        BarrageConfigActivityTest.closeAll();
        // Afterwards io and main-thread work run on the calling thread again, so later tests never
        // post to the stopped worker.
        worker.shutdown();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    private BubbleListActivity bubbles() throws Exception {
        click(editor.findViewById(R.id.btn_change_bubble));
        BubbleListActivity list = next(editor, BubbleListActivity.class);
        settle();
        return list;
    }

    /** Lets the worker, the list's 500 ms delays and the main looper run until all is done. */
    private void settle() throws Exception {
        // Four rounds, each waiting for the worker, advancing 500 ms and idling the looper. A
        // chain of worker, delay and main steps can hop back and forth up to four times.
        for (int i = 0; i < 4; i++) {
            worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Saves the edited config under a name and reads its row back. */
    private BarrageConfig savedConfig() {
        click(editor.findViewById(R.id.btn_save));
        ((EditText) BarrageConfigActivityTest.popupView(editor, R.id.inputField)).setText("气泡");
        click(BarrageConfigActivityTest.popupView(editor, R.id.confirmButton));
        return MyApp.getDatabase().barrageDao().getAllConfigs().get(0);
    }

    @Test
    public void downloadsABubbleAndTheEditorTakesItsPadding() throws Exception {
        BubbleListActivity list = bubbles();
        RecyclerView rows = list.findViewById(R.id.rv_bubbles);
        // The server lists four bubbles, and row 1 is "红色气泡".
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("红色气泡", ((TextView) row(rows, 1).findViewById(R.id.name_res)).getText().toString());

        // Tapping a listed bubble downloads it; select is enabled only after the download
        // succeeds.
        click(row(rows, 1));
        settle();
        assertEquals("下载气泡成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(list.findViewById(R.id.bt_select).isEnabled());
        click(list.findViewById(R.id.bt_select));

        // Event 108 hands the saved file to the editor, which builds the nine-patch and takes its
        // padding: this plain picture has none.
        assertTrue(list.isFinishing());
        assertEquals("所选择气泡将在下一个弹幕生效！", ShadowToast.getTextOfLatestToast());
        assertEquals("左边距：0", ((TextView) editor.findViewById(R.id.tv_left_padding)).getText().toString());
        // A new install saves through the media store, and the editor reads the bubble back there.
        BarrageConfig config = savedConfig();
        // Without the file mode the bubble is saved through the media store and the path is a
        // content URI that can be read.
        assertTrue(config.getBubblePath(), config.getBubblePath().startsWith("content://media/"));
        try (InputStream in = list.getContentResolver().openInputStream(Uri.parse(config.getBubblePath()))) {
            assertTrue(in.read() != -1);
        }
        assertEquals(0, config.getLeftPadding() + config.getTopPadding() + config.getRightPadding() + config.getBottomPadding());
    }

    @Test
    public void uploadsACustomBubbleToOssAndTheEditorTakesItsNinePatchPadding() throws Exception {
        // the file mode the app falls back to after a failed media store save
        MmkvStore.putBoolean("useFile", true);
        BubbleListActivity list = bubbles();
        RecyclerView rows = list.findViewById(R.id.rv_bubbles);
        // Row 0 asks for a file with ACTION_GET_CONTENT instead of downloading.
        click(row(rows, 0));
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A raw .9.png: stretch marks on the top and left border, content marks on the bottom
        // (pixels 4 to 13 of 20) and right (5 to 12).
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        // The inner 18×18 pixels, columns and rows 1 to 18, are filled; the outer one-pixel ring
        // carries the marks.
        for (int i = 1; i < 19; i++) {
            for (int j = 1; j < 19; j++) {
                image.setRGB(i, j, 0xFF3366CC);
            }
        }
        for (int i = 5; i < 15; i++) {
            image.setRGB(i, 0, 0xFF000000);
            image.setRGB(0, i, 0xFF000000);
        }
        for (int i = 4; i < 14; i++) {
            image.setRGB(i, 19, 0xFF000000);
        }
        for (int i = 5; i < 13; i++) {
            image.setRGB(19, i, 0xFF000000);
        }
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my.9.png");
        ImageIO.write(image, "png", picked);
        // Answers the picker as if the user chose the written file.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();

        assertEquals("下载气泡成功！", ShadowToast.getTextOfLatestToast());
        click(list.findViewById(R.id.bt_select));
        BarrageConfig config = savedConfig();
        // In file mode the bubble is stored under DCIM/barrage as two numbers joined by a dash,
        // the second of which may be negative.
        assertTrue(config.getBubblePath().matches(".*/DCIM/barrage/\\d+--?\\d+\\.bubble"));
        // Measured inside the 18-pixel content: bottom marks 4..13 give left 4−1 = 3 and right
        // 18−13 = 5. Right marks 5..12 give top 5−1 = 4 and bottom 18−12 = 6.
        assertEquals(3, config.getLeftPadding());
        assertEquals(4, config.getTopPadding());
        assertEquals(5, config.getRightPadding());
        assertEquals(6, config.getBottomPadding());
    }

    @Test
    public void aVipBubbleIsRefusedWhileUnpaid() throws Exception {
        BubbleListActivity list = bubbles();
        RecyclerView rows = list.findViewById(R.id.rv_bubbles);
        // Row 3 is a member-only bubble; while unpaid a popup explains it and select stays
        // disabled.
        click(row(rows, 3));
        settle();

        assertEquals("此气泡需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                ((TextView) BarrageConfigActivityTest.popupView(list, R.id.tv_content)).getText().toString());
        assertFalse(list.findViewById(R.id.bt_select).isEnabled());
        // The popup's confirm opens VipActivity.
        click(BarrageConfigActivityTest.popupView(list, R.id.tv_confirm));
        assertEquals(VipActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
