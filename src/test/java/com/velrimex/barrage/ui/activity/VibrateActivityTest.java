/*
 * Walks the custom vibration action through the rule editor and VibrateActivity. The editor
 * refuses to add the rule until a pattern exists. VibrateActivity builds a pattern from a preset
 * plus one added step, and the Robolectric Vibrator shadow shows what it played. The pattern
 * returns to the editor as JSON, and once the rule is added the stored row must carry exactly that
 * JSON as its extra.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.chooseAction;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickSpan;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.extra;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.find;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.next;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibrateActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        AddRuleActivityTest.closeAll();
    }

    @Test
    public void composesPreviewsAndSavesAPattern() {
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        TextView rule = editor.findViewById(R.id.tv_rule);
        chooseAction(editor, "干哈?", 17);
        // Adding before any pattern is set only shows a warning; the rule cannot be saved without
        // one.
        click(editor.findViewById(R.id.bt_add));
        assertEquals("请先设置自定义震动配置！", ((TextView) editor.findViewById(R.id.tv_warning)).getText().toString());

        clickSpan(rule, "自定义震动配置");
        VibrateActivity vibrate = next(editor, VibrateActivity.class);
        Vibrator vibrator = (Vibrator) vibrate.getSystemService(Context.VIBRATOR_SERVICE);
        // on the empty list a tap adds an off step and an on step, and both rows show
        click(find(vibrate.getWindow().getDecorView(), "添加"));
        assertEquals(2, ((RecyclerView) vibrate.findViewById(R.id.rv_vibrate)).getChildCount());
        // Choosing 预设二 replaces the rows and plays the pattern at once: a 0 ms lead, then
        // alternating 150 ms steps.
        click(find(vibrate.getWindow().getDecorView(), "预设"));
        clickText(vibrate, "预设二");
        assertArrayEquals(new long[]{0, 150, 150, 150}, shadowOf(vibrator).getPattern());
        // On a list that is no longer empty, 添加 appends a single 200 ms step, so the pattern
        // played by 试震 grows from four timings to five.
        click(find(vibrate.getWindow().getDecorView(), "添加"));
        click(find(vibrate.getWindow().getDecorView(), "试震"));
        assertArrayEquals(new long[]{0, 150, 150, 150, 200}, shadowOf(vibrator).getPattern());
        click(vibrate.findViewById(R.id.bt_select));
        assertTrue(vibrate.isFinishing());

        // Timings and amplitudes pair by index: every off step has amplitude 0 and every on step
        // has -1, the platform's default amplitude, so 0,150,150,150,200 maps to 0,-1,0,-1,0.
        assertEquals("{\"amplitudes\":[0,-1,0,-1,0],\"timings\":[0,150,150,150,200]}", extra(editor));
        click(editor.findViewById(R.id.bt_add));
        // The first stored rule must carry the same string, so the extra passes unchanged from the
        // editor into the database.
        assertEquals(extra(editor), MyApp.getDatabase().ruleDao().getAllRules().get(0).getExtra());
    }
}
