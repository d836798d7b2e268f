/*
 * Inflates each layout in SCREENS with a themed context and builds its screen class through the
 * public no-argument constructor, with no lifecycle. It then runs the generated binding
 * constructor against the inflated view. Failures thrown inside a binding are collected per
 * screen, so one run reports every broken layout together.
 */
package com.velrimex.barrage;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velrimex.barrage.ui.activity.*;
import com.velrimex.barrage.ui.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each screen bound by ButterKnife, with the layout it sets: the screen's own *_ViewBinding runs on the
 * inflated layout, so a view id missing or of another class than the binding expects fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    /**
     * Pairs of screen class and the layout id that screen sets; a screen is covered only once its
     * pair is listed here.
     */
    private static final Object[][] SCREENS = {
            {AddAccessRuleActivity.class, R.layout.activity_add_access_rule}, {AddConfigActivity.class, R.layout.activity_add_config},
            {AddDefineRuleActivity.class, R.layout.activity_add_define_rule}, {AddIconStyleActivity.class, R.layout.activity_add_icon},
            {AddReceiverRuleActivity.class, R.layout.activity_add_rule_receiver}, {AddRuleActivity.class, R.layout.activity_create_rule},
            {AddStrokeActivity.class, R.layout.activity_add_stroke}, {BarrageConfigActivity.class, R.layout.activity_barrage_config},
            {BubbleListActivity.class, R.layout.activity_bubble_list}, {ContainsClassActivity.class, R.layout.activity_contains_class},
            {ContainsSettingActivity.class, R.layout.activity_contain_setting}, {ImageListActivity.class, R.layout.activity_image_list},
            {MainActivity.class, R.layout.activity_main}, {RandomListActivity.class, R.layout.activity_random_list},
            {SelectActionActivity.class, R.layout.activity_select_action}, {SelectAppActivity.class, R.layout.activity_create_app},
            {SelectSoundActivity.class, R.layout.activity_select_sound}, {SelectStyleActivity.class, R.layout.activity_select_style},
            {SkipAdActivity.class, R.layout.activity_skip_ad}, {SpeechConfigActivity.class, R.layout.activity_speech_config},
            {VibrateActivity.class, R.layout.activity_vibrate}, {VipActivity.class, R.layout.activity_vip},
            {WindowSizeActivity.class, R.layout.activity_window_size}, {CourseFragment.class, R.layout.fragment_course},
            {HomeFragment.class, R.layout.fragment_home}, {ImageTypeFragment.class, R.layout.fragment_type_view},
            {MouldFragment.class, R.layout.fragment_mould}, {PersonalFragment.class, R.layout.fragment_personal},
    };

    @Test
    public void everyBoundScreensLayoutHoldsTheViewsItsBindingLooksUp() throws Exception {
        // The app theme is applied so the theme attributes the layouts reference resolve during
        // inflation.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> faults = new ArrayList<>();
        for (Object[] screen : SCREENS) {
            Class<?> target = (Class<?>) screen[0];
            // A parent is passed with attachToRoot false, so the root's layout parameters are read
            // while the view stays detached.
            View layout = LayoutInflater.from(themed).inflate((Integer) screen[1], new FrameLayout(themed), false);
            try {
                // The binding constructor takes the target and a View and looks up ids in that
                // view; a missing binding class or constructor throws outside the catch and fails
                // the test at once.
                Class.forName(target.getName() + "_ViewBinding").getConstructor(target, View.class)
                        .newInstance(target.getConstructor().newInstance(), layout);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps what the binding threw, so its cause carries the
                // message about the view.
                faults.add(target.getSimpleName() + ": " + e.getCause().getMessage());
            }
        }
        // Comparing with an empty list makes a failure print every collected fault.
        assertEquals(new ArrayList<>(), faults);
    }
}
