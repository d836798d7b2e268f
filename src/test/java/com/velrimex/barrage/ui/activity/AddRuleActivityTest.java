/*
 * Drives the rule editor through the app's own screens under Robolectric. Tests open screens with
 * open and next, click views, list rows and the links inside the rule sentence. They then check
 * the sentence, the warning line, the editor's RuleConfig extra or the rules saved in the app
 * database. next takes the last intent the previous screen started and opens its target with that
 * same intent, so screens pass data as they do in the app. Every opened controller goes into the
 * static opened list, and tearDown destroys them and clears sticky EventBus events before the next
 * test.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.view.NewWaveTextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddRuleActivityTest {
    /**
     * One StandInRule serves the whole class; its server field grants VIP time in
     * soundAndSpeechRulesAreSavedOnlyForVip.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Static because the helpers that fill it are static; closeAll empties it after each test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        closeAll();
    }

    /** Destroys the screens a test opened (they stay registered on the shared EventBus otherwise). */
    static void closeAll() {
        // Screens opened by open are resumed, so each goes through pause, stop and destroy in
        // lifecycle order, including ones that already finished.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        // Sticky events outlive the screens that posted them and would be delivered to screens
        // registering in the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void createsANotificationRuleFromHome() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants notification-listener access by naming the app's NotifyService component in the
        // secure setting, and overlay permission on the next line, before any screen checks them.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.velrimex.barrage.utils.NotifyService");
        ShadowSettings.setCanDrawOverlays(true);
        // Two installed apps give the search below something to filter; the search for "weix" is
        // expected to leave one row.
        install("com.tencent.mm", "微信");
        install("com.example.mail", "邮件");

        Activity main = open(MainActivity.class, null);
        click(main.findViewById(R.id.bt_add));
        clickView(main, R.id.cl_notify);
        clickView(main, R.id.text_confirm);
        AddRuleActivity editor = next(main, AddRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);
        click(editor.findViewById(R.id.bt_add));
        // Saving while the action is still the placeholder is refused with a warning, and the rule
        // count stays at 1.
        assertEquals("请设置需要执行的动作！", warning(editor));
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());

        // Each changeable part of the sentence is a ClickableSpan; this one opens
        // SelectAppActivity, which next follows.
        clickSpan(rule, "所有应用");
        SelectAppActivity apps = next(editor, SelectAppActivity.class);
        ((EditText) apps.findViewById(R.id.et_search)).setText("weix");
        RecyclerView grid = apps.findViewById(R.id.rv_apps);
        assertEquals(1, grid.getAdapter().getItemCount());
        clickRow(grid, 0);
        // The title link switches between from and not-from; choosing not-from makes the rule
        // exclude the picked app, which isAppFrom() false checks below.
        clickSpan(apps.findViewById(R.id.tv_title), "来自");
        clickText(apps, "不来自");
        click(apps.findViewById(R.id.bt_select));

        clickSpan(rule, "包含任意文字");
        ContainsSettingActivity words = next(editor, ContainsSettingActivity.class);
        clickSpan(words.findViewById(R.id.tv_title), "满足所有条件");
        clickText(words, "满足任意一个");
        // bt_add_text adds a plain-text condition and bt_add_reg a regular-expression one; the
        // regex is added second, which is why getContains().get(1).isReg() is checked.
        click(words.findViewById(R.id.bt_add_text));
        addCondition(words, "验证码");
        click(words.findViewById(R.id.bt_add_reg));
        addCondition(words, "\\d{6}");
        click(words.findViewById(R.id.bt_save));

        // chooseAction picks by action code, not by list position; the link text is the label of
        // the action currently in the sentence.
        chooseAction(editor, "干哈?", 1);
        clickSpan(rule, "默认弹幕配置");
        BarrageConfigActivity configs = next(editor, BarrageConfigActivity.class);
        clickRow(configs.findViewById(R.id.rv_config), 0);
        click(configs.findViewById(R.id.bt_select));

        // Every choice above shows up in this sentence, and the saved rule's content must equal it
        // word for word.
        String sentence = "当 朕 从 微信之外 获取到 包含验证码 或 匹配\\d{6} 的消息内容时，然后 发出弹幕通知 采用 默认配置";
        assertEquals(sentence, rule.getText().toString());
        click(editor.findViewById(R.id.bt_add));
        // A successful save finishes the editor, so isFinishing marks that the save was accepted.
        assertTrue(editor.isFinishing());
        RuleConfig saved = MyApp.getDatabase().ruleDao().getAllRules().get(0);
        assertEquals(Integer.valueOf(0), saved.getRuleType());
        assertEquals(sentence, saved.getContent());
        assertEquals("com.tencent.mm", saved.getApps().get(0).getPackageName());
        assertFalse(saved.isAppFrom());
        assertFalse(saved.isAllContain());
        assertTrue(saved.getContains().get(1).isReg());
        // The chosen barrage config is stored as JSON in extra; parsing it back checks the name of
        // the config picked at row 0.
        assertEquals("默认配置", JSON.parseObject(saved.getExtra(), BarrageConfig.class).getName());
        RecyclerView home = main.findViewById(R.id.rv_rule);
        // main stayed open the whole time, so its list must have refreshed to two entries without
        // being reopened.
        assertEquals(2, ((BaseQuickAdapter<?, ?>) home.getAdapter()).getData().size());
    }

    @Test
    public void editsARuleFromHome() {
        Activity main = open(MainActivity.class, null);
        // Row 1 opens the existing rule in the editor, which fills the sentence from that rule.
        clickRow(main.findViewById(R.id.rv_rule), 1);
        AddRuleActivity editor = next(main, AddRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);
        assertEquals("当 朕 从 所有应用 获取到 包含任意文字 的消息内容时，然后 发出弹幕通知 采用 默认弹幕配置", rule.getText().toString());

        // The name link opens an input in the editor's window, and confirmButton applies the new
        // name to the sentence.
        clickSpan(rule, "朕");
        ((EditText) editor.getWindow().getDecorView().findViewById(R.id.inputField)).setText("小助手");
        clickView(editor, R.id.confirmButton);
        click(editor.findViewById(R.id.bt_add));
        assertTrue(editor.isFinishing());
        // A count of 1 and id 1 show that the edit replaced the existing rule instead of adding a
        // second one.
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());
        RuleConfig saved = MyApp.getDatabase().ruleDao().getAllRules().get(0);
        assertEquals(1, saved.getId());
        assertEquals("当 小助手 从 所有应用 获取到 包含任意文字 的消息内容时，然后 发出弹幕通知 采用 默认弹幕配置", saved.getContent());

        // the edited rule was taken once: a new rule starts from the defaults
        assertEquals("当 朕 从 所有应用 获取到 包含任意文字 的消息内容时，然后 干哈?",
                ((TextView) open(AddRuleActivity.class, null).findViewById(R.id.tv_rule)).getText().toString());
    }

    @Test
    public void keepsEachActionsChoiceInTheExtra() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants notification-policy access, which the mute action checks;
        // refusesAWrongMuteWindowAndPasteWithoutAccessibility shows the refusal without it.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        long now = System.currentTimeMillis();
        // Adds one daily usage-stats entry for the package, 5000 ms long and ending now.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.tencent.mm")
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).build());
        install("com.tencent.mm", "微信");
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        TextView rule = editor.findViewById(R.id.tv_rule);

        chooseAction(editor, "干哈?", 3);
        clickSpan(rule, "一直");
        clickText(editor, "时间段");
        // The time range defaults to 09:00–17:00; this link changes the end, which is set to hour
        // 22 below.
        clickSpan(rule, "17:00");
        ((TimePicker) editor.getWindow().getDecorView().findViewById(R.id.time_picker)).setHour(22);
        clickView(editor, R.id.btnSubmit);
        // Worked result: the start stays at 9:00, the end moves from 17:00 to 22:00 and allTime
        // becomes false. The comparison is on the exact string, so it depends on the serializer
        // writing keys in this order.
        assertEquals("{\"allTime\":false,\"endHour\":22,\"endMinute\":0,\"startHour\":9,\"startMinute\":0}", extra(editor));

        // Each chooseAction clicks the label of the action chosen before, so the link text here
        // names action 3.
        chooseAction(editor, "静音", 4);
        // skip 1 clicks the second "所有应用" link, because the first one belongs to the trigger part
        // of the sentence.
        clickSpan(rule, "所有应用", 1);
        SelectAppActivity apps = next(editor, SelectAppActivity.class);
        ((EditText) apps.findViewById(R.id.et_search)).setText("微");
        clickRow(apps.findViewById(R.id.rv_apps), 0);
        clickSpan(apps.findViewById(R.id.tv_title), "不来自");
        clickText(apps, "来自");
        click(apps.findViewById(R.id.bt_select));
        assertTrue(rule.getText().toString().endsWith("自动跳转 且处于 微信 界面时。"));
        assertEquals("{\"appList\":[{\"appName\":\"微信\",\"checked\":true,\"packageName\":\"com.tencent.mm\"}],\"from\":true}", extra(editor));

        chooseAction(editor, "自动跳转", 5);
        // This action's extra starts as "Y", and choosing "不尝试" below turns it into "N".
        assertEquals("Y", extra(editor));
        clickSpan(rule, "尝试");
        clickText(editor, "不尝试");
        assertEquals("N", extra(editor));

        chooseAction(editor, "提取匹配内容并复制", 18);
        clickSpan(rule, "每隔10秒");
        clickText(editor, "20分");
        // 20 minutes is stored in milliseconds: 20 × 60 × 1000 = 1200000.
        assertEquals("1200000", extra(editor));
        assertTrue(rule.getText().toString().endsWith("每隔20分 反复提醒 直到消息被打开或移除"));
    }

    @Test
    public void theSentencesWaveStopsWhileTheEditorIsHiddenAndGoesOnWhenItShows() {
        // visible() attaches the window, so the decor view has a ViewRootImpl whose visibility can
        // be dispatched.
        ActivityController<AddRuleActivity> c = Robolectric.buildActivity(AddRuleActivity.class).setup().visible();
        opened.add(c);
        NewWaveTextView rule = c.get().findViewById(R.id.tv_rule);
        // The view itself is the Runnable it posts, so hasCallbacks(rule) tells whether a wave
        // frame is pending.
        Handler handler = rule.getHandler();
        // the window manager shows the editor's window, then hides it when a screen covers it
        ViewRootImpl window = c.get().getWindow().getDecorView().getViewRootImpl();
        // The 20 ms idle lets any queued frame post its next callback before the check.
        window.dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(handler.hasCallbacks(rule));

        // The activity is stopped first and only then told it is hidden, the order in which the
        // two happen when another screen covers it.
        c.pause().stop();
        window.dispatchAppVisibility(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(handler.hasCallbacks(rule));

        c.restart().start().resume();
        window.dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(handler.hasCallbacks(rule));
    }

    @Test
    public void refusesAWrongMuteWindowAndPasteWithoutAccessibility() {
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        TextView rule = editor.findViewById(R.id.tv_rule);
        clickSpan(rule, "干哈?");
        SelectActionActivity actions = next(editor, SelectActionActivity.class);
        // Position 8 in the list, not an action code; without notification-policy access the pick
        // is refused with a toast, the settings screen is opened and the select button stays
        // disabled.
        clickRow(actions.findViewById(R.id.rv_actions), 8);
        assertEquals("请允许音量控制", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(actions).getNextStartedActivity().getAction());
        assertFalse(actions.findViewById(R.id.bt_select).isEnabled());

        // With access granted, the same row can now be picked and confirmed.
        shadowOf((NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        clickRow(actions.findViewById(R.id.rv_actions), 8);
        click(actions.findViewById(R.id.bt_select));
        clickSpan(rule, "一直");
        clickText(editor, "时间段");
        // Worked case: the start becomes 18:00 while the end stays at the default 17:00, so the
        // end is not after the start and the save is refused.
        clickSpan(rule, "09:00");
        ((TimePicker) editor.getWindow().getDecorView().findViewById(R.id.time_picker)).setHour(18);
        clickView(editor, R.id.btnSubmit);
        click(editor.findViewById(R.id.bt_add));
        assertEquals("时间段的结束时间必须大于开始时间", warning(editor));

        // Action 5 needs the accessibility service; the warning's "打开" choice opens the
        // accessibility settings.
        chooseAction(editor, "静音", 5);
        click(editor.findViewById(R.id.bt_add));
        assertEquals("自动粘贴功能必须先打开无障碍服务!", warning(editor));
        clickText(editor, "打开");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        // None of the refused saves stored anything.
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());
    }

    @Test
    public void soundAndSpeechRulesAreSavedOnlyForVip() {
        AddRuleActivity editor = open(AddRuleActivity.class, null);
        // Action 9 needs VIP; the warning's "确定" starts VipActivity.
        chooseAction(editor, "干哈?", 9);
        click(editor.findViewById(R.id.bt_add));
        assertEquals("通知提示音功能需要开通会员才可使用", warning(editor));
        clickText(editor, "确定");
        assertEquals(VipActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        chooseAction(editor, "播放", 7);
        click(editor.findViewById(R.id.bt_add));
        assertEquals("语音播报需要开通会员才可使用", warning(editor));
        // The speech-action warning also shows a "开通会员" button somewhere in the window.
        assertNotNull(find(editor.getWindow().getDecorView(), "开通会员"));
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());

        // Grants demo_user VIP for one day from now: 86_400_000 ms = 24 × 60 × 60 × 1000.
        standIn.server.setVipTime("demo_user", System.currentTimeMillis() + 86_400_000L);
        open(MainActivity.class, null);
        // logIn needs a showing login dialog; it is expected to be there once MainActivity has
        // opened.
        logIn();
        click(editor.findViewById(R.id.bt_add));
        assertTrue(editor.isFinishing());
        assertEquals(7, MyApp.getDatabase().ruleDao().getAllRules().get(0).getAction());
    }

    private static String warning(Activity editor) {
        return ((TextView) editor.findViewById(R.id.tv_warning)).getText().toString();
    }

    /** Signs in as demo_user through the app's login dialog. */
    static void logIn() {
        Dialog dialog = null;
        // Keeps the last showing dialog that has a login button, so the newest match wins when
        // several are open.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.login_btn) != null) dialog = shown;
        }
        assertNotNull("login dialog", dialog);
        ((EditText) dialog.findViewById(R.id.account_input)).setText("demo_user");
        ((EditText) dialog.findViewById(R.id.pwd_input)).setText("demo_pass");
        ((android.widget.CompoundButton) dialog.findViewById(R.id.agree_check_box)).setChecked(true);
        click(dialog.findViewById(R.id.login_btn));
    }

    /**
     * Reads the editor's private ruleConfig by reflection; reflection failures become
     * AssertionError, so callers need no throws clause.
     */
    static String extra(AddRuleActivity editor) {
        try {
            java.lang.reflect.Field f = AddRuleActivity.class.getDeclaredField("ruleConfig");
            f.setAccessible(true);
            return ((RuleConfig) f.get(editor)).getExtra();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the row by action code, so a change in list order does not matter. If no row matches,
     * nothing is selected and the isFinishing check fails if the screen refuses to close.
     */
    static void chooseAction(Activity editor, String link, int action) {
        clickSpan(editor.findViewById(R.id.tv_rule), link);
        SelectActionActivity actions = next(editor, SelectActionActivity.class);
        RecyclerView list = actions.findViewById(R.id.rv_actions);
        List<?> data = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (((ActionBean) data.get(i)).getAction() == action) {
                clickRow(list, i);
            }
        }
        click(actions.findViewById(R.id.bt_select));
        assertTrue(actions.isFinishing());
    }

    /**
     * The condition input and its save button are looked up from the window's decor view.
     */
    static void addCondition(Activity screen, String text) {
        ((EditText) screen.getWindow().getDecorView().findViewById(R.id.editText)).setText(text);
        clickView(screen, R.id.btnSave);
    }

    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app a label without any resources, which is the name the
        // search and the sentence show.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * setup() runs create, start and resume; visible() attaches the window, and idle() runs work
     * those steps posted.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        opened.add(c);
        idle();
        return c.get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gets null and fails the assertNotNull.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickView(Activity a, int id) {
        click(a.getWindow().getDecorView().findViewById(id));
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void clickRow(RecyclerView list, int position) {
        // Measures and lays out at the list's current size so the RecyclerView binds a holder for
        // the scrolled-to position; without this pass findViewHolderForAdapterPosition can return
        // null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        click(v);
    }

    static View find(View v, String text) {
        // Exact match, so "来自" never matches "不来自".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched from last to first, so when a text repeats, the view added
            // later in a group is found first.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickSpan(TextView view, String label) {
        clickSpan(view, label, 0);
    }

    static void clickSpan(TextView view, String label, int skip) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // && evaluates skip-- only on a matching label, so skip counts matches to pass over:
            // with skip 1, the first match turns it to 0 and the second match is clicked. Matches
            // are taken in the order getSpans returns them.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label) && skip-- == 0) {
                span.onClick(view);
                idle();
                return;
            }
        }
        // The whole sentence goes into the message so a wrong label can be compared with the links
        // actually present.
        fail("no link " + label + " in " + text);
    }
}
