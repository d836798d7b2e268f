/*
 * Both tests log into home through LoginHelperTest and talk to the server that StandInRule starts.
 * One uploads all rules, deletes them locally, downloads them again, and compares the JSON from
 * before and after with ids zeroed. The other ties the first stored rule to this app, shares it as
 * a template, and then finds that template from SkipAdActivity by picking the same package. A
 * depth-first search of the decor view finds the newest popup of a given type.
 */
package com.velrimex.barrage.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.MainActivity;
import com.velrimex.barrage.ui.activity.SkipAdActivity;
import com.velrimex.barrage.view.popup.CloudTaskPopup;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import accessibility.LoginHelperTest;
import app.barrage.data.RuleConfigDao;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Home's cloud calls against the stand-in server: the rule backup and its restore, and a rule shared as a template. */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void delaysRunInPlace() {
        // Work scheduled on the computation scheduler then runs on the calling thread instead of a
        // pool thread, so its results land before the next assertion.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @Test
    public void backedUpRulesComeBackFromTheCloud() {
        Activity home = loggedInHome();
        RuleConfigDao dao = MyApp.getDatabase().ruleDao();
        // Snapshot taken with ids cleared, since restored rows may get new ids and only the
        // content must match.
        String before = withoutIds(dao.getAllRules());

        chooseInCloudDialog(home, R.id.tv_confirm); // 上传
        assertEquals("备份成功！", ShadowToast.getTextOfLatestToast());
        // Emptying the table proves that the rows seen after the download come from the cloud.
        dao.deleteRules(dao.getAllRules());
        chooseInCloudDialog(home, R.id.tv_cancel); // 下载

        assertEquals("恢复成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(before, withoutIds(dao.getAllRules()));
    }

    @Test
    public void aRuleSharedAsTemplateIsFoundByItsAppsPackage() {
        RuleConfigDao dao = MyApp.getDatabase().ruleDao();
        // Relies on at least one rule already being stored before home opens.
        RuleConfig rule = dao.getAllRules().get(0);
        String pkg = MyApp.getInstance().getPackageName();
        // Tying the rule to this app's own package is what lets the later package search in
        // SkipAdActivity find the shared template.
        rule.setApps(Collections.singletonList(new AppInfo("全局弹幕", pkg)));
        dao.updateRule(rule);
        Activity home = loggedInHome();

        RecyclerView list = home.findViewById(R.id.rv_rule);
        // Adapter position 1 is the first rule, because position 0 is the list header.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_upload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_r_title)).setText("我的弹幕模板");
        ((EditText) dialog.findViewById(R.id.edit_r_content)).setText("本应用的消息变成弹幕");
        dialog.findViewById(R.id.btn_upload).performClick();
        idle();
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());

        Activity skipAd = Robolectric.buildActivity(SkipAdActivity.class).setup().get();
        idle();
        RecyclerView apps = skipAd.findViewById(R.id.rv_apps);
        BaseQuickAdapter<?, ?> installed = (BaseQuickAdapter<?, ?>) apps.getAdapter();
        // Taps every row whose package matches; the installed-app list includes the test's own
        // package, so at least one row is tapped.
        for (int i = 0; i < installed.getItemCount(); i++) {
            if (pkg.equals(((AppInfo) installed.getItem(i)).getPackageName())) {
                apps.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        idle();
        // last returns the newest CloudTaskPopup attached to the decor view, which is the one the
        // tap just opened.
        CloudTaskPopup popup = (CloudTaskPopup) last((ViewGroup) skipAd.getWindow().getDecorView(), CloudTaskPopup.class);
        assertTrue(popup.isShow());
        List<?> rules = ((BaseQuickAdapter<?, ?>) ((RecyclerView) popup.findViewById(R.id.mRvContent)).getAdapter()).getData();
        // Only the shared template matches the package, and its app list holds the bare package
        // name.
        assertEquals(1, rules.size());
        assertEquals("我的弹幕模板", ((NewRule) rules.get(0)).getTitle());
        assertEquals(pkg, ((NewRule) rules.get(0)).getAppList());
    }

    /**
     * startMain opens MainActivity, and logIn fills the login sheet found on screen, so the cloud
     * calls run with a session.
     */
    private static Activity loggedInHome() {
        MainActivity main = LoginHelperTest.startMain();
        LoginHelperTest.logIn(LoginHelperTest.findLoginSheet(), "demo_user", "demo_pass");
        return main;
    }

    /** Taps the cloud icon in Home's header and a button of the confirm popup it opens. */
    private static void chooseInCloudDialog(Activity home, int button) {
        // The popup is looked up only after idling, since it is attached through the main looper.
        home.findViewById(R.id.iv_cloud).performClick();
        idle();
        last((ViewGroup) home.getWindow().getDecorView(), ConfirmPopupView.class).findViewById(button).performClick();
        idle();
    }

    /**
     * Zeroes ids on the given rule objects themselves, so the caller's list is changed as well as
     * serialized.
     */
    private static String withoutIds(List<RuleConfig> rules) {
        for (RuleConfig rule : rules) {
            rule.setId(0);
        }
        return JSON.toJSONString(rules);
    }

    /**
     * Depth-first over all children. A later sibling's match replaces an earlier one, and a
     * matching child wins over a match inside it. For example, with children A (a popup) and then
     * B holding another popup, B's inner popup is returned, since newer popups are attached later.
     * Returns null when nothing matches.
     */
    private static View last(ViewGroup group, Class<?> type) {
        View found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View inside = child instanceof ViewGroup ? last((ViewGroup) child, type) : null;
            if (type.isInstance(child)) found = child;
            else if (inside != null) found = inside;
        }
        return found;
    }

    /**
     * Runs everything queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
