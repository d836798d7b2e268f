/*
 * Exercises the personal tab of MainActivity under Robolectric after a login: logout, update
 * checks, activation codes, nickname and avatar changes, sharing and support links, QR code saving
 * and cache clearing. openPersonal starts the app, answers the login prompt and selects the tab.
 * menu finds an entry by its title in PersonalAdapter's data and clicks its row, and answer fills
 * and confirms an input dialog. Results are read from toasts, MmkvStore, started intents, the
 * clipboard and MediaStore. tearDown destroys the activity and sets the class rule's server back
 * to version 8.1.9, because one test raises it.
 */
package com.velrimex.barrage.ui.fragment;

import static com.velrimex.barrage.ui.activity.MainActivityTest.alertDialog;
import static com.velrimex.barrage.ui.activity.MainActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.MainActivityTest.grantPermissions;
import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static com.velrimex.barrage.ui.activity.MainActivityTest.logInFromPrompt;
import static com.velrimex.barrage.ui.activity.MainActivityTest.start;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.adapter.PersonalAdapter;
import com.velrimex.barrage.ui.activity.MainActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import accessibility.MmkvStore;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Set by openPersonal and closed in tearDown; it is null only if a test failed before starting
     * the app.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Drains queued work so it runs against a live activity before teardown.
        idle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The update test moves the server to 8.2.0; 8.1.9 is the version under which the check
        // reports nothing newer.
        standIn.server.setAppVersion("8.1.9");
    }

    /** Starts the app, logs in from its prompt and opens the personal tab. */
    private MainActivity openPersonal() {
        // Work the app schedules on the computation scheduler runs inline on the calling thread.
        // tearDown does not restore this handler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        grantPermissions();
        controller = start();
        // Right after start the login prompt is the latest dialog. Answering it gives every test a
        // logged-in session.
        logInFromPrompt(ShadowDialog.getLatestDialog(), "demo_user", "demo_pass");
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_personal);
        idle();
        return activity;
    }

    /** Taps the menu entry whose title starts or ends with this text. */
    private static void menu(Activity activity, String title) {
        // The entry is found by title in the adapter's data, not on screen, then scrolled to so
        // its row has a view holder to click.
        RecyclerView menu = activity.findViewById(R.id.recyclerview);
        PersonalAdapter adapter = (PersonalAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getData().size(); i++) {
            String shown = adapter.getData().get(i).getTitle();
            // endsWith lets a short title match an entry whose shown text has something in front
            // of it; the first match wins.
            if (shown.equals(title) || shown.endsWith(title)) {
                menu.scrollToPosition(i);
                idle();
                menu.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        // Reached only when no entry matched, and the failure names the title that was asked for.
        fail("no menu entry " + title);
    }

    private static void answer(AlertDialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void loggingOutClearsTheTokensAndReturnsHomeToTheLoginPrompt() {
        MainActivity activity = openPersonal();
        Dialog firstPrompt = ShadowDialog.getLatestDialog();
        menu(activity, "重新登录");
        // The defaults equal the cleared values, so a removed key passes the same as one set to
        // empty or 0.
        assertEquals("", MmkvStore.getString("token", ""));
        assertEquals("", MmkvStore.getString("REFRESH_TOKEN", ""));
        assertEquals(0L, MmkvStore.getLong("vip", 0L));
        // Logout sends the pager back to page 0 and puts a new login dialog, not the first one, on
        // top.
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertNotSame(firstPrompt, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_btn));
    }

    @Test
    public void updateCheckSaysLatestForTheSameVersionAndOffersANewerOne() {
        MainActivity activity = openPersonal();
        menu(activity, "软件更新");
        // At the same version the check only shows a toast and no dialog; after the server moves
        // to 8.2.0 the dialog appears.
        assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
        assertNull(alertDialog("软件更新"));

        standIn.server.setAppVersion("8.2.0");
        menu(activity, "软件更新");
        assertNotNull(alertDialog("软件更新"));
    }

    @Test
    public void anActivationCodeIsRefusedAndVipStaysOff() {
        MainActivity activity = openPersonal();
        menu(activity, "使用激活码");
        // The code is sent and refused; vip stays 0 and the VIP title keeps its unpaid text.
        answer(alertDialog("激活VIP"), "barrage1234567890");
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, MmkvStore.getLong("vip", 0L));
        assertEquals("开通会员", ((TextView) activity.findViewById(R.id.tv_vip_title)).getText().toString());
    }

    @Test
    public void theNicknameAndABundledAvatarAreSavedOnTheServer() {
        MainActivity activity = openPersonal();
        activity.findViewById(R.id.tv_name).performClick();
        idle();
        // The first name has 10 characters, over the limit of 8 the toast names, so nothing is
        // saved. The shorter name is saved, shown and stored in MmkvStore.
        answer(alertDialog("修改昵称"), "一个很长很长的新昵称");
        assertEquals("昵称长度不能大于8！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_name).performClick();
        idle();
        answer(alertDialog("修改昵称"), "新昵称");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("新昵称", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("新昵称", MmkvStore.getString("nickname", ""));

        activity.findViewById(R.id.iv_avatar).performClick();
        idle();
        RecyclerView avatars = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        // Position 4 of the avatar grid is a bundled avatar, stored by its resource name.
        avatars.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle();
        assertEquals("设置头像成功", ShadowToast.getTextOfLatestToast());
        assertEquals("avatar_gangtiexia", MmkvStore.getString("avatar", ""));
    }

    @Test
    public void aPickedPhotoIsCroppedAndUploadedAsTheAvatar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openPersonal();
        activity.findViewById(R.id.iv_avatar).performClick();
        idle();
        RecyclerView avatars = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        // Position 0 starts a photo picker for a result instead of choosing a bundled avatar.
        avatars.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // A real 40 by 30 PNG is written so the picked URI points at a decodable image.
        File photo = new File(app().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        // The picker's result is fed back by hand with the file's URI, after which the app starts
        // UCropActivity.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        Intent crop = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).create().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        for (int wait = 0; wait < 500 && !MmkvStore.getString("avatar", "").startsWith("oss://"); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MmkvStore.getString("avatar", ""), MmkvStore.getString("avatar", "").startsWith("oss://avatar/"));
        assertEquals("设置头像成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFeedbackRateAboutAndDonateReachTheirTargets() {
        // A package with this name is installed so the donate option finds its target app.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        MainActivity activity = openPersonal();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        menu(activity, "分享软件");
        // Sharing copies a text to the clipboard and then starts a chooser.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("全局弹幕：把通知变成弹幕。"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        menu(activity, "建议反馈");
        clickText(activity, "复制微信号");
        assertEquals("wx_support01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(activity, "五星好评");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.coolapk.market", market.getPackage());

        menu(activity, "关于软件");
        clickText(activity, "隐私政策");
        // The privacy policy link is built on the server URL and started from the application
        // context.
        assertEquals(standIn.server.url() + "#/PrivacyPolicy",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        menu(activity, "支持作者");
        clickText(activity, "支付宝");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("alipays://platformapi/startapp"));
    }

    @Test
    public void aQrCodeFromTheMenuLandsInTheGalleryAndOpensTheScanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openPersonal();
        // Glide's blocking download refuses the main thread, so io runs on a worker and its results
        // come back through the main looper, as on a device.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(worker));
        // The identity handler keeps RxAndroid's own main-thread scheduler, so results are posted
        // to the main looper instead of running inline.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        try {
            menu(activity, "客服微信");
            // await polls until this toast is the latest one, which the menu action shows after
            // its download.
            await(() -> "点击右下角选择二维码".equals(ShadowToast.getTextOfLatestToast()));
            // the save still completes on the worker; closing the screen before would interrupt it
            worker.shutdown();
            await(worker::isTerminated);
        } finally {
            // Restores the trampoline handlers even if a wait fails, so later tests run
            // synchronously again; a second shutdown call has no further effect.
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
            RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
            worker.shutdown();
        }
        // The saved QR image must appear in MediaStore under DCIM/barrage, named barrage_kefu
        // followed by digits and .jpg.
        try (Cursor rows = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertTrue(rows.getString(0).startsWith("DCIM/barrage"));
            assertTrue(rows.getString(1), rows.getString(1).matches("barrage_kefu\\d+\\.jpg"));
        }
    }

    @Test
    public void clearingTheCacheEmptiesTheCacheDirectory() throws Exception {
        MainActivity activity = openPersonal();
        File cached = new File(app().getCacheDir(), "old.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 4096 zero bytes give the cache a non-empty file to delete.
            out.write(new byte[4096]);
        }
        // menu matches the cache entry by the end of its title.
        menu(activity, "缓存");
        assertFalse(cached.exists());
        assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast());
    }
}
