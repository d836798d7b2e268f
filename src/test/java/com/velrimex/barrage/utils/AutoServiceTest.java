/*
 * Drives AutoService the way the accessibility framework would, then checks what its rules did:
 * node clicks and gestures, an effect overlay, the barrage hidden and shown, a vibration, and the
 * node inspector's panel. setUp resets the shared singletons, empties the rule table, connects a
 * fresh service and gives it a 1080 by 1920 root node. Each test saves its rules through
 * MusicNotificationHandlerTest's helpers and sends a throwaway first event before the ones it
 * checks. The SearchableNode shadow answers the service's text and id searches by walking the
 * children added with child(), so every node a test wants found must hang under root.
 */
package com.velrimex.barrage.utils;

import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.await;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.node;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.overlays;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.rule;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.ClickBean;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.view.MyRectView;
import com.velrimex.barrage.view.effects.GifView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Accessibility rules and the node inspector, driven as the system drives the service: connect,
 * then events, with the active window's nodes set on the shadow. The first event after a start
 * only loads the rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoServiceTest.SearchableNode.class)
public class AutoServiceTest {
    /**
     * Applied once around the whole class, so the server it holds is shared by every test here.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Built anew in setUp; onAccessibilityEvent and onStartCommand are called on it directly, with
     * no system binding.
     */
    private AutoService service;
    /**
     * The 1080 by 1920 FrameLayout the service sees as the active window's root; child() hangs
     * each test's nodes under it.
     */
    private AccessibilityNodeInfo root;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is built, so the new service cannot reach singleton instances
        // left by an earlier test.
        MusicNotificationHandlerTest.resetSingletons();
        // Rules persist in the app database across tests; deleting all of them leaves only the
        // rules this test saves.
        MyApp.getDatabase().ruleDao().deleteRules(MyApp.getDatabase().ruleDao().getAllRules());
        service = Robolectric.buildService(AutoService.class).create().get();
        // Connects the service as the system would after binding, before any event is sent.
        service.onServiceConnected();
        root = node("android.widget.FrameLayout", null, 0, 0, 1080, 1920);
        // From here on, getRootInActiveWindow returns this node for the rest of the test.
        shadowOf(service).setRootInActiveWindow(root);
    }

    @Test
    public void clickRuleClicksTheNodeWithTheTextAfterTheDelay() throws Exception {
        // The text "跳过 3" only contains the rule's "跳过", so the match has to be by substring,
        // which SearchableNode's text search gives.
        AccessibilityNodeInfo skip = child(node("android.widget.Button", "跳过 3", 900, 100, 1040, 160));
        skip.setClickable(true);
        // The ClickBean below has type 0 with content 跳过; the app list limits the rule to
        // com.example.shop, and the click waits 500 ms.
        RuleConfig rule = rule(8, null);
        rule.setRuleType(1);
        rule.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        rule.setApps(new ArrayList<>(Collections.singletonList(new AppInfo("Shop", "com.example.shop"))));
        rule.setAppFrom(true);
        rule.setDelay(500);
        rule.setEventExtra(JSON.toJSONString(click(0, "跳过", 0, 0)));
        save(rule);

        // The first event after a start only loads the rules, so this event must not click even
        // though it comes from the shop.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.shop", "loads the rules"));
        // Comes from an app outside the rule's list, so it must not start a click.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.news", "other app"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.shop", "splash"));
        // 400 of the 500 ms have passed, so no click may have happened yet; the sleep also gives
        // work off the main thread time to act, so an early click would show.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        assertTrue(shadowOf(skip).getPerformedActions().isEmpty());
        // The remaining 100 ms reaches the 500 ms delay.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await(() -> shadowOf(skip).getPerformedActions().size() > 0);
        // Waiting again after the first click lets a late second click show up, so the list must
        // hold exactly one ACTION_CLICK.
        Thread.sleep(100);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(skip).getPerformedActions());
    }

    @Test
    public void clickByIdTapsTheCentreWhenTheNodeRefusesAndClickByXyTapsThePoint() throws Exception {
        AccessibilityNodeInfo skip = child(node("android.widget.TextView", "skip", 900, 100, 1040, 160));
        skip.setViewIdResourceName("com.example.shop:id/skip");
        skip.setClickable(true);
        // Every performAction on this node now returns false, so the id rule must fall back to a
        // gesture.
        shadowOf(skip).setOnPerformActionListener((action, arguments) -> false);
        // Each rule fires only for the event whose text carries its own label, "ById" or "ByXy",
        // through the ContainBean that clickRule sets.
        save(clickRule("ById", click(1, "com.example.shop:id/skip", 0, 0)));
        save(clickRule("ByXy", click(2, null, 300, 400)));

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.shop", "loads the rules"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.shop", "ById"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.shop", "ByXy"));

        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
        // Exactly two gestures are dispatched: the refused node's centre tap and the point tap.
        assertEquals(2, gestures.size());
        // Bounds (900,100)-(1040,160) give the centre ((900+1040)/2, (100+160)/2) = (970, 130).
        assertTap(gestures.get(0).description(), 970, 130);
        assertTap(gestures.get(1).description(), 300, 400);
    }

    @Test
    public void effectRuleShowsTheEffectAtTheNode() throws Exception {
        // The centre checked below depends only on the node's bounds and the x offset of 10, not
        // on the duration or the image size.
        GifEffect effect = new GifEffect();
        effect.setDuration(1000);
        effect.setImageSize(100);
        effect.setxOffset(10);
        RuleConfig rule = rule(12, "烟花");
        rule.setRuleType(1);
        rule.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
        rule.setEventExtra(JSON.toJSONString(effect));
        save(rule);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.shop", "loads the rules"));
        // The clicked node reaches the service as the event's source, set on the record shadow,
        // not through the window root.
        AccessibilityEvent clicked = event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.shop", "like");
        ((ShadowAccessibilityRecord) Shadow.extract(clicked)).setSourceNode(node("android.widget.Button", "like", 100, 200, 300, 260));
        service.onAccessibilityEvent(clicked);

        // The effect overlay is as wide as the screen, so its drawing coordinates are screen
        // coordinates.
        GifView gif = (GifView) overlays().get(0);
        assertEquals(MyApp.screenWidth, gif.getLayoutParams().width);
        float[] centre = new float[2];
        // This canvas subclass adds up translate and scale calls and, at drawBitmap, records where
        // the bitmap's centre lands, which finds the drawn position without reading GifView's
        // fields.
        gif.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            float x, y, scale = 1;

            @Override
            public void translate(float dx, float dy) {
                x += dx;
                y += dy;
            }

            @Override
            public void scale(float sx, float sy) {
                // Only sx is kept, so the recorded centre assumes equal x and y scaling.
                scale *= sx;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                centre[0] = x + bitmap.getWidth() * scale / 2;
                centre[1] = y + bitmap.getHeight() * scale / 2;
            }
        });
        // Source bounds (100,200)-(300,260) have their centre at (200, 230); the x offset of 10
        // moves it to 210, with a tolerance of 1 pixel.
        assertEquals(210, centre[0], 1);
        assertEquals(230, centre[1], 1);
    }

    @Test
    public void barrageRulesHideAndShowTheBarrage() throws Exception {
        // The hide rule is keyed on the class VideoActivity and the show rule below on
        // HomeActivity; both wait for window state changes.
        RuleConfig hide = rule(16, null);
        hide.setRuleType(1);
        hide.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        hide.setEventClass(JSON.toJSONString(classes("VideoActivity")));
        save(hide);
        RuleConfig show = rule(15, null);
        show.setRuleType(1);
        show.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        show.setEventClass(JSON.toJSONString(classes("HomeActivity")));
        save(show);

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video", "loads the rules"));
        // The four-argument event sets the class com.example.VideoActivity, which the class list
        // entry VideoActivity must match.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video", "video", "com.example.VideoActivity"));
        // The hide and its toast only take effect once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(ActionDispatcher.getInstance().isDanmakuHidden());
        assertEquals("弹幕已隐藏", ShadowToast.getTextOfLatestToast());

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video", "home", "com.example.HomeActivity"));
        ShadowLooper.idleMainLooper();
        assertFalse(ActionDispatcher.getInstance().isDanmakuHidden());
        // Showing the barrage again adds its window, which is then the first overlay.
        assertTrue(overlays().get(0) instanceof DanmakuView);
    }

    @Test
    public void aRuleWhoseClassListWasEmptiedMatchesEveryClass() throws Exception {
        // the class editor sends its emptied list as {"allContains":false,"classList":[]}
        RuleConfig hide = rule(16, null);
        hide.setRuleType(1);
        hide.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // The rule is set as raw JSON rather than through classes(), so it holds exactly the
        // emptied list with allContains false.
        hide.setEventClass("{\"allContains\":false,\"classList\":[]}");
        save(hide);

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video", "loads the rules"));
        // No rule names VideoActivity here, yet the barrage is hidden, so the empty list matched
        // the class.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video", "video", "com.example.VideoActivity"));
        ShadowLooper.idleMainLooper();
        assertTrue(ActionDispatcher.getInstance().isDanmakuHidden());
    }

    @Test
    public void windowCountRuleVibratesWhenWindowsAreAdded() throws Exception {
        // The extra is the vibration waveform; the event class asks for windowType 0 with compare
        // 增加, and the rule fires on TYPE_WINDOWS_CHANGED.
        RuleConfig rule = rule(17, "{\"timings\":[0,100],\"amplitudes\":[0,200]}");
        rule.setRuleType(1);
        rule.setEventType(AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        rule.setEventClass("{\"windowType\":0,\"compare\":\"增加\"}");
        save(rule);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        // The first event only loads the rules; the step from 1 to 2 windows then vibrates.
        windows(1);
        windows(2);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Clears the vibrator state so only later vibrations count.
        ShadowVibrator.reset();
        // An unchanged count and a drop to 1 must not vibrate, while the rise from 1 to 3 must.
        windows(2);
        windows(1);
        assertFalse(shadowOf(vibrator).isVibrating());
        windows(3);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void inspectorBoxesTheLeavesAndCopiesATappedField() throws Exception {
        // The panel's two children match these two leaves; the root, which has children, gets no
        // box.
        AccessibilityNodeInfo title = child(node("android.widget.TextView", "Hello", 10, 20, 210, 80));
        title.setViewIdResourceName("com.example.shop:id/title");
        child(node("android.widget.Button", "OK", 10, 100, 110, 150));

        // The showLayout extra opens the inspector panel from the active window's nodes, with no
        // accessibility event at all.
        service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), AutoService.class).putExtra("showLayout", true), 0, 1);
        FrameLayout panel = (FrameLayout) overlays().get(0);
        assertEquals(2, panel.getChildCount());
        View box = panel.getChildAt(0);
        assertTrue(box instanceof MyRectView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        // Bounds (10,20)-(210,80) become margins 10 and 20 and a size of 200 by 60.
        assertEquals(Arrays.asList(10, 20, 200, 60), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        // Tapping the box opens a popup describing that node, which becomes the newest overlay.
        box.performClick();
        View popup = overlays().get(overlays().size() - 1);
        // The id shows without the com.example.shop:id/ prefix, and the centre ((10+210)/2,
        // (20+80)/2) = (110, 50) is written with a full-width comma.
        assertEquals("title", ((TextView) popup.findViewById(R.id.id)).getText().toString());
        assertEquals("(110，50)", ((TextView) popup.findViewById(R.id.center)).getText().toString());
        // Tapping the text field copies the node's text to the clipboard.
        popup.findViewById(R.id.text).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast only shows once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A rule fired by view clicks whose event text must hold the given label, with the ClickBean
     * as its event extra.
     */
    private RuleConfig clickRule(String text, ClickBean click) {
        RuleConfig rule = rule(8, null);
        rule.setRuleType(1);
        rule.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
        rule.setContains(new ArrayList<>(Collections.singletonList(new ContainBean(text, false, 0, false))));
        rule.setEventExtra(JSON.toJSONString(click));
        return rule;
    }

    /**
     * In these tests type 0 pairs with text, type 1 with a view id, and type 2 with the x and y
     * point.
     */
    private static ClickBean click(int type, String content, int x, int y) {
        ClickBean click = new ClickBean();
        click.setType(type);
        click.setContent(content);
        click.setX(x);
        click.setY(y);
        return click;
    }

    /**
     * A class list with one entry, serialised into the rule's event class.
     */
    private static com.velrimex.barrage.bean.EventClass classes(String className) {
        com.velrimex.barrage.bean.EventClass eventClass = new com.velrimex.barrage.bean.EventClass();
        eventClass.setClassList(new ArrayList<>(Collections.singletonList(new ContainBean(className, false, 0, false))));
        return eventClass;
    }

    /**
     * The class defaults to FrameLayout, which no class list in this file names.
     */
    private static AccessibilityEvent event(int type, String pkg, String text) {
        return event(type, pkg, text, "android.widget.FrameLayout");
    }

    private static AccessibilityEvent event(int type, String pkg, String text, String className) {
        // Content rules match against this text, so every event carries a label.
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        event.setClassName(className);
        event.getText().add(text);
        return event;
    }

    /** The system reports a window change with this many windows on screen. */
    private void windows(int count) {
        // Fresh window infos; only how many there are matters to the window count rule.
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        for (int i = 0; i < count; i++) windows.add(AccessibilityWindowInfo.obtain());
        shadowOf(service).setWindows(windows);
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        // Every call marks the change as windows added, and the drop to 1 still does not vibrate,
        // so the rule compares counts rather than the flag.
        event.setWindowChanges(AccessibilityEvent.WINDOWS_CHANGE_ADDED);
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo node(String className, String text, int left, int top, int right, int bottom) {
        // Builds on the shared node helper, adding the text and the screen bounds the service
        // reads for centres and boxes.
        AccessibilityNodeInfo node = MusicNotificationHandlerTest.node(className);
        node.setText(text);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        return node;
    }

    private AccessibilityNodeInfo child(AccessibilityNodeInfo child) {
        // Adds the node to root's children, where the inspector and SearchableNode's getChild walk
        // find it.
        shadowOf(root).addChild(child);
        return child;
    }

    /**
     * A tap is a single-point stroke, so its path bounds collapse to that point; the left and top
     * edges give x and y to within half a pixel.
     */
    private static void assertTap(GestureDescription gesture, float x, float y) {
        RectF bounds = new RectF();
        gesture.getStroke(0).getPath().computeBounds(bounds, true);
        assertEquals(x, bounds.left, 0.5f);
        assertEquals(y, bounds.top, 0.5f);
    }

    /** The system's node search, which needs a connection an unbound node lacks. */
    @Implements(AccessibilityNodeInfo.class)
    public static class SearchableNode extends ShadowAccessibilityNodeInfo {
        /**
         * The node this shadow belongs to; each search starts from it, itself included.
         */
        @RealObject
        private AccessibilityNodeInfo realNode;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            // A case-insensitive substring match, so "跳过" finds "跳过 3"; nodes without text never
            // match.
            return find(n -> n.getText() != null && n.getText().toString().toLowerCase().contains(text.toLowerCase()));
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            // An exact match on the full resource name, such as com.example.shop:id/skip.
            return find(n -> id.equals(n.getViewIdResourceName()));
        }

        /**
         * A breadth-first walk: queue.remove(0) takes the oldest entry and children are appended,
         * so results come in level order.
         */
        private List<AccessibilityNodeInfo> find(Predicate<AccessibilityNodeInfo> test) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            List<AccessibilityNodeInfo> queue = new ArrayList<>(Collections.singletonList(realNode));
            while (!queue.isEmpty()) {
                AccessibilityNodeInfo next = queue.remove(0);
                // The starting node is tested too, not only its descendants.
                if (test.test(next)) found.add(next);
                for (int i = 0; i < next.getChildCount(); i++) queue.add(next.getChild(i));
            }
            return found;
        }
    }
}
