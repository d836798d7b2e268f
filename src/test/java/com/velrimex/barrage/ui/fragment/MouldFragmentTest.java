/*
 * Exercises the templates tab of MainActivity and the cloud-rule screen under Robolectric, using
 * MainActivityTest's helpers to grant permissions, start the app, idle the looper and tap text.
 * Each test opens the tab through openTemplates, clicks banner pages, template rows or shortcut
 * buttons, and checks which activity was started. Rules handed to an editor are read back by
 * stickyRule from EventBus's sticky MsgEvent. tearDown drains pending work, takes the activity
 * through pause, stop and destroy, and removes every sticky event so no rule carries into the next
 * test.
 */
package com.velrimex.barrage.ui.fragment;

import static com.velrimex.barrage.ui.activity.MainActivityTest.clickText;
import static com.velrimex.barrage.ui.activity.MainActivityTest.grantPermissions;
import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static com.velrimex.barrage.ui.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddRuleActivity;
import com.velrimex.barrage.ui.activity.MainActivity;
import com.velrimex.barrage.ui.activity.MusicConfigActivity;
import com.velrimex.barrage.ui.activity.SkipAdActivity;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.popup.CloudTaskPopup;
import com.youth.banner.Banner;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MouldFragmentTest {
    /**
     * Its server field supplies the base URL that banner links are compared against.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * JUnit makes a new instance per test, so this stays null in tests that never call
     * openTemplates, such as the cloud-rule one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Runs what is still queued first, so callbacks posted during the test reach a live
        // activity before it is destroyed.
        idle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The app with the templates tab selected. */
    private MainActivity openTemplates() {
        // Permissions are granted before the activity starts.
        grantPermissions();
        controller = start();
        MainActivity activity = controller.get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_templet);
        idle();
        return activity;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * After this call ActivityManager reports only AutoService as running. The shortcut test sets
     * it just before clicking the heart-effect button.
     */
    private static void autoServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, AutoService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    private static RuleConfig stickyRule() {
        // Reads without removing. tearDown clears sticky events, and a test that reads twice
        // clears them itself in between.
        MsgEvent event = EventBus.getDefault().getStickyEvent(MsgEvent.class);
        // Fails unless the latest sticky MsgEvent carries what = 122, the value every editor
        // handoff in these tests uses.
        assertEquals(122, event.getWhat());
        return (RuleConfig) event.getMsg();
    }

    /**
     * Consumes the next started intent, so successive calls return successive activities.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bannerItemsOpenTheirLinkOrCopyTheirText() {
        MainActivity activity = openTemplates();
        Banner banner = activity.findViewById(R.id.banner);
        // The banner's ViewPager2 keeps its pages in an inner RecyclerView, its first child, so
        // view holders are fetched from there.
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        pages.findViewHolderForAdapterPosition(banner.getViewPager2().getCurrentItem()).itemView.performClick();
        // Link pages are started from the application context, so the intent is read from the
        // application's shadow, not the activity's.
        assertEquals(standIn.server.url() + "pages/course", shadowOf(app()).getNextStartedActivity().getDataString());

        // Moving one page on reaches a banner item whose click shows a copy dialog instead of
        // opening a link.
        banner.setCurrentItem(banner.getCurrentItem() + 1, false);
        idle();
        pages.findViewHolderForAdapterPosition(banner.getViewPager2().getCurrentItem()).itemView.performClick();
        clickText(activity, "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void listsTheServersTemplatesAndUsingOneOpensItsEditorWithTheRule() {
        MainActivity activity = openTemplates();
        RecyclerView list = activity.findViewById(R.id.rv_mould);
        // position 0 is the banner header; the newest template comes first
        list.scrollToPosition(2);
        idle();
        View vipRow = list.findViewHolderForAdapterPosition(1).itemView;
        View freeRow = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("会员：来电语音播报", ((TextView) vipRow.findViewById(R.id.title_view)).getText().toString());
        assertEquals("微信消息弹幕", ((TextView) freeRow.findViewById(R.id.title_view)).getText().toString());

        // The free row's button starts AddRuleActivity with the template's rule as a sticky event,
        // and that rule must carry id 0.
        freeRow.findViewById(R.id.btn_skip).performClick();
        idle();
        assertEquals(AddRuleActivity.class.getName(), nextStarted(activity));
        RuleConfig rule = stickyRule();
        assertEquals("微信", rule.getPhoneName());
        assertEquals(0, rule.getId());

        // The VIP row is refused with a toast and a dialog; its confirm button leads to
        // VipActivity.
        vipRow.findViewById(R.id.btn_skip).performClick();
        idle();
        assertEquals("没有权限访问", ShadowToast.getTextOfLatestToast());
        clickText(activity, "确定");
        assertEquals(VipActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void shortcutsOpenTheMusicRecordTheHeartEffectAndTheCloudRules() {
        MainActivity activity = openTemplates();
        // Each shortcut's start is consumed with nextStarted before the next click, so the checks
        // cannot mix up intents.
        activity.findViewById(R.id.layout_btn1).performClick();
        assertEquals(MusicConfigActivity.class.getName(), nextStarted(activity));

        // The running-service list is set before the heart-effect shortcut is clicked.
        autoServiceRunning(activity);
        activity.findViewById(R.id.layout_btn3).performClick();
        assertEquals(AddAccessRuleActivity.class.getName(), nextStarted(activity));
        assertEquals("爱心发射特效", stickyRule().getExtra());
        // Cleared here so the cloud-rules shortcut runs with no sticky rule left over.
        EventBus.getDefault().removeAllStickyEvents();

        activity.findViewById(R.id.layout_btn4).performClick();
        assertEquals(SkipAdActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void cloudRulesOfAnInstalledAppAreImportedIntoItsEditor() {
        // An installed package with a version and a label; the label is what both the popup and
        // the imported rule must show.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionName = "8.0.50";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.nonLocalizedLabel = "微信";
        shadowOf(app().getPackageManager()).installPackage(wechat);

        // SkipAdActivity is built directly, the same screen the cloud-rules shortcut opens in the
        // test above.
        SkipAdActivity activity = Robolectric.buildActivity(SkipAdActivity.class,
                new Intent(app(), SkipAdActivity.class)).setup().get();
        idle();
        RecyclerView apps = activity.findViewById(R.id.rv_apps);
        View first = apps.findViewHolderForAdapterPosition(0).itemView;
        first.performClick();
        idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The popup is added to the decor view last, so it is the final child.
        View popup = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(popup instanceof CloudTaskPopup);
        assertEquals("微信", ((TextView) popup.findViewById(R.id.app_name)).getText().toString());

        RecyclerView rules = popup.findViewById(R.id.mRvContent);
        // add_batch on the first cloud rule imports it and opens AddRuleActivity with the app's
        // name on the rule.
        rules.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_batch).performClick();
        idle();
        assertEquals(AddRuleActivity.class.getName(), nextStarted(activity));
        assertEquals("微信", stickyRule().getPhoneName());
    }
}
