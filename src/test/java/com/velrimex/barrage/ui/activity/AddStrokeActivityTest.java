/*
 * Tests the outline-text config editor, reached through the rule editor, the config list and style
 * row 2, using helpers shared from the other test classes. The Rx computation scheduler is
 * replaced by the shared TestScheduler clock, so the preview only draws when the test advances it.
 * The tests check the width label for each stroke style, the order and paint of the drawn text,
 * the saved database fields, and that saving without a name is refused.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddConfigActivityTest.bar;
import static com.velrimex.barrage.ui.activity.AddConfigActivityTest.drawPreview;
import static com.velrimex.barrage.ui.activity.AddIconStyleActivityTest.pickColor;
import static com.velrimex.barrage.ui.activity.AddIconStyleActivityTest.saveAs;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.addConfig;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.click;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.clock;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.configList;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.popupView;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.ruleEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Paint;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class AddStrokeActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Every computation scheduler becomes the test clock, so the preview's timers run only on
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // addConfig opens its screens through BarrageConfigActivityTest, so that class's closeAll
        // is the one that destroys them.
        BarrageConfigActivityTest.closeAll();
    }

    private static String label(AddStrokeActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAnOutlinedTextConfig() {
        // Row 2 of the style list leads to AddStrokeActivity.
        AddStrokeActivity editor = addConfig(configList(ruleEditor()), 2, AddStrokeActivity.class);
        // No outline: the width has no effect and is kept at 0.
        bar(editor, R.id.sb_stroke_style, 0);
        bar(editor, R.id.sb_stroke_width, 5);
        assertEquals("此模式设置此值无作用", label(editor, R.id.tv_stroke_width));
        // Style 1 labels the width as a shadow radius and style 2 as an outline width.
        bar(editor, R.id.sb_stroke_style, 1);
        bar(editor, R.id.sb_stroke_width, 4);
        assertEquals("阴影半径：4", label(editor, R.id.tv_stroke_width));
        bar(editor, R.id.sb_stroke_style, 2);
        bar(editor, R.id.sb_stroke_width, 3);
        assertEquals("描边宽度：3", label(editor, R.id.tv_stroke_width));
        click(editor.findViewById(R.id.sw_icon_show));
        pickColor(editor, "描边颜色", "FF00AA00");
        // The preview draws the outline, then the text over it.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        // The canvas of one preview frame after the clock moved one second.
        ShadowCanvas drawn = drawPreview(editor.findViewById(R.id.danmaku_view));
        // Event 0 uses the stroke paint with the chosen width 3 and colour; event 1 fills the same
        // text.
        assertEquals(Paint.Style.STROKE, drawn.getDrawnTextEvent(0).paint.getStyle());
        assertEquals(3f, drawn.getDrawnTextEvent(0).paint.getStrokeWidth(), 0f);
        assertEquals(0xFF00AA00, drawn.getDrawnTextEvent(0).paint.getColor());
        assertEquals(Paint.Style.FILL, drawn.getDrawnTextEvent(1).paint.getStyle());
        assertEquals(drawn.getDrawnTextEvent(0).text, drawn.getDrawnTextEvent(1).text);
        saveAs(editor, "绿色描边");

        // get(0) is the config just saved, ahead of the seeded default.
        BarrageConfig saved = MyApp.getDatabase().barrageDao().getAllConfigs().get(0);
        assertEquals("绿色描边", saved.getName());
        assertEquals(2, (int) saved.getStyleType());
        assertEquals(2, (int) saved.getStrokeStyle());
        assertEquals(3, (int) saved.getStrokeWidth());
        assertEquals(0, (int) saved.getIconPadding());
        // The outline colour is stored in the config's bgColor field.
        assertEquals(0xFF00AA00, (int) saved.getBgColor());
    }

    @Test
    public void aConfigWithoutANameIsNotSaved() {
        AddStrokeActivity editor = addConfig(configList(ruleEditor()), 2, AddStrokeActivity.class);
        click(editor.findViewById(R.id.bt_save));
        // The name popup is confirmed with an empty field.
        click(popupView(editor, R.id.confirmButton));

        assertEquals("配置名字不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Only the seeded default config remains.
        assertEquals(1, MyApp.getDatabase().barrageDao().countConfigs());
    }
}
