/*
 * Walks the sound picker as the rule editor opens it: the list loads from the server, a member
 * sound offers membership, a free sound downloads and is returned to the editor, a row's preview
 * plays through the shared MediaPlayer, and a user file is uploaded and returned. Downloads and
 * uploads finish on OSS threads and post back to the main looper, so waitFor polls with idling
 * until each expected state appears. setUp and tearDown swap the RxAndroid main scheduler and
 * clear the static player, so state from one test never reaches the next.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.chooseAction;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickRow;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickSpan;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.extra;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.idle;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.logIn;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.next;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SoundSource;
import com.velrimex.barrage.utils.AudioPlayerUtils;
import com.velrimex.barrage.utils.other.OSSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class SelectSoundActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() throws ReflectiveOperationException {
        // the OSS client is a singleton: point it at this class's stand-in server
        OSSManager.INSTANCE.init();
        // Downloads are written to external storage, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // downloads finish on OSS threads and come back through the main looper, as on a device
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        // Clears AudioPlayerUtils' static player so a player built for an earlier application is
        // not reused.
        playerField().set(null, null);
    }

    @After
    public void tearDown() {
        // Restores the trampoline scheduler, under which main-thread work runs at once on the
        // calling thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Closes every screen the AddRuleActivityTest helpers opened.
        AddRuleActivityTest.closeAll();
    }

    @Test
    public void listsDownloadsPreviewsAndUploadsSounds() throws Exception {
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        TextView rule = editor.findViewById(R.id.tv_rule);
        chooseAction(editor, "干哈?", 9);
        clickSpan(rule, "默认提示音");
        SelectSoundActivity sounds = next(editor, SelectSoundActivity.class);
        logIn();
        // The list fills asynchronously; four rows are expected from the server.
        waitFor(() -> list(sounds).getData().size() == 4);
        // a member sound comes without its address while unpaid: tapping it offers membership
        clickRow(sounds.findViewById(R.id.rv_sound), 3);
        clickText(sounds, "确定");
        // Confirming the dialog starts VipActivity.
        assertEquals(VipActivity.class.getName(), shadowOf(sounds).getNextStartedActivity().getComponent().getClassName());

        clickRow(sounds.findViewById(R.id.rv_sound), 1);
        // The select button turns on only after the tapped sound has downloaded.
        waitFor(() -> sounds.findViewById(R.id.bt_select).isEnabled());
        click(sounds.findViewById(R.id.bt_select));
        assertTrue(sounds.isFinishing());
        File ding = new File(Environment.getExternalStorageDirectory(), "Download/barrage/ding.wav");
        // The editor receives a SoundBean whose path points at the downloaded file under
        // Download/barrage.
        assertEquals(ding.getAbsolutePath(), JSON.parseObject(extra(editor), SoundBean.class).getFilePath());
        // The rule text now ends with the chosen sound's name.
        assertTrue(rule.getText().toString().endsWith("再 播放 叮咚"));

        clickSpan(rule, "叮咚");
        SelectSoundActivity again = next(editor, SelectSoundActivity.class);
        waitFor(() -> list(again).getData().size() == 4);
        File didi = new File(Environment.getExternalStorageDirectory(), "Download/barrage/didi.wav");
        // Gives the shadow player a 600 ms duration for this path; without media info the shadow
        // cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(didi.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600, 0));
        RecyclerView rows = again.findViewById(R.id.rv_sound);
        click(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_down));
        // Playback begins only after the preview file is fetched, so both the player's creation
        // and its STARTED state are awaited.
        waitFor(() -> player() != null && shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(didi.getAbsolutePath()), shadowOf(player()).getDataSource());

        File mine = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.wav");
        try (FileOutputStream out = new FileOutputStream(mine)) {
            // 2048 zero bytes, so the size can be checked after the upload.
            out.write(new byte[2048]);
        }
        // Row 0 is the entry for adding one's own sound; tapping it opens the document picker.
        clickRow(rows, 0);
        Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
        // Item 0 gets a file path once the upload has finished.
        waitFor(() -> list(again).getItem(0).getFilePath() != null);
        String key = list(again).getItem(0).getSoundUrl();
        assertTrue(key, key.startsWith("DefineSound/"));
        click(again.findViewById(R.id.bt_select));
        SoundBean bean = JSON.parseObject(extra(editor), SoundBean.class);
        // "DefineSound/" is 12 characters, so substring(12) strips it: a key "DefineSound/x.wav"
        // gives x.wav in the same folder as ding.wav.
        assertEquals(new File(ding.getParentFile(), key.substring(12)).getAbsolutePath(), bean.getFilePath());
        // The returned file keeps all 2048 bytes of the picked file.
        assertEquals(2048, new File(bean.getFilePath()).length());
    }

    // the app's one shared player outlives a test's application
    private static Field playerField() throws ReflectiveOperationException {
        // player is a private static field, so it is read and cleared reflectively.
        Field field = AudioPlayerUtils.class.getDeclaredField("player");
        field.setAccessible(true);
        return field;
    }

    private static MediaPlayer player() {
        try {
            return (MediaPlayer) playerField().get(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private static BaseQuickAdapter<SoundSource, ?> list(Activity sounds) {
        // Unchecked cast; it fails on use if the adapter's items are not SoundSource.
        return (BaseQuickAdapter<SoundSource, ?>) ((RecyclerView) sounds.findViewById(R.id.rv_sound)).getAdapter();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds before failing with "timed out".
        long until = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            // Sleeps between checks so background threads can progress, then idles so their posted
            // results run before the next check.
            Thread.sleep(20);
            idle();
        }
    }
}
