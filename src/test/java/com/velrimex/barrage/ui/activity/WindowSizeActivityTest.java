/*
 * Checks that WindowSizeActivity keeps separate portrait and landscape rectangles, each set
 * through four DiscreteSeekBars for top, left, width and height. The tab views switch which set is
 * shown. Saving writes each rectangle as a JSON object into MmkvStore under its own key. A fresh
 * activity must read both back into the right bars and size its preview view from the portrait
 * one.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class WindowSizeActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Bar ids in top, left, width, height order; set, assertBars and assertRect all take their
     * values in this same order.
     */
    private static final int[] PORTRAIT = {R.id.sb_top_portrait, R.id.sb_left_portrait, R.id.sb_width_portrait, R.id.sb_height_portrait};
    private static final int[] LANDSCAPE = {R.id.sb_top_landscape, R.id.sb_left_landscape, R.id.sb_width_landscape, R.id.sb_height_landscape};

    @After
    public void tearDown() {
        AddAccessRuleActivityTest.closeAll();
    }

    @Test
    public void savesBothRectanglesAndReopensEachInItsPlace() {
        WindowSizeActivity size = start(WindowSizeActivity.class);
        set(size, PORTRAIT, 100, 20, 300, 400);
        // The landscape tab must be open before the second set of values is written to its bars,
        // and the test returns to portrait before saving.
        click(size.findViewById(R.id.tv_landscape));
        set(size, LANDSCAPE, 10, 200, 450, 250);
        click(size.findViewById(R.id.tv_portrait));
        click(size.findViewById(R.id.bt_save));
        assertTrue(size.isFinishing());
        // Each key holds its own object, so the portrait and landscape values must not bleed into
        // each other.
        assertRect(JSON.parseObject(MmkvStore.getString("portraitWindow", "")), 100, 20, 300, 400);
        assertRect(JSON.parseObject(MmkvStore.getString("landscapeWindow", "")), 10, 200, 450, 250);

        WindowSizeActivity reopened = start(WindowSizeActivity.class);
        assertBars(reopened, PORTRAIT, 100, 20, 300, 400);
        assertBars(reopened, LANDSCAPE, 10, 200, 450, 250);
        // The preview takes the portrait rectangle: width and height become its layout size and
        // top becomes its top margin, giving 300, 400 and 100.
        ViewGroup.MarginLayoutParams preview = (ViewGroup.MarginLayoutParams)
                reopened.findViewById(R.id.tv_window).getLayoutParams();
        assertEquals(300, preview.width);
        assertEquals(400, preview.height);
        assertEquals(100, preview.topMargin);
    }

    /**
     * Values pair with bar ids by index. The loop runs over bars.length, so extra values are
     * ignored and too few throw an index error.
     */
    private static void set(WindowSizeActivity screen, int[] bars, int... values) {
        for (int i = 0; i < bars.length; i++) {
            ((DiscreteSeekBar) screen.findViewById(bars[i])).setProgress(values[i]);
        }
    }

    /**
     * Reads each bar back after the reopen; a mismatch names the expected value first.
     */
    private static void assertBars(WindowSizeActivity screen, int[] bars, int... values) {
        for (int i = 0; i < bars.length; i++) {
            assertEquals(values[i], ((DiscreteSeekBar) screen.findViewById(bars[i])).getProgress());
        }
    }

    /**
     * getIntValue reads each key of the stored object as an int.
     */
    private static void assertRect(JSONObject rect, int top, int left, int width, int height) {
        assertEquals(top, rect.getIntValue("top"));
        assertEquals(left, rect.getIntValue("left"));
        assertEquals(width, rect.getIntValue("width"));
        assertEquals(height, rect.getIntValue("height"));
    }
}
