/*
 * Runs a screen for editing a BarrageConfig danmaku style and shows a live preview in a
 * DanmakuView. onCreate starts from a default config, prepares the danmaku view, attaches
 * listeners and then pushes the config into every widget. After that, a one-second timer adds a
 * preview danmaku built from the current config. Most seek bars write style fields into
 * barrageConfig, which reaches the database only through saveBarrage. The area, max-length,
 * max-lines and app-list settings go straight to MmkvStore instead. EventBus supplies a
 * replacement config through sticky event 128 and app-selection results through events 126 and
 * 127.
 */
package com.velrimex.barrage.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.BarrageConfigPopup;
import com.velrimex.barrage.view.popup.ColorPickerPopup;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.controller.DrawHandler;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import barrage.BarrageDisplayer;

/**
 * Implements the DiscreteSeekBar listener itself, so every seek bar shares one set of callbacks
 * that branch on the bar's view id.
 */
public class AddIconStyleActivity extends AppCompatActivity implements DiscreteSeekBar.OnProgressChangeListener {

    @BindView(R.id.iv_icon)
    AppCompatImageView iv_icon;
    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.ll_more_settings)
    LinearLayoutCompat ll_more_settings; //更多设置
    @BindView(R.id.bt_color)
    MaterialButton bt_color; //颜色
    @BindView(R.id.sw_random)
    SwitchMaterial sw_random; //随机出现
    @BindView(R.id.sw_touch)
    SwitchMaterial sw_touch; //点击跳转
    @BindView(R.id.sw_direction)
    SwitchMaterial sw_direction; //弹幕反转
    @BindView(R.id.tv_alpha)
    AppCompatTextView tv_alpha;
    @BindView(R.id.tv_bottom_padding)
    AppCompatTextView tv_bottom_padding;
    @BindView(R.id.tv_compose_type)
    AppCompatTextView tv_compose_type; //排版类型
    @BindView(R.id.tv_duration)
    AppCompatTextView tv_duration; //显示时长
    @BindView(R.id.tv_icon_padding)
    AppCompatTextView tv_icon_padding; //图标间距
    @BindView(R.id.tv_icon_size)
    AppCompatTextView tv_icon_size; //图标大小
    @BindView(R.id.tv_left_padding)
    AppCompatTextView tv_left_padding;
    @BindView(R.id.tv_max_length)
    AppCompatTextView tv_max_length; //每行最多字数
    @BindView(R.id.tv_max_lines)
    AppCompatTextView tv_max_lines; //文字最大行数
    @BindView(R.id.tv_right_padding)
    AppCompatTextView tv_right_padding;
    @BindView(R.id.tv_text_size)
    AppCompatTextView tv_text_size; //文字大小
    @BindView(R.id.tv_text_style)
    AppCompatTextView tv_text_style;
    @BindView(R.id.tv_top_padding)
    AppCompatTextView tv_top_padding;
    @BindView(R.id.tv_area_top)
    AppCompatTextView tv_area_top;
    @BindView(R.id.tv_area_bottom)
    AppCompatTextView tv_area_bottom;
    @BindView(R.id.sb_alpha)
    DiscreteSeekBar sb_alpha;
    @BindView(R.id.sb_bottom_padding)
    DiscreteSeekBar sb_bottom_padding;
    @BindView(R.id.sb_compose_type)
    DiscreteSeekBar sb_compose_type; //排版类型
    @BindView(R.id.sb_duration)
    DiscreteSeekBar sb_duration; //显示时长
    @BindView(R.id.sb_icon_padding)
    DiscreteSeekBar sb_icon_padding; //图标间距
    @BindView(R.id.sb_icon_size)
    DiscreteSeekBar sb_icon_size; //图标大小
    @BindView(R.id.sb_left_padding)
    DiscreteSeekBar sb_left_padding;
    @BindView(R.id.sb_max_length)
    DiscreteSeekBar sb_max_length; //每行最多字数
    @BindView(R.id.sb_max_lines)
    DiscreteSeekBar sb_max_lines; //文字最大行数
    @BindView(R.id.sb_right_padding)
    DiscreteSeekBar sb_right_padding;
    @BindView(R.id.sb_text_size)
    DiscreteSeekBar sb_text_size; //文字大小
    @BindView(R.id.sb_text_style)
    DiscreteSeekBar sb_text_style;
    @BindView(R.id.sb_top_padding)
    DiscreteSeekBar sb_top_padding;
    @BindView(R.id.sb_area_top)
    DiscreteSeekBar sb_area_top;
    @BindView(R.id.sb_area_bottom)
    DiscreteSeekBar sb_area_bottom;
    @BindView(R.id.danmaku_view)
    DanmakuView mDanmakuView;
    @BindView(R.id.waveView)
    NewWaveTextView waveView;

    /**
     * Built once in bindListeners and anchored at bt_color, then reused by each clickColor.
     */
    private XPopup.Builder colorMenu;

    /**
     * Created in initDanmakuView; buildDanmaku reads its factory, so no preview can be built
     * before initDanmakuView has run.
     */
    private DanmakuContext danmakuContext;
    /**
     * The config being edited. The update methods change it in place. clickReset and sticky event
     * 128 swap in a different object.
     */
    private BarrageConfig barrageConfig;

    /**
     * Base text of the preview danmaku. refreshDanmakuPreview rebuilds it with a suffix, and the
     * timer keeps reusing the last value.
     */
    private String previewText;

    /**
     * Foreground color for the value part of each label; setForegroundColor styles only the span
     * appended just before it.
     */
    private int textColor = Color.BLACK;

    /**
     * Like the other update*Label methods, stores the value in barrageConfig first and then
     * re-renders the label, so a label always matches the config.
     */
    private void updateAlphaLabel(int progress) {
        barrageConfig.setAlpha(progress);
        SpanUtils.with(tv_alpha).append("透明度：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }
    /**
     * Builds the app-filter sentence from the JSON list stored under BARRAGE_APP_LIST. One app
     * gives its name. Two apps give "A和B". Five apps give "A和另4个应用".
     */
    private void updateAppListLabel() {
        String saveAppListJson = MmkvStore.getString("BARRAGE_APP_LIST", "");

        // When no usable list is stored, the null and size checks below leave the generic "哪些应用"
        // text.
        List<AppInfo> appInfoList = JSON.parseArray(saveAppListJson, AppInfo.class);

        String appName = "哪些应用";

        if (appInfoList != null && appInfoList.size() >= 1){
            if (appInfoList.size() == 1) {
                appName = appInfoList.get(0).getAppName();
            } else if (appInfoList.size() == 2) {
                appName = appInfoList.get(0).getAppName() + "和" + appInfoList.get(1).getAppName();
            }else{
                appName = appInfoList.get(0).getAppName() + "和另"+(appInfoList.size()-1)+"个应用";
            }
        }
        // The flag defaults to true. When it is false, "之外" is appended, which turns the listed
        // apps into the exception.
        boolean from = MmkvStore.getBoolean("BARRAGE_APP_FROM", true);
        if (!from){
            appName += "之外";
        }
        // The click handler captures these values when the label is built, so they only change
        // when this method runs again, as it does after events 126 and 127.
        boolean finalFrom = from;
        List<AppInfo> finalAppInfoList = appInfoList;
        SpanUtils.with(waveView)
                .append("当处于 ").append(appName)
                .setClickSpan(-6732038, false, view -> {
                    // 验证权限
                    openAppSelection(finalFrom, finalAppInfoList, view);
                })
                .append(" 的界面时，不显示弹幕通知")
                .create();
    }


    /**
     * Keeps the bottom at least 10 above the top. With top 5, a bottom of 14 gives 4 < 5, so the
     * bar is set to 15 and nothing is saved for 14. A bottom of 15 gives 5, which is not below 5,
     * so it is stored.
     */
    private void updateAreaBottom(int progress) {
        if (progress - 10 < sb_area_top.getProgress()) {
            sb_area_bottom.setProgress(sb_area_top.getProgress()+10);
        }else{
            // Persists the value first, so that updateDanmakuArea and the area toast work from the
            // new bottom.
            MmkvStore.putInt("BARRAGE_AREA_BOTTOM", progress);
            ActionDispatcher.getInstance().updateDanmakuArea();
            SpanUtils.with(tv_area_bottom).append("弹幕最低区域：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
            ActionDispatcher.getInstance().updateAreaToast(sb_area_top.getProgress(),progress);
        }
    }
    /**
     * Mirror of updateAreaBottom. With bottom 70, a top of 65 gives 75 > 70, so the bar is set to
     * 60. A top of 60 passes and is stored.
     */
    private void updateAreaTop(int progress) {
        if (progress + 10 > sb_area_bottom.getProgress()) {
            sb_area_top.setProgress(sb_area_bottom.getProgress() - 10);
        }else{
            MmkvStore.putInt("BARRAGE_AREA_TOP", progress);
            ActionDispatcher.getInstance().updateDanmakuArea();
            SpanUtils.with(tv_area_top).append("弹幕最高区域：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
            ActionDispatcher.getInstance().updateAreaToast(progress,sb_area_bottom.getProgress());
        }
    }

    private void updateBottomPaddingLabel(int progress) {
        barrageConfig.setBottomPadding(progress);
        SpanUtils.with(tv_bottom_padding).append("下边距：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    /**
     * The value chosen here selects the branch used by buildDanmaku. Type 1 puts title and text on
     * one line, type 2 puts them on two lines, and any other value shows only the content.
     */
    private void updateComposeTypeLabel(int progress) {
        barrageConfig.setComposeType(progress);
        switch (barrageConfig.getComposeType()) {
            case 1:
                SpanUtils.with(tv_compose_type).append("排版类型：").append("标题和内容在同一行").setForegroundColor(textColor).create();
                break;
            case 2:
                SpanUtils.with(tv_compose_type).append("排版类型：").append("标题和内容各在一行").setForegroundColor(textColor).create();
                break;
            default:
                SpanUtils.with(tv_compose_type).append("排版类型：").append("仅显示内容消息").setForegroundColor(textColor).create();
                break;
        }

    }

    /**
     * The null check matters because onBackPressed and onDestroy release the view and clear the
     * field. The screen is cleared first, so exactly one preview danmaku with the new text is
     * shown.
     */
    private void refreshDanmakuPreview(String appendContent) {
        if (mDanmakuView != null) {
            previewText = "通知内容，预览效果"+appendContent;
            mDanmakuView.clearDanmakusOnScreen();
            mDanmakuView.addDanmaku(buildDanmaku(barrageConfig));
        }
    }


    /**
     * Duration is kept in tenths of a second. Progress 35 shows "3.5秒", and buildDanmaku turns it
     * into 3500 ms.
     */
    private void updateDurationLabel(int progress) {
        SpanUtils.with(tv_duration).append("弹幕存活时间：").append(progress / 10f + "秒").setForegroundColor(textColor).create();
        barrageConfig.setDuration(progress);
    }

    private void updateIconPaddingLabel(int progress) {
        barrageConfig.setIconPadding(progress);
        SpanUtils.with(tv_icon_padding).append("图标间距：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    private void updateIconSizeLabel(int progress) {
        barrageConfig.setIconScale(progress);
        SpanUtils.with(tv_icon_size).append("图标大小：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    private void updateLeftPaddingLabel(int progress) {
        barrageConfig.setLeftPadding(progress);
        SpanUtils.with(tv_left_padding).append("左边距：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    /**
     * Only relabels. onProgressChanged writes BARRAGE_MAX_LENGTH, so refreshAllSettings can reuse
     * this without storing the value again.
     */
    private void updateMaxLengthLabel(int progress) {
        SpanUtils.with(tv_max_length).append("每行最多字数：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    /**
     * Only relabels. BARRAGE_MAX_LINES is written by onProgressChanged.
     */
    private void updateMaxLinesLabel(int progress) {
        SpanUtils.with(tv_max_lines).append("文字最大行数：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    private void updateRightPaddingLabel(int progress) {
        barrageConfig.setRightPadding(progress);
        SpanUtils.with(tv_right_padding).append("右边距：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    private void updateTextSizeLabel(int progress) {
        barrageConfig.setTextSize(progress);
        SpanUtils.with(tv_text_size).append("文字大小：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }

    /**
     * Values 1, 2 and 3 map to bold, italic and bold-italic. Every other value, including 0, shows
     * the normal style.
     */
    private void updateTextStyleLabel(int progress) {
        barrageConfig.setTextStyle(progress);
        switch (progress) {
            case 1:
                SpanUtils.with(tv_text_style).append("文字样式：").append("粗体样式").setForegroundColor(textColor).create();
                break;
            case 2:
                SpanUtils.with(tv_text_style).append("文字样式：").append("斜体样式").setForegroundColor(textColor).create();
                break;
            case 3:
                SpanUtils.with(tv_text_style).append("文字样式：").append("粗斜体样式").setForegroundColor(textColor).create();
                break;
            default:
                SpanUtils.with(tv_text_style).append("文字样式：").append("普通样式").setForegroundColor(textColor).create();
                break;
        }
    }

    private void updateTopPaddingLabel(int progress) {
        barrageConfig.setTopPadding(progress);
        SpanUtils.with(tv_top_padding).append("上边距：").append(String.valueOf(progress)).setForegroundColor(textColor).create();
    }


    /**
     * An empty or null list stores an empty string. Otherwise each entry is rebuilt as a new
     * AppInfo with package name, app name and true, and the new list is stored as JSON, so the
     * caller's objects are not serialized directly.
     */
    private void saveAppList(List<AppInfo> appInfoList){
        if (appInfoList == null || appInfoList.isEmpty()){
            MmkvStore.putString("BARRAGE_APP_LIST", "");
        }else{
            // 先复制一份再保存
            List<AppInfo> appListCopy = new ArrayList<>();
            for (AppInfo appInfo : appInfoList) {
                appListCopy.add(new AppInfo(appInfo.getPackageName(), appInfo.getAppName(), true));
            }
            MmkvStore.putString("BARRAGE_APP_LIST", JSON.toJSONString(appListCopy));
        }
    }

    /**
     * Flipped only when the animation ends, so while it runs this still holds the state from
     * before the click.
     */
    private boolean moreSettingsExpanded;
    /**
     * Created on the first clickMore and reused after that.
     */
    private ValueAnimator moreSettingsAnimator;

    /**
     * Pushes barrageConfig and the shared MmkvStore values into every widget. Each setProgress is
     * followed by a direct update call, so labels and config are set without depending on the
     * bar's callback.
     */
    private void refreshAllSettings() {
        // bindListeners has already run when this is called from onCreate. A real state change
        // here fires the switch listeners, so turning on sw_touch also opens BarrageConfigPopup.
        sw_touch.setChecked(barrageConfig.isJump());
        sw_direction.setChecked(barrageConfig.getDirection() == 1);
        // Any non-zero random position counts as on. The listener writes back 1 or 0.
        sw_random.setChecked(barrageConfig.getRandomPos() != 0);

        sb_alpha.setProgress(barrageConfig.getAlpha());
        updateAlphaLabel(barrageConfig.getAlpha());

        sb_text_style.setProgress(barrageConfig.getTextStyle());
        updateTextStyleLabel(barrageConfig.getTextStyle());

        sb_text_size.setProgress(barrageConfig.getTextSize());
        updateTextSizeLabel(barrageConfig.getTextSize());

        sb_compose_type.setProgress(barrageConfig.getComposeType());
        updateComposeTypeLabel(barrageConfig.getComposeType());

        sb_top_padding.setProgress(barrageConfig.getTopPadding());
        updateTopPaddingLabel(barrageConfig.getTopPadding());

        sb_left_padding.setProgress(barrageConfig.getLeftPadding());
        updateLeftPaddingLabel(barrageConfig.getLeftPadding());

        sb_right_padding.setProgress(barrageConfig.getRightPadding());
        updateRightPaddingLabel(barrageConfig.getRightPadding());

        sb_bottom_padding.setProgress(barrageConfig.getBottomPadding());
        updateBottomPaddingLabel(barrageConfig.getBottomPadding());

        sb_icon_size.setProgress(barrageConfig.getIconScale());
        updateIconSizeLabel(barrageConfig.getIconScale());

        sb_icon_padding.setProgress(barrageConfig.getIconPadding());
        updateIconPaddingLabel(barrageConfig.getIconPadding());

        sb_duration.setProgress(barrageConfig.getDuration());
        updateDurationLabel(barrageConfig.getDuration());

        // The stored bottom is set first, so the top is checked against it rather than the bar's
        // old progress, and set again after the top.
        // Defaults must match clickResetCommon.
        int areaBottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70);
        sb_area_bottom.setProgress(areaBottom);
        int areaTop = MmkvStore.getInt("BARRAGE_AREA_TOP", 5);
        sb_area_top.setProgress(areaTop);
        updateAreaTop(areaTop);

        sb_area_bottom.setProgress(areaBottom);
        // With the defaults of top 5 and bottom 70, 70 - 10 = 60 is not below 5, so both values
        // are saved unchanged and the area update is dispatched.
        updateAreaBottom(areaBottom);

        // These fallbacks of 40 and 2 are the same values clickResetCommon writes.
        int maxLength = MmkvStore.getInt("BARRAGE_MAX_LENGTH", 40);
        sb_max_length.setProgress(maxLength);
        updateMaxLengthLabel(maxLength);

        int maxLines = MmkvStore.getInt("BARRAGE_MAX_LINES", 2);
        sb_max_lines.setProgress(maxLines);
        updateMaxLinesLabel(maxLines);

        updateAppListLabel();

    }

    /**
     * Creates one preview danmaku from the config. All callers pass barrageConfig, so reading the
     * field for direction and duration gives the same values as the parameter.
     */
    private BaseDanmaku buildDanmaku(BarrageConfig config) {
        // 6：从左向右滚动，1：从右向左滚动
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(
                barrageConfig.getDirection() == 1 ? BaseDanmaku.TYPE_SCROLL_LR : BaseDanmaku.TYPE_SCROLL_RL,
                danmakuContext);
        // The whole config travels with the danmaku as its tag, next to the cache stuffer set in
        // initDanmakuView.
        danmaku.tag = config;
        // The launcher icon is decoded once and kept in the memory cache under "通知标题". Later
        // builds reuse it, and setTag(123, ...) stores only that key.
        if (CacheMemoryStaticUtils.get("通知标题") == null) {
            CacheMemoryStaticUtils.put("通知标题", BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }
        danmaku.setTag(123, "通知标题");
        danmaku.priority = 0;
        danmaku.isLive = false;
        // Using the view's current time places the danmaku at the present moment rather than at
        // time zero.
        danmaku.setTime(mDanmakuView.getCurrentTime());
        if (config.getComposeType() == 2) {
            // Compose type 2 leaves text unset.
            danmaku.lines = new String[]{"通知标题", previewText};
        } else if (config.getComposeType() == 1) {
            danmaku.text = "通知标题：" + previewText;
        } else {
            danmaku.text = previewText;
        }
        // Compose type 2 fills only the line array and leaves text unset. This keeps the toString()
        // call below from running on null.
        if (TextUtils.isEmpty(danmaku.text)) {
            danmaku.text = "";
        }
        if (config.getDirection() == 1) {
            // Reversal turns "abc" into "cba". Under compose type 2 the text is the empty string
            // set above, so the lines array is not reversed.
            danmaku.text = StringUtils.reverse(danmaku.text.toString());
        }
        // The config stores sp, and the danmaku needs pixels.
        danmaku.textSize = SizeUtils.sp2px(config.getTextSize());
        long maxDuration = danmakuContext.mDanmakuFactory.MAX_DANMAKU_DURATION;
        // Example: duration 35 gives 35 × 100 = 3500 ms. A value larger than the factory's
        // MAX_DANMAKU_DURATION is cut down to that maximum.
        danmaku.duration = new Duration(Math.min((barrageConfig.getDuration()) * 100, maxDuration));
        // The color value 1000000 picks a new random color each time a danmaku is built, so every
        // timer tick can show a different color.
        danmaku.textColor = config.getColor() == 1000000 ?
                ColorUtils.getRandomColor(false) : config.getColor();
        danmaku.textShadowColor = 0;
        return danmaku;
    }


    /**
     * Configures the danmaku engine and prepares the view. Both maps are keyed by danmaku type:
     * one turns on overlap prevention, and the other caps four types at one line each.
     */
    private void initDanmakuView() {
        HashMap<Integer, Boolean> maxLinesMap = new HashMap<>();
        maxLinesMap.put(1, true);
        maxLinesMap.put(6, true);
        maxLinesMap.put(5, true);
        maxLinesMap.put(4, true);
        maxLinesMap.put(7, true);

        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(1, 1);
        maxLinesPair.put(6, 1);
        maxLinesPair.put(5, 1);
        maxLinesPair.put(4, 1);

        // The context must exist before prepare below, which takes it, and before buildDanmaku
        // uses its factory.
        danmakuContext = DanmakuContext.create();

        danmakuContext
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(8)
                .setDanmakuBold(false)
                .setL2RDanmakuVisibility(true)
                .setR2LDanmakuVisibility(true)
                .setFBDanmakuVisibility(true)
                .setFTDanmakuVisibility(true)
                .setSpecialDanmakuVisibility(true)
                .setMaximumLines(maxLinesPair)
                .setCacheStuffer(new BarrageDisplayer(), new BaseCacheStuffer.Proxy() {
                    // This may run off the main thread, as the fromWorkerThread flag suggests, so
                    // the layout change is posted to the UI thread.
                    @Override
                    public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
                        // Only measured danmaku with paintHeight above 5 resize the view. The new
                        // height is paintHeight plus SizeUtils.dp2px(15).
                        if (!danmaku.isMeasured() || danmaku.paintHeight <= 5) {
                            return;
                        }
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cast assumes the DanmakuView sits inside a
                                // LinearLayoutCompat.
                                LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) mDanmakuView.getLayoutParams();
                                int height = (int) (danmaku.paintHeight + SizeUtils.dp2px(15));
                                // Skipping equal heights avoids a layout pass on every drawn
                                // danmaku. With paintHeight 60, the height becomes 60 plus
                                // dp2px(15).
                                if (height != params.height) {
                                    params.height = height;
                                    mDanmakuView.setLayoutParams(params);
                                }
                            }
                        });
                    }

                    @Override
                    public void releaseResource(BaseDanmaku danmaku) {
                        // Only Spanned text is replaced with an empty string when its resources
                        // are released; plain text is left as it is.
                        if (danmaku.text instanceof Spanned) {
                            danmaku.text = "";
                        }
                    }
                })
                .preventOverlapping(maxLinesMap)
        ;

        // Drawing starts as soon as the view reports that it is prepared. The other callbacks do
        // nothing.
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                mDanmakuView.start();
            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void updateTimer(DanmakuTimer danmakuTimer) {

            }
        });
        // The parser supplies an empty set, so every danmaku on screen comes from addDanmaku.
        mDanmakuView.prepare(new BaseDanmakuParser() {
            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }
        }, danmakuContext);
        mDanmakuView.enableDanmakuDrawingCache(true);

    }

    /**
     * Attaches all widget listeners. It runs before refreshAllSettings in onCreate, so
     * programmatic updates there already reach these listeners.
     */
    private void bindListeners() {
        colorMenu = new XPopup.Builder(this).atView(bt_color);

        sw_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0, matching the != 0 check in refreshAllSettings.
                barrageConfig.setRandomPos(isChecked ? 1 : 0);
            }
        });
        sw_touch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The jump flag is saved whether the switch goes on or off. Only turning it on
                // opens the extra configuration popup.
                barrageConfig.setJump(isChecked);
                if (isChecked) {
                    new XPopup.Builder(AddIconStyleActivity.this)
                            .isViewMode(false)
                            .hasShadowBg(false)
                            .hasStatusBar(true)
                            .asCustom(new BarrageConfigPopup(AddIconStyleActivity.this))
                            .show();
                }
            }
        });
        sw_direction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preview is rebuilt right away, because the danmaku type and text reversal in
                // buildDanmaku both depend on direction.
                barrageConfig.setDirection(isChecked ? 1 : 0);
                refreshDanmakuPreview("");
            }
        });

        sb_alpha.setOnProgressChangeListener(this);

        sb_text_size.setOnProgressChangeListener(this);
        sb_compose_type.setOnProgressChangeListener(this);
        sb_duration.setOnProgressChangeListener(this);
        sb_area_top.setOnProgressChangeListener(this);
        sb_area_bottom.setOnProgressChangeListener(this);
        sb_max_lines.setOnProgressChangeListener(this);
        sb_max_length.setOnProgressChangeListener(this);
        sb_top_padding.setOnProgressChangeListener(this);
        sb_left_padding.setOnProgressChangeListener(this);
        sb_right_padding.setOnProgressChangeListener(this);
        sb_bottom_padding.setOnProgressChangeListener(this);
        sb_icon_padding.setOnProgressChangeListener(this);
        sb_icon_size.setOnProgressChangeListener(this);
        sb_text_style.setOnProgressChangeListener(this);

    }

    /**
     * Without usage-stats access, shows a confirm dialog that can open the system settings, and
     * stops there. With access, posts the current list as sticky event 124 or 125, depending on
     * the mode, and opens SelectAppActivity.
     */
    private void openAppSelection(boolean from,List<AppInfo> appInfos,View view){
        // 验证权限
        if (!BarrageHelper.hasUsageStatsPermission(this)) {
            new XPopup.Builder(this)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .hasShadowBg(false)
                    .maxWidth(0)
                    .hasBlurBg(false)
                    .asConfirm("打开权限", "此功能需要打开：使用情况访问权限，才可以正常使用此功能",  "取消", "打开",
                            new com.lxj.xpopup.interfaces.OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    BarrageHelper.openUsageAccessSettings(AddIconStyleActivity.this);
                                    ToastUtil.showLong("找到 \uD83D\uDC47全局弹幕通知\uD83D\uDC47 \n然后打开权限");
                                }
                            }, null,
                            false, R.layout.popup_custom_confirm)
                    .show();
            // Returning here keeps the selection screen from opening until permission has been
            // granted.
            return;
        }
        if (from){
            // The event is sticky, so a subscriber that registers after the activity starts still
            // receives it. The result comes back through events 126 or 127 in onMessageEvent.
            EventBus.getDefault().postSticky(new MsgEvent(124, appInfos));
        }else{
            EventBus.getDefault().postSticky(new MsgEvent(125, appInfos));
        }
        startActivity(new Intent(this, SelectAppActivity.class));
    }

    /**
     * clickItem is the position chosen in clickColor: 0 for text, 1 for background, 2 for icon
     * color.
     */
    private void showColorPicker(final int clickItem) {
        new XPopup.Builder(this)
                .isViewMode(false)
                .enableDrag(true)
                .hasStatusBar(true)
                .asCustom(new ColorPickerPopup(this, new ColorPickerPopup.ColorSelectListener() {
                    @Override
                    public void onColorPicked(int color) {

                        switch (clickItem) {
                            case 0:
                                barrageConfig.setColor(color);
                                refreshDanmakuPreview("");
                                break;
                            case 1:
                                barrageConfig.setBgColor(color);
                                // A random suffix between 0 and 99999 changes the preview text on
                                // each pick.
                                refreshDanmakuPreview(String.valueOf(new Random().nextInt(100000)));
                                break;
                            case 2:
                                barrageConfig.setIconColor(color);
                                refreshDanmakuPreview(String.valueOf(new Random().nextInt(100000)));
                                break;
                        }
                    }
                }))
                .show();
    }

    /**
     * 进度改变
     *
     * @param seekBar  SeekBar
     * @param value    进度
     * @param fromUser 是否来自用户拖动
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // fromUser is ignored, so values set from code are handled the same way as drags. Area
        // values are persisted inside their update methods, and max length and lines are persisted
        // here. Every other bar changes only barrageConfig, which is written to the database only
        // by saveBarrage.
        switch (seekBar.getId()) {
            case R.id.sb_alpha:
                updateAlphaLabel(value);
                break;
            case R.id.sb_area_bottom:
                updateAreaBottom(value);
                break;
            case R.id.sb_area_top:
                updateAreaTop(value);
                break;
            case R.id.sb_bottom_padding:
                updateBottomPaddingLabel(value);
                break;
            case R.id.sb_compose_type:
                updateComposeTypeLabel(value);
                break;
            case R.id.sb_duration:
                updateDurationLabel(value);
                break;
            case R.id.sb_icon_padding:
                updateIconPaddingLabel(value);
                break;
            case R.id.sb_icon_size:
                updateIconSizeLabel(value);
                break;
            case R.id.sb_left_padding:
                updateLeftPaddingLabel(value);
                break;
            case R.id.sb_max_length:
                MmkvStore.putInt("BARRAGE_MAX_LENGTH", value);
                updateMaxLengthLabel(value);
                break;
            case R.id.sb_max_lines:
                MmkvStore.putInt("BARRAGE_MAX_LINES", value);
                updateMaxLinesLabel(value);
                break;
            case R.id.sb_right_padding:
                updateRightPaddingLabel(value);
                break;
            case R.id.sb_text_size:
                updateTextSizeLabel(value);
                break;
            case R.id.sb_text_style:
                updateTextStyleLabel(value);
                break;
            case R.id.sb_top_padding:
                updateTopPaddingLabel(value);
                break;
        }
    }

    /**
     * 停止拖动
     *
     * @param seekBar SeekBar
     */
    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Closes the area toast that onStartTrackingTouch opened for either area bar.
        switch (seekBar.getId()) {
            case R.id.sb_area_bottom:
            case R.id.sb_area_top:
                ActionDispatcher.getInstance().dismissAreaToast();
                break;
        }
    }

    /**
     * 开始拖动
     *
     * @param seekBar SeekBar
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        // Refreshes the preview when a drag starts, so the danmaku on screen reflects the current
        // config. The alpha bar uses its value as the suffix, and several bars use a random number
        // below 10000.
        switch (seekBar.getId()) {
            case R.id.sb_alpha:
                refreshDanmakuPreview(String.valueOf(barrageConfig.getAlpha()));
                break;
            case R.id.sb_bottom_padding:
            case R.id.sb_right_padding:
            case R.id.sb_duration:
            case R.id.sb_icon_padding:
            case R.id.sb_icon_size:
            case R.id.sb_top_padding:
            case R.id.sb_left_padding:
            case R.id.sb_text_style:
                refreshDanmakuPreview(String.valueOf(new Random().nextInt(10000)));
                break;
            case R.id.sb_max_length:
            case R.id.sb_max_lines:
                // The max-length and max-lines bars do not touch the preview; only the
                // compose-type label is re-rendered from the stored type.
                updateComposeTypeLabel(barrageConfig.getComposeType());
                break;
            case R.id.sb_compose_type:
            case R.id.sb_text_size:
                refreshDanmakuPreview("");
                break;
            case R.id.sb_area_bottom:
            case R.id.sb_area_top:
                // Shows the area toast with both current bounds. onProgressChanged then keeps it
                // updated through updateAreaTop and updateAreaBottom.
                ActionDispatcher.getInstance().showAreaToast(sb_area_top.getProgress(), sb_area_bottom.getProgress());
                break;
        }
    }

    @OnClick(R.id.bt_color)
    public void clickColor() {
        // List positions 0 to 2 are passed unchanged to showColorPicker.
        colorMenu.asAttachList(new String[]{"文字颜色", "背景颜色", "图标颜色"}, null, new com.lxj.xpopup.interfaces.OnSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                showColorPicker(position);
            }
        }).show();
    }

    /**
     * Expands or collapses the extra settings panel with a 500 ms height animation and an arrow
     * rotation. Clicks while it runs are ignored.
     */
    @OnClick(R.id.layout_more)
    public void clickMore() {
        if (moreSettingsAnimator != null && moreSettingsAnimator.isRunning()) {
            return;
        }
        // 先测量完整高度
        ll_more_settings.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        final int measuredHeight = ll_more_settings.getMeasuredHeight();
        // The panel starts each run at height 0 and becomes visible; during a collapse, the first
        // frame sets it straight back to full height.
        ll_more_settings.getLayoutParams().height = 0;
        ll_more_settings.setVisibility(View.VISIBLE);
        if (moreSettingsAnimator == null) {
            // The update listener captures measuredHeight from the call that creates it, so later
            // runs animate with that first measured height.
            moreSettingsAnimator = new ValueAnimator();
            moreSettingsAnimator.setDuration(500);
            moreSettingsAnimator.setFloatValues(0, 1);
            moreSettingsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();
                    // A true flag means this run collapses the panel: rotation goes from 90 to 0,
                    // height falls to 0, and the scroll view moves up.
                    if (moreSettingsExpanded) {
                        iv_icon.setRotation(90 * (1 - percent));
                        ViewGroup.LayoutParams layoutParams = ll_more_settings.getLayoutParams();
                        layoutParams.height = (int) (measuredHeight * (1 - percent));
                        scrollView.smoothScrollBy(0, -(int) (measuredHeight * (1 - percent)));
                        ll_more_settings.requestLayout();
                    } else {
                        if (percent == 1f) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        iv_icon.setRotation(90 * percent);
                        ViewGroup.LayoutParams layoutParams = ll_more_settings.getLayoutParams();
                        // Example: with a measured height of 600 and percent 0.5, the height is
                        // 300 and the rotation is 45. At 1 the height becomes WRAP_CONTENT, so
                        // later content changes can resize the panel.
                        layoutParams.height = percent == 1f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (measuredHeight * percent);
                        scrollView.smoothScrollBy(0, (int) (measuredHeight * percent));
                        ll_more_settings.requestLayout();
                    }
                }
            });
            moreSettingsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After a collapse the panel is set to GONE, so it takes no space; after an
                    // expansion the view scrolls to the bottom.
                    moreSettingsExpanded = !moreSettingsExpanded;
                    if (moreSettingsExpanded) {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    } else {
                        ll_more_settings.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });
        }
        moreSettingsAnimator.start();

    }

    @OnClick(R.id.bt_reset)
    public void clickReset() {
        // previewText is reset before the widgets are refreshed, so the next timer tick also uses
        // the plain text.
        previewText = "通知内容，预览效果";
        BarrageConfig oldConfig = barrageConfig;
        // The old config is passed to keepSavedRow along with the fresh default before the widgets
        // are refreshed.
        barrageConfig = BarrageHelper.defaultStyle1BarrageConfig();
        BarrageHelper.keepSavedRow(oldConfig, barrageConfig);
        refreshAllSettings();
        refreshDanmakuPreview("");
    }

    /**
     * Writes the shared defaults, using the same fallbacks that refreshAllSettings reads. The app
     * list is cleared and set back to mode true.
     */
    @OnClick(R.id.bt_reset_common)
    public void clickResetCommon() {
        MmkvStore.putInt("BARRAGE_MAX_LENGTH", 40);
        MmkvStore.putInt("BARRAGE_MAX_LINES", 2);
        MmkvStore.putInt("BARRAGE_AREA_TOP", 5);
        MmkvStore.putInt("BARRAGE_AREA_BOTTOM", 70);
        MmkvStore.putBoolean("BARRAGE_APP_FROM", true);
        MmkvStore.putString("BARRAGE_APP_LIST", "");
        refreshAllSettings();
        refreshDanmakuPreview("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After this the field is null. refreshDanmakuPreview checks for that, and the timer's
        // try/catch absorbs the failure on its next tick. onDestroy's check prevents a second
        // release.
        if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife must bind before anything touches the views. The danmaku context must exist
        // before refreshAllSettings or the timer can build a danmaku.
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_add_icon);

        ButterKnife.bind(this);

        barrageConfig = BarrageHelper.defaultStyle1BarrageConfig();
        previewText = "通知内容，预览效果";
        initDanmakuView();
        bindListeners();
        refreshAllSettings();
        startRefreshTimer();


        // Registering last means a pending sticky event 128 is delivered now and replaces the
        // defaults set above.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        // Cancelling first stops animation frames from resizing views during teardown.
        if (moreSettingsAnimator != null) {
            moreSettingsAnimator.cancel();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        switch (event.getWhat()) {
            case 126:
                MmkvStore.putBoolean("BARRAGE_APP_FROM", true);
                //noinspection unchecked
                List<AppInfo> appListWhiteList = (List<AppInfo>) event.getMsg();
                saveAppList(appListWhiteList);
                updateAppListLabel();
                break;
            case 127:
                MmkvStore.putBoolean("BARRAGE_APP_FROM", false);
                //noinspection unchecked
                List<AppInfo> appListBlackList = (List<AppInfo>) event.getMsg();
                saveAppList(appListBlackList);
                updateAppListLabel();
                break;
        }
    }


    /**
     * Delivered when this activity registers, and whenever such an event is posted while it is
     * registered.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onStickyEvent(MsgEvent event){
        switch (event.getWhat()) {
            case 128:
                barrageConfig = (BarrageConfig) event.getMsg();
                refreshAllSettings();
                // 确保只接收一次
                EventBus.getDefault().removeStickyEvent(event);
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing and resuming only apply to a view that is prepared; resume also requires the
        // view to be paused.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    @OnClick(R.id.bt_save)
    public void saveBarrage() {
        if (barrageConfig.getId() > 0) {
            MyApp.getDatabase().barrageDao().updateConfig(barrageConfig);
            EventBus.getDefault().post(new MsgEvent(109, null));
            finish();
        } else {
            new XPopup.Builder(this)
                    .autoOpenSoftInput(true)
                    .isViewMode(true)
                    .isRequestFocus(false)
                    .asCustom(new EditTextPopup(this, "保存配置", "配置名字", "",
                            new EditTextPopup.TextInputListener() {
                                @Override
                                public void onTextEntered(String content) {
                                    // An empty name only shows a toast. The popup callback returns
                                    // without saving and without closing the screen.
                                    if (TextUtils.isEmpty(content)) {
                                        ToastUtil.showShort("配置名字不能为空！");
                                    } else {
                                        barrageConfig.setName(content);
                                        MyApp.getDatabase().barrageDao().insertConfig(barrageConfig);
                                        ToastUtil.showShort("保存成功！");
                                        EventBus.getDefault().post(new MsgEvent(109, null));
                                        finish();
                                    }

                                }
                            })).show();
        }
    }

    /**
     * Adds one danmaku per second on the main thread, so the preview keeps scrolling and follows
     * the latest config. AutoDispose ends the subscription at ON_DESTROY.
     */
    private void startRefreshTimer() {
        // 1秒更新一次
        Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Any exception from a tick is swallowed, including the one thrown once
                        // mDanmakuView has been set to null.
                        try {
                            mDanmakuView.addDanmaku(buildDanmaku(barrageConfig));
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
