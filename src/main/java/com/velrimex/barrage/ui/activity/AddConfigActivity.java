/*
 * Runs a settings screen that edits one BarrageConfig and shows a live danmaku preview of it.
 * Switches and seek bars write into barrageConfig through the update methods, and each update
 * method also redraws its label. Screen area, line and length limits and the app list are stored
 * straight into MmkvStore instead. A one-second timer adds a preview danmaku built from the
 * current config, so edits show on the next tick. Saving updates or inserts the config through the
 * database DAO, posts MsgEvent 109 and finishes. A sticky event 128 can replace the default config
 * once onCreate registers with EventBus.
 */
package com.velrimex.barrage.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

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
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.ninepatch.NinePatchChunk;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.BarrageConfigPopup;
import com.velrimex.barrage.view.popup.ColorPickerPopup;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import app.barrage.data.FeedbackBackupUtils;

import barrage.BarrageDisplayer;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import master.flame.danmaku.controller.DrawHandler;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

import master.flame.danmaku.danmaku.model.android.Danmakus;

import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

/**
 * Receives every DiscreteSeekBar callback itself and routes each one by view id in the three
 * listener methods near the end of the class.
 */
public class AddConfigActivity extends AppCompatActivity implements DiscreteSeekBar.OnProgressChangeListener {

    @BindView(R.id.iv_icon)
    AppCompatImageView iv_icon;

    @BindView(R.id.ll_more_settings)
    LinearLayoutCompat ll_more_settings;

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;

    @BindView(R.id.sb_alpha)
    DiscreteSeekBar sb_alpha;

    @BindView(R.id.sb_area_bottom)
    DiscreteSeekBar sb_area_bottom;

    @BindView(R.id.sb_area_top)
    DiscreteSeekBar sb_area_top;

    @BindView(R.id.sb_bottom_padding)
    DiscreteSeekBar sb_bottom_padding;

    @BindView(R.id.sb_compose_type)
    DiscreteSeekBar sb_compose_type;

    @BindView(R.id.sb_duration)
    DiscreteSeekBar sb_duration;

    @BindView(R.id.sb_left_padding)
    DiscreteSeekBar sb_left_padding;

    @BindView(R.id.sb_max_length)
    DiscreteSeekBar sb_max_length;

    @BindView(R.id.sb_max_lines)
    DiscreteSeekBar sb_max_lines;

    @BindView(R.id.sb_right_padding)
    DiscreteSeekBar sb_right_padding;

    @BindView(R.id.sb_text_size)
    DiscreteSeekBar sb_text_size;

    @BindView(R.id.sb_text_style)
    DiscreteSeekBar sb_text_style;

    @BindView(R.id.sb_top_padding)
    DiscreteSeekBar sb_top_padding;

    @BindView(R.id.sw_direction)
    SwitchMaterial sw_direction;

    @BindView(R.id.sw_random)
    SwitchMaterial sw_random;

    @BindView(R.id.sw_touch)
    SwitchMaterial sw_touch;

    @BindView(R.id.tv_alpha)
    AppCompatTextView tv_alpha;

    @BindView(R.id.tv_area_bottom)
    AppCompatTextView tv_area_bottom;

    @BindView(R.id.tv_area_top)
    AppCompatTextView tv_area_top;

    @BindView(R.id.tv_bottom_padding)
    AppCompatTextView tv_bottom_padding;

    @BindView(R.id.tv_compose_type)
    AppCompatTextView tv_compose_type;

    @BindView(R.id.tv_duration)
    AppCompatTextView tv_duration;

    @BindView(R.id.tv_left_padding)
    AppCompatTextView tv_left_padding;

    @BindView(R.id.tv_max_length)
    AppCompatTextView tv_max_length;

    @BindView(R.id.tv_max_lines)
    AppCompatTextView tv_max_lines;

    @BindView(R.id.tv_right_padding)
    AppCompatTextView tv_right_padding;

    @BindView(R.id.tv_text_size)
    AppCompatTextView tv_text_size;

    @BindView(R.id.tv_text_style)
    AppCompatTextView tv_text_style;

    @BindView(R.id.tv_top_padding)
    AppCompatTextView tv_top_padding;

    @BindView(R.id.waveView)
    NewWaveTextView waveView;

    @BindView(R.id.danmaku_view)
    DanmakuView mDanmakuView;

    /**
     * Config being edited, which is read by buildDanmaku on every tick. clickReset and the sticky
     * event 128 replace it with a new object, so do not keep the old reference elsewhere.
     */
    private BarrageConfig barrageConfig;

    /**
     * Created on the first clickMore and reused after that for both expanding and collapsing.
     */
    private ValueAnimator moreAnimator;

    /**
     * Colour of the value part of every settings label; nothing in this class assigns it again.
     */
    private int textColor = Color.BLACK;

    /**
     * Built in initDanmakuView. buildDanmaku dereferences it, so that method must run before the
     * timer starts or any preview is added.
     */
    private DanmakuContext danmakuContext;

    /**
     * Body text of preview danmaku. refreshPreview appends a suffix to it, and that suffix stays
     * for later timer ticks until the next refresh or reset.
     */
    private String previewText;

    /**
     * Flipped only in onAnimationEnd, so while the animator runs it still holds the state from
     * before the click.
     */
    private boolean moreExpanded;

    /**
     * Emits every 1000 ms, handles the values on the main thread, and is disposed at ON_DESTROY.
     * Each tick adds one danmaku built from the current barrageConfig.
     */
    private void startRefreshTimer() {
        Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Failures are swallowed. A tick that arrives after onBackPressed has
                        // released and nulled mDanmakuView throws here and is dropped.
                        try {
                            mDanmakuView.addDanmaku(buildDanmaku(barrageConfig));
                        } catch (Exception e) {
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

    /**
     * Only stores the value and redraws the label. The preview picks up the new alpha on the next
     * danmaku.
     */
    private void updateAlpha(int alpha) {
        barrageConfig.setAlpha(alpha);
        SpanUtils.with(tv_alpha)
                .append("透明度：")
                .append(String.valueOf(alpha)).setForegroundColor(textColor)
                .create();
    }

    /**
     * Builds the clickable sentence in waveView from the stored JSON app list and the
     * BARRAGE_APP_FROM flag. A click passes the list parsed here to openAppSelector.
     */
    private void updateAppList() {
        String list = MmkvStore.getString("BARRAGE_APP_LIST", "");
        new StringBuilder().append("updateAppList ").append(list);
        // An empty or missing list may come back null, which leads to the placeholder label below.
        List<AppInfo> appList = JSON.parseArray(list, AppInfo.class);
        String appString;
        // One app shows its name, and two apps show both names joined. Three or more show the
        // first name plus the count of the rest: with 4 apps the label reads first name and 3
        // others.
        if (appList != null && appList.size() >= 1) {
            if (appList.size() == 1) {
                appString = appList.get(0).getAppName();
            } else if (appList.size() == 2) {
                appString = appList.get(0).getAppName() + "和" + appList.get(1).getAppName();
            } else {
                appString = appList.get(0).getAppName() + "和另" + (appList.size() - 1) + "个应用";
            }
        } else {
            appString = "哪些应用";
        }
        // Defaults to true when the key was never written. False adds a suffix that turns the
        // label into an exclusion.
        boolean isBarrageFromList = MmkvStore.getBoolean("BARRAGE_APP_FROM", true);
        String string;
        if (!isBarrageFromList) {
            string = appString + "之外";
        } else {
            string = appString;
        }
        SpanUtils.with(waveView)
                .append("当处于 ")
                .append(string)
                .setClickSpan(-6732038, false, view -> openAppSelector(isBarrageFromList, appList, view))
                .append(" 的界面时，不显示弹幕通知")
                .create();
    }

    /**
     * Keeps the bottom at least 10 above the top. For example, with top 5 a request of 12 gives 12
     * - 10 = 2 < 5, so the bar is pushed to 15 and nothing is stored on this call. A valid value
     * is saved, pushed to ActionDispatcher, shown in the label and sent to the area toast.
     */
    private void updateAreaBottom(int progress) {
        if (progress - 10 < sb_area_top.getProgress()) {
            sb_area_bottom.setProgress(sb_area_top.getProgress() + 10);
            return;
        }
        MmkvStore.putInt("BARRAGE_AREA_BOTTOM", progress);
        ActionDispatcher.getInstance().updateDanmakuArea();
        SpanUtils.with(tv_area_bottom)
                .append("弹幕最低区域：")
                .append(String.valueOf(progress))
                .setForegroundColor(textColor)
                .create();
        ActionDispatcher.getInstance().updateAreaToast(sb_area_top.getProgress(), progress);
    }

    /**
     * Mirror of updateAreaBottom for the top edge. With bottom 70, a request of 65 gives 65 + 10 =
     * 75 > 70, so the bar is moved to 60 and the method returns without storing.
     */
    private void updateAreaTop(int progress) {
        if (progress + 10 > sb_area_bottom.getProgress()) {
            sb_area_top.setProgress(sb_area_bottom.getProgress() - 10);
            return;
        }
        MmkvStore.putInt("BARRAGE_AREA_TOP", progress);
        ActionDispatcher.getInstance().updateDanmakuArea();
        SpanUtils.with(tv_area_top)
                .append("弹幕最高区域：")
                .append(String.valueOf(progress))
                .setForegroundColor(textColor)
                .create();
        ActionDispatcher.getInstance().updateAreaToast(progress, sb_area_bottom.getProgress());
    }

    /**
     * The four padding updaters share one pattern: write the value into barrageConfig, then redraw
     * the label. They are also fed from a bubble's nine-patch padding in onMessageEvent, and that
     * path leaves the bars untouched.
     */
    private void updateBottomPadding(int progress) {
        barrageConfig.setBottomPadding(progress);
        SpanUtils.with(tv_bottom_padding)
                .append("下边距：")
                .append(String.valueOf(progress)).setForegroundColor(textColor)
                .create();
    }

    /**
     * Any value other than 1 or 2 gets the content-only label. This matches the fallback branch in
     * buildDanmaku.
     */
    private void updateComposeType(int progress) {
        barrageConfig.setComposeType(progress);
        switch (barrageConfig.getComposeType()) {
            case 1:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：")
                        .append("标题和内容在同一行").setForegroundColor(textColor)
                        .create();
                break;
            case 2:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：")
                        .append("标题和内容各在一行").setForegroundColor(textColor)
                        .create();
                break;
            case 0:
            default:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：")
                        .append("仅显示内容消息").setForegroundColor(textColor)
                        .create();
                break;
        }
    }

    /**
     * Replaces what is on screen with a single fresh danmaku. The appName suffix makes the preview
     * text change even when nothing else has. The null check covers the view after onBackPressed
     * or onDestroy has released it.
     */
    private void refreshPreview(String appName) {
        if (mDanmakuView != null) {
            previewText = "通知内容，预览效果" + appName;
            mDanmakuView.clearDanmakusOnScreen();
            mDanmakuView.addDanmaku(buildDanmaku(barrageConfig));
        }
    }

    /**
     * Progress is in tenths of a second. For example, 35 is shown as 3.5 in the label.
     */
    private void updateDuration(int progress) {
        barrageConfig.setDuration(progress);
        SpanUtils.with(tv_duration)
                .append("弹幕存活时间：")
                .append((float) progress / 10 + "秒").setForegroundColor(textColor)
                .create();
    }

    private void updateLeftPadding(int progress) {
        barrageConfig.setLeftPadding(progress);
        SpanUtils.with(tv_left_padding)
                .append("左边距：")
                .append(String.valueOf(progress)).setForegroundColor(textColor)
                .create();
    }

    /**
     * Label only. onProgressChanged stores the value in MmkvStore before calling this.
     */
    private void updateMaxLength(int progress) {
        SpanUtils.with(tv_max_length)
                .append("每行最多字数：")
                .append(String.valueOf(progress))
                .setForegroundColor(textColor)
                .create();
    }

    /**
     * Label only, like updateMaxLength. Persistence happens in onProgressChanged.
     */
    private void updateMaxLines(int progress) {
        SpanUtils.with(tv_max_lines)
                .append("文字最大行数：")
                .append(String.valueOf(progress))
                .setForegroundColor(textColor)
                .create();
    }

    private void updateRightPadding(int progress) {
        barrageConfig.setRightPadding(progress);
        SpanUtils.with(tv_right_padding)
                .append("右边距：")
                .append(String.valueOf(progress)).setForegroundColor(textColor)
                .create();
    }

    /**
     * Stored in sp. buildDanmaku converts it to pixels.
     */
    private void updateTextSize(int progress) {
        barrageConfig.setTextSize(progress);
        SpanUtils.with(tv_text_size)
                .append("文字大小：")
                .append(String.valueOf(progress)).setForegroundColor(textColor)
                .create();
    }

    /**
     * Progress is compared with the Typeface constants (NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC
     * 3). Any other value is labelled as normal.
     */
    private void updateTextStyle(int progress) {
        barrageConfig.setTextStyle(progress);
        switch (progress) {
            case Typeface.BOLD:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：")
                        .append("粗体样式").setForegroundColor(textColor)
                        .create();
                break;
            case Typeface.ITALIC:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：")
                        .append("斜体样式").setForegroundColor(textColor)
                        .create();
                break;
            case Typeface.BOLD_ITALIC:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：")
                        .append("粗斜体样式").setForegroundColor(textColor)
                        .create();
                break;
            case Typeface.NORMAL:
            default:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：")
                        .append("普通样式").setForegroundColor(textColor)
                        .create();
                break;
        }
    }

    private void updateTopPadding(int progress) {
        barrageConfig.setTopPadding(progress);
        SpanUtils.with(tv_top_padding)
                .append("上边距：")
                .append(String.valueOf(progress)).setForegroundColor(textColor)
                .create();
    }

    /**
     * A null or empty list is stored as an empty string, which updateAppList reads back as the
     * placeholder. Otherwise each entry is rebuilt with its package name, app name and a true
     * flag, then written out as JSON.
     */
    private void saveAppList(List<AppInfo> appInfoList) {
        if (appInfoList == null || appInfoList.isEmpty()) {
            MmkvStore.putString("BARRAGE_APP_LIST", "");
            return;
        }
        List<AppInfo> infoList = new ArrayList<>();
        for (AppInfo info : appInfoList) {
            infoList.add(new AppInfo(info.getPackageName(), info.getAppName(), true));
        }
        String jsonString = JSON.toJSONString(infoList);
        MmkvStore.putString("BARRAGE_APP_LIST", jsonString);
    }

    private void buildLongText() {
        barrageConfig.getComposeType();
        String longText = "";
        for (int i = 0; i < 200; i++) {
            longText += "果";
        }
    }

    /**
     * Copies barrageConfig into every switch and bar, then calls each update method so the labels
     * match. Area, max length and max lines come from MmkvStore with defaults 70, 5, 40 and 2, not
     * from the config. This runs on start, on both resets and when a config arrives by sticky
     * event.
     */
    private void applyConfigToViews() {
        sw_touch.setChecked(barrageConfig.isJump());
        // Direction 1 is the checked state, and sw_direction writes back 1 or 0 to match.
        sw_direction.setChecked(barrageConfig.getDirection() == 1);
        // Any nonzero randomPos counts as on.
        sw_random.setChecked(barrageConfig.getRandomPos() != 0);

        sb_text_style.setProgress(barrageConfig.getTextStyle());
        updateTextStyle(barrageConfig.getTextStyle());
        sb_alpha.setProgress(barrageConfig.getAlpha());
        updateAlpha(barrageConfig.getAlpha());
        sb_text_size.setProgress(barrageConfig.getTextSize());
        updateTextSize(barrageConfig.getTextSize());
        sb_compose_type.setProgress(barrageConfig.getComposeType());
        updateComposeType(barrageConfig.getComposeType());

        sb_top_padding.setProgress(barrageConfig.getTopPadding());
        updateTopPadding(barrageConfig.getTopPadding());
        sb_left_padding.setProgress(barrageConfig.getLeftPadding());
        updateLeftPadding(barrageConfig.getLeftPadding());
        sb_right_padding.setProgress(barrageConfig.getRightPadding());
        updateRightPadding(barrageConfig.getRightPadding());
        sb_bottom_padding.setProgress(barrageConfig.getBottomPadding());
        updateBottomPadding(barrageConfig.getBottomPadding());

        sb_duration.setProgress(barrageConfig.getDuration());
        updateDuration(barrageConfig.getDuration());
        // The stored bottom is set first, so the top is checked against it rather than the bar's
        // old progress, and set again after the top. Each bar is set before its
        // update call because the update methods read the bars' current progress.
        int areaBottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM", 70);
        sb_area_bottom.setProgress(areaBottom);
        int areaTop = MmkvStore.getInt("BARRAGE_AREA_TOP", 5);
        sb_area_top.setProgress(areaTop);
        updateAreaTop(areaTop);
        sb_area_bottom.setProgress(areaBottom);
        updateAreaBottom(areaBottom);
        int maxLength = MmkvStore.getInt("BARRAGE_MAX_LENGTH", 40);
        sb_max_length.setProgress(maxLength);
        updateMaxLength(maxLength);
        int maxLines = MmkvStore.getInt("BARRAGE_MAX_LINES", 2);
        sb_max_lines.setProgress(maxLines);
        updateMaxLines(maxLines);

        updateAppList();
    }

    /**
     * Creates a left-to-right scroll danmaku when direction is 1 and right-to-left otherwise. Its
     * start time is the view's current time, so it appears at once.
     */
    private BaseDanmaku buildDanmaku(BarrageConfig config) {
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(barrageConfig.getDirection() == 1 ? BaseDanmaku.TYPE_SCROLL_LR : BaseDanmaku.TYPE_SCROLL_RL, danmakuContext);

        // Attaches the config being previewed to the danmaku.
        danmaku.tag = config;
        danmaku.padding = 0;
        danmaku.isLive = false;
        danmaku.setTime(mDanmakuView.getCurrentTime());
        // Compose type 2 sets a two-entry lines array (title, then preview text) and leaves text
        // unset. Type 1 puts a title prefix before the text. Anything else shows the preview text
        // alone.
        if (config.getComposeType() == 2) {
            danmaku.lines = new String[]{"通知标题", previewText};
        } else if (config.getComposeType() == 1) {
            danmaku.text = "通知标题：" + previewText;
        } else {
            danmaku.text = previewText;
        }

        // Runs after the compose branch, so it sees the text chosen there (none for type 2's lines).
        if (config.getDirection() == 1 && danmaku.text != null) {
            danmaku.text = StringUtils.reverse(danmaku.text.toString());
        }
        // The stored size is in sp, so it is converted to pixels for the renderer.
        danmaku.textSize = SizeUtils.sp2px(config.getTextSize());

        long maxDuration = danmakuContext.mDanmakuFactory.MAX_DANMAKU_DURATION;
        // The duration label shows progress / 10 seconds, so multiplying by 100 gives the same
        // span in milliseconds. For example, 35 means 3.5 s, which is 3500, capped at
        // danmakuContext.mDanmakuFactory.MAX_DANMAKU_DURATION.
        danmaku.duration = new Duration(Math.min(barrageConfig.getDuration() * 100, maxDuration));
        new StringBuilder().append("max ").append(maxDuration);
        // A stored color equal to 1_000_000 is replaced by ColorUtils.getRandomColor(false). Any other value is used
        // as the text color unchanged.
        danmaku.textColor = config.getColor() == 1_000_000 ? ColorUtils.getRandomColor(false) : config.getColor();
        // No text shadow on preview danmaku.
        danmaku.textShadowColor = 0;

        return danmaku;
    }

    /**
     * Sets up the preview DanmakuView. It uses one context with overlap prevention and one-line
     * limits per danmaku type, a BarrageDisplayer cache stuffer whose proxy resizes the view to
     * fit, and an empty parser. All content then comes from addDanmaku.
     */
    private void initDanmakuView() {
        HashMap<Integer, Boolean> disableTypes = new HashMap<>();
        disableTypes.put(1, true);
        disableTypes.put(6, true);
        disableTypes.put(5, true);
        disableTypes.put(4, true);
        disableTypes.put(7, true);
        // One line for each listed type. Together with preventOverlapping, these limits are passed
        // to the context below.
        HashMap<Integer, Integer> maxLines = new HashMap<>();
        maxLines.put(1, 1);
        maxLines.put(6, 1);
        maxLines.put(5, 1);
        maxLines.put(4, 1);

        danmakuContext = DanmakuContext.create();
        // Merging is off, so identical preview texts added one after another are each drawn. The
        // speed factor of 8.0 slows scrolling compared with the default.
        danmakuContext.setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(8.0f)
                .setDanmakuBold(false)
                .setL2RDanmakuVisibility(true)
                .setR2LDanmakuVisibility(true)
                .setFBDanmakuVisibility(true)
                .setFTDanmakuVisibility(true)
                .setSpecialDanmakuVisibility(true)
                .setMaximumLines(maxLines)
                .setCacheStuffer(new BarrageDisplayer(), new BaseCacheStuffer.Proxy() {
                    // Grows or shrinks the preview to fit the measured danmaku plus 15 dp. Danmaku
                    // that are unmeasured or 5 px or less tall are skipped.
                    @Override
                    public void prepareDrawing(final BaseDanmaku danmaku, boolean fromWorkerThread) {
                        if (!danmaku.isMeasured() || danmaku.paintHeight <= 5) {
                            return;
                        }
                        // This callback can come from a worker thread, but layout params must be
                        // changed on the UI thread.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cast requires mDanmakuView's parent to be a
                                // LinearLayoutCompat.
                                LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) mDanmakuView.getLayoutParams();
                                final int newHeight = (int) (danmaku.paintHeight + SizeUtils.dp2px(15));

                                // Layout is set only when the height actually changes, which
                                // avoids a relayout for every danmaku of the same size.
                                if (newHeight != params.height) {
                                    params.height = newHeight;
                                    mDanmakuView.setLayoutParams(params);
                                }
                            }
                        });
                    }

                    @Override
                    public void releaseResource(BaseDanmaku danmaku) {
                        // Only Spanned text is cleared here. Plain strings are left as they are.
                        if (danmaku.text instanceof Spanned) {
                            danmaku.text = "";
                        }
                    }
                })
                .preventOverlapping(disableTypes);
        // 设置事件监听
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                // 准备完成后开始播放
                mDanmakuView.start();
            }

            @Override
            public void drawingFinished() {
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void updateTimer(DanmakuTimer timer) {
            }
        });
        // The parser returns an empty Danmakus, so the view starts with nothing and shows only
        // what is added later.
        mDanmakuView.prepare(new BaseDanmakuParser() {
            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }
        }, danmakuContext);
        mDanmakuView.enableDanmakuDrawingCache(true);
    }

    /**
     * Switches write into barrageConfig directly. Every seek bar sends its callbacks to this
     * activity.
     */
    private void bindListeners() {
        sw_random.setOnCheckedChangeListener((buttonView, isChecked) -> barrageConfig.setRandomPos(isChecked ? 1 : 0));
        // Turning this on also opens BarrageConfigPopup. Turning it off only clears the flag.
        sw_touch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            barrageConfig.setJump(isChecked);
            if (isChecked) {
                new XPopup.Builder(this)
                        .autoOpenSoftInput(false)
                        .enableDrag(false)
                        .dismissOnBackPressed(true)
                        .asCustom(new BarrageConfigPopup(this)).show();
            }
        });
        sw_direction.setOnCheckedChangeListener((buttonView, isChecked) -> barrageConfig.setDirection(isChecked ? 1 : 0));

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

        sb_text_style.setOnProgressChangeListener(this);
    }

    /**
     * Needs usage-stats permission. Without it, a confirm dialog offers to open the usage access
     * settings. With it, the current list is posted as a sticky MsgEvent before SelectAppActivity
     * starts, so that screen can still read it after it registers. Code 124 marks include mode and
     * 125 marks exclude mode. Results come back as 126 or 127 in onMessageEvent.
     */
    private void openAppSelector(boolean fromList, List<AppInfo> appList, View view) {
        if (!BarrageHelper.hasUsageStatsPermission(this)) {
            new XPopup.Builder(this)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .enableDrag(false)
                    .maxWidth(0)
                    .hasBlurBg(false)
                    .asConfirm("打开权限",
                            "此功能需要打开：使用情况访问权限，才可以正常使用此功能",
                            "取消",
                            "打开",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    BarrageHelper.openUsageAccessSettings(AddConfigActivity.this);
                                    ToastUtil.showLong("找到 \uD83D\uDC47全局弹幕通知\uD83D\uDC47 \n然后打开权限");
                                }
                            }, null,
                            false, R.layout.popup_custom_confirm).show();
        } else {
            if (fromList) {
                EventBus.getDefault().postSticky(new MsgEvent(124, appList));
            } else {
                EventBus.getDefault().postSticky(new MsgEvent(125, appList));
            }
            startActivity(new Intent(this, SelectAppActivity.class));
        }
    }

    /**
     * Runs when a drag starts, so the preview already reflects the setting being changed.
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sb_alpha:
                // The alpha value itself becomes the text suffix.
                refreshPreview(String.valueOf(barrageConfig.getAlpha()));
                break;
            case R.id.sb_compose_type:
            case R.id.sb_text_size:
                refreshPreview("");
                break;
            case R.id.sb_top_padding:
            case R.id.sb_bottom_padding:
            case R.id.sb_left_padding:
            case R.id.sb_right_padding:
            case R.id.sb_text_style:
            case R.id.sb_duration:
                // A random number below 10000 is added so the redrawn text differs from what was
                // there before.
                refreshPreview(String.valueOf(new Random().nextInt(10000)));
                break;
            case R.id.sb_max_length:
            case R.id.sb_max_lines:
                updateComposeType(barrageConfig.getComposeType());
                break;
            case R.id.sb_area_top:
            case R.id.sb_area_bottom:
                // Shows the area toast with both current edges. onStopTrackingTouch dismisses it.
                ActionDispatcher.getInstance().showAreaToast(sb_area_top.getProgress(), sb_area_bottom.getProgress());
                break;
        }
    }

    /**
     * Opens BubbleListActivity only if storage write permission is granted. The request is
     * disposed by the lifecycle scope.
     */
    @OnClick(R.id.btn_change_bubble)
    public void clickBubble() {
        new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(aBoolean -> {
            if (aBoolean) {
                Intent intent = new Intent(this, BubbleListActivity.class);
                startActivity(intent);
            } else {
                ToastUtil.showShort("下载气泡需要授予软件存储权限！");
            }
        });
    }

    /**
     * The chosen colour goes into barrageConfig, and the preview is redrawn straight away.
     */
    @OnClick(R.id.btn_change_color)
    public void clickColor() {
        new XPopup.Builder(this)
                .autoOpenSoftInput(false)
                .isDestroyOnDismiss(true)
                .dismissOnBackPressed(true).asCustom(new ColorPickerPopup(this, color -> {
                    barrageConfig.setColor(color);
                    refreshPreview("");
                })).show();
    }

    /**
     * Toggles the extra settings panel with a 500 ms animation that changes its height and rotates
     * the arrow icon. Clicks during a run are ignored.
     */
    @OnClick(R.id.btn_show_more)
    public void clickMore() {
        if (moreAnimator != null && moreAnimator.isRunning()) {
            return;
        }
        // The panel is measured first to get the full height to animate to, then collapsed to 0
        // height and made visible.
        ll_more_settings.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int moreLayoutHeight = ll_more_settings.getMeasuredHeight();
        ll_more_settings.getLayoutParams().height = 0;
        ll_more_settings.setVisibility(View.VISIBLE);

        if (moreAnimator == null) {
            moreAnimator = new ValueAnimator();
            moreAnimator.setDuration(500);
            moreAnimator.setFloatValues(0, 1.0f);
            moreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Collapsing: the remaining fraction 1 - value shrinks the height and rotates
                    // the icon back from 90 toward 0 degrees. For example, at value 0.25 the panel
                    // is at 75 % height and the icon at 67.5 degrees.
                    if (moreExpanded) {
                        float reserveValue = 1 - value;
                        iv_icon.setRotation(90 * reserveValue);
                        ViewGroup.LayoutParams layoutParams = ll_more_settings.getLayoutParams();
                        layoutParams.height = (int) (moreLayoutHeight * reserveValue);
                        scrollView.smoothScrollBy(0, (int) -(moreLayoutHeight * reserveValue));
                        ll_more_settings.requestLayout();
                    } else {
                        // Expanding: on the last frame the height switches to WRAP_CONTENT, so
                        // later changes inside the panel still fit.
                        if (value == 1.0f) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        iv_icon.setRotation(90 * value);
                        ViewGroup.LayoutParams layoutParams = ll_more_settings.getLayoutParams();
                        layoutParams.height = value == 1.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (moreLayoutHeight * value);
                        scrollView.smoothScrollBy(0, (int) (moreLayoutHeight * value));
                        ll_more_settings.requestLayout();
                    }
                }
            });
            moreAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flag flips only once the animation ends. A collapsed panel is then set
                    // to GONE, and an expanded one is scrolled into view.
                    moreExpanded = !moreExpanded;
                    if (moreExpanded) {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    } else {
                        ll_more_settings.setVisibility(View.GONE);
                    }
                }
            });
        }
        moreAnimator.start();
    }

    /**
     * Restores the default config. BarrageHelper.keepSavedRow receives the old config before the
     * views are re-applied. Resetting previewText removes any suffix.
     */
    @OnClick(R.id.btn_reset)
    public void clickReset() {
        previewText = "通知内容，预览效果";
        BarrageConfig oldConfig = barrageConfig;
        barrageConfig = BarrageHelper.defaultBarrageConfig();
        BarrageHelper.keepSavedRow(oldConfig, barrageConfig);
        applyConfigToViews();
        refreshPreview("");
    }

    /**
     * Resets only the MmkvStore-backed settings to the same defaults that applyConfigToViews uses.
     * The app list is cleared and include mode restored. barrageConfig is not changed.
     */
    @OnClick(R.id.btn_reset_2)
    public void clickResetCommon() {
        MmkvStore.putInt("BARRAGE_MAX_LENGTH", 40);
        MmkvStore.putInt("BARRAGE_MAX_LINES", 2);
        MmkvStore.putInt("BARRAGE_AREA_TOP", 5);
        MmkvStore.putInt("BARRAGE_AREA_BOTTOM", 70);
        MmkvStore.putBoolean("BARRAGE_APP_FROM", true);
        MmkvStore.putString("BARRAGE_APP_LIST", "");

        applyConfigToViews();
        refreshPreview("");
    }

    /**
     * Routes each bar's value to its update method. Max lines and max length are written to
     * MmkvStore here rather than into barrageConfig. Area bars go through the 10-step gap check in
     * updateAreaTop and updateAreaBottom.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_top_padding:
                updateTopPadding(value);
                break;
            case R.id.sb_alpha:
                updateAlpha(value);
                break;
            case R.id.sb_text_size:
                updateTextSize(value);
                break;
            case R.id.sb_left_padding:
                updateLeftPadding(value);
                break;
            case R.id.sb_right_padding:
                updateRightPadding(value);
                break;
            case R.id.sb_bottom_padding:
                updateBottomPadding(value);
                break;
            case R.id.sb_compose_type:
                updateComposeType(value);
                break;
            case R.id.sb_duration:
                updateDuration(value);
                break;
            case R.id.sb_text_style:
                updateTextStyle(value);
                break;
            case R.id.sb_max_lines:
                MmkvStore.putInt("BARRAGE_MAX_LINES", value);
                updateMaxLines(value);
                if (fromUser)
                    buildLongText();
                break;
            case R.id.sb_max_length:
                MmkvStore.putInt("BARRAGE_MAX_LENGTH", value);
                updateMaxLength(value);
                if (fromUser)
                    buildLongText();
                break;
            case R.id.sb_area_top:
                updateAreaTop(value);
                break;
            case R.id.sb_area_bottom:
                updateAreaBottom(value);
                break;
        }
    }

    /**
     * Ends the area toast that onStartTrackingTouch opened.
     */
    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sb_max_length:
            case R.id.sb_max_lines:
                buildLongText();
                break;
            case R.id.sb_area_top:
            case R.id.sb_area_bottom:
                ActionDispatcher.getInstance().dismissAreaToast();
                break;
        }
    }

    /**
     * A positive id means the config already has a database row, so it is updated in place without
     * asking for a name. A new config needs a non-empty name first. Both paths post MsgEvent 109
     * and finish.
     */
    @OnClick(R.id.btn_save)
    public void saveBarrage() {
        if (barrageConfig.getId() > 0) {
            MyApp.getDatabase().barrageDao().updateConfig(barrageConfig);
            EventBus.getDefault().post(new MsgEvent(109, null));
            finish();
            return;
        }
        new XPopup.Builder(this)
                .moveUpToKeyboard(true)
                .autoOpenSoftInput(true)
                .isViewMode(false)
                .asCustom(new EditTextPopup(this, "保存配置", "配置名字", "", text -> {
                    // An empty name only shows a toast, and nothing is inserted.
                    if (TextUtils.isEmpty(text)) {
                        ToastUtil.showShort("配置名字不能为空！");
                    } else {
                        barrageConfig.setName(text);
                        MyApp.getDatabase().barrageDao().insertConfig(barrageConfig);
                        ToastUtil.showShort("保存成功！");
                        EventBus.getDefault().post(new MsgEvent(109, null));
                        finish();
                    }
                })).show();
    }

    /**
     * Releases the preview at once and nulls the field. refreshPreview and onDestroy check for
     * that null, and the timer's try block catches a tick that arrives later.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /**
     * Order matters here. The default config and previewText are set before initDanmakuView, and
     * the timer starts only after danmakuContext exists. Registering with EventBus last delivers
     * any pending sticky event 128, which then replaces the default config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_add_config);
        ButterKnife.bind(this);

        barrageConfig = BarrageHelper.defaultBarrageConfig();
        previewText = "通知内容，预览效果";

        initDanmakuView();

        bindListeners();
        applyConfigToViews();
        startRefreshTimer();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before teardown so no further frames change views of a destroyed activity.
        if (moreAnimator != null)
            moreAnimator.cancel();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /**
     * Handles app-selection results (126 include mode, 127 exclude mode) and a chosen bubble
     * (108), on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        switch (event.getWhat()) {
            case 126: {
                MmkvStore.putBoolean("BARRAGE_APP_FROM", true);
                // The message is cast to a list without a check. A null or empty list is stored as
                // an empty string.
                saveAppList((List<AppInfo>) event.getMsg());
                updateAppList();
                break;
            }
            case 127: {
                MmkvStore.putBoolean("BARRAGE_APP_FROM", false);
                saveAppList((List<AppInfo>) event.getMsg());
                updateAppList();
                break;
            }
            // Loads the bubble image and copies its nine-patch padding into the config. A failure
            // anywhere shows a retry toast, sends feedback and sets the useFile flag.
            case 108: {
                try {
                    String bubblePath = (String) event.getMsg();
                    barrageConfig.setBubblePath(bubblePath);
                    final Bitmap bp;
                    // Paths beginning with "/" are read as files. Anything else is parsed as a
                    // content Uri and read through the ContentResolver.
                    if (bubblePath.startsWith("/")) {
                        bp = BitmapFactory.decodeFile(bubblePath);
                    } else {
                        try (InputStream ins = MyApp.getInstance().getContentResolver().openInputStream(Uri.parse(bubblePath))) {
                            bp = BitmapFactory.decodeStream(ins);
                        }
                    }
                    NinePatchDrawable ninePatchDrawable = NinePatchChunk.create9PatchDrawable(MyApp.getInstance(), bp, null);
                    Rect padding = new Rect();
                    // The drawable's padding becomes the config's four paddings. Only the config
                    // and labels change, not the seek bars.
                    ninePatchDrawable.getPadding(padding);
                    updateLeftPadding(padding.left);
                    updateTopPadding(padding.top);
                    updateBottomPadding(padding.bottom);
                    updateRightPadding(padding.right);
                    refreshPreview(String.valueOf(new Random().nextInt(10000)));
                    ToastUtil.showShort("所选择气泡将在下一个弹幕生效！");
                    if (bp != null && !bp.isRecycled()) {
                        bp.recycle();
                    }
                } catch (Exception e) {
                    ToastUtil.showShort("请重新选择气泡！");
                    FeedbackBackupUtils.sendFeedbackFromActivity("选择气泡失败", "version: 8.1.9 Uri " + event.getMsg(), e, this);
                    MmkvStore.putBoolean("useFile", true);
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is skipped until prepare has finished.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause(); // 暂停弹幕
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a prepared view that is actually paused is resumed.
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume(); // 恢复弹幕
        }
    }

    /**
     * Only code 128 is handled. The carried config replaces barrageConfig and is pushed into the
     * views. Removing the sticky event stops it from being delivered again to the next subscriber
     * that registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEvent(MsgEvent event) {
        if (event.getWhat() == 128) {
            barrageConfig = (BarrageConfig) event.getMsg();
            applyConfigToViews();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}
