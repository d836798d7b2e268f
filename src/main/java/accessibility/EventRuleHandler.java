package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.ClickBean;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.EventClass;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.utils.MyService;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件处理器
 */
public class EventRuleHandler {

    private static volatile EventRuleHandler instance;
    private AccessibilityService accessibilityService;
    private Handler handler;
    private List<RuleConfig> rules;

    // 上次的窗口数量，用于判断中途是否弹出窗口
    private int lastWindowCount;

    /**
     * Taps at screen coordinates with a 200 ms single-point stroke. Both coordinates must be
     * positive, otherwise a toast is shown. Below API N nothing happens, because gesture dispatch
     * needs N. The callbacks only log.
     */
    private void clickAt(int x, int y) {
        if (x > 0 && y > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logs.e("clickByCoordinate x " + x + " y " + y);
                GestureDescription.Builder builder = new GestureDescription.Builder();
                Path p = new Path();
                p.moveTo(x, y);
                // The stroke starts at 0 ms and lasts 200 ms. The path has one point, so it is a
                // tap, not a swipe.
                final GestureDescription.StrokeDescription clickDescription = new GestureDescription.StrokeDescription(p, 0, 200);
                builder.addStroke(clickDescription);

                GestureDescription gesture = builder.build();
                accessibilityService.dispatchGesture(gesture, new AccessibilityService.GestureResultCallback() {
                    @Override
                    public void onCancelled(GestureDescription gestureDescription) {
                        super.onCancelled(gestureDescription);
                        Logs.e("clickByCoordinate onCancelled" + Thread.currentThread().getName());
                        Logs.e("clickByCoordinate onCancelled (" + x + "," + y + ")");
                    }

                    @Override
                    public void onCompleted(GestureDescription gestureDescription) {
                        super.onCompleted(gestureDescription);
                        Logs.e("clickByCoordinate onCompleted" + Thread.currentThread().getName());
                        Logs.e("clickByCoordinate onCompleted (" + x + "," + y + ")");
                    }
                }, handler);
            }
        } else {
            ToastUtil.showShort("坐标位置必须大于（0，0）");
        }
    }

    /**
     * Clicks only the first clickable node with this view id. Matches that are not clickable are
     * skipped. If ACTION_CLICK fails, it taps the centre of the node's screen bounds instead.
     */
    private void clickById(String idStr) {
        Logs.e("clickById " + idStr);
        if (TextUtils.isEmpty(idStr))
            return;
        AccessibilityNodeInfo rootNode = accessibilityService.getRootInActiveWindow();
        if (rootNode == null) return;
        List<AccessibilityNodeInfo> nodes = rootNode.findAccessibilityNodeInfosByViewId(idStr);
        if (nodes == null || nodes.isEmpty())
            Logs.e("未找到 " + idStr + " ID");
        else {
            for (AccessibilityNodeInfo node : nodes) {
                if (node == null)
                    continue;
                if (node.isClickable()) {
                    if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                        Logs.e("点击 " + idStr + " ID成功" + node.toString());
                    } else {
                        Logs.e("点击 " + idStr + " ID失败");
                        Rect rect = new Rect();
                        node.getBoundsInScreen(rect);
                        clickAt(rect.centerX(), rect.centerY());
                    }
                    // Placed after both outcomes so at most one node is ever clicked.
                    break;
                }
            }
        }
    }


    /**
     * There is no break here, unlike clickById, so every clickable node whose text contains the
     * string is clicked. The platform text search ignores case.
     */
    private void clickByText(String text) {
        Logs.e("clickByText " + text);
        if (TextUtils.isEmpty(text))
            return;
        AccessibilityNodeInfo rootNode = accessibilityService.getRootInActiveWindow();
        if (rootNode == null) return;
        List<AccessibilityNodeInfo> nodes = rootNode.findAccessibilityNodeInfosByText(text);
        if (nodes == null || nodes.isEmpty())
            Logs.e("未找到" + text + "控件");
        else {
            for (AccessibilityNodeInfo nodeInfo : nodes) {
                if (nodeInfo == null) continue;
                if (nodeInfo.isClickable()) {
                    if (nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                        Logs.e("点击" + text + "控件成功 " + nodeInfo.toString());
                    } else {
                        Logs.e("点击" + text + "控件失败");
                        Rect rect = new Rect();
                        nodeInfo.getBoundsInScreen(rect);
                        clickAt(rect.centerX(), rect.centerY());
                    }
                }
            }
        }
    }


    /**
     * The delay is in milliseconds. Values of 1 or less run at once on the calling thread. Without
     * a handler the delay is ignored and the click runs immediately.
     */
    private void dispatchWithDelay(RuleConfig config, AccessibilityEvent event) {
        if (config.getDelay() <= 1) {
            doClick(config, event);
        } else {
            if (handler != null)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doClick(config, event);
                    }
                }, config.getDelay());
            else
                doClick(config, event);
        }
    }

    private void executeAction(RuleConfig config, AccessibilityEvent event) {
        // Action codes: 14 starts MyService with an overlay config, 13 releases the wallpaper
        // window, 15 and 16 start and stop the barrage, 8 clicks, 17 vibrates, and 12 shows the
        // node effect. Any other code does nothing.
        switch (config.getAction()) {
            case 14:
                Logs.e("ACTION_SHOW_WALLPAPER " + JSON.toJSONString(config));
                RuleConfig temp = null;
                if (!TextUtils.isEmpty(config.getExtra())) {
                    // A malformed extra is swallowed, so the default config below is used instead.
                    try {
                        temp = JSON.parseObject(config.getExtra(), RuleConfig.class);
                    } catch (Exception ignored) {
                    }
                }
                if (temp == null) {
                    temp = BarrageHelper.defaultRuleConfig();
                }
                Intent intent = new Intent(MyApp.getInstance(), MyService.class);
                intent.putExtra("config", JSON.toJSONString(temp));
                MyApp.getInstance().startService(intent);
                break;
            case 13:
                Logs.e("ACTION_CANCEL_WALLPAPER " + JSON.toJSONString(config));
                WallpaperWindow.getInstance().release();
                break;
            case 15://开始弹幕
                ActionDispatcher.getInstance().showDanmaku();
                break;
            case 16://停止弹幕
                ActionDispatcher.getInstance().hideDanmaku();
                break;
            //点击事件
            case 8:
                dispatchWithDelay(config, event);
                break;
            // 触感
            case 17:
                VibrationHelper.vibrateFromJson(config.getExtra());
                break;
            // node
            case 12:
                doNodeAction(event, config);
                break;
        }
    }

    /**
     * eventExtra holds a ClickBean in JSON. Type 1 clicks by id, type 2 by coordinates, and any
     * other type by text. An empty eventExtra does nothing.
     */
    private void doClick(RuleConfig rule, AccessibilityEvent event) {
        Logs.e("doActionClick " + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(rule.getEventExtra())) {
            ClickBean bean = JSON.parseObject(rule.getEventExtra(), ClickBean.class);
            if (bean == null)
                return;
            switch (bean.getType()) {
                case 1:// id
                    clickById(bean.getContent());
                    break;
                case 2:// 坐标
                    clickAt(bean.getX(), bean.getY());
                    break;
                default: //text
                    clickByText(bean.getContent());
                    break;
            }
        }
    }

    /**
     * 遍历AccessibilityNodeInfo 获取关键信息
     */
    private void collectNodesByClassName(String name, AccessibilityNodeInfo node, @NonNull List<AccessibilityNodeInfo> resultList) {
        // Depth-first pre-order walk, so results come in on-screen tree order. inputText depends
        // on that order when it picks a field.
        if (node == null) return;
        Logs.e(node.toString());
        if (node.getClassName().equals(name)) {
            resultList.add(node);
        }
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                collectNodesByClassName(name, child, resultList);
            }
        }
    }

    /**
     * Prefers the content description and falls back to the first text item. It returns a single
     * space when there is nothing, so the contains checks never receive null.
     */
    private String getEventText(AccessibilityEvent event) {
        if (event == null) {
            return " ";
        }
        String eventText = " ";
        if (TextUtils.isEmpty(event.getContentDescription())) {
            if (event.getText() != null && !event.getText().isEmpty()) {
                if (TextUtils.isEmpty(event.getText().get(0))) {
                    return eventText;//防止空指针异常
                }
                eventText = event.getText().get(0).toString();
            }
        } else {
            eventText = event.getContentDescription().toString();
        }
        return eventText;
    }

    // java中实现单例模式的一种写法
    public static EventRuleHandler getInstance() {
        if (instance == null) {
            synchronized (EventRuleHandler.class) {
                if (instance == null) {
                    instance = new EventRuleHandler();
                }
            }
        }
        return instance;
    }

    /* 检查事件 */
    private boolean isInvalidEvent(AccessibilityEvent event) {
        if (event == null) {
            return true;
        }
        if (event.getPackageName() == null) {
            return true;
        }
        if (TextUtils.isEmpty(event.getPackageName().toString())) {
            return true;
        }
        if (event.getClassName() == null) {
            return true;
        }
        if (TextUtils.isEmpty(event.getClassName().toString())) {
            return true;
        }
        return false;
    }

    /* 检查配置 */
    private boolean matchContain(String text, ContainBean contain) {
        // A non-regex empty pattern matches any text. notContains inverts the result, so an empty
        // pattern with notContains never matches.
        boolean match = false;
        if (contain.isReg()) {
            match = RegexUtils.containsPattern(contain.getText(), text);
        } else {
            match = TextUtils.isEmpty(contain.getText()) || text.contains(contain.getText());
        }
        if (contain.isNotContains()) {
            return !match;
        }
        return match;
    }


    /**
     * 匹配应用
     */
    private boolean matchApp(RuleConfig config, String appPackage) {
        // With isAppFrom true the list is an allow list; with false it is a block list. For
        // example, with apps=[a] and appFrom=false, events from a fail and events from b pass. A
        // null or empty list matches every app.
        List<AppInfo> lists = config.getApps();
        if (lists != null && !lists.isEmpty()) {
            for (AppInfo info : lists) {
                if (info.getPackageName().equals(appPackage))
                    return config.isAppFrom();
            }
            return !config.isAppFrom();
        }
        return true;
    }

    /**
     * eventClass holds JSON with a classList. If it is empty or has no list, every class name
     * passes.
     */
    private boolean matchEventClass(RuleConfig config, String eventclassName) {
        if (TextUtils.isEmpty(config.getEventClass()))
            return true;// 空，没有任何要求
        EventClass rule = JSON.parseObject(config.getEventClass(), EventClass.class);
        if (rule != null && rule.getClassList() != null && !rule.getClassList().isEmpty()){
            // Uses the same isAllContain flag as the text conditions: all entries must match, or
            // any one.
            if (config.isAllContain()) {
                for (ContainBean contain : rule.getClassList()) {
                    if (!matchContain(eventclassName, contain))
                        return false;
                }
                return true;
            } else {
                // any
                for (ContainBean contain : rule.getClassList()) {
                    if (matchContain(eventclassName, contain))
                        return true;
                }
                return false;
            }
        }
        return true; // 空，没有任何要求
    }

    /**
     * 匹配包含条件
     *
     * @param config 配置
     * @param text   事件 的text
     * @return true 包含
     */
    private boolean matchContains(RuleConfig config, String text) {
        // The early return keeps an empty list passing. Without it, "any" mode would reject every
        // event.
        if (config.getContains() == null || config.getContains().isEmpty())
            return true;
        if (config.isAllContain()) {
            for (ContainBean contain : config.getContains()) {
                if (!matchContain(text, contain))
                    return false;
            }
            return true;
        } else {
            //any
            for (ContainBean contain : config.getContains()) {
                if (matchContain(text, contain))
                    return true;
            }
            return false;
        }
    }

    /**
     * 判断是否满足场景
     * @param config 配置
     * @param event  事件
     * @return true isTarget
     */
    private boolean isTargetEvent(RuleConfig config, AccessibilityEvent event) {
        // The event type must match exactly before any of the other checks run.
        if (config.getEventType() != event.getEventType()) {
            Logs.v(" !getEventType " + config.getEventType() + " " + event.getEventType());
            Logs.v( " !getEventType " + config.getEventType() + " " + event.getEventType());
            return false;
        }
        if (!matchApp(config, event.getPackageName().toString()))
            return false;

        if (!matchEventClass(config, event.getClassName().toString()))
            return false;

        if (!matchContains(config, getEventText(event)))
            return false;

        return true;
    }


    /* 检查窗口变化事件 */
    private void checkWindowChanges(AccessibilityEvent event) {
        // Runs only on API P or later, since it uses getWindowChanges. On the first event the
        // count is compared against 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int count = 0;
            if (accessibilityService != null) {
                if (accessibilityService.getWindows() != null)
                    count = accessibilityService.getWindows().size();
            }
            Logs.v(event.toString());
            Logs.v("----------------------------- " + count);
            for (RuleConfig config : rules) {
                if (config.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                    //判断配置中的 窗口类型 和当前弹出窗口的类型是否一致
                    JSONObject json = JSON.parseObject(config.getEventClass());
                    int windowType = 0;
                    if (json != null && json.containsKey("windowType"))
                        windowType = json.getIntValue("windowType");
                    // A windowType of 0 or a missing key accepts any change. Otherwise it must
                    // equal the change flags exactly.
                    if (windowType == 0 || windowType == event.getWindowChanges()) {
                        String comp = "";
                        if (json != null && json.containsKey("compare"))
                            comp = json.getString("compare");
                        // The compare values are literal labels; a missing or unknown label means
                        // "unchanged". For example, going from 3 windows to 4 fires 增加, 增加或不变 and
                        // 增加或减少或不变.
                        switch (comp) {
                            case "增加":
                                if (count > lastWindowCount)
                                    executeAction(config, event);
                                break;
                            case "减少":
                                if (count < lastWindowCount)
                                    executeAction(config, event);
                                break;
                            case "增加或减少或不变":
                                executeAction(config, event);
                                break;
                            case "增加或不变":
                                if (count >= lastWindowCount)
                                    executeAction(config, event);
                                break;
                            case "减少或不变":
                                if (count <= lastWindowCount)
                                    executeAction(config, event);
                                break;
                            default:
                                if (count == lastWindowCount)
                                    executeAction(config, event);
                                break;
                        }
                    }
                }
            }
            // Updated after the loop, so every rule in one pass compares against the same previous
            // count.
            lastWindowCount = count;
        }
    }

    /**
     * Places the effect window over the source node's screen bounds. Nothing happens without a
     * source or with an empty extra.
     */
    private void doNodeAction(AccessibilityEvent event, RuleConfig config) {
        AccessibilityNodeInfo nodeInfo = null;
        try {
            nodeInfo = event.getSource();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (nodeInfo != null) {
            Rect rect = new Rect();
            nodeInfo.getBoundsInScreen(rect);
            Logs.v("Rect " + rect.toString());
            if (!TextUtils.isEmpty(config.getExtra())) {
                Logs.e("nodeInfo " + config.getExtra());
                EffectWindow.getInstance().update(accessibilityService, rect, null, config.getExtra(), config.getEventExtra());
            }
        }
    }

    /**
     * 粘贴
     */
    public void inputText(String text) {
        // With one EditText it uses that field; with several it uses the second in tree order.
        // Tries set-text first, then paste into the chosen field, then paste into the first field.
        if (accessibilityService == null) return;
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        collectNodesByClassName("android.widget.EditText", accessibilityService.getRootInActiveWindow(), nodes);
        AccessibilityNodeInfo answerInputNode = null;
        if (nodes.size() == 1) {
            answerInputNode = nodes.get(0);
        } else if (nodes.size() > 1) {
            answerInputNode = nodes.get(1);
        }
        if (answerInputNode != null) {
            Bundle arguments = new Bundle();
            arguments.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
            // ACTION_SET_TEXT needs API 21, so older devices only paste.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!answerInputNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
                    if (!answerInputNode.performAction(AccessibilityNodeInfo.ACTION_PASTE))
                        nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_PASTE);
                }
            } else {
                if (!answerInputNode.performAction(AccessibilityNodeInfo.ACTION_PASTE))
                    nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_PASTE);
            }

            // Nodes are recycled only when a target was found, and must not be used after this.
            for (AccessibilityNodeInfo node : nodes) {
                node.recycle();
            }
            nodes.clear();
        }
    }

    /**
     * Must be called before events arrive. The click and window methods use the service without a
     * null check.
     */
    public void init(AccessibilityService service, Handler handler) {
        this.accessibilityService = service;
        this.handler = handler;
    }

    /**
     * The first event of any handled type only loads rules and is not matched against them.
     * Window-change events skip the package and class check.
     */
    public void onEvent(AccessibilityEvent event) {
        if (event == null) return;
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if (isInvalidEvent(event))
                    return;
                ActionDispatcher.getInstance().updateInfoToast(accessibilityService, event);
                if (rules == null)
                    loadRules();
                else
                    onStateChanged(event);
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                Logs.e("TYPE_VIEW_CLICKED " + event.toString());
                if (isInvalidEvent(event))
                    return;
                ActionDispatcher.getInstance().updateInfoToast(accessibilityService, event);
                if (rules == null)
                    loadRules();
                else
                    onViewClicked(event);
                break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                ActionDispatcher.getInstance().updateInfoToast(accessibilityService, event);
                if (rules == null)
                    loadRules();
                else
                    checkWindowChanges(event);
                break;
        }
    }

    /**
     * Every matching rule runs, in list order, so one event can fire several actions.
     */
    public void onStateChanged(AccessibilityEvent event) {
        Logs.e(" onStateChanged " + event.toString());
        for (RuleConfig config : rules) {
            Logs.v(" isTargetEvent  " + JSON.toJSONString(config));
            if (!isTargetEvent(config, event))
                continue;
            executeAction(config, event);
        }
    }

    public void onViewClicked(AccessibilityEvent event) {
        for (RuleConfig config : rules) {
            JSON.toJSONString(config);
            if (!isTargetEvent(config, event)) {
                Logs.v("!isTargetEvent " + JSON.toJSONString(config));
                continue;
            }
            executeAction(config, event);
        }
    }

    /**
     * A reload refills the same list object, so a null result leaves it empty. A null result on
     * the first load keeps rules null, so the next event tries again.
     */
    public void loadRules() {
        if (rules == null) {
            rules = MyApp.getDatabase().ruleDao().getRulesByType(1);
        } else {
            rules.clear();
            List<RuleConfig> list = MyApp.getDatabase().ruleDao().getRulesByType(1);
            if (list != null)
                rules.addAll(list);
        }
    }
}
