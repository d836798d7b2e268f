/*
 * Lets the user build one notification rule as a single sentence of clickable spans in tv_rule,
 * where each highlighted word opens a picker popup or another activity. Edits come back through
 * popup callbacks or EventBus events and are written into the shared ruleConfig. Its action number
 * picks which sentence tail refreshRuleText draws, and its extra string holds that action's
 * settings as JSON or plain text. onCreate binds views, builds a default rule, then registers for
 * events, so a sticky event with what 122 can swap in an existing rule to edit. addRule checks the
 * settings of the chosen action, then inserts or updates the rule in the database and closes the
 * screen.
 */
package com.velrimex.barrage.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SpanUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.AppExtra;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.MuteBean;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SoundSource;
import com.velrimex.barrage.bean.SpeechConfig;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.velrimex.barrage.view.popup.SeekBarPopup;
import com.velrimex.barrage.view.popup.TimePickerPopup;
import com.tencent.bugly.crashreport.CrashReport;

import com.lxj.xpopup.XPopup;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.barrage.data.FeedbackBackupUtils;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.BarrageHelper;

@SuppressLint("NonConstantResourceId")
public class AddRuleActivity extends AppCompatActivity {

    /**
     * Shared builder anchored to tv_rule with no shadow, created in initRule. Every attach-list
     * menu reuses it, so the menus open at the rule sentence rather than at the tapped span.
     */
    private XPopup.Builder popupBuilder;
    /**
     * Warning bar whose visibility also acts as a flag: addRule draws a warning only while the bar
     * is not visible, and a valid time range or a new action hides it again.
     */
    @BindView(R.id.ll_warn)
    ConstraintLayout ll_warn;
    @BindView(R.id.tv_warning)
    AppCompatTextView tv_warning;
    /**
     * Custom text view holding the whole rule sentence. setError(-1) is always paired with hiding
     * ll_warn, and the positive codes are paired with showing it.
     */
    @BindView(R.id.tv_rule)
    NewWaveTextView tv_rule;
    @BindColor(R.color.colorPrimary)
    int colorPrimary;
    @BindColor(R.color.error_color)
    int errorColor;

    /**
     * The rule being edited. Every picker writes straight into it, and addRule persists it;
     * getExtra is reinterpreted per action as MuteBean, SoundBean, SpeechConfig, AppExtra,
     * BarrageConfig or RuleConfig JSON, or as a plain string.
     */
    private RuleConfig ruleConfig;
    /**
     * Cached app-source text read by buildRuleSpan. It must be recomputed with updateAppSummary
     * before any redraw after ruleConfig's apps change, or the sentence shows stale text.
     */
    private String appSummary;
    /**
     * Cached message-condition text read by buildRuleSpan, recomputed by updateContainsSummary
     * whenever the contains list or its all/any mode changes.
     */
    private String containsSummary;
    /**
     * Mirrors ruleConfig's phone name so the sentence head and the rename popup can read it
     * without touching the config.
     */
    private String phoneName;


    /**
     * Builds a fresh rule that starts as all conditions required, include-mode apps, action 0 and
     * the default name. Action 0 has no case in refreshRuleText, so the sentence ends with the
     * default placeholder, and addRule refuses to save until an action is chosen. This must run
     * after ButterKnife.bind, because refreshRuleText draws into tv_rule.
     */
    private void initRule() {
        ruleConfig = new RuleConfig();
        ruleConfig.setAllContain(true);
        ruleConfig.setAppFrom(true);
        ruleConfig.setAction(0);
        ruleConfig.setPhoneName(phoneName = "朕");
        updateAppSummary();
        updateContainsSummary();
        refreshRuleText();
        // Created after the first draw, which is fine because no menu can open before the user
        // taps a span.
        popupBuilder = new XPopup.Builder(this).atView(tv_rule).hasShadowBg(false);
    }

    /**
     * Produces the app-scope phrase for the jump action from the AppExtra JSON in extra. A list of
     * three apps A, B, C gives "A和另2个应用", and "之外" is added when isFrom is false. A missing or
     * empty list, or unparsable JSON, falls back to "所有应用".
     */
    private String getAppScopeText() {

        // With no extra yet, this writes an AppExtra with from set to false into ruleConfig as a
        // side effect. Later reads and openAppScopeSelector therefore find valid JSON.
        if (TextUtils.isEmpty(ruleConfig.getExtra())) {
            AppExtra extra = new AppExtra();
            extra.setFrom(false);
            ruleConfig.setExtra(JSON.toJSONString(extra));
            return "所有应用";
        } else {
            try {
                AppExtra extra = JSON.parseObject(ruleConfig.getExtra(), AppExtra.class);
                List<AppInfo> appList = extra.getAppList();
                if (appList == null || appList.size() < 1) {
                    return "所有应用";
                } else {
                    String text;
                    if (appList.size() == 1) {
                        text = appList.get(0).getAppName();
                    } else if (appList.size() == 2) {
                        text = appList.get(0).getAppName() + "和" + appList.get(1).getAppName();
                    } else {
                        // The count excludes the named first app: five apps render as the first
                        // name plus "和另4个应用".
                        text = appList.get(0).getAppName() + "和另" + (appList.size() - 1) + "个应用";
                    }
                    return extra.isFrom() ? text : text + "之外";
                }

            } catch (Exception e) {
                return "所有应用";
            }
        }

    }

    /**
     * Callback of the rename popup. An empty name only shows a toast and keeps both phoneName and
     * the config unchanged, so the sentence never loses its subject.
     */
    private void savePhoneName(String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showShort("修改不能为空！");
        } else {
            phoneName = name;
            ruleConfig.setPhoneName(name);
            refreshRuleText();
        }
    }

    /**
     * Opens the rename popup prefilled with the current name, with the keyboard opened and the
     * popup moved above it. The confirmed text goes through savePhoneName.
     */
    private void showPhoneNameEditor() {
        new XPopup.Builder(this).autoOpenSoftInput(true).moveUpToKeyboard(true).autoFocusEditText(false)
                .asCustom(new EditTextPopup(this, "修改名字", "修改名字", phoneName, this::savePhoneName)
                ).show();
    }

    /**
     * Maps a channel number to its label: 1 gives ringtone, 2 alarm, 3 notification, and every
     * other value, 0 included, gives media. This matches the order of the channel menus, whose
     * list position is stored directly as the channel. SpeechConfig values pass through here too,
     * since the speech sentence calls it with them.
     */
    private String channelName(SoundBean soundBean) {
        switch (soundBean.getChannel()) {
            case 1:
                return "铃声";
            case 2:
                return "闹钟";
            case 3:
                return "通知";
        }
        return "媒体";
    }

    /**
     * Zero-pads hour and minute to two digits, for example 9 and 5 give "09:05", while 14 and 30
     * stay "14:30". Each ternary yields either a padded String or the raw int, and both are
     * concatenated as text.
     */
    private String formatStartTime(MuteBean bean) {
        return (bean.getStartHour() < 10 ? "0" + bean.getStartHour() : bean.getStartHour()) + ":" +
                (bean.getStartMinute() < 10 ? "0" + bean.getStartMinute() : bean.getStartMinute());
    }

    private void showSilentTimePicker(MuteBean bean,
                                      View view) {
        // The confirm callback mutates the same bean the sentence spans captured, re-serializes it
        // into extra, and redraws only the mute sentence.
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, bean.getStartHour(), bean.getStartMinute(), (hour, minute) -> {
                    bean.setStartHour(hour);
                    bean.setStartMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(bean));
                    buildMuteSpan(buildRuleSpan());
                })
        ).show();
    }

    private String formatEndTime(MuteBean bean) {
        return (bean.getEndHour() < 10 ? "0" + bean.getEndHour() : bean.getEndHour()) + ":" +
                (bean.getEndMinute() < 10 ? "0" + bean.getEndMinute() : bean.getEndMinute());
    }

    private void showEndSilentTimePicker(MuteBean bean,
                                         View view) {
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, bean.getEndHour(), bean.getEndMinute(), (hour, minute) -> {
                    bean.setEndHour(hour);
                    bean.setEndMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(bean));
                    buildMuteSpan(buildRuleSpan());
                })
        ).show();
    }


    /**
     * Parses the mute settings from extra on every redraw, and the span lambdas capture that fresh
     * bean. Picker edits therefore update it and write it back before the next redraw parses it
     * again.
     */
    private void buildMuteSpan(SpanUtils utils) {

        MuteBean bean = JSON.parseObject(ruleConfig.getExtra(), MuteBean.class);

        // a valid time range clears the previous warning
        if ((bean.getEndHour() > bean.getStartHour() ||
                bean.getEndHour() == bean.getStartHour() &&
                        (bean.getEndMinute() > bean.getStartMinute())) && ll_warn.getVisibility() != View.GONE) {

            // This hides whatever warning is showing, not only a time warning, once end is
            // strictly after start, for example 09:00 to 17:00. The check also runs when the mute
            // is all-day.
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);

        }
        // All-day mode shows "一直", which opens a menu to switch to a time range. Range mode shows
        // start, end and a "时间段内" span that can switch back.
        if (bean.isAllTime()) {

            utils.append(" ").append("一直").setClickSpan(colorPrimary, false,
                    view -> showSilentAllTimePicker(bean,
                            view)
            ).append(" 处于 ").append("静音").setClickSpan(colorPrimary, false, this::openSilentSetting).create();

        } else {
            utils.append("在 ").append(formatStartTime(bean)).setClickSpan(
                    colorPrimary, false,
                    view -> showSilentTimePicker(
                            bean,
                            view)
            ).append(" 和 ").append(formatEndTime(bean)).setClickSpan(colorPrimary, false,
                    view -> showEndSilentTimePicker(bean,
                            view)).append(" 的 ").append(
                    "时间段内"
            ).setClickSpan(
                    colorPrimary, false,
                    view -> showSilentTimeModePicker(
                            bean,
                            view)
            ).append(" 处于 ").append("静音").setClickSpan(
                    colorPrimary, false, this::openSilentSetting
            ).create();

        }
    }

    /**
     * Menu for the all-day span: only choosing the range (position 1) changes anything, since
     * all-day is already set.
     */
    private void showSilentAllTimePicker(MuteBean bean,
                                         View view) {
        popupBuilder.asAttachList(new String[]{"一直", "时间段"}, null, (position, text) -> {
            if (position != 0) {
                bean.setAllTime(false);
                ruleConfig.setExtra(JSON.toJSONString(bean));
                buildMuteSpan(buildRuleSpan());
            }
        }).show();
    }

    /**
     * Menu for the range span: only position 0 changes anything, turning the mute back into
     * all-day.
     */
    private void showSilentTimeModePicker(MuteBean bean,
                                          View view) {
        popupBuilder.asAttachList(new String[]{"一直", "时间段"}, null, (position, text) -> {
            if (position == 0) {
                bean.setAllTime(true);
                ruleConfig.setExtra(JSON.toJSONString(bean));
                buildMuteSpan(buildRuleSpan());
            }
        }).show();
    }

    /**
     * Posts the current action number as a sticky event before opening the action selector, so it
     * is still held when the new activity registers. The chosen action arrives later as what 106
     * in onMessageEvent.
     */
    public void openSilentSetting(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Tail for action 0 and any action without a dedicated builder. The placeholder opens the
     * selector without posting the current action.
     */
    private void buildDefaultSpan(SpanUtils utils) {
        utils.append(" ").append("干哈?").setClickSpan(colorPrimary, false, this::openActionSelector).create();
    }

    public void openActionSelector(View view) {
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Draws the speech sentence from the SpeechConfig JSON in extra. timeFlag 0 shows "任意时间", 1
     * limits playback to inside the start–end range, and any other value limits it to outside that
     * range.
     */
    private void buildSpeechSpan(SpanUtils utils) {
        SpeechConfig config = JSON.parseObject(ruleConfig.getExtra(), SpeechConfig.class);

        // Same end-after-start test as the mute sentence, and it runs regardless of timeFlag. For
        // example, 08:30 to 08:45 passes, while 08:45 to 08:30 leaves a visible warning in place.
        if ((config.getEndHour() > config.getStartHour() || config.getEndHour() == config.getStartHour() && (config.getEndMinute() > config.getStartMinute())) && ll_warn.getVisibility() != View.GONE) {
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
        }

        if (config.getTimeFlag() == 0) {

            utils.append("在 ").append("任意时间").setClickSpan(colorPrimary, false,
                    view -> showSpeechAnyTimePicker(config
                            , view)
            ).append(" 都以 ");

        } else {
            utils.append("在 ").append(config.getTimeFlag() == 1 ? "处于 " : "不处于 ")
                    .setClickSpan(colorPrimary, false,
                            view -> showSpeechTimeFlagPicker(config, view)).append(formatSoundStartTime(config))
                    .setClickSpan(colorPrimary,
                            false,
                            view -> showSpeechStartTimePicker(config,
                                    view)).append(" 和 ").append(formatSoundEndTime(config)).setClickSpan(colorPrimary, false, view -> showSpeechEndTimePicker(config
                            , view)).append(" 的时间段内，才以 ");

        }

        // Shared tail: channel label, volume label, an action-selector span and a detail span.
        // SpeechConfig is accepted by the SoundBean helpers.
        utils.append(channelName(config)).setClickSpan(colorPrimary, false, view -> showSpeechChannelPicker(config
                , view)).append(" 声音通道，音量 ").append(volumeLabel(config)).setClickSpan(colorPrimary, false, view -> showSpeechVolumePicker(config
                , view)).append(" 的设置进行 ").append("语音播报").setClickSpan(colorPrimary, false, this::openSpeechActionSelector).append(" 并采用 ").append("详细设置").setClickSpan(colorPrimary,
                false, view -> openSpeechConfigEditor(config, view)).create();

    }

    /**
     * Hands the live config object to the speech editor as a sticky event. An updated config
     * returns as what 134, which only rewrites extra and does not redraw the sentence.
     */
    private void openSpeechConfigEditor(SpeechConfig config, View view) {
        EventBus.getDefault().postSticky(new MsgEvent(133, config));
        startActivity(new Intent(this, SpeechConfigActivity.class));
    }

    /**
     * The menu position is stored directly as timeFlag: 0 any time, 1 inside the range, 2 outside
     * it.
     */
    private void showSpeechTimeFlagPicker(SpeechConfig config, View view) {

        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段", "不处于时间段"},
                null, (position, text) -> {
                    config.setTimeFlag(position);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    buildSpeechSpan(buildRuleSpan());
                }
        ).show();

    }

    /**
     * Same menu as showSpeechTimeFlagPicker, opened from the "任意时间" span.
     */
    private void showSpeechAnyTimePicker(SpeechConfig config, View view) {
        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段", "不处于时间段"},
                null, (position, text) -> {
                    config.setTimeFlag(position);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    buildSpeechSpan(buildRuleSpan());
                }
        ).show();
    }

    public void openSpeechActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * The position is stored as the channel, so the list order must match channelName: position 0
     * is media, and positions 1 to 3 are ringtone, alarm and notification.
     */
    private void showSpeechChannelPicker(SpeechConfig config, View view) {
        popupBuilder.asAttachList(new String[]{"媒体", "铃声", "闹钟", "通知"},
                null, (position, text) -> {
                    config.setChannel(position);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    buildSpeechSpan(buildRuleSpan());
                }
        ).show();
    }

    /**
     * Position 0 stores 200, the follow-system marker. Position 1 opens a slider that starts at 50
     * when the volume is 200 or more, and otherwise at the current value, for example 80.
     */
    private void showSpeechVolumePicker(SpeechConfig config, View view) {
        popupBuilder.asAttachList(new String[]{"跟随系统", "自定义音量"},
                null, (position, text) -> {

                    if (position == 0) {
                        config.setVolume(200);
                        ruleConfig.setExtra(JSON.toJSONString(config));
                        buildSpeechSpan(buildRuleSpan());
                    } else {
                        new XPopup.Builder(this).moveUpToKeyboard(false).dismissOnBackPressed(true)

                                .asCustom(new SeekBarPopup(this, "设置音量", config.getVolume() >= 200 ? 50 : config.getVolume()
                                        , v -> {
                                    config.setVolume(v);
                                    ruleConfig.setExtra(JSON.toJSONString(config));
                                    buildSpeechSpan(buildRuleSpan());
                                })).show();
                    }
                }
        ).show();
    }

    private void showSpeechStartTimePicker(SpeechConfig config, View view) {
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, config.getStartHour(), config.getStartMinute(), (hour, minute) -> {
                    config.setStartHour(hour);
                    config.setStartMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    buildSpeechSpan(buildRuleSpan());
                })
        ).show();
    }

    private void showSpeechEndTimePicker(SpeechConfig config, View view) {
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, config.getEndHour(), config.getEndMinute(), (hour, minute) -> {
                    config.setEndHour(hour);
                    config.setEndMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    buildSpeechSpan(buildRuleSpan());
                })
        ).show();
    }

    // a volume of 200 means the system volume is used
    private String volumeLabel(SoundBean soundBean) {
        // Only exactly 200 and a null bean read as follow-system. Any other value prints as a
        // percentage, for example 80 gives "80%".
        return soundBean == null ? "跟随系统" :
                soundBean.getVolume() == 200 ? "跟随系统" : soundBean.getVolume() + "%";
    }


    /**
     * Vibration tail. Its second span opens the vibration editor with the current extra; addRule
     * will not save this action while extra is empty.
     */
    private void buildVibrateSpan(SpanUtils utils) {
        utils.append(" ").append("发出震动").setClickSpan(colorPrimary, false, this::openVibrateActionSelector).append(" 并采取 ").append("自定义震动配置").setClickSpan(colorPrimary, false, this::openVibrateConfig).create();
    }

    public void openVibrateActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    public void openVibrateConfig(View view) {
        Intent intent = new Intent(this, VibrateActivity.class);
        // extra is passed as a plain string under "vibrate". It is null right after the action is
        // chosen, because onActionChanged sets no default for this action.
        intent.putExtra("vibrate", ruleConfig.getExtra());
        startActivity(intent);
    }

    /**
     * Show-wallpaper tail. It does not read extra, and its second span opens openLastRuleEditor.
     */
    private void buildShowWallpaperSpan(SpanUtils utils) {
        utils.append(" ").append("显示全局透明壁纸").setClickSpan(colorPrimary,
                false, this::openShowWallpaperActionSelector).append(" 采用 ").append("上一次配置").setClickSpan(colorPrimary,
                false, this::openLastRuleEditor).create();
    }


    private void buildHideWallpaperSpan(SpanUtils utils) {
        utils.append(" ").append("隐藏全局透明壁纸").setClickSpan(colorPrimary,
                false, this::openHideWallpaperActionSelector).create();
    }


    /**
     * Copy tail: only the exact string "Y" reads as trying to auto-paste, while null, "N" or
     * anything else reads as not trying. onActionChanged seeds "Y".
     */
    private void buildCopySpan(SpanUtils utils) {
        utils.append(" ").append("提取匹配内容并复制").setClickSpan(colorPrimary, false, this::openCopyActionSelector).append(" 并且 ").append(ruleConfig.getExtra() != null && ruleConfig.getExtra().equals("Y") ? "尝试" : "不尝试").setClickSpan(colorPrimary, false, this::showTryPastePicker).append(" 自动粘贴。").create();
    }

    private void buildRemoveSpan(SpanUtils utils) {
        utils.append(" ").append("自动移除").setClickSpan(colorPrimary, false, this::openRemoveActionSelector).create();
    }

    public void openRemoveActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }


    /**
     * Notify tail. An empty extra shows the default config label; otherwise extra is parsed as a
     * BarrageConfig, written by what 120 events, and its name is shown.
     */
    private void buildNotifySpan(SpanUtils utils) {
        utils.append(" ").append("发出弹幕通知").setClickSpan(colorPrimary, false, this::openNotifyActionSelector).append(" 采用 ").append(TextUtils.isEmpty(ruleConfig.getExtra()) ? "默认弹幕配置" : JSON.parseObject(ruleConfig.getExtra(), BarrageConfig.class).getName()).setClickSpan(colorPrimary, false, this::openBarrageConfig).create();
    }

    public void openShowWallpaperActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }


    public void openHideWallpaperActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Sends the rule stored in extra to AddDefineRuleActivity. Unparsable JSON is printed and,
     * like an empty extra, replaced by the helper's default rule.
     */
    public void openLastRuleEditor(View view) {
        RuleConfig rule = null;
        if (!TextUtils.isEmpty(ruleConfig.getExtra())) {
            try {
                rule = JSON.parseObject(ruleConfig.getExtra(), RuleConfig.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (rule == null) {
            rule = BarrageHelper.defaultRuleConfig();
        }

        startActivity(new Intent(this, AddDefineRuleActivity.class));
        // Posting after startActivity still works because the launch is asynchronous and sticky
        // events are replayed when the new activity registers.
        EventBus.getDefault().postSticky(new MsgEvent(150, rule));
    }


    public void openCopyActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Position 0 stores "Y" and any other position stores "N". Only the copy sentence is redrawn,
     * since nothing else reads this flag.
     */
    private void showTryPastePicker(View view) {
        popupBuilder.asAttachList(new String[]{"尝试", "不尝试"},
                null, (position, text) -> {
                    if (position == 0) {
                        ruleConfig.setExtra("Y");
                    } else {
                        ruleConfig.setExtra("N");
                    }

                    buildCopySpan(buildRuleSpan());
                }
        ).show();
    }


    public void openNotifyActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));

    }

    /**
     * Jump tail. Building it calls getAppScopeText, which may write a default AppExtra into extra
     * during the draw.
     */
    private void buildJumpSpan(SpanUtils utils) {
        utils.append(" ").append("自动跳转").setClickSpan(colorPrimary, false, this::openJumpActionSelector).
                append(" 且处于 ").append(getAppScopeText()).setClickSpan(colorPrimary, false, this::openAppScopeSelector).append(" 界面时。").create();
    }

    public void openJumpActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Summarises the source apps the same way getAppScopeText does, but from ruleConfig's app list
     * and isAppFrom. Two apps A and B in exclude mode give "A和B之外"; null or empty gives "所有应用".
     */
    private void updateAppSummary() {
        List<AppInfo> apps = ruleConfig.getApps();
        if (apps != null && apps.size() >= 1) {
            if (apps.size() == 1) {
                appSummary = apps.get(0).getAppName();
            } else if (apps.size() == 2) {
                appSummary = apps.get(0).getAppName() + "和" + apps.get(1).getAppName();
            } else {
                appSummary = apps.get(0).getAppName() + "和另" + (apps.size() - 1) + "个应用";
            }
            if (!ruleConfig.isAppFrom()) {
                appSummary += "之外";
            }
        } else {
            appSummary = "所有应用";
        }

    }

    /**
     * Joins every condition as an optional "不" for negated ones, then "匹配" for regex or "包含" for
     * plain text, then the text itself. The joiner is " 和 " when all must hold and " 或 "
     * otherwise.
     */
    private void updateContainsSummary() {
        List<ContainBean> containBeans = ruleConfig.getContains();
        if (containBeans == null || containBeans.isEmpty()) {
            containsSummary = "包含任意文字";
            return;
        }
        String link = ruleConfig.isAllContain() ? " 和 " : " 或 ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < containBeans.size(); i++) {
            ContainBean bean = containBeans.get(i);
            if (bean.isNotContains()) {
                sb.append("不");
            }
            if (bean.isReg()) {
                sb.append("匹配");
            } else {
                sb.append("包含");
            }
            sb.append(bean.getText());
            // The joiner goes only between items. For example, abc plus a negated regex a.*b with
            // all-contain set gives "包含abc 和 不匹配a.*b".
            if (i < containBeans.size() - 1) {
                sb.append(link);
            }
        }
        containsSummary = sb.toString();
    }

    /**
     * Builds the common sentence head: name, app source and message condition, each clickable. It
     * returns the SpanUtils uncreated, so each action builder can append its tail and call
     * create(), which replaces the whole text of tv_rule.
     */
    private SpanUtils buildRuleSpan() {
        return SpanUtils.with(tv_rule).append("当 ").append(
                phoneName).setClickSpan(colorPrimary, false, this::editPhoneName
        ).append(" 从 ").append(appSummary).setClickSpan(colorPrimary, false, this::openAppSelector).append(" 获取到 ").append(containsSummary).setClickSpan(colorPrimary, false, this::openContainsSelector).append(" 的消息内容时，然后");
    }

    /**
     * Draws the sound sentence from the SoundBean JSON in extra. Its time, channel and volume
     * parts follow the same rules as the speech sentence, plus a delay span and the chosen sound
     * name.
     */
    private void buildSoundSpan(SpanUtils utils) {
        SoundBean music = JSON.parseObject(ruleConfig.getExtra(), SoundBean.class);

        if ((music.getEndHour() > music.getStartHour() || music.getEndHour() == music.getStartHour() && (music.getEndMinute() > music.getStartMinute())) && ll_warn.getVisibility() != View.GONE) {
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
        }

        if (music.getTimeFlag() == 0) {

            utils.append("在 ").append("任意时间").setClickSpan(colorPrimary, false,
                    view ->
                            showSoundAnyTimePicker(music
                                    , view)).append(" 都以 ");

        } else {
            utils.append("在 ").append(music.getTimeFlag() == 1 ? "处于 " : "不处于 ")
                    .setClickSpan(colorPrimary,
                            false,
                            view -> showSoundTimeFlagPicker(music,
                                    view)).append(formatSoundStartTime(music)).setClickSpan(colorPrimary,
                    false,
                    view ->
                            showSoundStartTimePicker(music,
                                    view)).append(" 和 ").append(formatSoundEndTime(music)).setClickSpan(colorPrimary, false, view -> showSoundEndTimePicker(music
                    , view)).append(" 的时间段内，才以 ");

        }

        // The delay is counted in 50 ms steps: 30 gives 30*50 = 1500, and 1500/1000F gives
        // "延迟1.5秒". 20 gives "延迟1.0秒". Values of 1 or less show "立即".
        utils.append(channelName(music)).setClickSpan(colorPrimary, false, view -> showChannelPicker(music
                , view)).append(" 声音通道，音量 ").append(volumeLabel(music)).setClickSpan(colorPrimary, false, view -> showSoundVolumePicker(music
                , view)).append(" 的设置 ").append(music.getDelay() <= 1 ? "立即" : "延迟" + music.getDelay() * 50 / 1000F + "秒").setClickSpan(colorPrimary, false,
                view -> showSoundDelayPopup(music, view)).append(" 再 ").append("播放").setClickSpan(colorPrimary,
                false,
                this::openSoundActionSelector).append(" ").append(music.getName()).setClickSpan(colorPrimary, false, this::openSoundSelector).create();

    }

    /**
     * Writes the chosen start time into the captured bean, re-serializes it and redraws the sound
     * sentence. showSoundEndTimePicker does the same for the end time.
     */
    private void showSoundStartTimePicker(SoundBean music, View view) {
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, music.getStartHour(), music.getStartMinute(), (hour, minute) -> {
                    music.setStartHour(hour);
                    music.setStartMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(music));
                    buildSoundSpan(buildRuleSpan());
                })
        ).show();
    }

    /**
     * Menu position becomes timeFlag directly. showSoundAnyTimePicker opens the same menu from the
     * any-time span.
     */
    private void showSoundTimeFlagPicker(SoundBean music, View view) {
        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段", "不处于时间段"},
                null, (position, text) -> {
                    music.setTimeFlag(position);
                    ruleConfig.setExtra(JSON.toJSONString(music));
                    buildSoundSpan(buildRuleSpan());
                }
        ).show();
    }

    private void showSoundAnyTimePicker(SoundBean music, View view) {
        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段", "不处于时间段"},
                null, (position, text) -> {
                    music.setTimeFlag(position);
                    ruleConfig.setExtra(JSON.toJSONString(music));
                    buildSoundSpan(buildRuleSpan());
                }
        ).show();
    }

    /**
     * Same zero-padding as formatStartTime, for a SoundBean or SpeechConfig; formatSoundEndTime
     * pads the end time the same way.
     */
    private String formatSoundStartTime(SoundBean bean) {
        return (bean.getStartHour() < 10 ? "0" + bean.getStartHour() : bean.getStartHour()) + ":" +
                (bean.getStartMinute() < 10 ? "0" + bean.getStartMinute() : bean.getStartMinute());
    }

    private void showSoundEndTimePicker(SoundBean music, View view) {
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnBackPressed(true).offsetY(0).asCustom(
                new TimePickerPopup(this, music.getEndHour(), music.getEndMinute(), (hour, minute) -> {
                    music.setEndHour(hour);
                    music.setEndMinute(minute);
                    ruleConfig.setExtra(JSON.toJSONString(music));
                    buildSoundSpan(buildRuleSpan());
                })
        ).show();
    }

    private String formatSoundEndTime(SoundBean bean) {
        return (bean.getEndHour() < 10 ? "0" + bean.getEndHour() : bean.getEndHour()) + ":" +
                (bean.getEndMinute() < 10 ? "0" + bean.getEndMinute() : bean.getEndMinute());
    }

    /**
     * Position becomes the channel, in the order channelName decodes.
     */
    private void showChannelPicker(SoundBean soundBean, View view) {
        popupBuilder.asAttachList(new String[]{"媒体", "铃声", "闹钟", "通知"},
                null, (position, text) -> {
                    soundBean.setChannel(position);
                    ruleConfig.setExtra(JSON.toJSONString(soundBean));
                    buildSoundSpan(buildRuleSpan());
                }
        ).show();
    }


    /**
     * Same follow-system/custom logic as the speech volume menu, using the 200 marker and a slider
     * start of 50.
     */
    private void showSoundVolumePicker(SoundBean soundBean, View view) {
        popupBuilder.asAttachList(new String[]{"跟随系统", "自定义音量"},
                null, (position, text) -> {

                    if (position == 0) {
                        soundBean.setVolume(200);
                        ruleConfig.setExtra(JSON.toJSONString(soundBean));
                        buildSoundSpan(buildRuleSpan());
                    } else {
                        new XPopup.Builder(this).moveUpToKeyboard(false).isDestroyOnDismiss(true).dismissOnBackPressed(true)

                                .asCustom(new SeekBarPopup(this, "设置音量", soundBean.getVolume() >= 200 ? 50 : soundBean.getVolume()
                                        , v -> {
                                    soundBean.setVolume(v);
                                    ruleConfig.setExtra(JSON.toJSONString(soundBean));
                                    buildSoundSpan(buildRuleSpan());
                                })).show();
                    }
                }
        ).show();
    }

    /**
     * The slider value is stored raw as the delay step count, which buildSoundSpan converts to
     * seconds.
     */
    private void showSoundDelayPopup(SoundBean soundBean, View view) {
        new XPopup.Builder(this).moveUpToKeyboard(false).isDestroyOnDismiss(true).dismissOnBackPressed(true).asCustom(new SeekBarPopup(this, "延迟播放",
                soundBean.getDelay(), v -> {
            soundBean.setDelay(v);
            ruleConfig.setExtra(JSON.toJSONString(soundBean));
            buildSoundSpan(buildRuleSpan());
        })).show();
    }

    public void openSoundActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Opens the sound picker. The chosen sound returns as what 132, which copies its file path and
     * content into the SoundBean in extra.
     */
    public void openSoundSelector(View view) {
        startActivity(new Intent(this, SelectSoundActivity.class));
    }

    /**
     * Repeat tail: a clickable interval label from the millisecond string in extra, and an
     * action-selector span.
     */
    private void buildRepeatSpan(SpanUtils utils) {
        utils.append(" ").append(formatRepeatInterval(ruleConfig.getExtra())).setClickSpan(colorPrimary, false,
                this::showRepeatIntervalPicker).append(" ").append("反复提醒").setClickSpan(colorPrimary, false, this::openRepeatActionSelector).append(" 直到消息被打开或移除").create();
    }

    /**
     * Maps the stored millisecond string back to its label, for example "120000" gives "每隔2分".
     */
    private String formatRepeatInterval(String value) {
        switch (value) {
            case "15000":
                return "每隔15秒";
            case "30000":
                return "每隔30秒";
            case "60000":
                return "每隔60秒";
            case "90000":
                return "每隔90秒";
            case "120000":
                return "每隔2分";
            case "300000":
                return "每隔5分";
            case "600000":
                return "每隔10分";
            case "900000":
                return "每隔15分";
            case "1200000":
                return "每隔20分";
            case "1800000":
                return "每隔30分";
            case "2700000":
                return "每隔45分";
            case "3600000":
                return "每隔1小时";

        }
        // Every unlisted string lands here, including "10000", the value applyRepeatInterval
        // writes for position 0 and onActionChanged seeds.
        return "每隔10秒";
    }

    /**
     * Menu labels are in the same order as the cases of applyRepeatInterval, so position 5 stores
     * "120000" and the redraw shows "每隔2分".
     */
    private void showRepeatIntervalPicker(View view) {
        popupBuilder.asAttachList(new String[]{"10秒", "15秒", "30秒", "60秒", "90秒", "2分", "5分", "10分", "15分", "20分", "30分", "45分", "1小时"},
                null, (position, text) -> {
                    applyRepeatInterval(position);
                    refreshRuleText();
                }
        ).show();
    }

    public void openRepeatActionSelector(View view) {
        EventBus.getDefault().postSticky(new MsgEvent(107, ruleConfig.getAction()));
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * The posted code tells the app picker which mode the current list is in. Results come back as
     * what 100 for include mode or 123 for exclude mode, which onAppsChanged applies.
     */
    public void openAppSelector(View view) {
        if (ruleConfig.isAppFrom()) {
            EventBus.getDefault().postSticky(new MsgEvent(101, ruleConfig.getApps()));
        } else {
            EventBus.getDefault().postSticky(new MsgEvent(123, ruleConfig.getApps()));
        }
        startActivity(new Intent(this, SelectAppActivity.class));
    }

    /**
     * Sends the current conditions tagged with the all/any mode. The reply arrives as what 102
     * (all) or 103 (any) and goes through onContainsChanged.
     */
    public void openContainsSelector(View view) {
        if (ruleConfig.isAllContain()) {
            EventBus.getDefault().postSticky(new MsgEvent(104, ruleConfig.getContains()));
        } else {
            EventBus.getDefault().postSticky(new MsgEvent(105, ruleConfig.getContains()));
        }
        startActivity(new Intent(this, ContainsSettingActivity.class));
    }


    /**
     * Scope selection for the jump action needs usage-stats permission. Without it, a confirm
     * dialog's open button calls openNotificationListenerSettings, which opens the usage-access
     * settings, and nothing is posted.
     */
    public void openAppScopeSelector(View view) {
        if (!BarrageHelper.hasUsageStatsPermission(this)) {
            new XPopup.Builder(this).popupAnimation(PopupAnimation.ScaleAlphaFromCenter).hasShadowBg(false).offsetY(0).dismissOnTouchOutside(false).asConfirm("打开权限", "此功能需要打开：使用情况访问权限，才可以正常使用此功能", "取消", "打开", () -> openNotificationListenerSettings(), null,
                    false, R.layout.popup_custom_confirm).show();
            return;
        }
        // Sends the AppExtra JSON as a string. The edited scope returns as an AppExtra object
        // under what 131.
        EventBus.getDefault().postSticky(new MsgEvent(130, ruleConfig.getExtra()));
        startActivity(new Intent(this, SelectAppActivity.class));
    }

    public void editPhoneName(View view) {
        showPhoneNameEditor();
    }

    private void openBarrageConfig(View view) {
        startActivity(new Intent(this, BarrageConfigActivity.class));
    }

    /**
     * Save button: checks the chosen action in a fixed order and returns on the first failure
     * without saving. The warning text and bar are set only when no warning is visible, so a
     * repeat tap just returns.
     */
    @OnClick(R.id.bt_add)
    @SuppressLint("NonConstantResourceId")
    public void addRule() {
        // Action 0 means nothing was chosen. The sentence is rebuilt with the placeholder in
        // errorColor instead of going through refreshRuleText, which would draw it in the primary
        // color.
        if (ruleConfig.getAction() == 0) {
            if (ll_warn.getVisibility() != View.VISIBLE) {
                tv_rule.setError(3);
                tv_warning.setText("请设置需要执行的动作！");
                ll_warn.setVisibility(View.VISIBLE);
                buildRuleSpan().
                        append(" ").append("干哈?").setClickSpan(errorColor, false, this::openActionPage).create();
            }
            return;
        }
        // Mute rules must have end strictly after start, even in all-day mode. The default 9 to 17
        // set by onActionChanged passes.
        if (ruleConfig.getAction() == 3) {
            MuteBean bean;
            try {
                bean = JSON.parseObject(ruleConfig.getExtra(), MuteBean.class);
            } catch (Exception e) {
                CrashReport.postCatchedException(e.getCause());
                ToastUtil.showShort("解析出错，请联系微信客服");
                return;

            }

            // End at or before start is rejected, for example 17:00 to 09:00 or 09:00 to 09:00. A
            // null bean skips this check.
            if (bean != null && (bean.getEndHour() < bean.getStartHour() || bean.getEndHour() == bean.getStartHour() && (bean.getEndMinute() <= bean.getStartMinute()))) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(4);
                    tv_warning.setText("时间段的结束时间必须大于开始时间");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                return;
            }
        }

        // A copy rule set to auto-paste needs AutoService running. The dialog to open
        // accessibility settings appears on every tap, even when the warning is already visible.
        if (ruleConfig.getAction() == 5 && !TextUtils.isEmpty(ruleConfig.getExtra()) && ruleConfig.getExtra().equals("Y") && !BarrageHelper.isServiceRunning(this, AutoService.class.getName())) {
            if (ll_warn.getVisibility() != View.VISIBLE) {
                tv_rule.setError(4);
                tv_warning.setText("自动粘贴功能必须先打开无障碍服务!");
                ll_warn.setVisibility(View.VISIBLE);
                refreshRuleText();
            }
            showAccessibilityDialog();
            return;
        }

        // Sound rules: a parse failure is reported to the crash reporter, shown as a toast and
        // sent as feedback with the raw extra. A null result falls back to the default SoundBean.
        if (ruleConfig.getAction() == 9) {
            SoundBean soundConfig;
            try {
                soundConfig = JSON.parseObject(ruleConfig.getExtra(), SoundBean.class);
            } catch (Exception e) {
                CrashReport.postCatchedException(e.getCause());
                ToastUtil.showShort("解析出错，请联系微信客服");
                FeedbackBackupUtils.sendFeedbackFromActivity("添加规则", "" + ruleConfig.getExtra(), e.getCause(), this);
                return;

            }
            if (soundConfig == null) {
                soundConfig = BarrageHelper.defaultSoundBean();
            }
            // The range check runs whatever the timeFlag is, so even an any-time sound needs end
            // after start.
            if (soundConfig.getEndHour() < soundConfig.getStartHour() || soundConfig.getEndHour() == soundConfig.getStartHour() && (soundConfig.getEndMinute() <= soundConfig.getStartMinute())) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(5);
                    tv_warning.setText("时间段的结束时间必须大于开始时间");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                return;
            }

            // Membership is a stored expiry timestamp in milliseconds. A missing key reads as 0,
            // which is always in the past, so the warning and dialog appear.
            if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_warning.setText("通知提示音功能需要开通会员才可使用");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                showVipDialog("通知提示音功能需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！");
                return;
            }
        }

        // Speech rules get the same range and membership checks as sound rules, with their own
        // texts.
        if (ruleConfig.getAction() == 7) {
            SpeechConfig soundConfig;
            try {
                soundConfig = JSON.parseObject(ruleConfig.getExtra(), SpeechConfig.class);
            } catch (Exception e) {
                CrashReport.postCatchedException(e.getCause());
                ToastUtil.showShort("解析出错，请联系微信客服");
                return;

            }
            if (soundConfig.getEndHour() < soundConfig.getStartHour() || soundConfig.getEndHour() == soundConfig.getStartHour() && (soundConfig.getEndMinute() <= soundConfig.getStartMinute())) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(5);
                    tv_warning.setText("时间段的结束时间必须大于开始时间");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                return;
            }
            if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(4);
                    tv_warning.setText("语音播报需要开通会员才可使用");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                showVipDialog("语音播报功能需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！");
                return;
            }
        }

        // Vibration rules need some extra string first; onActionChanged leaves it null, so a value
        // must arrive, for example through what 151.
        if (ruleConfig.getAction() == 17) {
            if (TextUtils.isEmpty(ruleConfig.getExtra())) {
                if (ll_warn.getVisibility() != View.VISIBLE) {
                    tv_rule.setError(4);
                    tv_warning.setText("请先设置自定义震动配置！");
                    ll_warn.setVisibility(View.VISIBLE);
                    refreshRuleText();
                }
                return;
            }
        }

        // Stores the sentence's plain text as the rule content and marks the rule active. A
        // positive id means the rule came from the what 122 sticky event and is updated; otherwise
        // it is inserted.
        ruleConfig.setRuleType(0);
        ruleConfig.setContent(tv_rule.getText().toString());
        ruleConfig.setActive(true);
        if (ruleConfig.getId() > 0) {
            MyApp.getDatabase().ruleDao().updateRule(ruleConfig);
        } else {
            MyApp.getDatabase().ruleDao().insertRule(ruleConfig);
        }
        ToastUtil.showShort("保存成功！");
        // Non-sticky event, so only subscribers registered right now receive it before this screen
        // finishes.
        EventBus.getDefault().post(new MsgEvent(121, null));
        finish();
    }

    /**
     * Confirm dialog whose confirm button opens VipActivity; w is the body text.
     */
    private void showVipDialog(String w) {
        new XPopup.Builder(this).popupAnimation(PopupAnimation.ScaleAlphaFromCenter).hasShadowBg(false).offsetY(0).asConfirm("开通会员", w, "取消", "确定", this::openVipPage, null,
                false, 2131493033).show();
    }

    public void openVipPage() {
        startActivity(new Intent(this, VipActivity.class));
    }

    public void openAccessibilitySettings() {
        BarrageHelper.openAccessibilitySettings(this);

    }

    /**
     * The confirm button calls openAccessibilitySettings, and cancel only closes the dialog.
     */
    private void showAccessibilityDialog() {
        new XPopup.Builder(this).popupAnimation(PopupAnimation.ScaleAlphaFromCenter).hasShadowBg(false).offsetY(0).dismissOnTouchOutside(false).asConfirm("无障碍服务", "自动粘贴功能需要打开无障碍服务才可以使用！", "取消", "打开",
                this::openAccessibilitySettings, null,
                false, R.layout.popup_custom_confirm).show();
    }

    /**
     * Opens the usage-access settings page and shows a long toast telling the user which entry to
     * enable.
     */
    public void openNotificationListenerSettings() {
        BarrageHelper.openUsageAccessSettings(this);

        ToastUtil.showLong("找到 👇全局弹幕通知👇 \n然后打开权限");
    }

    public void openActionPage(View view) {
        startActivity(new Intent(this, SelectActionActivity.class));
    }

    /**
     * Applies a newly chosen action: it clears any warning, resets extra to null, then seeds that
     * action's default extra before redrawing. A null bean changes nothing.
     */
    public void onActionChanged(ActionBean bean) {
        if (bean != null) {
            JSON.toJSONString(bean);
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
            ruleConfig.setAction(bean.getAction());
            ruleConfig.setExtra(null);
            // each action starts with its own default extra
            switch (ruleConfig.getAction()) {
                case 7:
                    SpeechConfig speechConfig = BarrageHelper.defaultSpeechConfig();
                    ruleConfig.setExtra(JSON.toJSONString(speechConfig));
                    break;
                // Copy starts with auto-paste attempted.
                case 5:
                    ruleConfig.setExtra("Y");
                    break;
                // Mute starts as all-day, with the range preset to hours 9 and 17 so that
                // switching to range mode already passes the end-after-start check.
                case 3:
                    MuteBean muteBean = new MuteBean();
                    muteBean.setAllTime(true);
                    muteBean.setStartHour(9);
                    muteBean.setEndHour(17);
                    ruleConfig.setExtra(JSON.toJSONString(muteBean));
                    break;
                // Repeat starts at "10000", shown as every 10 seconds.
                case 18:
                    ruleConfig.setExtra("10000");
                    break;

                case 14:

                    // Show-wallpaper starts from the rule the dao returns, or the helper default
                    // when there is none. onResume refreshes this on each return.
                    RuleConfig pc = MyApp.getDatabase().ruleDao().getTopRuleForAction();
                    if (pc == null) {
                        pc = BarrageHelper.defaultRuleConfig();
                    }
                    ruleConfig.setExtra(JSON.toJSONString(pc));
                    break;
                case 9:
                    SoundBean soundConfig = BarrageHelper.defaultSoundBean();
                    ruleConfig.setExtra(JSON.toJSONString(soundConfig));
                    break;
            }
            refreshRuleText();
        }
    }

    /**
     * type 1 means every condition must hold, and any other type means any one may hold. The
     * summary is recomputed before the redraw because buildRuleSpan reads the cached text.
     */
    public void onContainsChanged(int type, List<ContainBean> containBeans) {
        ruleConfig.setAllContain(type == 1);
        ruleConfig.setContains(containBeans);
        updateContainsSummary();
        refreshRuleText();
    }

    /**
     * Stores the list and its include (true) or exclude (false) mode, then recomputes appSummary
     * before redrawing for the same reason.
     */
    public void onAppsChanged(List<AppInfo> apps, boolean from) {
        ruleConfig.setApps(apps);
        JSON.toJSONString(apps);
        ruleConfig.setAppFrom(from);
        updateAppSummary();
        refreshRuleText();

    }

    /**
     * Takes the name from a loaded rule. An empty name is replaced by the default and written
     * back, so the saved rule and the sentence agree.
     */
    private void loadPhoneName() {
        phoneName = ruleConfig.getPhoneName();
        if (TextUtils.isEmpty(phoneName)) {
            ruleConfig.setPhoneName(phoneName = "朕");
        }
    }

    /**
     * Dispatches on the action to the builder for its sentence tail. Action 0 and any unlisted
     * action get the placeholder, and each builder ends with create(), which applies the text.
     */
    private void refreshRuleText() {
        SpanUtils utils = buildRuleSpan();
        switch (ruleConfig.getAction()) {
            case 3:
                buildMuteSpan(utils);
                break;
            case 7:
                buildSpeechSpan(utils);
                break;
            case 5:
                buildCopySpan(utils);
                break;
            case 4:
                buildJumpSpan(utils);
                break;
            case 18:
                buildRepeatSpan(utils);
                break;
            case 2:
                buildRemoveSpan(utils);
                break;
            case 14:
                buildShowWallpaperSpan(utils);
                break;
            case 13:
                buildHideWallpaperSpan(utils);
                break;
            case 1:
                buildNotifySpan(utils);
                break;
            case 9:
                buildSoundSpan(utils);
                break;
            case 17:
                buildVibrateSpan(utils);
                break;
            default:
                buildDefaultSpan(utils);
                break;
        }
    }

    /**
     * Positions 0 to 12 map to intervals from 10 s to 1 h in milliseconds, for example 12 gives
     * 3600000 = 60*60*1000.
     */
    private void applyRepeatInterval(int position) {
        switch (position) {
            case 0:
                ruleConfig.setExtra("10000");
                break;
            case 1:
                ruleConfig.setExtra("15000");
                break;
            case 2:
                ruleConfig.setExtra("30000");
                break;
            case 3:
                ruleConfig.setExtra("60000");
                break;
            case 4:
                ruleConfig.setExtra("90000");
                break;
            case 5:
                ruleConfig.setExtra("120000");
                break;
            case 6:
                ruleConfig.setExtra("300000");
                break;
            case 7:
                ruleConfig.setExtra("600000");
                break;
            case 8:
                ruleConfig.setExtra("900000");
                break;
            case 9:
                ruleConfig.setExtra("1200000");
                break;
            case 10:
                ruleConfig.setExtra("1800000");
                break;
            case 11:
                ruleConfig.setExtra("2700000");
                break;
            case 12:
                ruleConfig.setExtra("3600000");
                break;
            // An out-of-range position leaves extra unchanged.
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.white).statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_create_rule);
        // Views must be bound before initRule draws into tv_rule.
        ButterKnife.bind(this);
        initRule();
        // Registering after initRule matters: the sticky what 122 event is delivered during
        // registration, and it overwrites the default rule just built.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so events are no longer delivered to this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Main-thread handler for results from the picker activities, keyed by the event's what code.
     * Each case casts the message to the type that code carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent msgEvent) {
        switch (msgEvent.getWhat()) {
            case 151:
                updateExtraFromEvent((String) msgEvent.getMsg());
                break;
            case 106:
                onActionChanged((ActionBean) msgEvent.getMsg());
                break;
            // The edited speech config is stored without redrawing, so the sentence keeps its
            // previous text until the next redraw.
            case 134:
                if (msgEvent.getMsg() != null) {
                    ruleConfig.setExtra(JSON.toJSONString(msgEvent.getMsg()));
                }

                break;
            case 102:
                onContainsChanged(1, (List<ContainBean>) msgEvent.getMsg());
                break;
            case 103:
                onContainsChanged(0, (List<ContainBean>) msgEvent.getMsg());
                break;
            case 100:
                onAppsChanged((List<AppInfo>) msgEvent.getMsg(), true);
                break;
            case 123:
                onAppsChanged((List<AppInfo>) msgEvent.getMsg(), false);
                break;
            // Assumes extra currently holds a SoundBean. The chosen source's path and content
            // become the sound's file path and shown name.
            case 132:
                SoundBean sBean = JSON.parseObject(ruleConfig.getExtra(), SoundBean.class);
                sBean.setFilePath(((SoundSource) msgEvent.getMsg()).getFilePath());
                sBean.setName(((SoundSource) msgEvent.getMsg()).getContent());
                ruleConfig.setExtra(JSON.toJSONString(sBean));
                buildSoundSpan(buildRuleSpan());
                break;
            case 120:
                onBarrageConfigReceived((BarrageConfig) msgEvent.getMsg());
                break;
            // App icons are cleared before serialising, so the JSON kept in extra holds only the
            // remaining app fields.
            case 131:
                AppExtra appExtra = (AppExtra) msgEvent.getMsg();
                if (appExtra != null) {
                    List<AppInfo> apps = appExtra.getAppList();
                    if (apps != null) {
                        for (AppInfo app : apps) {
                            app.setIcon(null);
                        }
                    }
                }
                ruleConfig.setExtra(JSON.toJSONString(appExtra));
                buildJumpSpan(buildRuleSpan());
                break;
        }
    }

    /**
     * Non-empty strings replace extra and clear any warning; an empty or null value is ignored and
     * leaves the rule untouched.
     */
    private void updateExtraFromEvent(String value) {
        if (!TextUtils.isEmpty(value)) {
            if (ll_warn.getVisibility() != View.GONE) {
                tv_rule.setError(-1);
                ll_warn.setVisibility(View.GONE);
            }
            ruleConfig.setExtra(value);
            refreshRuleText();
        }
    }

    /**
     * Stores the chosen notification style as JSON so buildNotifySpan can show its name.
     */
    private void onBarrageConfigReceived(BarrageConfig barrageConfig) {
        ruleConfig.setExtra(JSON.toJSONString(barrageConfig));
        refreshRuleText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For show-wallpaper rules, each return to the screen reloads the dao's rule into extra
        // when one exists. No redraw is needed because that sentence does not display extra.
        if (ruleConfig != null && ruleConfig.getAction() == 14) {
            RuleConfig pc = MyApp.getDatabase().ruleDao().getTopRuleForAction();
            if (pc != null)
                ruleConfig.setExtra(JSON.toJSONString(pc));
        }
    }

    /**
     * Receives an existing rule to edit. It replaces the default rule, restores the name and both
     * summaries in that order, and redraws the sentence.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEvent(MsgEvent msgEvent) {
        switch (msgEvent.getWhat()) {
            case 122:
                ruleConfig = (RuleConfig) msgEvent.getMsg();
                loadPhoneName();
                updateAppSummary();
                updateContainsSummary();
                refreshRuleText();
                // Removing the sticky event stops a later instance of this screen from reopening
                // the same rule on registration.
                EventBus.getDefault().removeStickyEvent(msgEvent);
                break;
        }
    }
}
