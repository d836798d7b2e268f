/*
 * Covers the system-event rule editor. One test creates a rule from home for each of eight
 * broadcast events. Each event is paired in turn with one of four actions, and the stored
 * RuleConfig is checked. The other tests check that a reversed time range is refused and that an
 * existing rule passed in through a sticky EventBus event is updated in place. Choices are made by
 * clicking sentence spans and tapping options, and every save goes through bt_add.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.click;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.clickSpan;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.lastRule;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.next;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.pickAction;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.popup;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.start;
import static com.velrimex.barrage.ui.activity.AddAccessRuleActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.BatteryExtra;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddReceiverRuleActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        AddAccessRuleActivityTest.closeAll();
    }

    @Test
    public void createsARuleForEachSystemEventFromHome() {
        String[] events = {"横竖屏切换", "开屏事件", "锁屏事件", "解锁事件", "连接充电器事件", "移除充电器事件", "低电量事件", "电量改变事件"};
        // Aligned by index with events: each choice must store this broadcast action as the event
        // class.
        String[] actions = {Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_CHANGED};
        String[] doings = {"播放提示音", "震动", "显示全局透明壁纸", "隐藏全局透明壁纸"};
        // Action codes aligned with doings; i % 4 cycles through them, so event 5 gets doings[1],
        // vibrate, code 17.
        int[] codes = {9, 17, 14, 13};
        MainActivity main = start(MainActivity.class);
        for (int i = 0; i < events.length; i++) {
            click(main.findViewById(R.id.bt_add));
            // The second home option, once confirmed, starts this editor.
            click(popup(main).findViewById(R.id.layout_option2));
            click(popup(main).findViewById(R.id.text_confirm));
            AddReceiverRuleActivity editor = next(main, AddReceiverRuleActivity.class);
            TextView rule = editor.findViewById(R.id.tv_rule);
            clickSpan(rule, "哪些事件");
            tap(editor, events[i]);
            // The orientation event takes an extra landscape choice, later stored as eventExtra
            // "2".
            if (i == 0) {
                clickSpan(rule, "竖屏状态");
                tap(editor, "横屏状态");
            } else if (i == 7) {
                clickSpan(rule, "充电状态");
                tap(editor, "未充电状态");
                clickSpan(rule, "100%");
                ((SeekBar) popup(editor).findViewById(R.id.seek_progress)).setProgress(20);
                click(popup(editor).findViewById(R.id.tv_confirm));
            }
            pickAction(editor, doings[i % 4]);
            // Vibrate needs a pattern: VibrateActivity adds one, and selecting it returns to the
            // editor.
            if (codes[i % 4] == 17) {
                clickSpan(rule, "自定义震动配置");
                VibrateActivity vibrate = next(editor, VibrateActivity.class);
                // clickAdd is called directly with a null view, in place of tapping the add
                // control.
                vibrate.clickAdd(null);
                click(vibrate.findViewById(R.id.bt_select));
            }
            String sentence = rule.getText().toString();
            click(editor.findViewById(R.id.bt_add));

            // The event name is the failure message, so a failing round can be told apart.
            assertTrue(events[i], editor.isFinishing());
            RuleConfig saved = lastRule();
            assertEquals(2, (int) saved.getRuleType());
            assertEquals(actions[i], saved.getEventClass());
            assertEquals(codes[i % 4], saved.getAction());
            assertEquals(sentence, saved.getContent());
            if (i == 0) {
                assertEquals("2", saved.getEventExtra());
            } else if (i == 7) {
                BatteryExtra battery = JSON.parseObject(saved.getEventExtra(), BatteryExtra.class);
                assertEquals(20, battery.getValue());
                assertEquals(false, battery.isCharge());
            }
            // Sound rules keep the default sound as SoundBean JSON in extra.
            if (codes[i % 4] == 9) {
                assertEquals("默认提示音", JSON.parseObject(saved.getExtra(), SoundBean.class).getName());
            }
        }
    }

    @Test
    public void refusesASoundTimeRangeThatEndsBeforeItStarts() {
        // The row count before saving, used to show that a refused save stores nothing.
        int rows = MyApp.getDatabase().ruleDao().countRules();
        AddReceiverRuleActivity editor = start(AddReceiverRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);
        clickSpan(rule, "哪些事件");
        tap(editor, "解锁事件");
        pickAction(editor, "播放提示音");
        clickSpan(rule, "任意时间");
        tap(editor, "处于时间段");
        // The start reads 08:00, and the end is changed from 18:00 to 07:30, so the range ends
        // before it starts.
        clickSpan(rule, "18:00");
        TimePicker picker = popup(editor).findViewById(R.id.time_picker);
        picker.setHour(7);
        picker.setMinute(30);
        click(popup(editor).findViewById(R.id.btnSubmit));
        assertTrue(rule.getText().toString().contains("处于 08:00 和 07:30 的时间段内"));
        click(editor.findViewById(R.id.bt_add));

        // The warning appears and the row count is unchanged, so the refused rule was never
        // inserted.
        assertEquals("时间段的结束时间必须大于开始时间", ((TextView) editor.findViewById(R.id.tv_warning)).getText().toString());
        assertEquals(rows, MyApp.getDatabase().ruleDao().countRules());
    }

    @Test
    public void editingARuleUpdatesItsRow() {
        RuleConfig config = new RuleConfig();
        config.setRuleType(2);
        config.setEventClass(Intent.ACTION_CONFIGURATION_CHANGED);
        // The row starts with extra "1" and action 13, and the edit below changes only the
        // orientation.
        config.setEventExtra("1");
        config.setAction(13);
        MyApp.getDatabase().ruleDao().insertRule(config);
        RuleConfig stored = lastRule();
        int rows = MyApp.getDatabase().ruleDao().countRules();
        // Posted sticky before the editor starts, so the editor receives the stored row when it
        // registers.
        EventBus.getDefault().postSticky(new MsgEvent(122, stored));
        AddReceiverRuleActivity editor = start(AddReceiverRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);
        clickSpan(rule, "竖屏状态");
        tap(editor, "横屏状态");
        click(editor.findViewById(R.id.bt_add));

        // Same count and same id: the save updated the existing row rather than inserting a new
        // one.
        assertEquals(rows, MyApp.getDatabase().ruleDao().countRules());
        RuleConfig saved = lastRule();
        assertEquals(stored.getId(), saved.getId());
        assertEquals("2", saved.getEventExtra());
        assertTrue(saved.getContent(), saved.getContent().contains("且处于 横屏状态"));
    }
}
