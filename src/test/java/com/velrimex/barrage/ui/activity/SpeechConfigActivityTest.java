/*
 * Drives the rule editor through a speech action from start to finish. It opens AddRuleActivity
 * with no intent, picks the action, and sets a custom volume on the rule text. It then opens
 * SpeechConfigActivity from the rule's detail span, changes voice, speed, pitch, rate and text
 * kind, and confirms. The JSON that the editor then holds as its extra is parsed back into
 * SpeechConfig to check that every choice survived. closeAll after each test keeps activities from
 * one run out of the next.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.chooseAction;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickSpan;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.clickView;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.extra;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.next;
import static com.velrimex.barrage.ui.activity.AddRuleActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.SpeechConfig;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechConfigActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        AddRuleActivityTest.closeAll();
    }

    @Test
    public void speechRuleKeepsVoiceSpeedPitchVolumeAndTextKind() {
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        TextView rule = editor.findViewById(R.id.tv_rule);
        // The action chosen here must be the one whose rule text carries the 70% and 详细设置 spans
        // tapped below, or clickSpan finds nothing to tap.
        chooseAction(editor, "干哈?", 7);
        // Tapping 70% opens the volume choice, and 自定义音量 shows seek_progress. The bar is looked up
        // from the activity's decor view, where the popup is attached, and 40 is the volume
        // expected at the end.
        clickSpan(rule, "70%");
        clickText(editor, "自定义音量");
        ((SeekBar) editor.getWindow().getDecorView().findViewById(R.id.seek_progress)).setProgress(40);
        // Confirming writes the 40 into the rule before the speech screen opens, so the final
        // check proves it is kept across that detour.
        clickView(editor, R.id.tv_confirm);

        clickSpan(rule, "详细设置");
        // next returns the activity the editor just started, so the speech screen is driven
        // directly.
        SpeechConfigActivity speech = next(editor, SpeechConfigActivity.class);
        click(speech.findViewById(R.id.rb_aisjiuxu));
        ((DiscreteSeekBar) speech.findViewById(R.id.sb_speed)).setProgress(60);
        ((DiscreteSeekBar) speech.findViewById(R.id.sb_intonation)).setProgress(30);
        // rb_8k is the choice that the config later reports as rate 1.
        click(speech.findViewById(R.id.rb_8k));
        // Choosing the custom text opens an input, and confirming it relabels the radio button
        // with the 自定义： prefix while the stored content keeps only the typed text.
        click(speech.findViewById(R.id.rb_define));
        ((EditText) speech.getWindow().getDecorView().findViewById(R.id.inputField)).setText("来消息了");
        clickView(speech, R.id.confirmButton);
        assertEquals("自定义：来消息了", ((RadioButton) speech.findViewById(R.id.rb_define)).getText().toString());
        click(speech.findViewById(R.id.bt_select));
        // bt_select finishes the screen, which hands the config back to the editor.
        assertTrue(speech.isFinishing());

        // extra(editor) returns the JSON the editor now holds, and parsing it checks the speech
        // fields together with the volume set earlier.
        SpeechConfig config = JSON.parseObject(extra(editor), SpeechConfig.class);
        assertEquals("aisjiuxu", config.getVoicer());
        assertEquals(60, config.getSpeed());
        assertEquals(30, config.getIntonation());
        assertEquals(1, config.getRate());
        // Content type 3 is the value that the custom-text radio button produces.
        assertEquals(3, config.getContentType());
        assertEquals("来消息了", config.getContent());
        assertEquals(40, config.getVolume());
    }
}
