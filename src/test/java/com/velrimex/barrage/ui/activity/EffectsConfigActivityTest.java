/*
 * Drives the fingertip-effect flow end to end under Robolectric: a rule is handed to the
 * access-rule editor as a sticky EventBus event, a tap on the effect's name in the editor's rule
 * sentence starts EffectsConfigActivity, and each test tunes that screen's preferences. It then
 * previews the effect as a window overlay, reads the overlay's effect bean by reflection, and
 * saves the effect under a name through the save popup. Finally it checks that the editor's
 * sentence shows that name, reopens the screen from it and resets to the BarrageHelper defaults.
 * Every controller the helpers build goes into opened so tearDown can destroy it. The static
 * EffectWindow instance is cleared before each test, so no overlay carries over. The static
 * helpers here are also used by the lyric test.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.HeartEffect;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.view.effects.GifView;
import com.velrimex.barrage.view.effects.ShootView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import accessibility.BarrageHelper;
import accessibility.EffectWindow;

@RunWith(RobolectricTestRunner.class)
public class EffectsConfigActivityTest {
    /**
     * Held by a JUnit class rule, so one instance serves every test in this class.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /** A 1x1 GIF, as a picked file. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0,
            0, 2, 2, 'D', 1, 0, ';'};

    /**
     * Set by openEditor. openEffect reads its rule sentence and the activity it started, and the
     * tests read the sentence again after saving.
     */
    private AddAccessRuleActivity editor;
    /**
     * Controllers in build order. Without them tearDown could not destroy the activities, and
     * those would stay registered on the default EventBus for later tests.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // EffectWindow keeps a static instance. Nulling it makes each test create its own, so
        // overlay() cannot find a view left by an earlier test.
        ReflectionHelpers.setStaticField(EffectWindow.class, "instance", null);
    }

    @After
    public void tearDown() {
        // The editor listens on the app-wide EventBus: close what the test opened.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        // Robolectric's main looper does not run posted work by itself. idle runs everything
        // queued so that clicks, results and posted UI changes land before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new fingertip-effect rule in the access-rule editor, as MouldFragment hands one over. */
    private void openEditor(String effectType) {
        RuleConfig rule = new RuleConfig();
        rule.setExtra(effectType);
        rule.setRuleType(1);
        rule.setEventType(1);
        rule.setAction(12);
        // Posted sticky before the activity is built, so the editor still receives it when it
        // registers during setup. A plain post made now would reach no subscriber.
        EventBus.getDefault().postSticky(new MsgEvent(122, rule));
        // setup takes the activity through create, start, resume and visible, so its views exist
        // when the test reads them.
        ActivityController<AddAccessRuleActivity> controller = Robolectric.buildActivity(AddAccessRuleActivity.class).setup();
        opened.add(controller);
        editor = controller.get();
        idle();
    }

    /** Taps the effect's name in the editor's rule sentence and opens the effect screen it starts. */
    private EffectsConfigActivity openEffect(String name) {
        TextView sentence = editor.findViewById(R.id.tv_rule);
        Spanned text = (Spanned) sentence.getText();
        // indexOf takes the first occurrence, so if the name appears twice in the sentence, only
        // the first one is tapped.
        int at = text.toString().indexOf(name);
        assertTrue(name + " not in " + text, at >= 0);
        // The span lookup covers just the name's first character. Each ClickableSpan found there
        // gets onClick with the sentence as the view, as a tap would deliver.
        for (ClickableSpan span : text.getSpans(at, at + 1, ClickableSpan.class)) {
            span.onClick(sentence);
        }
        idle();
        // The click only records the start on the editor's shadow. The test builds the effect
        // screen itself from that same intent, so whatever extras the editor put in reach the
        // screen.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(EffectsConfigActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept in opened for tearDown, like the editor's.
        ActivityController<EffectsConfigActivity> controller = Robolectric.buildActivity(EffectsConfigActivity.class, intent).setup();
        opened.add(controller);
        EffectsConfigActivity activity = controller.get();
        idle();
        return activity;
    }

    static PreferenceFragmentCompat settings(EffectsConfigActivity activity) {
        // The preferences live in the fragment hosted at R.id.settings. The cast fails if another
        // fragment type sits there, and callers fail with a null fragment if none does.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static void click(PreferenceFragmentCompat settings, String key) {
        Preference preference = settings.findPreference(key);
        // Runs the preference's own click handling and listener. The idle after it lets posted
        // results, such as a picker start or a dialog, appear before the caller looks.
        preference.performClick();
        idle();
    }

    /**
     * SeekBarPreference.setValue clamps to the preference's min and max, so the asserted values
     * must lie in the ranges the layout gives. No idle follows, so only work done synchronously by
     * the change is visible right after.
     */
    static void set(PreferenceFragmentCompat settings, String key, int value) {
        ((SeekBarPreference) settings.findPreference(key)).setValue(value);
    }

    static <T> T overlay(Class<T> type) {
        // Overlays are views added through the application's WindowManager rather than an
        // activity, so they are looked up there.
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ImageListActivityTest.overlays(windowManager)) {
            // The first view of the requested type wins. Throwing instead of returning null makes
            // a missing preview fail at the lookup with the type's name.
            if (type.isInstance(view)) return type.cast(view);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Names the effect in the save popup and confirms. */
    static void saveAs(Activity activity, String name) {
        // The save popup is attached to the activity's window, so its fields are found from the
        // decor view rather than the content view.
        View decor = activity.getWindow().getDecorView();
        ((EditText) decor.findViewById(R.id.inputField)).setText(name);
        decor.findViewById(R.id.confirmButton).performClick();
        idle();
    }

    @Test
    public void gifEffectIsChosenTunedPreviewedSavedAndReset() throws Exception {
        // Only the GIF flow runs with storage write access granted; the heart test does not grant
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditor("GIF特效");
        // This is the text the sentence shows for the effect before one has been saved, so tapping
        // it opens the screen with no saved effect.
        EffectsConfigActivity activity = openEffect("默认参数");
        PreferenceFragmentCompat settings = settings(activity);

        click(settings, "gifPath");
        // Clicking gifPath starts an activity for a result, and the test requires that its intent
        // asks for the image/gif type.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/gif", picker.intent.getType());
        // The GIF bytes are written to the app's files so that the Uri returned below points at a
        // real, readable file.
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spark.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(GIF);
        }
        // Delivers RESULT_OK with a file Uri to the activity's result handling, as if the picker
        // returned it. The summary then shows the file's absolute path after its prefix.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        idle();
        assertEquals("已选中：" + gif.getAbsolutePath(), settings.findPreference("gifPath").getSummary().toString());
        set(settings, "gifAlpha", 128);
        set(settings, "xOffset", 40);
        set(settings, "yOffset", -20);
        set(settings, "gifSize", 300);
        set(settings, "gifSpeed", 100);
        set(settings, "gifDuration", 3000);
        // Checking onePlay disables gifDuration. The duration of 3000 set just before stays stored
        // and still reaches the preview below.
        click(settings, "onePlay");
        assertFalse(settings.findPreference("gifDuration").isEnabled());
        // The title for a stored speed of 100 reads as a multiple of 2.0, while the preview bean
        // below still receives the raw 100.
        assertEquals("播放倍数：2.0", settings.findPreference("gifSpeed").getTitle().toString());

        click(settings, "keyPreview");
        // The preview adds a GifView overlay whose private field effect holds the GifEffect built
        // from the preferences. Each assertion below matches one value set above.
        GifEffect shown = ReflectionHelpers.getField(overlay(GifView.class), "effect");
        assertEquals(gif.getAbsolutePath(), shown.getGifPath());
        assertEquals(128, shown.getAlpha());
        assertEquals(40, shown.getxOffset());
        assertEquals(-20, shown.getyOffset());
        assertEquals(300, shown.getImageSize());
        assertEquals(100, shown.getPlaySpeed());
        assertEquals(3000, shown.getDuration());
        assertTrue(shown.isOnePlay());

        // Save opens the naming popup. Confirming it finishes the effect screen and hands the name
        // back to the editor's sentence.
        click(settings, "keySave");
        saveAs(activity, "闪光");
        assertTrue(activity.isFinishing());
        assertTrue(((TextView) editor.findViewById(R.id.tv_rule)).getText().toString().contains("闪光"));

        // Opened again from the rule, the screen shows the saved effect; reset brings back the defaults.
        settings = settings(openEffect("闪光"));
        // Opened from the saved name, the screen loads the saved values, 128 and the onePlay
        // check, rather than the defaults.
        assertEquals(128, ((SeekBarPreference) settings.findPreference("gifAlpha")).getValue());
        assertTrue(((TwoStatePreference) settings.findPreference("onePlay")).isChecked());
        click(settings, "keyReset");
        // Expected values come from BarrageHelper's defaults rather than literals, so the test
        // follows those defaults.
        GifEffect defaults = BarrageHelper.defaultGifEffect();
        assertEquals(defaults.getAlpha(), ((SeekBarPreference) settings.findPreference("gifAlpha")).getValue());
        assertEquals(defaults.getImageSize(), ((SeekBarPreference) settings.findPreference("gifSize")).getValue());
        assertEquals(defaults.getDuration(), ((SeekBarPreference) settings.findPreference("gifDuration")).getValue());
        // After reset, with no picked file, the summary falls back to the default-image text.
        assertEquals("默认图片", settings.findPreference("gifPath").getSummary().toString());
    }

    /** Types a colour into the colour picker's own field and confirms. */
    static void pickColor(Activity activity, String argb) {
        View decor = activity.getWindow().getDecorView();
        // Switches the picker to its hex entry mode. etHexColor takes eight hex digits, alpha
        // first, with no leading #.
        decor.findViewById(R.id.tvModeSwitch).performClick();
        ((EditText) decor.findViewById(R.id.etHexColor)).setText(argb);
        decor.findViewById(R.id.tvConfirm).performClick();
        idle();
    }

    @Test
    public void heartEffectIsTunedPreviewedSavedAndReset() {
        // The heart flow needs no storage permission, and none is granted here.
        openEditor("爱心发射特效");
        EffectsConfigActivity activity = openEffect("默认参数");
        PreferenceFragmentCompat settings = settings(activity);
        set(settings, "loveAlpha", 200);
        set(settings, "loveDuration", 1500);
        set(settings, "loveSize", 30);
        set(settings, "loveNumber", 6);
        set(settings, "xOffset", -50);
        set(settings, "yOffset", 120);
        click(settings, "loveColor");
        pickColor(activity, "FF3F51B5");
        // The summary is upper-cased before the comparison, so only the leading # and the digits
        // must match.
        assertEquals("#FF3F51B5", settings.findPreference("loveColor").getSummary().toString().toUpperCase());

        click(settings, "keyPreview");
        // Preview adds a ShootView overlay. Both its effect bean and its angles array are private
        // fields read by reflection.
        ShootView view = overlay(ShootView.class);
        HeartEffect shown = ReflectionHelpers.getField(view, "effect");
        assertEquals(200, shown.getAlpha());
        assertEquals(1500, shown.getDuration());
        assertEquals(30, shown.getLoveSize());
        assertEquals(-50, shown.getxOffset());
        assertEquals(120, shown.getyOffset());
        // 0xFF3F51B5 is a negative int literal in Java, and getColor returns an int, so the two
        // compare equal.
        assertEquals(0xFF3F51B5, shown.getColor());
        // One volley of six hearts from the screen's centre plus the offsets.
        assertEquals(6, ((double[]) ReflectionHelpers.getField(view, "angles")).length);

        click(settings, "keySave");
        saveAs(activity, "蓝心");
        assertTrue(activity.isFinishing());
        assertTrue(((TextView) editor.findViewById(R.id.tv_rule)).getText().toString().contains("蓝心"));

        // Reopened from the saved name "蓝心", the screen shows the stored count of 6 before reset.
        settings = settings(openEffect("蓝心"));
        assertEquals(6, ((SeekBarPreference) settings.findPreference("loveNumber")).getValue());
        click(settings, "keyReset");
        HeartEffect defaults = BarrageHelper.defaultHeartEffect();
        assertEquals(defaults.getLoveNum(), ((SeekBarPreference) settings.findPreference("loveNumber")).getValue());
        assertEquals(defaults.getDuration(), ((SeekBarPreference) settings.findPreference("loveDuration")).getValue());
        // The colour summary is compared with ColorUtils.int2ArgbString of the default colour, so
        // the screen must format colours the same way.
        assertEquals(com.blankj.utilcode.util.ColorUtils.int2ArgbString(defaults.getColor()), settings.findPreference("loveColor").getSummary().toString());
    }
}
