/*
 * Shows a full-screen editor that renders a rule as one sentence: when a name receives, from some
 * apps, a message matching text conditions, then an action follows. When the action type is 1, a
 * barrage config part is added. Each variable part is a clickable span. Tapping it either opens a
 * rename dialog or posts a sticky EventBus MsgEvent and starts the activity that edits that part.
 * setSelectedApp and setAction update the fields from outside and rebuild the sentence.
 * updateAppLabel and updateContainText turn the lists into text that refreshDescription then
 * reads.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.impl.FullScreenPopupView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.ui.activity.BarrageConfigActivity;
import com.velrimex.barrage.ui.activity.ContainsSettingActivity;
import com.velrimex.barrage.ui.activity.SelectActionActivity;
import com.velrimex.barrage.ui.activity.SelectAppActivity;
import com.velrimex.barrage.view.NewWaveTextView;

import com.lxj.xpopup.XPopup;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import accessibility.MmkvStore;
import accessibility.ToastUtil;

public class PopupCreateRule extends FullScreenPopupView {

    /**
     * Text for the app part, derived from selectedApps by updateAppLabel.
     */
    private String appLabel;
    private List<AppInfo> selectedApps;
    private String containText;
    private List<ContainBean> containBeans;
    /**
     * 0 joins conditions with "or" and any other value joins them with "and". It also picks the
     * event code posted when the condition span is tapped.
     */
    private int containMode;
    private String ruleName;
    /**
     * Starts at 0 and is set from the ActionBean in setAction. The value 1 switches
     * refreshDescription to the variant that has a barrage config span.
     */
    private int actionType;
    private String actionTitle;
    /**
     * Read only by refreshDescription. While it is null, the config span shows a default-config
     * label.
     */
    private BarrageConfig barrageConfig;

    public PopupCreateRule(Context context) {
        super(context);
    }

    private NewWaveTextView textWave;

    @Override
    protected void onCreate() {
        super.onCreate();
        textWave = findViewById(R.id.text_wave);
        // Placeholder action title shown until setAction supplies one.
        actionTitle = "干哈?";
        // The order matters: refreshDescription appends ruleName, appLabel and actionTitle, so
        // those are filled first, after textWave has been looked up.
        loadPhoneName();
        updateAppLabel();
        updateContainText();
        refreshDescription();
    }

    private void loadPhoneName() {
        // The name comes from the MMKV key phoneName, which showRenameDialog writes. A missing or
        // empty value falls back to a fixed default.
        ruleName = MmkvStore.getString("phoneName", "");
        if (TextUtils.isEmpty(ruleName)) {
            ruleName = "朕";
        }
    }

    private void updateAppLabel() {
        // A null or empty list means all apps, and one app gives its own name. Two apps give both
        // names joined by "and". Three or more give the first name plus a count of the rest, so 4
        // apps give the first name and "3 other apps".
        if (selectedApps == null || selectedApps.size() < 1) {
            appLabel = "所有应用";
        } else {
            if (selectedApps.size() == 1) {
                appLabel = selectedApps.get(0).getAppName();
            } else if (selectedApps.size() == 2) {
                appLabel = selectedApps.get(0).getAppName() + "和" + selectedApps.get(1).getAppName();
            } else {
                appLabel = selectedApps.get(0).getAppName() + "和另" + (selectedApps.size() - 1) + "个应用";
            }
        }
    }

    private void updateContainText() {
        if (containBeans == null || containBeans.isEmpty()) {
            containText = "包含任意文字";
            return;
        }
        // Each bean gives one phrase: an optional negation, then "match" for a regex or "contain"
        // otherwise, then its text. The relation word goes between phrases but not after the last.
        // For example, two beans in mode 0 with the second negated give "contain X or not contain
        // Y".
        String relationWord = containMode == 0 ? " 或 " : " 和 ";
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < containBeans.size(); i++) {
            ContainBean containBean = containBeans.get(i);
            if (containBean.isNotContains()) {//如果是不包含
                stringBuilder.append("不");
            }
            if (containBean.isReg()) {//是否是匹配，否则就是包含
                stringBuilder.append("匹配");
            } else {
                stringBuilder.append("包含");
            }
            stringBuilder.append(containBean.getText());
            if (i < containBeans.size() - 1) {
                stringBuilder.append(relationWord);
            }
        }
        containText = stringBuilder.toString();
    }

    public void setAction(@NonNull ActionBean actionBean) {
        // Copies the title and type, then rebuilds the sentence so it shows the new title and, for
        // type 1, the config span.
        if (actionBean != null) {
            actionTitle = actionBean.getTitle();
            actionType = actionBean.getAction();
            refreshDescription();
        }
    }

    private void refreshDescription() {
        // Both branches build the same four clickable spans in the same colour. The type-1 branch
        // binds the second set of handlers and adds a fifth span for the barrage config.
        if (actionType != 1) {
            SpanUtils.with(textWave).append("当 ")
                    .append(ruleName)
                    .setClickSpan(-6732038, false, this::onNameClick).append(" 从 ")
                    .append(appLabel)
                    .setClickSpan(-6732038, false, this::onSelectAppClick).append(" 获取到 ")
                    .append(containText)
                    .setClickSpan(-6732038, false, this::onContainClick).append(" 的消息内容时，然后 ")
                    .append(actionTitle)
                    .setClickSpan(-6732038, false, this::onActionClick).create();
        } else {
            SpanUtils.with(textWave).append("当 ")
                    .append(ruleName)
                    .setClickSpan(-6732038, false, this::onNameSpanClick).append(" 从 ")
                    .append(appLabel)
                    .setClickSpan(-6732038, false, this::onSelectAppSpanClick).append(" 获取到 ")
                    .append(containText)
                    .setClickSpan(-6732038, false, this::onContainSpanClick).append(" 的消息内容时，然后 ")
                    .append(actionTitle)
                    .setClickSpan(-6732038, false, this::onActionSpanClick).append(" 采用 ")
                    .append(barrageConfig == null ? "默认弹幕配置" : barrageConfig.getName())
                    .setClickSpan(-6732038, false, this::onConfigClick)
                    .create();


        }
    }

    private void onConfigClick(View view) {
        getContext().startActivity(new Intent(getContext(), BarrageConfigActivity.class));
    }

    private void onActionSpanClick(View v) {
        // Sticky events stay in EventBus after posting, so the activity started next can still
        // read them when it registers. That is why each post comes before startActivity. Code 107
        // carries the current action type.
        EventBus.getDefault().postSticky(new MsgEvent(107, actionType));
        getContext().startActivity(new Intent(getContext(), SelectActionActivity.class));
    }

    private void onContainSpanClick(View v) {
        // The event code depends on containMode: 105 for mode 0 and 104 otherwise. Both carry the
        // current condition list, which may be null.
        if (containMode == 0) {
            EventBus.getDefault().postSticky(new MsgEvent(105, containBeans));
        } else {
            EventBus.getDefault().postSticky(new MsgEvent(104, containBeans));
        }
        getContext().startActivity(new Intent(getContext(), ContainsSettingActivity.class));
    }

    private void onSelectAppSpanClick(View v) {
        // Code 101 carries the current app list, which may be null, to the app picker.
        EventBus.getDefault().postSticky(new MsgEvent(101, selectedApps));
        getContext().startActivity(new Intent(getContext(), SelectAppActivity.class));
    }

    private void onNameSpanClick(View v) {
        showRenameDialog();
    }

    private void onNameClick(View v) {
        showRenameDialog();
    }

    private void onSelectAppClick(View v) {
        EventBus.getDefault().postSticky(new MsgEvent(101, selectedApps));
        getContext().startActivity(new Intent(getContext(), SelectAppActivity.class));
    }

    private void onContainClick(View v) {
        if (containMode == 0) {
            EventBus.getDefault().postSticky(new MsgEvent(105, containBeans));
        } else {
            EventBus.getDefault().postSticky(new MsgEvent(104, containBeans));
        }
        getContext().startActivity(new Intent(getContext(), ContainsSettingActivity.class));
    }

    private void onActionClick(View v) {
        // Opens the action picker without posting an event first.
        getContext().startActivity(new Intent(getContext(), SelectActionActivity.class));
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_create_rule_item;
    }

    private void showRenameDialog() {
        // Opens an input dialog prefilled with the current name, with the soft keyboard opened
        // automatically.
        new XPopup.Builder(getContext())
                .autoOpenSoftInput(true)
                .isViewMode(true)
                .isRequestFocus(false)
                .asCustom(new EditTextPopup(getContext(), "修改名字", "修改名字", ruleName, new EditTextPopup.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // Empty input is rejected with a toast and ruleName is left as it was.
                        // Otherwise the name is stored as phoneName, which loadPhoneName reads.
                        if (TextUtils.isEmpty(text)) {
                            ToastUtil.showShort("修改不能为空！");
                        } else {
                            MmkvStore.putString("phoneName", text);
                            // Re-reading from MMKV, rather than assigning text directly, keeps
                            // ruleName in step with what was stored.
                            loadPhoneName();
                            refreshDescription();
                        }
                    }
                })).show();
    }

    /**
     * Replaces the app list and recomputes the label before rebuilding, so the sentence shows the
     * new apps. The list is kept by reference here.
     */
    public void setSelectedApp(List<AppInfo> selectedApps) {
        this.selectedApps = selectedApps;
        updateAppLabel();
        refreshDescription();
    }
}
