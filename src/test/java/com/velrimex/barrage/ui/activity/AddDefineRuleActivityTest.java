/*
 * Exercises the custom-wallpaper rule editor, reached from home or opened directly. Tests click
 * spans in its rule sentence to choose an image or video, opacity, volume and window size, then
 * save with bt_add. They check the stored RuleConfig and the overlay view that MyService adds.
 * payAndLogIn grants VIP through the StandInRule server and the app's login dialog. tearDown
 * revokes it and releases the wallpaper window so overlays do not carry into the next test. reply
 * feeds results to screens started for a result, and runService runs the wallpaper service and
 * returns the newest window view.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.clickSpan;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.fill;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.lastRule;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.next;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.open;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.popup;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.start;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.utils.MyService;
import com.velrimex.barrage.view.wallpaper.MyImageView;
import com.velrimex.barrage.view.wallpaper.MyTextureView;
import com.yalantis.ucrop.UCropActivity;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import accessibility.LoginHelper;
import accessibility.WallpaperWindow;

@RunWith(RobolectricTestRunner.class)
public class AddDefineRuleActivityTest {
    /**
     * Its server field holds the account VIP time that payAndLogIn sets and tearDown sets back to
     * 0.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        // Releases the wallpaper window so the next test's overlay list does not still hold this
        // test's view.
        WallpaperWindow.getInstance().release();
        // A VIP time of 0 removes the membership granted by payAndLogIn, so the second test starts
        // as a non-member.
        standIn.server.setVipTime("demo_user", 0);
        AddAccessRuleActivityTest.closeAll();
    }

    @Test
    public void setsRunsAndTurnsOffAnImageWallpaperFromHome() throws IOException {
        // Grants storage access on the shadow application before the editor that reads and writes
        // the picked image is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class);
        // Logging in before the editor opens means the account is VIP when the rule is saved.
        payAndLogIn(main);
        click(main.findViewById(R.id.bt_add));
        // The third option in the home add popup, once confirmed, starts the custom wallpaper
        // editor.
        click(popup(main).findViewById(R.id.layout_option3));
        click(popup(main).findViewById(R.id.text_confirm));
        AddDefineRuleActivity editor = next(main, AddDefineRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);

        clickSpan(rule, "默认图片");
        tap(editor, "选择图片");
        // A 90x160 PNG is written so the picked file decodes as a real image for the crop step.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first reply answers the image picker; the editor then starts the crop screen for the
        // picked Uri.
        reply(editor, new Intent().setData(Uri.fromFile(picked)));
        UCropActivity crop = next(editor, UCropActivity.class);
        // Passing the crop screen's own result intent back completes the crop without touching its
        // UI.
        reply(editor, shadowOf(crop).getResultIntent());
        // The opacity span opens a seek-bar popup; 60 then reads as 60% in the sentence.
        clickSpan(rule, "30%");
        ((SeekBar) popup(editor).findViewById(R.id.seek_progress)).setProgress(60);
        click(popup(editor).findViewById(R.id.tv_confirm));
        // The window size comes from WindowSizeActivity and is saved under a name that then
        // replaces the default text in the sentence.
        clickSpan(rule, "默认全屏配置");
        WindowSizeActivity size = next(editor, WindowSizeActivity.class);
        ((DiscreteSeekBar) size.findViewById(R.id.sb_width_portrait)).setProgress(200);
        click(size.findViewById(R.id.bt_save));
        fill(size, R.id.inputField, "左上角");
        click(popup(size).findViewById(R.id.confirmButton));
        // Captured before saving because the stored content must equal this sentence exactly.
        String sentence = rule.getText().toString();
        assertTrue(sentence, sentence.contains("采用 本地图片 透明度为 60% 并且采用 左上角"));
        click(editor.findViewById(R.id.bt_add));

        RuleConfig saved = lastRule();
        assertEquals(3, (int) saved.getRuleType());
        // For this editor's wallpaper rule the saved row is checked for rule type 3 and action 10.
        assertEquals(10, saved.getAction());
        assertEquals(sentence, saved.getContent());
        // The event class field holds the path of the cropped image, which must exist on disk.
        assertTrue(new File(saved.getEventClass()).exists());
        // Opacity and width travel as WallpaperBean JSON in eventExtra.
        WallpaperBean bean = JSON.parseObject(saved.getEventExtra(), WallpaperBean.class);
        assertEquals(60, bean.getAlpha());
        assertEquals(200, bean.getWidth());
        // The image wallpaper shows as MyImageView with window alpha 60 / 100 = 0.6.
        View shown = runService(editor);
        assertTrue(shown instanceof MyImageView);
        assertEquals(0.6f, ((WindowManager.LayoutParams) shown.getLayoutParams()).alpha, 0.001f);

        clickSpan(rule, "全局透明壁纸");
        // Switching the rule to turn the wallpaper off and saving again removes the view shown
        // above from the window manager.
        tap(editor, "关闭全局透明壁纸");
        click(editor.findViewById(R.id.bt_add));
        assertFalse(overlays().contains(shown));
    }

    @Test
    public void customMediaAndVideoWallpapersNeedVip() throws IOException {
        // Opened directly without logging in, so the account has no membership.
        AddDefineRuleActivity editor = start(AddDefineRuleActivity.class);
        clickSpan(editor.findViewById(R.id.tv_rule), "默认图片");
        tap(editor, "选择视频");
        // Choosing video as a non-member shows a membership dialog and starts no screen.
        assertTrue(((TextView) popup(editor).findViewById(R.id.tv_content)).getText().toString().contains("需要开通会员"));
        assertNull(shadowOf(editor).getNextStartedActivity());
        click(popup(editor).findViewById(R.id.tv_confirm));
        // Confirming that dialog leads to VipActivity.
        assertEquals(VipActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // As a device's decoder does, the JVM's bitmap decoder then finds no image in a video file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file gets a few bytes that the bitmap decoder cannot read as an image.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // The editor is opened with the filePath and isVideo extras instead of picking the file
        // through the UI.
        Intent fromImages = new Intent(RuntimeEnvironment.getApplication(), AddDefineRuleActivity.class)
                .putExtra("filePath", video.getAbsolutePath()).putExtra("isVideo", true);
        AddDefineRuleActivity videoEditor = open(AddDefineRuleActivity.class, fromImages);
        TextView rule = videoEditor.findViewById(R.id.tv_rule);
        // Volume starts muted; the custom-volume choice opens the seek popup, which is set to 40.
        clickSpan(rule, "静音");
        tap(videoEditor, "自定义音量");
        ((SeekBar) popup(videoEditor).findViewById(R.id.seek_progress)).setProgress(40);
        click(popup(videoEditor).findViewById(R.id.tv_confirm));
        // Saving a video wallpaper as a non-member is refused with a dialog, and no service is
        // started.
        click(videoEditor.findViewById(R.id.bt_add));
        assertTrue(((TextView) popup(videoEditor).findViewById(R.id.tv_content)).getText().toString().contains("透明视频壁纸需要开通会员"));
        assertNull(shadowOf(videoEditor).getNextStartedService());

        payAndLogIn(videoEditor);
        // After logging in, the same editor saves, and the volume of 40 appears in the JSON extra.
        click(videoEditor.findViewById(R.id.bt_add));
        assertEquals(40, JSON.parseObject(lastRule().getEventExtra(), WallpaperBean.class).getVolume());
        // A video wallpaper shows as MyTextureView.
        assertTrue(runService(videoEditor) instanceof MyTextureView);
    }

    /** The billing stand-in makes the demo account VIP; the app learns it by logging in from its own dialog. */
    private static void payAndLogIn(FragmentActivity activity) {
        // VIP runs until now plus one day, 86,400,000 ms.
        standIn.server.setVipTime("demo_user", System.currentTimeMillis() + 86_400_000L);
        LoginHelper.checkLogin(activity);
        // checkLogin is expected to show the login dialog, which is taken as the shadow's latest
        // dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.account_input)).setText("demo_user");
        ((EditText) login.findViewById(R.id.pwd_input)).setText("demo_pass");
        ((CheckBox) login.findViewById(R.id.agree_check_box)).setChecked(true);
        // Account, password and the ticked agreement box are all filled in before the login button
        // is pressed.
        click(login.findViewById(R.id.login_btn));
    }

    /** Hands the result of the screen the editor started last back to it. */
    private static void reply(Activity editor, Intent data) {
        // Takes the intent of the last screen started for a result so receiveResult can match it
        // to the pending request.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).peekNextStartedActivity();
        // RESULT_OK with the given data reaches the editor's result handling as if that screen had
        // finished.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** Runs the service the editor started and returns the wallpaper view it shows. */
    private static View runService(Activity editor) {
        // Started services are taken in order until MyService appears, so any other services
        // started before it are skipped.
        Intent intent = shadowOf(editor).getNextStartedService();
        while (!MyService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(editor).getNextStartedService();
        }
        // startCommand(0, 1) runs the start command with flags 0 and start id 1, which adds the
        // wallpaper view to the window manager.
        Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        List<View> views = overlays();
        // The newest view added is taken as the wallpaper.
        return views.get(views.size() - 1);
    }

    private static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
