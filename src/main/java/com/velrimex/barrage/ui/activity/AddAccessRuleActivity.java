/*
 * Builds one accessibility rule as a sentence of clickable spans in tv_rule, such as "when [name]
 * from [apps] gets [event] ... then [action]". Each span opens a popup or another activity.
 * Results from other activities come back as MsgEvent codes on EventBus and are handled in
 * onMessageEvent. An existing rule to edit arrives as sticky event 122. Everything writes into
 * ruleConfig, and the cached texts phoneName, appsText, containsText and eventText must be
 * refreshed before refreshRuleText redraws the sentence. addRule checks the rule, inserts or
 * updates it through the rule dao, posts 121 and finishes. A floating capture panel can merge a
 * live event's class, package and text into the rule.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SpanUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.ClickBean;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.EventClass;
import com.velrimex.barrage.bean.Lookup;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.DefineLocationPopup;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.velrimex.barrage.view.popup.SeekBarPopup;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import http.ApiClient;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxTransformers;

import loading.RxLifecycleUtils;

import accessibility.BarrageHelper;
import accessibility.ToastUtil;

public class AddAccessRuleActivity extends AppCompatActivity {
    @BindView(R.id.tv_rule)
    NewWaveTextView tv_rule;
    @BindView(R.id.ll_warn)
    ConstraintLayout ll_warn;
    @BindView(R.id.tv_warning)
    AppCompatTextView tv_warning;
    @BindView(R.id.tv_float)
    AppCompatTextView tv_float;
    @BindView(R.id.tv_course)
    AppCompatTextView tv_course;
    /**
     * Rule under edit. initViews creates it empty, and sticky event 122 replaces the whole object.
     * Every span handler reads and writes this instance directly.
     */
    private RuleConfig ruleConfig;
    /**
     * Shared attach-list builder anchored at tv_rule, reused by every dropdown menu in the
     * sentence. It is created at the end of initViews.
     */
    private XPopup.Builder popupBuilder;
    @BindColor(R.color.errorTintColor)
    int errorColor;
    @BindColor(R.color.colorPrimary)
    int colorPrimary;
    /**
     * Cached sentence fragments. Only phoneName is set directly; the others are recomputed by
     * updateAppsText, updateContainsText and updateEventText. refreshRuleText only reads them, so
     * call the matching update method first after changing apps, contains or event type.
     */
    private String phoneName, appsText, containsText, eventText;

    /**
     * Empty input is rejected with a toast and the name stays as it was. Otherwise both the field
     * and ruleConfig get the new name, so the shown sentence and the saved rule agree.
     */
    private void showRenamePopup() {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(true)
                .dismissOnBackPressed(true)
                .hasShadowBg(false)
                .asCustom(new EditTextPopup(this,
                        "修改名字", "修改名字", phoneName, new
                        EditTextPopup.TextInputListener() {
                            @Override
                            public void onTextEntered(String text) {
                                if (TextUtils.isEmpty(text)) {
                                    ToastUtil.showShort("修改不能为空！");
                                } else {
                                    phoneName = text;
                                    ruleConfig.setPhoneName(phoneName);
                                    refreshRuleText();
                                }
                            }
                        })
                ).show();
    }

    /**
     * Handles event 151. An empty string is ignored. A real value clears the warning banner and
     * tv_rule's error state (setError(-1)), because the missing piece is now supplied.
     */
    private void applyExtra(String s) {
        if (!TextUtils.isEmpty(s)) {
            if (ll_warn.getVisibility() != View.GONE) {
                tv_rule.setError(-1);
                ll_warn.setVisibility(View.GONE);
            }
            ruleConfig.setExtra(s);
            refreshRuleText();
        }
    }

    /**
     * Choosing an action clears what belonged to the previous one (extra, click target or effect
     * parameters, delay). The trigger part of the rule (name, apps, event, filters) and its id stay.
     */
    private void applyAction(ActionBean bean) {
        if (bean != null) {
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
            ruleConfig.setExtra(null);
            ruleConfig.setEventExtra(null);
            ruleConfig.setDelay(0);
            ruleConfig.setAction(bean.getAction());
            // Action 14 seeds extra with the dao's top rule serialized as JSON, falling back to
            // BarrageHelper's default config when the dao returns null. The local ruleConfig
            // shadows the field, which is why the field is reached through this.
            switch (ruleConfig.getAction()) {
                case 14: {
                    RuleConfig ruleConfig = MyApp.getDatabase().ruleDao().getTopRuleForAction();
                    if (ruleConfig == null) {
                        ruleConfig = BarrageHelper.defaultRuleConfig();
                    }
                    this.ruleConfig.setExtra(JSON.toJSONString(ruleConfig));
                }
                break;
                case 8: {
                    this.ruleConfig.setEventExtra(null);
                }
                break;
            }
            refreshRuleText();
        }
    }

    /**
     * yype is the ClickBean type chosen in onTextClick: 0 for widget text, 1 for widget ID. The
     * stored content is prefilled only when the stored ClickBean has the same type. For example,
     * with eventExtra {"type":1,"content":"btn"} and yype 0 the editor starts empty.
     */
    private void showContentEditor(final int yype, String defText
    ) {
        String content = "";
        if (!TextUtils.isEmpty(ruleConfig.getEventExtra())) {
            ClickBean clickBean = JSON.parseObject(ruleConfig.getEventExtra(), ClickBean.class);
            if (clickBean.getType() == yype) {
                content = clickBean.getContent();
            }
        }
        new XPopup.Builder(this)
                .dismissOnTouchOutside(true)
                .dismissOnBackPressed(true)
                .hasShadowBg(false)
                .asCustom(new EditTextPopup(this,
                        "设置", defText, content, new EditTextPopup.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (TextUtils.isEmpty(text)) {
                            ToastUtil.showShort("根据内容不能为空！");
                        } else {
                            // The whole event extra is replaced, so earlier coordinates or content
                            // of another type are dropped.
                            ClickBean clickBean = new ClickBean();
                            clickBean.setType(yype);
                            clickBean.setContent(text);
                            ruleConfig.setEventExtra(JSON.toJSONString(clickBean));
                            ToastUtil.showShort("设置成功！");
                            refreshRuleText();
                        }
                    }
                })).show();
    }

    private void showLocationPicker() {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(true)
                .dismissOnBackPressed(true)
                .hasShadowBg(false)
                .asCustom(new DefineLocationPopup(this,
                        new DefineLocationPopup.LocationPickListener() {
                            @Override
                            public void onLocationPicked(int x, int y) {
                                // Type 2 stores only coordinates and no content;
                                // describeClickTarget renders type 2 as a position.
                                ClickBean clickBean = new ClickBean();
                                clickBean.setType(2);
                                clickBean.setX(x);
                                clickBean.setY(y);
                                ruleConfig.setEventExtra(JSON.toJSONString(clickBean));
                                refreshRuleText();
                            }
                        })).show();
    }

    /**
     * Used for the one-phrase actions 15 and 16. Clicking the phrase goes through onSimulateClick,
     * which posts the current action (107) and reopens action selection.
     */
    private void appendActionSpan(SpanUtils spanUtils, String s) {
        spanUtils.append(" ").append(s).setClickSpan(colorPrimary, false, this::onSimulateClick)
                .create();
    }

    /**
     * Example: apps A, B, C give "A和另2个应用", meaning A plus two others. Two apps are joined with
     * "和", and one app is shown by name. "之外" is appended when appFrom is false, turning the list
     * into exclusions. A null or empty list shows the all-apps text whatever appFrom says.
     */
    private void updateAppsText() {
        List<AppInfo> apps = ruleConfig.getApps();
        if (apps != null && apps.size() >= 1) {
            if (apps.size() == 1) {
                appsText = apps.get(0).getAppName();
            } else if (apps.size() == 2) {
                appsText = apps.get(0).getAppName() + "和" + apps.get(1).getAppName();
            } else {
                appsText = apps.get(0).getAppName() + "和另" + (apps.size() - 1) + "个应用";
            }
            if (!ruleConfig.isAppFrom()) {
                appsText = appsText + "之外";
            }
        } else {
            appsText = "所有应用";
        }
    }

    /**
     * Sentence tail for action 13; clicking it reopens action selection.
     */
    private void appendHideWallpaperSpan(SpanUtils spanUtils) {
        spanUtils.append(" ").append("隐藏全局透明壁纸").setClickSpan(colorPrimary, false,
                this::onHideWallpaperClick
        ).create();
    }

    /**
     * Appends one class matcher to the EventClass JSON kept in eventClass, creating the object or
     * its list when absent. If parsing yields null, nothing is added. Duplicates are not checked,
     * so capturing the same class twice lists it twice.
     */
    private void addClassName(RuleConfig config, String className) {
        EventClass eventClass;
        if (TextUtils.isEmpty(config.getEventClass())) {
            eventClass = new EventClass();
        } else {
            eventClass = JSON.parseObject(config.getEventClass(), EventClass.class);
        }
        if (eventClass != null) {
            List<ContainBean> beanList = eventClass.getClassList();
            if (beanList == null) {
                beanList = new ArrayList<>();
                eventClass.setClassList(beanList);
            }
            ContainBean bean = new ContainBean();
            bean.setText(className);
            beanList.add(bean);
            config.setEventClass(JSON.toJSONString(eventClass));
        }
    }

    /**
     * Sentence tail for action 8 with three clickable parts: click target (onTextClick), delay
     * (onDelayClick), and the action label, which posts 107 and reopens action selection.
     */
    private void appendSimulateClickSpan(SpanUtils spanUtils) {
        spanUtils.append("根据 ").append(describeClickTarget())
                .setClickSpan(colorPrimary, false, this::onTextClick)
                .append(" 来 ").append(describeDelay())
                .setClickSpan(colorPrimary, false, this::onDelayClick)
                .append(" 执行 ").append("模拟点击")
                .setClickSpan(colorPrimary, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
                        selectAction();
                    }
                }).create();
    }

    /**
     * Example: beans {notContains, reg, "a"} and {"b"} with allContain false give "不匹配a 或 包含b".
     * Unlike describeContain, no space goes between verb and text. A null or empty list shows the
     * any-text phrase.
     */
    private void updateContainsText() {
        List<ContainBean> containBeans = ruleConfig.getContains();
        if (containBeans == null || containBeans.isEmpty()) {
            containsText = "包含任意文字";
        } else {
            String separator = ruleConfig.isAllContain() ? " 和 " : " 或 ";
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < containBeans.size(); i++) {
                ContainBean bean = containBeans.get(i);
                if (bean.isNotContains()) {
                    builder.append("不");
                }
                if (bean.isReg()) {
                    builder.append("匹配");
                } else {
                    builder.append("包含");
                }
                builder.append(bean.getText());
                if (i < containBeans.size() - 1) {
                    builder.append(separator);
                }
            }
            containsText = builder.toString();
        }

    }

    /**
     * The new matcher is a plain positive substring. The list is written back with setContains
     * because a freshly created list would not otherwise be attached. allContain is left as it
     * was.
     */
    private void addContainText(RuleConfig config, String text) {
        List<ContainBean> containBeans = config.getContains();
        if (containBeans == null) {
            containBeans = new ArrayList<>();
        }
        ContainBean bean = new ContainBean();
        bean.setNotContains(false);
        bean.setReg(false);
        bean.setText(text);
        containBeans.add(bean);
        config.setContains(containBeans);
    }

    /**
     * Sentence tail for action 12 with three clickable parts: the action label, the effect type
     * menu, and the effect parameters, which open EffectsConfigActivity.
     */
    private void appendEffectSpan(SpanUtils spanUtils) {
        spanUtils.append(" ").append("展示指尖特效")
                .setClickSpan(colorPrimary, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
                        selectAction();
                    }
                })
                .append(" 采用 ").append(describeEffectType())
                .setClickSpan(colorPrimary, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupBuilder.asAttachList(new String[]{"GIF特效", "爱心发射特效"}, null,
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        // Switching to a different effect type clears eventExtra,
                                        // because the parameters belong to the old type.
                                        // Reselecting the current type keeps them.
                                        switch (position) {
                                            case 0: {
                                                if (!"GIF特效".equals(ruleConfig.getExtra())) {
                                                    ruleConfig.setExtra("GIF特效");
                                                    ruleConfig.setEventExtra(null);
                                                    refreshRuleText();
                                                }
                                            }
                                            break;
                                            case 1: {
                                                if (!"爱心发射特效".equals(ruleConfig.getExtra())) {
                                                    ruleConfig.setExtra("爱心发射特效");
                                                    ruleConfig.setEventExtra(null);
                                                    refreshRuleText();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                        ).show();
                    }
                }).append(" 以 ").append(describeEffectName())
                .setClickSpan(colorPrimary, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Defaults the type before launching, so EffectsConfigActivity always gets
                        // an effect type. "config" may be null when no parameters are set yet.
                        if (TextUtils.isEmpty(ruleConfig.getExtra())) {
                            ruleConfig.setExtra("爱心发射特效");
                        }
                        Intent intent = new Intent(AddAccessRuleActivity.this, EffectsConfigActivity.class);
                        intent.putExtra("effectType", ruleConfig.getExtra());
                        intent.putExtra("config", ruleConfig.getEventExtra());
                        startActivity(intent);
                    }
                }).create();
    }

    /**
     * eventType 0, as on a new rule, and any type not listed fall to the default prompt text.
     */
    private void updateEventText() {
        switch (ruleConfig.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                eventText = "页面点击事件";
            }
            break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                eventText = "页面切换事件";
            }
            break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED: {
                eventText = "窗口变动事件";
            }
            break;
            default: {
                eventText = "哪些事件";
            }
            break;
        }
    }

    /**
     * Tail for action 0 and any code refreshRuleText does not list; clicking it opens action
     * selection.
     */
    private void appendDefaultSpan(SpanUtils spanUtils) {
        spanUtils.append(" ").append("干哈?").setClickSpan(colorPrimary, false,
                this::onDefaultClick
        ).create();
    }

    /**
     * The package name fills both leading AppInfo arguments, because no display name is known
     * here. It is appended without a duplicate check. appFrom is left unchanged, so on an
     * exclusion list the captured app is added as an exclusion.
     */
    private void addAppPackage(RuleConfig config, String packageName) {
        List<AppInfo> appInfos = config.getApps();
        if (appInfos == null) {
            appInfos = new ArrayList<>();
        }
        AppInfo appInfo = new AppInfo(packageName, packageName, true);
        appInfos.add(appInfo);
        config.setApps(appInfos);
    }

    /**
     * Only used for rules arriving through event 122; a missing name gets the same default that
     * initViews sets.
     */
    private void initPhoneName() {
        phoneName = ruleConfig.getPhoneName();
        if (TextUtils.isEmpty(phoneName)) {
            phoneName = "朕";
            ruleConfig.setPhoneName(phoneName);
        }
    }

    /**
     * Redraws the whole sentence. buildRuleSpans supplies the shared trigger prefix, and the
     * action code picks the tail. Each append method ends in create(), which writes the spans into
     * tv_rule. Action 0 falls into the default tail.
     */
    private void refreshRuleText() {
        SpanUtils spanUtils = buildRuleSpans();
        switch (ruleConfig.getAction()) {
            case 8: {
                appendSimulateClickSpan(buildRuleSpans());
            }
            break;
            case 13: {
                appendHideWallpaperSpan(spanUtils);
            }
            break;
            case 14: {
                appendWallpaperSpan(buildRuleSpans());
            }
            break;
            case 15: {
                appendActionSpan(spanUtils, "显示弹幕通知");
            }
            break;
            case 16: {
                appendActionSpan(spanUtils, "隐藏弹幕通知");
            }
            break;
            case 17: {
                appendVibrateSpan(spanUtils);
            }
            break;
            case 12: {
                appendEffectSpan(buildRuleSpans());
            }
            break;
            default: {
                appendDefaultSpan(spanUtils);
            }
            break;
        }
    }

    /**
     * Sentence tail for action 14. Its second span opens AddDefineRuleActivity with the config
     * stored in extra.
     */
    private void appendWallpaperSpan(SpanUtils spanUtils) {
        spanUtils.append(" ").append("显示全局透明壁纸")
                .setClickSpan(colorPrimary, false, this::onWallpaperClick)
                .append(" 采用 ")
                .append("上一次配置")
                .setClickSpan(colorPrimary, false, this::onConfigWallpaperClick)
                .create();
    }

    /**
     * Example with two class matchers, allContains true and a click event: "包含 A 和 不包含 B的控件".
     * Three or more show the first two plus "等" and omit "的". A windows-changed event gets no
     * suffix.
     */
    private String describeEventClass() {
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(ruleConfig.getEventClass())) {
            builder.append("任意");
        } else {
            EventClass eventClass = JSON.parseObject(ruleConfig.getEventClass(), EventClass.class);
            if (eventClass == null || eventClass.getClassList() == null) {
                builder.append("任意");
            } else {
                List<ContainBean> containBeans = eventClass.getClassList();
                String separator = eventClass.isAllContains() ? " 和 " : " 或 ";
                switch (containBeans.size()) {
                    case 0: {
                        builder.append("任意");
                    }
                    break;
                    case 1: {
                        ContainBean bean = containBeans.get(0);
                        builder.append(describeContain(bean));
                        builder.append("的");
                    }
                    break;
                    case 2: {
                        builder.append(describeContain(containBeans.get(0)))
                                .append(separator)
                                .append(describeContain(containBeans.get(1)));
                        builder.append("的");
                    }
                    break;
                    default: {
                        builder.append(describeContain(containBeans.get(0)))
                                .append(separator)
                                .append(describeContain(containBeans.get(1)))
                                .append("等");
                    }
                    break;
                }
            }
        }
        // The noun suffix depends only on event type, so it is appended even to the "任意"
        // placeholder.
        switch (ruleConfig.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                builder.append("控件");
            }
            break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                builder.append("界面");
            }
            break;
        }
        return builder.toString();
    }

    /**
     * Condition part for window-state events. It does not call create(); the caller appends the
     * action tail and renders.
     */
    private void appendWindowSpan(SpanUtils spanUtils) {
        spanUtils.append(" 界面是 ").append(describeEventClass())
                .setClickSpan(colorPrimary, false, this::onClassClick)
                .append(" 且 ").append(containsText)
                .setClickSpan(colorPrimary, false, this::onContainsClick)
                .append(" 的文字内容时，");
    }

    /**
     * Empty extra shows the generic widget-text phrase. Type 1 shows an ID, type 2 coordinates,
     * and any other type, including 0, shows text content.
     */
    private String describeClickTarget() {
        if (TextUtils.isEmpty(ruleConfig.getEventExtra())) {
            return "控件文本";
        } else {
            ClickBean clickBean = JSON.parseObject(ruleConfig.getEventExtra(), ClickBean.class);
            switch (clickBean.getType()) {
                case 1: {
                    return "控件ID：" + clickBean.getContent();
                }
                case 2: {
                    return "坐标位置：（" + clickBean.getX() + "，" + clickBean.getY() + "）";
                }
                default: {
                    return "控件文本：" + clickBean.getContent();
                }
            }
        }
    }

    /**
     * Sentence tail for action 17. Its second span opens VibrateActivity, and addRule refuses to
     * save this action until extra holds a vibration config.
     */
    private void appendVibrateSpan(SpanUtils spanUtils) {
        spanUtils.append(" ").append("发出震动")
                .setClickSpan(colorPrimary, false, this::onVibrateClick)
                .append(" 并采取 ").append("自定义震动配置")
                .setClickSpan(colorPrimary, false, this::onVibrateConfigClick)
                .create();
    }

    /**
     * Example: notContains and reg set with text "x" give "不匹配 x"; neither flag gives "包含 x".
     */
    private String describeContain(ContainBean bean) {
        StringBuilder builder = new StringBuilder();
        if (bean.isNotContains()) {
            builder.append("不");
        }
        if (bean.isReg()) {
            builder.append("匹配");
        } else {
            builder.append("包含");
        }
        return builder.append(" ").append(bean.getText()).toString();
    }

    /**
     * Same layout as appendWindowSpan but for click events, routed to the control-specific
     * handlers.
     */
    private void appendControlSpan(SpanUtils spanUtils) {
        spanUtils.append(" 控件是 ").append(describeEventClass())
                .setClickSpan(colorPrimary, false, this::onControlClassClick)
                .append(" 且 ").append(containsText)
                .setClickSpan(colorPrimary, false, this::onControlContainsClick)
                .append(" 的文字内容时，");
    }

    /**
     * Each call makes a new SpanUtils bound to tv_rule, so nothing shows until a tail calls
     * create(). eventType 0 adds no condition part, and the prefix always ends with " 然后 ".
     */
    private SpanUtils buildRuleSpans() {
        SpanUtils spanUtils = createSpanUtils();
        switch (ruleConfig.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                appendControlSpan(spanUtils);
            }
            break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                appendWindowSpan(spanUtils);
            }
            break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED: {
                appendWindowChangeSpan(spanUtils);
            }
            break;
        }
        spanUtils.append(" 然后 ");
        return spanUtils;
    }

    /**
     * Window type and count comparison are both stored as keys in the eventClass JSON by
     * onWindowTypeClick and onCompareClick.
     */
    private void appendWindowChangeSpan(SpanUtils spanUtils) {
        spanUtils.append(" 且窗口变动类型值为 ").append(describeWindowType())
                .setClickSpan(colorPrimary, false, this::onWindowTypeClick)
                .append(" 且窗口数量 ").append(describeCompare())
                .setClickSpan(colorPrimary, false, this::onCompareClick)
                .append(" 时，");
    }

    /**
     * Shared opening of every sentence. Name, apps and event type are each clickable and read from
     * the cached text fields.
     */
    private SpanUtils createSpanUtils() {
        return SpanUtils.with(tv_rule).append("当 ").append(phoneName)
                .setClickSpan(colorPrimary, false, this::onRenameClick)
                .append(" 从 ").append(appsText).setClickSpan(colorPrimary, false, this::onAppClick
                )
                .append(" 获取到 ").append(eventText).setClickSpan(colorPrimary, false, this::onEventTypeClick);
    }

    /**
     * Example: 0 gives "立即" (immediately), and 1500 gives "延迟1500毫秒".
     */
    private String describeDelay() {
        if (ruleConfig.getDelay() == 0) {
            return "立即";
        }
        return "延迟" + ruleConfig.getDelay() + "毫秒";
    }

    /**
     * Has a side effect: extra JSON without a non-empty "name" is cleared, so unnamed parameters
     * are dropped before the rule can be saved.
     */
    private CharSequence describeEffectName() {
        if (TextUtils.isEmpty(ruleConfig.getEventExtra())) {
            return "默认参数";
        } else {
            JSONObject jsonObject = JSON.parseObject(ruleConfig.getEventExtra());
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.getString("name"))) {
                ruleConfig.setEventExtra(null);
                return "默认参数";
            }
            return jsonObject.getString("name");
        }
    }

    /**
     * Has a side effect: an empty extra is set to the heart effect, so simply drawing the sentence
     * fixes the saved effect type.
     */
    private CharSequence describeEffectType() {
        if (TextUtils.isEmpty(ruleConfig.getExtra())) {
            ruleConfig.setExtra("爱心发射特效");
            return "爱心发射特效";
        } else {
            return ruleConfig.getExtra();
        }
    }

    /**
     * Checks run in order: event type, then action, then what the action needs. While the warning
     * banner is visible a repeated failure changes nothing but still does not save. Action 0 stops
     * at its break. Action 8 with a click target falls through into default and saves.
     */
    @OnClick(R.id.fab)
    public void addRule() {
        if (ruleConfig.getEventType() == 0) {
            if (ll_warn.getVisibility() != View.VISIBLE) {
                tv_rule.setError(2);
                tv_warning.setText("请先设置触发事件！");
                ll_warn.setVisibility(View.VISIBLE);
                refreshRuleText();
            }
            return;
        }
        switch (ruleConfig.getAction()) {
            case 0: {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(5);
                    tv_warning.setText("请设置需要执行的动作！");
                    ll_warn.setVisibility(View.VISIBLE);
                    // Draws the trigger prefix followed by a prompt in the error color that opens
                    // action selection.
                    SpanUtils spanUtils = buildRuleSpans();
                    spanUtils.append("干哈?").setClickSpan(errorColor, false, this::onSelectActionClick).create();
                }
            }
            break;
            case 8: {
                if (TextUtils.isEmpty(ruleConfig.getEventExtra())) {
                    if (ll_warn.getVisibility() != View.VISIBLE) {
                        tv_rule.setError(5);
                        tv_warning.setText("请先点击设置根据内容");
                        ll_warn.setVisibility(View.VISIBLE);
                        refreshRuleText();
                    }
                    return;
                }
            }
            default: {
                // Action 17 also needs its vibration config in extra before saving.
                if (ruleConfig.getAction() == 17) {
                    if (TextUtils.isEmpty(ruleConfig.getExtra())) {
                        if (ll_warn.getVisibility() != View.VISIBLE) {
                            tv_warning.setText("请先设置自定义震动配置！");
                            ll_warn.setVisibility(View.VISIBLE);
                            refreshRuleText();
                        }
                        return;
                    }

                }
                // Saved fields: ruleType 1, the rendered sentence as content, and active true. An
                // id above 0 means an existing rule, so it is updated; otherwise it is inserted.
                ruleConfig.setRuleType(1);
                ruleConfig.setContent(tv_rule.getText().toString());
                ruleConfig.setActive(true);
                if (ruleConfig.getId() > 0) {
                    MyApp.getDatabase().ruleDao().updateRule(ruleConfig);
                } else {
                    MyApp.getDatabase().ruleDao().insertRule(ruleConfig);
                }
                ToastUtil.showShort("保存成功！");
                // Sticky 121 is posted before finish so listeners that register later still see
                // that a rule was saved.
                EventBus.getDefault().postSticky(new MsgEvent(121, null));
                finish();
            }
        }
    }

    /**
     * Sets up a new rule in include mode with action 0 and the default name. The text caches are
     * filled before the first refreshRuleText, which reads them.
     */
    private void initViews() {
        tv_float.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_float.getPaint().setAntiAlias(true);
        tv_course.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_course.getPaint().setAntiAlias(true);

        ruleConfig = new RuleConfig();
        ruleConfig.setAppFrom(true);
        ruleConfig.setAction(0);
        phoneName = "朕";
        ruleConfig.setPhoneName(phoneName);

        updateAppsText();
        updateEventText();
        updateContainsText();
        refreshRuleText();

        popupBuilder = new XPopup.Builder(this)
                .atView(tv_rule)
                .hasShadowBg(false);
    }

    private void onSelectActionClick(View view) {
        selectAction();
    }

    private void onRenameClick(View view) {
        showRenamePopup();
    }

    /**
     * The current list is posted with 101 for an include list or 123 for an exclude list. The post
     * is sticky, so the picker started next still receives it.
     */
    private void onAppClick(View view) {
        if (ruleConfig.isAppFrom()) {
            EventBus.getDefault().postSticky(
                    new MsgEvent(101, ruleConfig.getApps()));
        } else {
            EventBus.getDefault().postSticky(
                    new MsgEvent(123, ruleConfig.getApps()));
        }
        // The sticky post sent just before lets SelectAppActivity read the current list once it
        // registers.
        startActivity(new Intent(this, SelectAppActivity.class));
    }

    /**
     * Menu positions map to window-state, click and windows-changed events. Windows-changed needs
     * API 28 or higher, and below that only a toast appears. The warning banner is cleared after
     * any choice, even a rejected one. eventClass is kept across event type changes.
     */
    private void onEventTypeClick(View view) {
        popupBuilder.asAttachList(new String[]{"页面切换事件", "点击事件", "窗口变动事件"}, null,
                new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        switch (position) {
                            case 0: {
                                ruleConfig.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                                updateEventText();
                                refreshRuleText();
                            }
                            break;
                            case 1: {
                                ruleConfig.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
                                updateEventText();
                                refreshRuleText();

                            }
                            break;
                            case 2: {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    ToastUtil.showShort("只有安卓9系统可以设置窗口变动事件");
                                } else {
                                    ruleConfig.setEventType(AccessibilityEvent.TYPE_WINDOWS_CHANGED);
                                    updateEventText();
                                    refreshRuleText();
                                }
                            }
                            break;
                        }
                        if (ll_warn.getVisibility() != View.GONE) {
                            tv_rule.setError(-1);
                            ll_warn.setVisibility(View.GONE);
                        }
                    }
                }
        ).show();
    }

    /**
     * Posting the current action as 107 before opening the selector lets SelectActionActivity see
     * which action is already chosen.
     */
    private void onSimulateClick(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        selectAction();
    }

    private void onHideWallpaperClick(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Positions 0 and 1 become the ClickBean type in showContentEditor. Position 2 picks screen
     * coordinates instead.
     */
    private void onTextClick(View view) {
        popupBuilder.asAttachList(new String[]{"控件文本", "控件ID", "坐标位置"}, null,
                new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if (position == 2) {
                            showLocationPicker();
                        } else {
                            showContentEditor(position, text);
                        }
                    }
                }
        ).show();
    }

    /**
     * Delay slider up to 5000. Progress of 1 or less is stored as 0, so the sentence says
     * immediate. It redraws with the action 8 tail directly, because only that tail shows a delay.
     */
    private void onDelayClick(View view) {
        new XPopup.Builder(this).dismissOnBackPressed(false).hasShadowBg(false).asCustom(new SeekBarPopup(this, "延迟执行", ruleConfig.getDelay(), 5000, new SeekBarPopup.ProgressCallback() {
            @Override
            public void onProgressSelected(int progress) {
                if (progress <= 1) {
                    ruleConfig.setDelay(0);
                } else {
                    ruleConfig.setDelay(progress);
                }
                appendSimulateClickSpan(buildRuleSpans());
            }
        })).show();
    }

    private void onDefaultClick(View view) {
        selectAction();
    }

    private void onWallpaperClick(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Parses extra as a RuleConfig and falls back to BarrageHelper's default config when extra is
     * empty or unreadable. The config goes out as sticky 150, so the activity just started can
     * still receive it after registering.
     */
    private void onConfigWallpaperClick(View view) {
        RuleConfig config = null;
        if (!TextUtils.isEmpty(ruleConfig.getExtra())) {
            try {
                config = JSON.parseObject(ruleConfig.getExtra(), RuleConfig.class);
            } catch (Exception e) {
                // unreadable extra: fall back to the default config below
            }
        }
        if (config == null) {
            config = BarrageHelper.defaultRuleConfig();
        }
        String message = "send " + JSON.toJSONString(config);
        startActivity(new Intent(this, AddDefineRuleActivity.class));
        EventBus.getDefault().postSticky(new MsgEvent(150, config));
    }

    /**
     * 104 sends the list when every matcher must hold, 105 when any may.
     */
    private void onContainsClick(View view) {
        if (ruleConfig.isAllContain()) {
            EventBus.getDefault().postSticky(
                    new MsgEvent(104, ruleConfig.getContains())
            );
        } else {
            EventBus.getDefault().postSticky(
                    new MsgEvent(105, ruleConfig.getContains())
            );
        }
        startActivity(new Intent(this, ContainsSettingActivity.class));
    }

    /**
     * actionType 1 is passed on every call that opens the action selector.
     */
    private void selectAction() {
        Intent actionIntent = new Intent(this, SelectActionActivity.class);
        actionIntent.putExtra("actionType", 1);
        startActivity(actionIntent);
    }

    /**
     * Sends the raw eventClass JSON string, which may be null, as sticky 135. The result returns
     * as event 136.
     */
    private void onClassClick(View view) {
        String message = "send before " + JSON.toJSONString(ruleConfig.getEventClass());
        EventBus.getDefault().postSticky(
                new MsgEvent(135, ruleConfig.getEventClass())
        );
        startActivity(new Intent(this, ContainsClassActivity.class));
    }

    private void onVibrateClick(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Extra may be null when no vibration config exists yet.
     */
    private void onVibrateConfigClick(View view) {
        Intent intent = new Intent(this, VibrateActivity.class);
        intent.putExtra("vibrate", ruleConfig.getExtra());
        startActivity(intent);
    }

    private void onControlClassClick(View view) {
        EventBus.getDefault().postSticky(
                new MsgEvent(135, ruleConfig.getEventClass())
        );
        startActivity(new Intent(this, ContainsClassActivity.class));
    }

    private void onControlContainsClick(View view) {
        if (ruleConfig.isAllContain()) {
            EventBus.getDefault().postSticky(
                    new MsgEvent(104, ruleConfig.getContains())
            );
        } else {
            EventBus.getDefault().postSticky(
                    new MsgEvent(105, ruleConfig.getContains())
            );
        }
        startActivity(new Intent(this, ContainsSettingActivity.class));
    }

    /**
     * Integer.valueOf throws for non-integer text, which the catch turns into a toast. The value
     * is merged into the existing eventClass JSON, so a stored compare key is kept.
     */
    private void onWindowTypeClick(View view) {
        new XPopup.Builder(this)
                .dismissOnTouchOutside(true)
                .dismissOnBackPressed(true)
                .hasShadowBg(false)
                .asCustom(new EditTextPopup(this,
                        "窗口变动事件类型值", "请输入整数", "", new EditTextPopup.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (TextUtils.isEmpty(text)) {
                            ToastUtil.showShort("数值不能为空！");
                        } else {
                            try {
                                int value = Integer.valueOf(text);
                                JSONObject jsonObject = JSON.parseObject(ruleConfig.getEventClass());
                                if (jsonObject == null) {
                                    jsonObject = new JSONObject();
                                }
                                jsonObject.put("windowType", value);
                                ruleConfig.setEventClass(JSON.toJSONString(jsonObject));
                                refreshRuleText();
                            } catch (Exception e) {
                                ToastUtil.showShort("只能输入整数!");
                            }
                        }
                    }
                })
        ).show();
    }

    /**
     * The chosen label itself is stored under "compare", and describeCompare shows it back
     * unchanged.
     */
    private void onCompareClick(View view) {
        String[] compares = new String[]{"不变", "增加", "减少", "增加或不变", "减少或不变", "增加或减少或不变"};
        popupBuilder.asAttachList(compares, null, new OnSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                JSONObject jsonObject = JSON.parseObject(ruleConfig.getEventClass());
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("compare", text);
                ruleConfig.setEventClass(JSON.toJSONString(jsonObject));
                refreshRuleText();
            }
        }).show();
    }

    /**
     * Falls back to the no-change label when eventClass is empty or has no compare key.
     */
    private String describeCompare() {
        JSONObject jsonObject = JSON.parseObject(ruleConfig.getEventClass());
        if (jsonObject == null) {
            return "不变";
        } else if (jsonObject.containsKey("compare")) {
            return jsonObject.getString("compare");
        } else {
            return "不变";
        }
    }

    /**
     * Falls back to the any-type label when eventClass is empty or has no windowType key.
     */
    private String describeWindowType() {
        JSONObject jsonObject = JSON.parseObject(ruleConfig.getEventClass());
        if (jsonObject == null) {
            return "任意类型";
        } else if (jsonObject.containsKey("windowType")) {
            return String.valueOf(jsonObject.getIntValue("windowType"));
        } else {
            return "任意类型";
        }
    }

    /**
     * contain 1 means every matcher must hold; any other value means any one may.
     */
    public void updateContains(int contain, List<ContainBean> containBeans) {
        if (contain == 1) {
            ruleConfig.setAllContain(true);
        } else {
            ruleConfig.setAllContain(false);
        }
        ruleConfig.setContains(containBeans);
        updateContainsText();
        refreshRuleText();
    }

    /**
     * from true keeps the apps as an include list, false as an exclude list.
     */
    public void updateApps(List<AppInfo> appInfos, boolean from) {
        ruleConfig.setApps(appInfos);
        JSON.toJSONString(appInfos);
        ruleConfig.setAppFrom(from);
        updateAppsText();
        refreshRuleText();
    }

    /**
     * Looks up "barrage_ad_course". Content starting with "http" is opened as a URL, and other
     * content is shown as confirm-dialog text. Failure or empty content shows a no-tutorial toast.
     * AutoDispose ties the request to this activity's lifecycle.
     */
    @OnClick(R.id.tv_course)
    public void clickCourse() {
        ApiClient.create(ApiService.class)
                .getLookup("barrage_ad_course")
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Lookup>() {
                    @Override
                    protected void onFailure(String msg) {
                        ToastUtil.showShort("暂无教程，过几天来看看吧！");
                    }

                    @Override
                    protected void onSuccess(Lookup lookup) {
                        if (lookup == null || TextUtils.isEmpty(lookup.getContent())) {

                            ToastUtil.showShort("暂无教程，过几天来看看吧！");
                        } else {
                            if (lookup.getContent().startsWith("http")) {
                                BarrageHelper.openUrl(lookup.getContent());
                            } else {
                                new XPopup.Builder(AddAccessRuleActivity.this)
                                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                        .hasShadowBg(false)
                                        .maxWidth(0)
                                        .hasBlurBg(false)
                                        .asConfirm(
                                                "提示", lookup.getContent(),
                                                "取消", "确定",
                                                null, null,
                                                true, R.layout.popup_style2
                                        ).show();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife must bind before initViews, which uses the views. EventBus registration
        // comes last because registering delivers pending sticky events at once, and event 122
        // must replace the default rule built in initViews.
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.white)
                .statusBarColor(R.color.color_theme)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_add_access_rule);
        ButterKnife.bind(this);
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any floating capture panel opened from showFloat.
        ActionDispatcher.getInstance().dismissInfoToast();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        // 100 and 123 carry selected apps as include or exclude lists. The sticky 123 posted by
        // onAppClick also reaches this handler and reapplies the same list. 102 and 103 carry
        // matchers with all or any semantics. 106 is the chosen action, 151 an action extra, 136
        // class matchers, and 143 effect parameters.
        switch (event.getWhat()) {
            case 100: {
                updateApps((List<AppInfo>) event.getMsg(), true);
            }
            break;
            case 123: {
                updateApps((List<AppInfo>) event.getMsg(), false);
            }
            break;
            case 102: {
                updateContains(1, (List<ContainBean>) event.getMsg());
            }
            break;
            case 103: {
                updateContains(0, (List<ContainBean>) event.getMsg());
            }
            break;
            case 106: {
                applyAction((ActionBean) event.getMsg());
            }
            break;
            case 151: {
                applyExtra((String) event.getMsg());
            }
            break;
            case 136: {
                // Replaces the whole eventClass string, including any windowType or compare keys
                // stored there.
                ruleConfig.setEventClass((String) event.getMsg());
                refreshRuleText();
            }
            break;
            case 143: {
                if (event.getMsg() != null) {
                    // Effect parameters are stored as JSON; a null message leaves the current
                    // parameters in place.
                    ruleConfig.setEventExtra(JSON.toJSONString(event.getMsg()));
                    refreshRuleText();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For action 14, re-reads the dao's top rule on each return, since AddDefineRuleActivity
        // may have changed it. A null result keeps the extra already stored.
        if (ruleConfig != null
                && ruleConfig.getAction() == 14) {
            RuleConfig config = MyApp.getDatabase().ruleDao().getTopRuleForAction();
            if (config != null) {
                ruleConfig.setExtra(JSON.toJSONString(config));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEvent(MsgEvent event) {
        if (event.getWhat() == 122) {
            // Rule to edit, replacing the default built in initViews. All caches are rebuilt
            // before redrawing. The sticky event is removed so it is not delivered again later.
            ruleConfig = (RuleConfig) event.getMsg();
            String message = "onStickyEvent" + JSON.toJSONString(ruleConfig);
            initPhoneName();
            updateAppsText();
            updateContainsText();
            updateEventText();
            refreshRuleText();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    // Floating capture panel; the event captured by the service is stored under the scrollview tag.
    private View createFloatView(int eventType) {
        // The requested event type is kept as the panel's plain tag; -1 comes from the all-events
        // choice in showFloat.
        View pop = LayoutInflater.from(this).inflate(R.layout.view_track, null);
        pop.setTag(eventType);
        pop.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionDispatcher.getInstance().dismissInfoToast();
            }
        });
        pop.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The captured event is read from the tag under R.id.scrollview. A null tag
                    // means nothing was captured, and OK does nothing.
                    JSONObject jsonObject = (JSONObject) pop.getTag(R.id.scrollview);
                    if (jsonObject != null) {
                        String json = JSON.toJSONString(jsonObject);
                        // Captured values are added to the rule, not replacing it, so several
                        // captures pile up matchers and apps. The event type, however, is
                        // overwritten.
                        ruleConfig.setEventType(jsonObject.getIntValue("eventType"));
                        addClassName(ruleConfig, jsonObject.getString("className"));
                        addAppPackage(ruleConfig, jsonObject.getString("packageName"));
                        addContainText(ruleConfig, jsonObject.getString("texts"));
                        String ruleJson = JSON.toJSONString(ruleConfig);
                        updateEventText();
                        updateContainsText();
                        updateAppsText();
                        refreshRuleText();
                        ToastUtil.showShort("规则已更新，请前往软件查看！");
                        // The tag is cleared so pressing OK again does nothing until a new event
                        // is captured.
                        pop.setTag(R.id.scrollview, null);
                    }
                } catch (Exception e) {
                    // Unexpected failures, such as a missing key in the captured JSON, are
                    // reported to the crash reporter and the rule stays as far as it got.
                    CrashReport.postCatchedException(e);
                }
            }
        });
        pop.findViewById(R.id.tv_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks AutoService to change its layout, with showLayout set to 1.
                Intent intent = new Intent(AddAccessRuleActivity.this, AutoService.class);
                intent.putExtra("showLayout", 1);
                startService(intent);
            }
        });
        return pop;
    }

    /**
     * Positions 0 to 2 open the capture panel for a single event type. The last position passes -1
     * for all events.
     */
    @OnClick(R.id.tv_float)
    public void showFloat() {
        new XPopup.Builder(this)
                .hasShadowBg(false)
                .dismissOnBackPressed(true)
                .atView(tv_float)
                .asAttachList(new String[]{"只关注页面切换事件", "只关注点击事件", "只关注窗口变动事件", "关注所有事件"}, null,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                switch (position) {
                                    case 0: {
                                        ActionDispatcher.getInstance().showInfoWindow(AddAccessRuleActivity.this,
                                                createFloatView(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
                                    }
                                    break;
                                    case 1: {
                                        ActionDispatcher.getInstance().showInfoWindow(AddAccessRuleActivity.this,
                                                createFloatView(AccessibilityEvent.TYPE_VIEW_CLICKED));
                                    }
                                    break;
                                    case 2: {
                                        ActionDispatcher.getInstance().showInfoWindow(AddAccessRuleActivity.this,
                                                createFloatView(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
                                    }
                                    break;
                                    default: {
                                        ActionDispatcher.getInstance().showInfoWindow(AddAccessRuleActivity.this,
                                                createFloatView(-1));
                                    }
                                    break;
                                }
                            }
                        }
                ).show();
    }
}
