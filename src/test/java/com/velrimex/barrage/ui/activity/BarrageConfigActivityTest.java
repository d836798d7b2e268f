/*
 * Tests the barrage config list and supplies the navigation helpers the other screen tests import.
 * launch and next start screens as Android would and record them in started for closeAll.
 * ruleEditor posts a sticky event before launching, and configList and addConfig walk from the
 * editor to the list and on to a style's editor. All Rx computation work runs on the static clock,
 * which tests advance by hand.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.MsgEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import accessibility.BarrageHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class BarrageConfigActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /** The screens' timers and delays run on this clock, on the test thread. */
    static final TestScheduler clock = new TestScheduler();
    /**
     * Shared by every test class that uses these helpers; closeAll empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Replaces the Rx computation scheduler before each test, so delays wait for clock to be
        // advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Destroys the screens a test started (they unregister from EventBus) and drops sticky events. */
    static void closeAll() {
        // Destroyed newest first, so a screen goes before the one that started it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Unlike the rule-editor helper, this does not make the window visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Starts the screen the given one asked for, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // There is no null check: if no screen was started, the next line throws a
        // NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    static void clickLink(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // The first link with that exact text is clicked, with no way to skip duplicates.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(view);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no link " + label + " in " + text);
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View row(RecyclerView list, int position) {
        // Returns null when the row is not bound, which makes a chained findViewById throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rule editor, opened on the seeded barrage rule as the home list opens it. */
    static AddRuleActivity ruleEditor() {
        // A sticky post is delivered when the editor registers with EventBus, so it must come
        // before launch; it carries the first stored rule.
        EventBus.getDefault().postSticky(new MsgEvent(122, MyApp.getDatabase().ruleDao().getAllRules().get(0)));
        return launch(AddRuleActivity.class, new Intent());
    }

    /** The config list, through the rule editor's "默认弹幕配置" link. */
    static BarrageConfigActivity configList(AddRuleActivity editor) {
        clickLink(editor.findViewById(R.id.tv_rule), "默认弹幕配置");
        return next(editor, BarrageConfigActivity.class);
    }

    /** Adds a config: 新增, then the style row (0 bubble, 1 icon, 2 outlined text). */
    static <T extends Activity> T addConfig(BarrageConfigActivity list, int style, Class<T> editor) {
        // 新增 opens the style list; picking a row finishes it, and the config list then starts that
        // style's editor.
        click(list.findViewById(R.id.iv_add));
        SelectStyleActivity styles = next(list, SelectStyleActivity.class);
        click(row(styles.findViewById(R.id.rv_style), style));
        assertTrue(styles.isFinishing());
        return next(list, editor);
    }

    static <T extends View> T popupView(Activity activity, int id) {
        // Popups and dialogs are not in the content view, so lookups go through the decor view.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void editsAConfigAndDeletesOneAfterTheConfirmButNotTheDefault() {
        // A second config built from the icon-style defaults, so the list shows two rows.
        BarrageConfig extra = BarrageHelper.defaultStyle1BarrageConfig();
        extra.setName("图标一");
        MyApp.getDatabase().barrageDao().insertConfig(extra);
        BarrageConfigActivity list = configList(ruleEditor());
        RecyclerView rows = list.findViewById(R.id.rv_config);
        assertEquals(2, rows.getAdapter().getItemCount());

        // Edit: the icon editor opens with the row's values; saving updates the row.
        // Newest first: the added config is row 0, the seeded default (id 1) row 1.
        click(row(rows, 0).findViewById(R.id.iv_edit));
        AddIconStyleActivity editor = next(list, AddIconStyleActivity.class);
        // The editor opens holding the row's values, as the matching left padding shows.
        assertEquals(extra.getLeftPadding(), ((org.adw.library.widgets.discreteseekbar.DiscreteSeekBar)
                editor.findViewById(R.id.sb_left_padding)).getProgress());
        ((org.adw.library.widgets.discreteseekbar.DiscreteSeekBar) editor.findViewById(R.id.sb_text_size)).setProgress(30);
        click(editor.findViewById(R.id.bt_save));
        assertTrue(editor.isFinishing());
        // Still two configs, so saving updated the row; get(0) is the edited config.
        List<BarrageConfig> saved = MyApp.getDatabase().barrageDao().getAllConfigs();
        assertEquals(2, saved.size());
        assertEquals(30, saved.get(0).getTextSize());
        assertEquals("图标一", saved.get(0).getName());

        // The default config (id 1) shows no delete control; another row is deleted after the confirm.
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.iv_remove).getVisibility());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.tv_remove).getVisibility());
        // The default's delete control has zero width, while the other row's can be tapped.
        assertEquals(0, row(rows, 1).findViewById(R.id.iv_del).getWidth());
        assertTrue(row(rows, 0).findViewById(R.id.iv_del).getWidth() > 0);
        // The first tap only opens a confirm popup; the row is deleted on tv_confirm.
        click(row(rows, 0).findViewById(R.id.iv_del));
        assertEquals(2, MyApp.getDatabase().barrageDao().countConfigs());
        click(popupView(list, R.id.tv_confirm));
        assertEquals(1, MyApp.getDatabase().barrageDao().countConfigs());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void aPickedConfigIsSentToTheRuleEditorWhichShowsIt() {
        BarrageConfig extra = BarrageHelper.defaultStyle2BarrageConfig();
        extra.setName("描边白字");
        MyApp.getDatabase().barrageDao().insertConfig(extra);
        AddRuleActivity editor = ruleEditor();
        BarrageConfigActivity list = configList(editor);
        RecyclerView rows = list.findViewById(R.id.rv_config);

        // Select with nothing picked leaves the list open.
        click(list.findViewById(R.id.bt_select));
        assertFalse(list.isFinishing());
        click(row(rows, 0));
        click(list.findViewById(R.id.bt_select));

        assertTrue(list.isFinishing());
        // The picked config's name now shows in the editor's sentence, and that link reopens the
        // config list.
        assertTrue(((TextView) editor.findViewById(R.id.tv_rule)).getText().toString().contains("采用 描边白字"));
        clickLink(editor.findViewById(R.id.tv_rule), "描边白字");
        assertEquals(BarrageConfigActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
