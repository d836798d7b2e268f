/*
 * Checks that lyric style settings edited in LyricConfigActivity are written to MmkvStore and
 * applied at once to the floating LyricView. The route to the screen follows the app: the Mould
 * header button layout_btn1 opens MusicConfigActivity, and its keyLyricSetting preference starts
 * LyricConfigActivity. Each screen is built from the intent actually started. ActionDispatcher's
 * static instance is cleared before each test so that showLyric creates its window afresh, and
 * tearDown destroys every controller opened.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceFragmentCompat;

import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.LyricInfo;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.LyricView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class LyricConfigActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Filled by open in build order and emptied of its activities only by tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ActionDispatcher.class, "instance", null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Destroys each opened screen so none stays registered on the app-wide EventBus for
            // later tests.
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Checking the component first makes a wrong start fail here, naming both classes, rather
        // than at build.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    static LyricView lyric() {
        // The lyric window is added through the application's WindowManager, so it is found among
        // the overlays rather than in an activity.
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ImageListActivityTest.overlays(windowManager)) {
            if (view instanceof LyricView) return (LyricView) view;
        }
        // Thrown instead of returning null, so a test with no lyric on screen fails at the lookup.
        throw new AssertionError("no lyric window");
    }

    @Test
    public void lyricStyleGoesToMmkvAndTheLyricWindowFollows() {
        // fromMould destroys MainActivity before returning, so only its started intent carries on.
        MusicConfigActivity music = open(MusicConfigActivity.class, ImageListActivityTest.fromMould(R.id.layout_btn1));
        EffectsConfigActivityTest.click(MusicConfigActivityTest.settings(music), "keyLyricSetting");
        LyricConfigActivity activity = open(LyricConfigActivity.class, shadowOf(music).getNextStartedActivity());
        // The same helper reads the preference fragment of both the music screen and the lyric
        // screen.
        PreferenceFragmentCompat settings = MusicConfigActivityTest.settings(activity);
        // A song plays: its lyric line floats over the screen.
        LyricInfo line = new LyricInfo();
        line.setText("一闪一闪亮晶晶");
        // The lyric window has to exist before the styles change, so the assertions below see them
        // applied to a live view.
        ActionDispatcher.getInstance().showLyric(0, Collections.singletonList(line));
        idle();

        EffectsConfigActivityTest.set(settings, "lyricSize", 20);
        EffectsConfigActivityTest.set(settings, "lyricAlpha", 51);
        EffectsConfigActivityTest.set(settings, "lyricGravity", 1);
        EffectsConfigActivityTest.set(settings, "lyricStyle", 2);
        EffectsConfigActivityTest.set(settings, "borderLrcWidth", 3);
        EffectsConfigActivityTest.set(settings, "lyricShift", 5);
        EffectsConfigActivityTest.click(settings, "lyricColor");
        EffectsConfigActivityTest.pickColor(activity, "FF3F51B5");
        EffectsConfigActivityTest.click(settings, "lyricBgColor");
        // The colour picker is opened once per colour preference; each pickColor call ends with
        // idle, so the stored values are settled before the reads below.
        EffectsConfigActivityTest.pickColor(activity, "80FFFFFF");

        assertEquals(20, MmkvStore.getInt("lyricSize", 0));
        assertEquals(51, MmkvStore.getInt("lyricAlpha", 0));
        assertEquals(1, MmkvStore.getInt("lyricGravity", 0));
        assertEquals(2, MmkvStore.getInt("lyricStyle", 0));
        assertEquals(3, MmkvStore.getInt("borderLrcWidth", 0));
        // The slider value 5 is stored as the float 1.0, not as 5, so this key holds a derived
        // value rather than the slider's raw setting.
        assertEquals(1.0f, MmkvStore.getFloat("lyricShift", 0), 0.001f);
        assertEquals(0xFF3F51B5, MmkvStore.getInt("lyricColor", 0));
        // 0x80FFFFFF is a negative int literal, matching the int that MmkvStore returns.
        assertEquals(0x80FFFFFF, MmkvStore.getInt("lyricBgColor", 0));
        assertEquals("描边宽度：3", settings.findPreference("borderLrcWidth").getTitle().toString());

        LyricView lyric = lyric();
        // The size is stored in sp while the view reports pixels, so 20 sp is converted through
        // the display metrics before comparing.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(px, lyric.getTextSize(), 0.01f);
        // An alpha of 51 on a 0 to 255 scale gives 51 / 255 = 0.2 for the view's alpha.
        assertEquals(0.2f, lyric.getAlpha(), 0.001f);
        // The gravity setting of 1 appears on the view as Gravity.CENTER.
        assertEquals(Gravity.CENTER, lyric.getGravity());
        assertEquals(0xFF3F51B5, lyric.getCurrentTextColor());

        EffectsConfigActivityTest.click(settings, "lyricPos");
        Intent position = shadowOf(activity).getNextStartedActivity();
        assertEquals(WindowSizeActivity.class.getName(), position.getComponent().getClassName());
        // lyricPos starts WindowSizeActivity with the string extra "lrcConfig", whose value is
        // that same word.
        assertEquals("lrcConfig", position.getStringExtra("lrcConfig"));
    }
}
