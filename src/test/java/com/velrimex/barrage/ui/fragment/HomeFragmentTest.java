/*
 * Exercises the home tab of MainActivity in several ways. It lists, deletes and toggles rules from
 * the database, and opens the editor that fits each event source. It uploads a rule as a template,
 * backs up and restores through the server, posts a test notification on a header double tap, and
 * covers the permission popup shown when access is missing. Most tests grant permissions and start
 * through MainActivityTest helpers, keeping the controller so that tearDown can destroy it.
 * tearDown also clears sticky EventBus events so that a posted event cannot reach the next test.
 */
package com.velrimex.barrage.ui.fragment;

import static com.velrimex.barrage.ui.activity.MainActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.MainActivityTest.grantPermissions;
import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static com.velrimex.barrage.ui.activity.MainActivityTest.logInFromPrompt;
import static com.velrimex.barrage.ui.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddDefineRuleActivity;
import com.velrimex.barrage.ui.activity.AddReceiverRuleActivity;
import com.velrimex.barrage.ui.activity.AddRuleActivity;
import com.velrimex.barrage.ui.activity.MainActivity;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.utils.NotifyService;
import com.velrimex.barrage.view.popup.PopupPermission;
import com.velrimex.barrage.view.popup.SendNotifyPopup;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.barrage.data.ApiService;
import http.ApiClient;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Stays null when a test never starts the activity, which tearDown checks before destroying
     * it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        idle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Sticky events stay on the default bus between tests unless cleared here.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Inserts a rule of type 2 with action 3 and returns the row read back, which carries the id
     * the database assigned. Taking index 0 presumes getAllRules lists the new rule first, and the
     * tests below rely on that order.
     */
    private static RuleConfig receiverRule() {
        RuleConfig rule = new RuleConfig();
        rule.setRuleType(2);
        rule.setAction(3);
        rule.setActive(true);
        rule.setPhoneName("小王");
        rule.setContent("充电时提示");
        MyApp.getDatabase().ruleDao().insertRule(rule);
        return MyApp.getDatabase().ruleDao().getAllRules().get(0);
    }

    private MainActivity startGranted() {
        grantPermissions();
        controller = start();
        return controller.get();
    }

    /**
     * position counts rules only; the +1 skips the header, so row 0 is the first rule.
     */
    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_rule);
        // the header is adapter position 0
        return list.findViewHolderForAdapterPosition(position + 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsTheStoredRulesAndDeletesOneThenAll() {
        receiverRule();
        MainActivity activity = startGranted();
        // The inserted rule shows first, and a second row exists for the rule already stored.
        assertEquals("充电时提示", ((TextView) row(activity, 0).itemView.findViewById(R.id.rule_name_view)).getText().toString());
        assertNotNull(row(activity, 1));

        // Deleting the first row leaves exactly the older rule, told apart by its action 1 against
        // the deleted rule's 3.
        row(activity, 0).itemView.findViewById(R.id.iv_del).performClick();
        clickText(activity, "删除");
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());
        assertEquals(1, MyApp.getDatabase().ruleDao().getAllRules().get(0).getAction());

        // Idling lets the list rebind after the delete before row 0 is read again.
        idle();
        // A long press on delete offers 删除所有, which empties the table.
        row(activity, 0).itemView.findViewById(R.id.iv_del).performLongClick();
        clickText(activity, "删除所有");
        assertEquals(0, MyApp.getDatabase().ruleDao().countRules());
    }

    @Test
    public void togglingARuleSavesItAndReloadsTheRuleHandlers() {
        int id = receiverRule().getId();
        MainActivity activity = startGranted();
        // Drains the services started during launch, so the next started service is the one caused
        // by the toggle.
        while (shadowOf(app()).getNextStartedService() != null) {
        }

        // The switch stores active as false under the same id and then starts NotifyService. The
        // battery extra is present and false, since the default passed to getBooleanExtra is true.
        row(activity, 0).itemView.findViewById(R.id.switch_view).performClick();
        assertFalse(MyApp.getDatabase().ruleDao().getAllRules().get(0).isActive());
        assertEquals(id, MyApp.getDatabase().ruleDao().getAllRules().get(0).getId());
        Intent reload = shadowOf(app()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), reload.getComponent().getClassName());
        assertFalse(reload.getBooleanExtra("battery", true));
    }

    @Test
    public void addOpensTheEditorOfEachEventSource() {
        MainActivity activity = startGranted();
        // AutoService is reported as running and storage is granted before any option is chosen,
        // so that all four choices reach an editor, as the loop asserts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, AutoService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // options and editors pair by index: the option at i in the add popup must start the
        // editor class at i.
        int[] options = {R.id.cl_notify, R.id.layout_option1, R.id.layout_option2, R.id.layout_option3};
        Class<?>[] editors = {AddRuleActivity.class, AddAccessRuleActivity.class,
                AddReceiverRuleActivity.class, AddDefineRuleActivity.class};
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.bt_add).performClick();
            idle();
            // The add popup is the decor view's last child, so lastPopup returns it.
            View popup = lastPopup(activity);
            popup.findViewById(options[i]).performClick();
            popup.findViewById(R.id.text_confirm).performClick();
            idle();
            assertEquals(editors[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void editingARuleOpensItsEditorFilledWithIt() {
        RuleConfig rule = receiverRule();
        MainActivity activity = startGranted();
        // Tapping the row opens the editor for the rule's type. Building that editor from the same
        // intent shows that the intent carries the rule, whose phone name appears in tv_rule.
        row(activity, 0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddReceiverRuleActivity.class.getName(), intent.getComponent().getClassName());

        AddReceiverRuleActivity editor = Robolectric.buildActivity(AddReceiverRuleActivity.class, intent).setup().get();
        TextView text = editor.findViewById(R.id.tv_rule);
        assertTrue(text.getText().toString(), text.getText().toString().contains("小王"));
    }

    @Test
    public void uploadsARuleAsATemplate() {
        // Computation scheduler work runs on the calling thread so the upload finishes before the
        // assertions.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        MainActivity activity = startGranted();
        // Starting without a session shows a login prompt, which this fills.
        logInFromPrompt(ShadowDialog.getLatestDialog(), "demo_user", "demo_pass");
        receiverRule();
        // The rule is inserted after start; row 0 is read only after this event is posted and the
        // looper idled.
        EventBus.getDefault().post(new MsgEvent(121, null));
        idle();

        row(activity, 0).itemView.findViewById(R.id.iv_upload).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_r_title)).setText("充电提示音");
        ((TextView) dialog.findViewById(R.id.edit_r_content)).setText("充电时提示一声");
        dialog.findViewById(R.id.btn_upload).performClick();
        idle();
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());

        // Fetches page 1 of templates from the same server. The first entry is the upload, with
        // rule type 2 and app list all, since the rule was tied to no app.
        Map<String, Object> page = new HashMap<>();
        page.put("page", 1);
        NewRule uploaded = ApiClient.create(ApiService.class).getRules(page).blockingFirst().getData().get(0);
        assertEquals("充电提示音", uploaded.getTitle());
        assertEquals(2, uploaded.getRuleType());
        assertEquals("all", uploaded.getAppList());
    }

    @Test
    public void backsUpTheRulesAndRestoresThemFromTheCloud() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        MainActivity activity = startGranted();
        logInFromPrompt(ShadowDialog.getLatestDialog(), "demo_user", "demo_pass");
        // 上传 in the cloud popup backs up every stored rule.
        activity.findViewById(R.id.iv_cloud).performClick();
        clickText(activity, "上传");
        assertEquals("备份成功！", ShadowToast.getTextOfLatestToast());

        // After the table is emptied, 下载 brings back only the one older rule, because this test
        // never inserted the receiver rule.
        MyApp.getDatabase().ruleDao().deleteRules(MyApp.getDatabase().ruleDao().getAllRules());
        activity.findViewById(R.id.iv_cloud).performClick();
        clickText(activity, "下载");
        assertEquals("恢复成功！", ShadowToast.getTextOfLatestToast());
        List<RuleConfig> restored = MyApp.getDatabase().ruleDao().getAllRules();
        assertEquals(1, restored.size());
        assertEquals(1, restored.get(0).getAction());
        assertNotNull(row(activity, 0));
    }

    @Test
    public void tappingTheHeaderOpensTheSendPopupAndADoubleTapPostsATestNotification() {
        MainActivity activity = startGranted();
        View header = activity.findViewById(R.id.fl_empty_1);
        // Two taps 100 ms apart count as a double tap, which posts a notification titled 全局弹幕通知.
        long t = SystemClock.uptimeMillis();
        tap(header, t);
        tap(header, t + 100);
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("全局弹幕通知", shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentTitle().toString());

        // The first wait keeps the next tap from pairing with the double tap; the second lets the
        // lone tap count as a single tap before the popup is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(header, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // SendNotifyPopup is attached last to the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SendNotifyPopup);
    }

    /**
     * A down and an up at the same point 30 ms apart, so the view sees one short tap.
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Popups are attached to the decor view, and the newest is its last child.
     */
    private static View lastPopup(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test
    public void withoutAccessThePermissionPopupCoversHomeAndOpensEachSetting() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = start();
        MainActivity activity = controller.get();
        View popup = lastPopup(activity);
        assertTrue(popup instanceof PopupPermission);
        assertEquals(R.mipmap.icon_permission_ok, shadowOf(((android.widget.ImageView) popup
                .findViewById(R.id.icon_storage_permission)).getDrawable()).getCreatedFromResId());

        // Each row opens its settings screen. The overlay screen is read from the application's
        // shadow and the notification screen from the activity's, matching where each is started.
        popup.findViewById(R.id.cl_float).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());
        popup.findViewById(R.id.cl_notify).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the remaining permissions are granted, a pause and resume makes the same popup
        // refresh, and the notification row's icon turns to ok.
        grantPermissions();
        controller.pause().resume();
        idle();
        assertEquals(R.mipmap.icon_permission_ok, shadowOf(((android.widget.ImageView) popup
                .findViewById(R.id.icon_notify_permission)).getDrawable()).getCreatedFromResId());
    }
}
