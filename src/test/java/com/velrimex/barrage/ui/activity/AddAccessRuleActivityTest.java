/*
 * Drives the access rule editor as a user would and checks the RuleConfig rows it saves. Each step
 * either taps a clickable span of the rule sentence in tv_rule, follows the picker activity the
 * editor starts through next, or answers the XPopup shown in a screen's window. The fab then
 * saves, and lastRule reads the newest row from the app database. The package-private helpers keep
 * every opened ActivityController in opened, so tearDown can destroy them and drop sticky EventBus
 * events. Most helpers idle the main looper after acting, so posted work finishes before the next
 * step.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.lxj.xpopup.core.BasePopupView;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.ClickBean;
import com.velrimex.barrage.bean.EventClass;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.ui.fragment.ShootSettingsFragment;
import com.velrimex.barrage.utils.AutoService;

import org.greenrobot.eventbus.EventBus;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddAccessRuleActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void createsARuleWithAppsEventClassTextAndAClickByCoordinates() {
        // Installs a package whose label appears in the app picker, so clickRow can find its row
        // by that label.
        ApplicationInfo wechat = new ApplicationInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.nonLocalizedLabel = "微信";
        PackageInfo info = new PackageInfo();
        info.packageName = wechat.packageName;
        info.applicationInfo = wechat;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        AddAccessRuleActivity editor = start(AddAccessRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);

        // The sentence is rebuilt after every choice, so each label clicked must match the wording
        // the sentence shows at that moment.
        clickSpan(rule, "所有应用");
        // The test passes no result back itself; once bt_select is clicked, the editor's sentence
        // is expected to show the chosen app.
        SelectAppActivity apps = next(editor, SelectAppActivity.class);
        clickRow(apps.findViewById(R.id.rv_apps), "微信");
        click(apps.findViewById(R.id.bt_select));
        clickSpan(rule, "哪些事件");
        tap(editor, "页面切换事件");
        clickSpan(rule, "任意界面");
        ContainsClassActivity classes = next(editor, ContainsClassActivity.class);
        click(classes.findViewById(R.id.bt_add_text));
        fill(classes, R.id.editText, "com.tencent.mm.ui.LauncherUI");
        // btnSave confirms the popup's entry, then bt_save confirms the whole picker.
        click(popup(classes).findViewById(R.id.btnSave));
        click(classes.findViewById(R.id.bt_save));
        clickSpan(rule, "包含任意文字");
        ContainsSettingActivity texts = next(editor, ContainsSettingActivity.class);
        click(texts.findViewById(R.id.bt_add_text));
        fill(texts, R.id.editText, "红包");
        click(popup(texts).findViewById(R.id.btnSave));
        click(texts.findViewById(R.id.bt_save));
        pickAction(editor, "点击操作");
        clickSpan(rule, "控件文本");
        // Choosing coordinates is expected to show etPosX and etPosY in the popup.
        tap(editor, "坐标位置");
        fill(editor, R.id.etPosX, "300");
        fill(editor, R.id.etPosY, "600");
        click(popup(editor).findViewById(R.id.confirmButton));
        // Opens the delay popup; the seek bar progress set next, 1500, is expected back as the
        // saved delay.
        clickSpan(rule, "立即");
        ((SeekBar) popup(editor).findViewById(R.id.seek_progress)).setProgress(1500);
        click(popup(editor).findViewById(R.id.tv_confirm));
        // Read before saving so the stored content can be compared with exactly what the screen
        // showed.
        String sentence = rule.getText().toString();
        click(editor.findViewById(R.id.fab));

        assertTrue(editor.isFinishing());
        RuleConfig saved = lastRule();
        assertEquals(1, (int) saved.getRuleType());
        assertEquals(8, saved.getAction());
        assertEquals(sentence, saved.getContent());
        // The sentence is passed as the failure message, so a mismatch shows the real text.
        assertTrue(sentence, sentence.contains("从 微信 获取到 页面切换事件 界面是 包含 com.tencent.mm.ui.LauncherUI的界面 且 包含红包"));
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, (int) saved.getEventType());
        assertEquals("com.tencent.mm", saved.getApps().get(0).getPackageName());
        assertEquals("com.tencent.mm.ui.LauncherUI",
                JSON.parseObject(saved.getEventClass(), EventClass.class).getClassList().get(0).getText());
        assertEquals("红包", saved.getContains().get(0).getText());
        // eventExtra holds a ClickBean as JSON; the 300 and 600 typed above come back with type 2.
        ClickBean click = JSON.parseObject(saved.getEventExtra(), ClickBean.class);
        assertEquals(2, click.getType());
        assertEquals(300, click.getX());
        assertEquals(600, click.getY());
        assertEquals(1500, (int) saved.getDelay());
    }

    @Test
    public void savesEveryOtherActionWithItsSetting() {
        // A stored wallpaper rule gives the previous-configuration option something to load; case
        // 14 checks that its phone name reaches both the define screen and the saved extra.
        RuleConfig lastWallpaper = new RuleConfig();
        lastWallpaper.setAction(10);
        lastWallpaper.setRuleType(3);
        lastWallpaper.setPhoneName("壁纸");
        MyApp.getDatabase().ruleDao().insertRule(lastWallpaper);
        // Each pair is an action title and the span to click afterwards to open that action's
        // setting; null means there is no setting to open.
        String[][] actions = {{"点击操作", "控件文本"}, {"显示指尖特效", "默认参数"}, {"震动", "自定义震动配置"},
                {"显示全局透明壁纸", "上一次配置"}, {"隐藏全局透明壁纸", null}, {"显示弹幕通知", null}, {"隐藏弹幕通知", null}};
        // codes[i] is the getAction value expected after saving actions[i]; the same value selects
        // the steps in both switches.
        int[] codes = {8, 12, 17, 14, 13, 15, 16};
        for (int i = 0; i < actions.length; i++) {
            // A fresh editor each round; all of them stay in opened until tearDown.
            AddAccessRuleActivity editor = start(AddAccessRuleActivity.class);
            TextView rule = editor.findViewById(R.id.tv_rule);
            clickSpan(rule, "哪些事件");
            tap(editor, "点击事件");
            pickAction(editor, actions[i][0]);
            if (actions[i][1] != null) {
                clickSpan(rule, actions[i][1]);
            }
            // Completes the setting each action opened; actions 13, 15 and 16 need no setting.
            switch (codes[i]) {
                case 8:
                    tap(editor, "控件文本");
                    fill(editor, R.id.inputField, "发送");
                    click(popup(editor).findViewById(R.id.confirmButton));
                    break;
                case 12:
                    EffectsConfigActivity effects = next(editor, EffectsConfigActivity.class);
                    ShootSettingsFragment shoot = (ShootSettingsFragment) effects.getSupportFragmentManager()
                            .getFragments().get(0);
                    // The preference click is made directly on the fragment, bypassing the list;
                    // it is expected to ask for a name in a popup, and that name comes back in
                    // eventExtra.
                    shoot.onPreferenceTreeClick(shoot.findPreference("keySave"));
                    fill(effects, R.id.inputField, "大爱心");
                    click(popup(effects).findViewById(R.id.confirmButton));
                    break;
                case 14:
                    AddDefineRuleActivity define = next(editor, AddDefineRuleActivity.class);
                    assertTrue(((TextView) define.findViewById(R.id.tv_rule)).getText().toString().startsWith("壁纸 要设置"));
                    break;
                case 17:
                    VibrateActivity vibrate = next(editor, VibrateActivity.class);
                    // A null view is passed because no button is pressed; after this single call,
                    // the saved timings are expected to be [200,200].
                    vibrate.clickAdd(null);
                    click(vibrate.findViewById(R.id.bt_select));
                    break;
            }
            click(editor.findViewById(R.id.fab));
            assertTrue(actions[i][0], editor.isFinishing());
            RuleConfig saved = lastRule();
            assertEquals(codes[i], saved.getAction());
            // Every round picked the click event, so every saved row carries TYPE_VIEW_CLICKED.
            assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, (int) saved.getEventType());
            switch (codes[i]) {
                case 8:
                    assertEquals("发送", JSON.parseObject(saved.getEventExtra(), ClickBean.class).getContent());
                    break;
                case 12:
                    assertEquals("爱心发射特效", saved.getExtra());
                    assertEquals("大爱心", JSON.parseObject(saved.getEventExtra()).getString("name"));
                    break;
                case 17:
                    assertEquals("[200,200]", JSON.parseObject(saved.getExtra()).getString("timings"));
                    break;
                case 14:
                    assertEquals("壁纸", JSON.parseObject(saved.getExtra(), RuleConfig.class).getPhoneName());
                    break;
            }
        }
    }

    @Test
    public void capturesAnEventFromTheFloatingPanelIntoTheRule() {
        AddAccessRuleActivity editor = start(AddAccessRuleActivity.class);
        click(editor.findViewById(R.id.tv_float));
        tap(editor, "只关注点击事件");
        // ShadowWindowManagerImpl lists the views added through the window manager; the floating
        // panel is the last one added.
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        View panel = overlays.get(overlays.size() - 1);
        // The accessibility service is created directly and fed one event, as the system would
        // after a click.
        AutoService service = Robolectric.setupService(AutoService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        event.setPackageName("com.tencent.mm");
        event.setClassName("android.widget.Button");
        event.getText().add("发送");
        service.onAccessibilityEvent(event);
        assertEquals("android.widget.Button", ((TextView) panel.findViewById(R.id.class_name)).getText().toString());

        click(panel.findViewById(R.id.tv_ok));
        click(panel.findViewById(R.id.tv_hide));
        // Robolectric records started services without running them, so the test takes the intent
        // and delivers it to the service itself.
        Intent hide = shadowOf(editor).getNextStartedService();
        assertEquals(1, hide.getIntExtra("showLayout", 0));
        service.onStartCommand(hide, 0, 1);
        // Hiding is checked through the panel's alpha, which is expected to be 0.
        assertEquals(0f, ((WindowManager.LayoutParams) panel.getLayoutParams()).alpha, 0f);
        pickAction(editor, "隐藏弹幕通知");
        click(editor.findViewById(R.id.fab));

        RuleConfig saved = lastRule();
        // The captured event's type, package, class and text are expected as the rule's event
        // type, app, event class and contains list.
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, (int) saved.getEventType());
        assertEquals("com.tencent.mm", saved.getApps().get(0).getPackageName());
        assertEquals("android.widget.Button",
                JSON.parseObject(saved.getEventClass(), EventClass.class).getClassList().get(0).getText());
        assertEquals("发送", saved.getContains().get(0).getText());
    }

    @Test
    public void eachPickerOpensWithTheValuesOfTheRuleBeingEdited() {
        // A saved rule to edit: one app, one class with allContains true, action 16 and a phone
        // name, each expected to preset its picker.
        RuleConfig edited = new RuleConfig();
        edited.setRuleType(1);
        edited.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
        edited.setAction(16);
        edited.setAppFrom(true);
        List<AppInfo> apps = new ArrayList<>();
        apps.add(new AppInfo(RuntimeEnvironment.getApplication().getPackageName(), "弹幕", true));
        edited.setApps(apps);
        edited.setEventClass("{\"allContains\":true,\"classList\":[{\"text\":\"android.widget.Button\"}]}");
        edited.setPhoneName("我");
        MyApp.getDatabase().ruleDao().insertRule(edited);
        // Read back to get the id the database assigned, which the final lookup depends on.
        RuleConfig stored = lastRule();
        // Posted as sticky before the editor exists, so a subscriber that registers later still
        // receives it.
        EventBus.getDefault().postSticky(new MsgEvent(122, stored));
        AddAccessRuleActivity editor = start(AddAccessRuleActivity.class);
        TextView rule = editor.findViewById(R.id.tv_rule);

        clickSpan(rule, "弹幕");
        // The app list reaches the screen on a later turn of the main loop, as on a device.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
        SelectAppActivity appPicker = next(editor, SelectAppActivity.class);
        // Back to trampoline once next has opened the picker, whose idle already ran the delayed
        // app list.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The adapter is a BaseQuickAdapter of AppInfo, and its data is the list the picker shows.
        List<AppInfo> listed = ((com.chad.library.adapter.base.BaseQuickAdapter<AppInfo, ?>)
                ((RecyclerView) appPicker.findViewById(R.id.rv_apps)).getAdapter()).getData();
        assertTrue(listed.stream().anyMatch(app -> app.isChecked()
                && app.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())));
        clickSpan(rule, "包含 android.widget.Button的控件");
        ContainsClassActivity classPicker = next(editor, ContainsClassActivity.class);
        assertEquals(1, ((RecyclerView) classPicker.findViewById(R.id.rv_contains)).getAdapter().getItemCount());
        // allContains true in the stored eventClass is expected to show as the all-conditions
        // wording in the title.
        assertTrue(((TextView) classPicker.findViewById(R.id.tv_title)).getText().toString().contains("满足所有条件"));
        clickSpan(rule, "隐藏弹幕通知");
        SelectActionActivity actionPicker = next(editor, SelectActionActivity.class);
        // Expected to be enabled because the edited rule already has an action.
        assertTrue(actionPicker.findViewById(R.id.bt_select).isEnabled());

        pickAction(editor, "震动");
        // Changing the action keeps the user, app, event and class parts taken from the edited
        // rule.
        assertTrue(rule.getText().toString().contains("当 我 从 弹幕 获取到 页面点击事件 控件是 包含 android.widget.Button的控件"));
        clickSpan(rule, "自定义震动配置");
        VibrateActivity vibrate = next(editor, VibrateActivity.class);
        vibrate.clickAdd(null);
        click(vibrate.findViewById(R.id.bt_select));
        click(editor.findViewById(R.id.fab));
        // Looked up by the stored id because the edit is expected to update that row; lastRule
        // could not tell an update from a new row.
        RuleConfig saved = MyApp.getDatabase().ruleDao().getAllRules().stream()
                .filter(r -> r.getId() == stored.getId()).findFirst().get();
        assertEquals(17, saved.getAction());
        assertEquals(stored.getEventClass(), saved.getEventClass());
        assertEquals(1, saved.getApps().size());
        assertEquals("我", saved.getPhoneName());
    }

    @Test
    public void refusesToSaveWithoutAnEventOrAClickTarget() {
        // Row count taken first, so the end can prove that nothing was stored.
        int rows = MyApp.getDatabase().ruleDao().countRules();
        AddAccessRuleActivity editor = start(AddAccessRuleActivity.class);
        TextView warning = editor.findViewById(R.id.tv_warning);
        pickAction(editor, "点击操作");
        click(editor.findViewById(R.id.fab));
        // Without an event, pressing the fab shows a warning instead of finishing.
        assertEquals("请先设置触发事件！", warning.getText().toString());
        clickSpan(editor.findViewById(R.id.tv_rule), "哪些事件");
        tap(editor, "点击事件");
        click(editor.findViewById(R.id.fab));
        // With an event but no click target for the click action, a second warning is shown.
        assertEquals("请先点击设置根据内容", warning.getText().toString());
        assertEquals(rows, MyApp.getDatabase().ruleDao().countRules());
        assertTrue(!editor.isFinishing());
    }

    // ---- helpers shared by the rule-screen tests of this package ----

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T start(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate and resume; visible attaches the decor view that
        // popup() searches.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        // Recorded before anything can fail, so closeAll can still destroy the screen.
        opened.add(controller);
        // Drains work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Destroys the screens a test opened (their EventBus subscriptions outlive the test) and drops sticky events. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Skipped when already destroyed, so each controller is taken to the end of its
            // lifecycle once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        // The shared ActionDispatcher instance outlives each test, so its info toast is dismissed
        // here.
        ActionDispatcher.getInstance().dismissInfoToast();
        EventBus.getDefault().removeAllStickyEvents();
        // Runs what the destroy calls posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        // performClick runs the listener at once; the idle then runs what the listener posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from Robolectric's record, so each call sees
        // the next start; null means the screen started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        // Checks the component, so a different picker fails here rather than later on a missing
        // view.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Opening with the same intent hands the picker the extras the starting screen set.
        return open(screen, intent);
    }

    static void clickSpan(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(label);
        assertTrue(label + " not in " + text, at >= 0);
        for (ClickableSpan span : text.getSpans(at, at + label.length(), ClickableSpan.class)) {
            // Only a span that starts exactly at the label counts; for a label at index 5 of
            // length 2, every span touching 5 to 7 is returned, but only one starting at 5 is
            // clicked.
            if (text.getSpanStart(span) == at) {
                span.onClick(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label + " is not clickable");
    }

    static BasePopupView popup(Activity activity) {
        List<View> found = new ArrayList<>();
        // The decor view tree is listed in pre-order, so the last popup in the list is the one
        // added last or nested deepest.
        collect(activity.getWindow().getDecorView(), found);
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i) instanceof BasePopupView) {
                return (BasePopupView) found.get(i);
            }
        }
        throw new AssertionError("no popup shown");
    }

    /** Taps the row of the shown popup that reads text. */
    static void tap(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        collect(popup(activity), found);
        for (View view : found) {
            // Matches the whole text exactly, and the first match in pre-order is clicked.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                click(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the popup");
    }

    /**
     * The field is looked up only inside the current popup; an id that is not an EditText fails
     * with a ClassCastException.
     */
    static void fill(Activity activity, int id, String text) {
        ((EditText) popup(activity).findViewById(id)).setText(text);
    }

    static void clickRow(RecyclerView list, String text) {
        // Measured unspecified and laid out 20000 pixels tall, so the list creates a child view
        // for each row, not only for those a screen would show.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<View> found = new ArrayList<>();
            collect(list.getChildAt(i), found);
            for (View view : found) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    // The row's own view is clicked rather than the matching TextView, so the row
                    // click listener runs.
                    click(list.getChildAt(i));
                    return;
                }
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Opens the action picker from the sentence's action part and picks the action titled title. */
    static void pickAction(Activity editor, String title) {
        TextView rule = editor.findViewById(R.id.tv_rule);
        String text = rule.getText().toString();
        // Before any action is chosen, the sentence holds the 干哈? placeholder; afterwards the
        // action is its last word, so a sentence ending in 隐藏弹幕通知 has that span clicked.
        clickSpan(rule, text.contains("干哈?") ? "干哈?" : text.substring(text.lastIndexOf(' ') + 1));
        SelectActionActivity actions = next(editor, SelectActionActivity.class);
        clickRow(actions.findViewById(R.id.rv_actions), title);
        click(actions.findViewById(R.id.bt_select));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RuleConfig lastRule() {
        List<RuleConfig> rules = MyApp.getDatabase().ruleDao().getAllRules();
        // The highest id wins, whatever order getAllRules returns; an empty table makes get(0)
        // throw.
        RuleConfig last = rules.get(0);
        for (RuleConfig rule : rules) {
            if (rule.getId() > last.getId()) {
                last = rule;
            }
        }
        return last;
    }

    /**
     * Adds the view, then its children depth first, which gives pre-order.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
