/*
 * Starts MyService the way a rule does: start() packs a media path and a WallpaperBean into a
 * RuleConfig, turns it into JSON under the "config" extra, and the test calls onStartCommand
 * directly. The overlays are read back through overlays(), first for a video and then for an image
 * sent to the same running service. With invalid image data refused in setUp, Robolectric's
 * BitmapFactory gives null for bytes that aren't an image.
 */
package com.velrimex.barrage.utils;

import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.view.wallpaper.MyImageView;
import com.velrimex.barrage.view.wallpaper.MyTextureView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The wallpaper overlay, as rule action 14 starts it: MyService with the rule as JSON. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        MusicNotificationHandlerTest.resetSingletons();
        // so that a video file doesn't decode as an image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @Test
    public void showsTheVideoOrImageWithTheRulesAlphaSizeAndVolume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Only an MP4 header box is written, so the file is no playable clip and cannot pass
            // for a bitmap either.
            out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        File image = new File(app.getFilesDir(), "still.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG, so this file does decode as an image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallpaperBean bean = new WallpaperBean();
        bean.setLeft(20);
        bean.setTop(40);
        bean.setWidth(300);
        bean.setHeight(500);
        // Alpha and volume are percentages: 40 becomes a window alpha of 0.4, and 60 becomes a
        // share of the stream's maximum.
        bean.setAlpha(40);
        bean.setVolume(60);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Only create() is run, and the starts below call onStartCommand by hand with start ids 1
        // and 2.
        MyService service = Robolectric.buildService(MyService.class).create().get();

        service.onStartCommand(start(video, bean), 0, 1);
        View view = overlays().get(0);
        assertTrue(view instanceof MyTextureView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(20, 40, 300, 500), Arrays.asList(params.x, params.y, params.width, params.height));
        assertEquals(0.4f, params.alpha, 0.001f);
        // This uses integer division, like the expected value: a maximum of 15 would give 15 * 60
        // / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        service.onStartCommand(start(image, bean), 0, 2);
        // A second start swaps the overlay, so the video view is gone and only the image view
        // remains.
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0) instanceof MyImageView);
    }

    private static Intent start(File media, WallpaperBean bean) {
        RuleConfig rule = new RuleConfig();
        // The media path travels in eventClass and the bean as JSON in eventExtra.
        rule.setEventClass(media.getAbsolutePath());
        rule.setEventExtra(JSON.toJSONString(bean));
        return new Intent(RuntimeEnvironment.getApplication(), MyService.class).putExtra("config", JSON.toJSONString(rule));
    }
}
