/*
 * Edits one barrage notification style and previews it live in a DanmakuView. onCreate fills a
 * BarrageConfig with defaults, or a sticky event later replaces it. syncViewsWithConfig pushes
 * that config into the switches, seek bars and span labels, and the listeners write user changes
 * back into the same config object. createDanmaku turns the config into a preview danmaku:
 * refreshDanmaku replaces the screen with one, and a one-second timer keeps adding more. The
 * display area, line and length limits and the app filter list are kept in MmkvStore rather than
 * in the config. Saving updates or inserts the config through the database DAO, posts a MsgEvent
 * and closes the screen.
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

import master.flame.danmaku.danmaku.model.android.Danmakus;

import master.flame.danmaku.controller.DrawHandler;

import barrage.BarrageDisplayer;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;

import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import io.reactivex.android.schedulers.AndroidSchedulers;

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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

/**
 * A single OnProgressChangeListener serves every seek bar, and each callback switches on the bar's
 * view id to find the setting.
 */
public class AddStrokeActivity extends AppCompatActivity implements DiscreteSeekBar.OnProgressChangeListener {

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.ll_more_settings)
    LinearLayoutCompat ll_more_settings;
    @BindView(R.id.iv_icon)
    AppCompatImageView iv_icon;
    @BindView(R.id.waveView)
    NewWaveTextView waveView;
    @BindView(R.id.bt_color)
    MaterialButton bt_color;
    @BindView(R.id.sw_icon_show)
    SwitchMaterial sw_icon_show;
    @BindView(R.id.sw_touch)
    SwitchMaterial sw_touch;
    @BindView(R.id.sw_direction)
    SwitchMaterial sw_direction;
    @BindView(R.id.sw_random)
    SwitchMaterial sw_random;
    @BindView(R.id.tv_icon_size)
    AppCompatTextView tv_icon_size;
    @BindView(R.id.tv_text_style)
    AppCompatTextView tv_text_style;
    @BindView(R.id.tv_alpha)
    AppCompatTextView tv_alpha;
    @BindView(R.id.tv_stroke_width)
    AppCompatTextView tv_stroke_width;
    @BindView(R.id.tv_text_size)
    AppCompatTextView tv_text_size;
    @BindView(R.id.tv_compose_type)
    AppCompatTextView tv_compose_type;
    @BindView(R.id.tv_area_top)
    AppCompatTextView tv_area_top;
    @BindView(R.id.tv_area_bottom)
    AppCompatTextView tv_area_bottom;
    @BindView(R.id.tv_max_lines)
    AppCompatTextView tv_max_lines;
    @BindView(R.id.tv_max_length)
    AppCompatTextView tv_max_length;
    @BindView(R.id.tv_top_padding)
    AppCompatTextView tv_top_padding;
    @BindView(R.id.tv_left_padding)
    AppCompatTextView tv_left_padding;
    @BindView(R.id.tv_right_padding)
    AppCompatTextView tv_right_padding;
    @BindView(R.id.tv_bottom_padding)
    AppCompatTextView tv_bottom_padding;
    @BindView(R.id.tv_stroke_style)
    AppCompatTextView tv_stroke_style;
    @BindView(R.id.tv_duration)
    AppCompatTextView tv_duration;
    /**
     * onBackPressed and onDestroy set this to null after release, so any later use must check for
     * null or be guarded the way the timer is.
     */
    @BindView(R.id.danmaku_view)
    DanmakuView mDanmakuView;
    @BindView(R.id.sb_text_style)
    DiscreteSeekBar sb_text_style;
    @BindView(R.id.sb_text_size)
    DiscreteSeekBar sb_text_size;
    @BindView(R.id.sb_compose_type)
    DiscreteSeekBar sb_compose_type;
    @BindView(R.id.sb_area_top)
    DiscreteSeekBar sb_area_top;
    @BindView(R.id.sb_area_bottom)
    DiscreteSeekBar sb_area_bottom;
    @BindView(R.id.sb_max_lines)
    DiscreteSeekBar sb_max_lines;
    @BindView(R.id.sb_max_length)
    DiscreteSeekBar sb_max_length;
    @BindView(R.id.sb_stroke_style)
    DiscreteSeekBar sb_stroke_style;
    @BindView(R.id.sb_stroke_width)
    DiscreteSeekBar sb_stroke_width;
    @BindView(R.id.sb_top_padding)
    DiscreteSeekBar sb_top_padding;
    @BindView(R.id.sb_left_padding)
    DiscreteSeekBar sb_left_padding;
    @BindView(R.id.sb_right_padding)
    DiscreteSeekBar sb_right_padding;
    @BindView(R.id.sb_bottom_padding)
    DiscreteSeekBar sb_bottom_padding;
    @BindView(R.id.sb_icon_size)
    DiscreteSeekBar sb_icon_size;
    @BindView(R.id.sb_alpha)
    DiscreteSeekBar sb_alpha;
    @BindView(R.id.sb_duration)
    DiscreteSeekBar sb_duration;
    
    /**
     * The builder is anchored at bt_color and built once in bindListeners, and clickColor reuses
     * it for each attach list it shows.
     */
    private XPopup.Builder popupBuilder;
    /**
     * This is the config being edited. clickReset and sticky event 128 replace it as a whole, and
     * its id decides in saveBarrage whether an existing row is updated or a new one is inserted.
     */
    private BarrageConfig config;
    /**
     * refreshDanmaku rebuilds this from the fixed prefix plus a suffix, and createDanmaku reads it
     * for every preview danmaku.
     */
    private String previewText;
    /**
     * This flips only in onAnimationEnd, so while the animator runs it still describes the panel's
     * state before the click and selects the collapse or expand branch.
     */
    private boolean moreExpanded;

    /* ----- 动画 ----- */
    private ValueAnimator moreAnimator;

    /* ----- 绘制弹幕 ----- */
    private int lastStrokeStyle;              //上一次的描边样式
    /**
     * This is created in initDanmakuView. createDanmaku and updateStroke read its factory and
     * displayer, so it must exist before any refresh or timer tick.
     */
    private DanmakuContext danmakuContext;    //弹幕设置
    /**
     * Every updater uses this as the color for the value span in its label.
     */
    private int highlightColor = Color.BLACK; //数值文字颜色

    /**
     * The order of calls matters. Views are bound first. The danmaku context is built before
     * syncViewsWithConfig because sync calls setChecked on switches whose listeners are already
     * bound, and sw_direction's listener calls refreshDanmaku, which needs danmakuContext. If the
     * config has jump set, the same sync path checks sw_touch and opens its popup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.textColorSecondary).statusBarColor(R.color.windowBackground).statusBarDarkFont(true, 0.5f).navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_add_stroke);
        ButterKnife.bind(this);

        /* ----- 默认配置 ----- */
        config = BarrageHelper.defaultStyle2BarrageConfig();
        // clickReset restores the same text, and refreshDanmaku always rebuilds from this prefix.
        previewText = "通知内容，预览效果";

        /* ----- 预览弹幕 ------ */
        initDanmakuView();//初始化弹幕配置

        /* ----- 初始化功能 ----- */
        bindListeners();//绑定视图监听
        // This runs after bindListeners, so a switch whose state changes here also runs its
        // listener.
        syncViewsWithConfig();//视图同步配置

        /* ----- 开始自动更新视图 ------ */
        startRefreshTimer();//开始自动刷新弹幕

        /* ----- 注册事件 ------ */
        EventBus.getDefault().register(this);
    }
    
    /**
     * Toggles the extra settings panel with a 500 ms animation. A click while the animator runs is
     * ignored, so a direction never reverses mid-animation.
     */
    @OnClick(R.id.layout_more)
    public void clickMore() {
        if (moreAnimator != null && moreAnimator.isRunning()) {
            return;
        }
        // Measures the panel's full height first, because the animation scales its height between
        // 0 and this value.
        ll_more_settings.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int measuredHeight = ll_more_settings.getMeasuredHeight();
        // Setting the height to 0 and making the panel visible before starting lets an expansion
        // grow from nothing. When collapsing, the first update frame sets the height back to
        // almost the full value.
        ll_more_settings.getLayoutParams().height = 0;
        ll_more_settings.setVisibility(View.VISIBLE);
        // The animator and its listeners are built only on the first click, so the update listener
        // keeps using the measuredHeight captured then. Later measurements are not seen by it.
        if (moreAnimator == null){
            moreAnimator = new ValueAnimator();
            moreAnimator.setDuration(500);
            moreAnimator.setFloatValues(0, 1);
            moreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator param1ValueAnimator) {
                    float f = (float) param1ValueAnimator.getAnimatedValue();
                    // When expanded, the panel collapses as f runs from 0 to 1. For example, with
                    // a measured 400 px at f = 0.25 the height becomes 300 px and the icon
                    // rotation 67.5°.
                    if (moreExpanded) {
                        iv_icon.setRotation(90f * (1.0f - f));
                        ll_more_settings.getLayoutParams().height = (int)(measuredHeight * (1.0f - f));
                        // Scrolling up by the same shrinking amount keeps the scroll position
                        // moving with the panel as it closes.
                        scrollView.smoothScrollBy(0, -(int)(measuredHeight * (1.0f - f)));
                        ll_more_settings.requestLayout();
                    } else {
                        // On the last expansion frame the scroll view jumps to the bottom so the
                        // opened panel is in view.
                        if (f == 1) {
                            scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                        }
                        iv_icon.setRotation(90f * f);
                        // At f == 1 the height becomes wrap content instead of the measured
                        // pixels, so later content changes in the panel are not cut off.
                        ll_more_settings.getLayoutParams().height = (f == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(measuredHeight * f);
                        scrollView.smoothScrollBy(0, (int)(measuredHeight * f));
                        ll_more_settings.requestLayout();
                    }
                }
            });
            moreAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator param1Animator) {
                    // Flipping the flag only after the animation ends makes the next click run the
                    // opposite direction.
                    moreExpanded = !moreExpanded;
                    if (moreExpanded) {
                        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    } else {
                        // After collapsing, GONE removes the panel from layout, so it takes no
                        // space until the next expansion makes it visible again.
                        ll_more_settings.setVisibility(View.GONE);
                    }
                }

                public void onAnimationStart(Animator param1Animator) {}
            });
            
        }
        moreAnimator.start();
    }

    /**
     * Resets only the style config and the preview text. The MmkvStore-held area, limits and app
     * list are left as they are, and clickResetCommon resets those.
     */
    @OnClick(R.id.bt_reset)
    public void clickReset() {
        previewText = "通知内容，预览效果";
        BarrageConfig oldConfig = config;
        config = BarrageHelper.defaultStyle2BarrageConfig();
        // This runs before syncViewsWithConfig so the views show the new config after keepSavedRow
        // has handled it together with the old one.
        BarrageHelper.keepSavedRow(oldConfig, config);
        syncViewsWithConfig();
        refreshDanmaku("");
    }

    /**
     * Writes the common MmkvStore settings back to fixed values, then re-syncs so the area bars,
     * limit bars and app label read them again. The style config is not changed.
     */
    @OnClick(R.id.bt_reset_common)
    public void clickResetCommon() {
        MmkvStore.putInt("BARRAGE_MAX_LENGTH", 40);
        MmkvStore.putInt("BARRAGE_MAX_LINES", 2);
        MmkvStore.putInt("BARRAGE_AREA_TOP", 5);
        MmkvStore.putInt("BARRAGE_AREA_BOTTOM", 70);
        MmkvStore.putBoolean("BARRAGE_APP_FROM",true);
        MmkvStore.putString("BARRAGE_APP_LIST","");
        syncViewsWithConfig();
        refreshDanmaku("");
    }

    /* ------ 绘制弹幕 ------ */
    private void initDanmakuView() {
        // 键为弹幕类型
        HashMap<Integer, Boolean> typePair = new HashMap<>();
        // Each key entered here turns on overlap prevention for that danmaku type in the context
        // below.
        typePair.put(1, true);
        typePair.put(6, true);
        typePair.put(5, true);
        typePair.put(4, true);
        typePair.put(7, true);
        
        // Limits the listed types to one line each. Key 7 is absent here even though it is in
        // typePair.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(1, 1); // 最多显示1行
        maxLinesPair.put(6, 1);
        maxLinesPair.put(5, 1);
        maxLinesPair.put(4, 1);


        // The preview context has merging and bold off and every direction visible.
        // BarrageDisplayer draws the cached danmakus, and the proxy below resizes the view and
        // releases spans.
        danmakuContext = DanmakuContext.create();
        danmakuContext.setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(8)
                .setDanmakuBold(false)
                .setL2RDanmakuVisibility(true)
                .setR2LDanmakuVisibility(true)
                .setFBDanmakuVisibility(true)
                .setFTDanmakuVisibility(true)
                .setSpecialDanmakuVisibility(true)
                .setMaximumLines(maxLinesPair)
                .setCacheStuffer(new BarrageDisplayer(), new BaseCacheStuffer.Proxy() {
                    @Override
                    public void prepareDrawing(final BaseDanmaku danmaku, boolean fromWorkerThread) {
                        // Only measured danmakus taller than 5 px resize the view. The resize is
                        // posted to the UI thread because prepareDrawing can run on a worker
                        // thread.
                        if (danmaku.isMeasured() && !(danmaku.paintHeight <= 5)) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    /* --- 按弹幕高度调整 view 视图的 layoutParams --- */
                                    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) mDanmakuView.getLayoutParams();
                                    // The view height becomes the danmaku's paint height plus 15
                                    // dp. For example, a paintHeight of 60 with 15 dp equal to 45
                                    // px gives 105 px.
                                    int newHeight = (int) (danmaku.paintHeight + SizeUtils.dp2px(15.0F));
                                    // Layout params are set only when the height really changes,
                                    // so repeated draws of same-size danmakus cause no new layout
                                    // pass.
                                    if (newHeight != params.height) {
                                        params.height = newHeight;
                                        mDanmakuView.setLayoutParams(params);
                                    }
                                }
                            });
                        }
                    }
                    
                    @Override
                    public void releaseResource(BaseDanmaku danmaku) {
                        // When a cached danmaku is released, a Spanned text is replaced by an
                        // empty string so the danmaku no longer refers to that span.
                        if (danmaku.text instanceof Spanned) {
                            danmaku.text = "";
                        }
                    }
                })
                .preventOverlapping(typePair);
        
        // Playback starts as soon as the view reports it is prepared. The other callbacks are left
        // empty.
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                mDanmakuView.start();
            }

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void drawingFinished() {

            }
        });
        // The parser supplies an empty Danmakus set, so the view starts blank and every preview
        // danmaku comes from addDanmaku.
        mDanmakuView.prepare(new BaseDanmakuParser() {
                    @Override
                    protected Danmakus parse() {
                        return new Danmakus();
                    }
                },
                danmakuContext);
        mDanmakuView.enableDanmakuDrawingCache(true);
    }

    /* ------ 绑定视图监听 ------ */
    private void bindListeners() {

        // bt_color is also the anchor that the color attach list appears next to.
        popupBuilder = new XPopup.Builder(this).atView(bt_color);
        
        /*  触摸穿透 */
        sw_touch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Turning touch pass-through on shows BarrageConfigPopup, which outside touches cannot
            // dismiss. The random and icon switches below only write config, so their effect
            // appears with the timer's next danmaku.
            config.setJump(checked);
            if (checked) {
                new XPopup.Builder(AddStrokeActivity.this)
                        .isDestroyOnDismiss(Boolean.FALSE)
                        .dismissOnTouchOutside(false)
                        .hasShadowBg(Boolean.TRUE)
                        .asCustom(new BarrageConfigPopup(AddStrokeActivity.this))
                        .show();
            }
        });
        /* 随机坐标 */
        sw_random.setOnCheckedChangeListener((compoundButton, checked) -> config.setRandomPos(checked ? 1 : 0));
        /* 图标显示 */
        sw_icon_show.setOnCheckedChangeListener((compoundButton, checked) -> config.setIconPadding(checked ? 1 : 0));
        /* 方向切换 */
        sw_direction.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Direction redraws at once because createDanmaku picks the scroll type and the text
            // reversal from it.
            config.setDirection(checked ? 1 : 0);
            refreshDanmaku("");
        });
        /* 透明滑动 */
        sb_alpha.setOnProgressChangeListener(this);
        /* 文字大小 */
        sb_text_size.setOnProgressChangeListener(this);
        /* 排版类型 */
        sb_compose_type.setOnProgressChangeListener(this);
        /* 弹幕存活 */
        sb_duration.setOnProgressChangeListener(this);
        /* 弹幕顶部 */
        sb_area_top.setOnProgressChangeListener(this);
        /* 弹幕底部 */
        sb_area_bottom.setOnProgressChangeListener(this);
        /* 文字最大行数 */
        sb_max_lines.setOnProgressChangeListener(this);
        /* 每行最多字数 */
        sb_max_length.setOnProgressChangeListener(this);
        /* 上边 */
        sb_top_padding.setOnProgressChangeListener(this);
        /* 左边 */
        sb_left_padding.setOnProgressChangeListener(this);
        /* 右边 */
        sb_right_padding.setOnProgressChangeListener(this);
        /* 下边 */
        sb_bottom_padding.setOnProgressChangeListener(this);
        /* 描边样式 */
        sb_stroke_style.setOnProgressChangeListener(this);
        /* 描边宽度 */
        sb_stroke_width.setOnProgressChangeListener(this);
        /* 图标大小 */
        sb_icon_size.setOnProgressChangeListener(this);
        /* 文字样式 */
        sb_text_style.setOnProgressChangeListener(this);
    }

    /* ------ 视图同步配置 ------ */
    private void syncViewsWithConfig() {
        // Each setting is pushed to its control and then to its updater. The updater writes the
        // value back into config and redraws the label, so labels always match the loaded config.
        sw_touch.setChecked(config.isJump());
        sw_direction.setChecked(config.getDirection() == 1);
        sw_random.setChecked(config.getRandomPos() != 0);
        sw_icon_show.setChecked(config.getIconPadding() == 1);
        sb_text_style.setProgress(config.getTextStyle());
        updateTextStyle(config.getTextStyle());
        sb_alpha.setProgress(config.getAlpha());
        updateAlpha(config.getAlpha());
        // The stroke width is applied before the stroke style, but updateStrokeWidth reads the
        // style from config, which already holds the loaded style. When that style is 0, the
        // stored width is forced to 0.
        sb_stroke_width.setProgress(config.getStrokeWidth());
        updateStrokeWidth(config.getStrokeWidth());
        sb_stroke_style.setProgress(config.getStrokeStyle());
        updateStrokeStyle(config.getStrokeStyle());
        sb_text_size.setProgress(config.getTextSize());
        updateTextSize(config.getTextSize());
        sb_compose_type.setProgress(config.getComposeType());
        updateComposeType(config.getComposeType());
        sb_top_padding.setProgress(config.getTopPadding());
        updateTopPadding(config.getTopPadding());
        sb_left_padding.setProgress(config.getLeftPadding());
        updateLeftPadding(config.getLeftPadding());
        sb_right_padding.setProgress(config.getRightPadding());
        updateRightPadding(config.getRightPadding());
        sb_bottom_padding.setProgress(config.getBottomPadding());
        updateBottomPadding(config.getBottomPadding());
        sb_icon_size.setProgress(config.getIconScale());
        updateIconSize(config.getIconScale());
        sb_duration.setProgress(config.getDuration());
        updateDuration(config.getDuration());
        // Each clamp reads the other bar's current progress, so the stored bottom is set first,
        // the top is checked against it rather than the bar's old progress, and the bottom is
        // set again after the top.
        int bottom = MmkvStore.getInt("BARRAGE_AREA_BOTTOM",70);
        sb_area_bottom.setProgress(bottom);
        int top = MmkvStore.getInt("BARRAGE_AREA_TOP",5);
        sb_area_top.setProgress(top);
        updateAreaTop(top);
        sb_area_bottom.setProgress(bottom);
        updateAreaBottom(bottom);
        // The line and length limits come from MmkvStore with defaults of 40 and 2, the same
        // values clickResetCommon writes.
        int max_len = MmkvStore.getInt("BARRAGE_MAX_LENGTH",40);
        sb_max_length.setProgress(max_len);
        updateMaxLength(max_len);
        int max_lines = MmkvStore.getInt("BARRAGE_MAX_LINES",2);
        sb_max_lines.setProgress(max_lines);
        updateMaxLines(max_lines);
        // The app filter label is rebuilt last, from the stored list and the from/except flag.
        updateAppList();
    }

    /* ------ 渲染弹幕 ------ */
    private BaseDanmaku createDanmaku(BarrageConfig config) {
        // The context's stroke style is synced before the danmaku is created, so it is drawn with
        // the config's current stroke.
        updateStroke(config.getStrokeStyle(), config.getStrokeWidth());

        // The type comes from the field this.config rather than from the parameter. Every caller
        // passes the field, so both give the same direction.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(this.config.getDirection() == 1 ? BaseDanmaku.TYPE_SCROLL_LR : BaseDanmaku.TYPE_SCROLL_RL, danmakuContext);
        // The config is attached as the danmaku's tag together with the fields set below.
        danmaku.tag = config;

        /* ----- 显示风格 ------ */
        String appLabel = "通知标题";   // 标题名字
        // The launcher bitmap is decoded and passed to CacheMemoryStaticUtils.put only when CacheMemoryStaticUtils.get returns null for this
        // label.
        if (CacheMemoryStaticUtils.get(appLabel) == null) {
            CacheMemoryStaticUtils.put(appLabel, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }
        // The label stored under tag key 123 is the same string that serves as the key of the
        // cached launcher bitmap above.
        danmaku.setTag(123, appLabel);
        danmaku.priority = 0;
        danmaku.isLive = false;
        // Using the view's current time makes the danmaku due at once instead of waiting for a
        // later timestamp.
        danmaku.setTime(mDanmakuView.getCurrentTime());

        /* ------ 几种样式 ------ */
        if (config.getComposeType() == 2) { // 标题内容各占一行
            // For compose type 2 only lines is filled and text stays unset. The empty check below
            // gives it a value before anything calls toString on it.
            danmaku.lines = new String[]{appLabel, previewText};
        } else if (config.getComposeType() == 1) {// 标题内容在同一行
            danmaku.text = "通知标题：" + previewText;
        } else {// 仅内容一行
            danmaku.text = previewText;
        }
        // Turns a missing text into an empty string, so the reversal below cannot fail on a null
        // text when compose type 2 is combined with direction 1.
        if (TextUtils.isEmpty(danmaku.text)) {
            danmaku.text = "";
        }

        /* ----- 文字翻转 ------ */
        if (config.getDirection() == 1) {
            // Only text passes through StringUtils.reverse; the lines array set for compose type 2 is left as
            // is.
            danmaku.text = StringUtils.reverse(danmaku.text.toString());
        }

        /* ----- 绘制背景 ------ */
        danmaku.textShadowColor = config.getBgColor() == 1000000 ? ColorUtils.getRandomColor(false) : config.getBgColor();
        /* ----- 文字大小 ------ */
        danmaku.textSize = SizeUtils.sp2px(config.getTextSize());
        /* ----- 设置持续时间 ------ */
        long max = danmakuContext.mDanmakuFactory.MAX_DANMAKU_DURATION;
        // Duration is stored in tenths of a second. For example, progress 35 gives 3500 ms, capped
        // at the factory's MAX_DANMAKU_DURATION, and the label shows 3.5秒.
        long duration = Math.min(this.config.getDuration() * 100, max);
        danmaku.duration = new Duration(duration);
        /* ----- 最后设置颜色 ------ */
        danmaku.textColor = config.getColor() == 1000000 ? ColorUtils.getRandomColor(false) : config.getColor();
        return danmaku;
    }

    /* 更新描边样式，强制刷新操作 */
    public void updateStroke(int oldStyle, int newValue) {
        new StringBuilder().append("oldStyle ").append(lastStrokeStyle).append(" oldStroke ").append(danmakuContext.getDisplayer().getStrokeWidth()).append(" newStyle ").append(oldStyle).append(" newValue ").append(newValue);
        if (lastStrokeStyle != oldStyle || newValue != danmakuContext.getDisplayer().getStrokeWidth()) {
            danmakuContext.setDanmakuStyle(oldStyle, newValue);
            lastStrokeStyle = oldStyle;
        }
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
        // Only config and labels change while dragging; redrawing happens in onStartTrackingTouch.
        switch (seekBar.getId()) {
            case R.id.sb_alpha:
                updateAlpha(progress);
                break;
            case R.id.sb_text_size:
                updateTextSize(progress);
                break;
            case R.id.sb_compose_type:
                updateComposeType(progress);
                break;
            case R.id.sb_top_padding:
                updateTopPadding(progress);
                break;
            case R.id.sb_left_padding:
                updateLeftPadding(progress);
                break;
            case R.id.sb_right_padding:
                updateRightPadding(progress);
                break;
            case R.id.sb_bottom_padding:
                updateBottomPadding(progress);
                break;
            case R.id.sb_stroke_style:
                updateStrokeStyle(progress);
                break;
            case R.id.sb_stroke_width:
                updateStrokeWidth(progress);
                break;
            case R.id.sb_icon_size:
                updateIconSize(progress);
                break;
            case R.id.sb_duration:
                updateDuration(progress);
                break;
            case R.id.sb_area_bottom:
                updateAreaBottom(progress);
                break;
            case R.id.sb_area_top:
                updateAreaTop(progress);
                break;
            case R.id.sb_max_lines:
                // The line limit lives only in MmkvStore, so it is persisted here while dragging.
                // updateMaxLines only redraws the label.
                MmkvStore.putInt("BARRAGE_MAX_LINES",progress);
                updateMaxLines(progress);
                break;
            case R.id.sb_max_length:
                // The length limit is likewise stored directly, because BarrageConfig has no field
                // for it.
                MmkvStore.putInt("BARRAGE_MAX_LENGTH",progress);
                updateMaxLength(progress);
                break;
            case R.id.sb_text_style:
                updateTextStyle(progress);
                break;
        }

    }

    /**
     * This runs when a drag begins, so any redraw here shows the config from before the drag.
     * Values picked during the drag reach the preview through the one-second timer's new danmakus.
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sb_alpha:
                // The alpha bar redraws with the current alpha appended to the preview text, for
                // example "通知内容，预览效果128".
                refreshDanmaku(String.valueOf(config.getAlpha()));
                break;
            case R.id.sb_bottom_padding:
            case R.id.sb_duration:
            case R.id.sb_icon_padding:
            case R.id.sb_icon_size:
            case R.id.sb_left_padding:
            case R.id.sb_right_padding:
            case R.id.sb_stroke_style:
            case R.id.sb_stroke_width:
            case R.id.sb_text_style:
            case R.id.sb_top_padding:
                // These bars redraw with a random number from 0 to 9999 appended, so each redraw
                // shows different preview text.
                refreshDanmaku(String.valueOf(new Random().nextInt(10000)));
                break;
            case R.id.sb_area_top: // 调整弹幕区域
            case R.id.sb_area_bottom:
                // Starting to drag either area bar opens the area preview for the current top and
                // bottom values, and updateAreaTop and updateAreaBottom update it during the drag.
                ActionDispatcher.getInstance().showAreaToast(sb_area_top.getProgress(), sb_area_bottom.getProgress());
                break;
            case R.id.sb_max_length:
            case R.id.sb_max_lines:
                // For the limit bars this re-applies the current compose type to config and its
                // label, with no redraw.
                updateComposeType(config.getComposeType());
                break;
            case R.id.sb_compose_type:
            case R.id.sb_text_size:
                refreshDanmaku("");
                break;
        }

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sb_area_top: // 调整弹幕区域
            case R.id.sb_area_bottom:
                // Closes the area preview opened in onStartTrackingTouch.
                ActionDispatcher.getInstance().dismissAreaToast();
                break;
        }
    }

    @OnClick(R.id.bt_color)
    public void clickColor() {
        // All three choices lead to showColorPicker with random colors allowed. The item position,
        // 0, 1 or 2, becomes the color type that the picker's switch handles.
        popupBuilder.asAttachList(
                new String[]{"文字颜色", "描边颜色", "图标颜色"},
                null,
                new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if (position == 1) {
                            AddStrokeActivity.this.showColorPicker(position, true);
                        } else {
                            AddStrokeActivity.this.showColorPicker(position, true);
                        }
                    }
                }
        ).show();
    }

    /* ------- View Updater ------- */

    /**
     * 文字样式
     */
    private void updateTextStyle(int style) {
        // Style 1 is labeled bold, 2 italic and 3 bold italic. Any other value is stored unchanged
        // but labeled as the normal style.
        config.setTextStyle(style);
        switch (style) {
            case 1:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：").append("粗体样式").setForegroundColor(highlightColor).create();
                break;
            case 2:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：").append("斜体样式").setForegroundColor(highlightColor).create();
                break;
            case 3:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：").append("粗斜体样式").setForegroundColor(highlightColor).create();
                break;
            default:
                SpanUtils.with(tv_text_style)
                        .append("文字样式：").append("普通样式").setForegroundColor(highlightColor).create();
                break;
        }
    }

    private void updateAlpha(int alpha) {
        config.setAlpha(alpha);
        SpanUtils.with(tv_alpha)
                .append("透明度：").append(String.valueOf(alpha)).setForegroundColor(highlightColor).create();
    }

    private void updateStrokeStyle(int style) {
        // The style is stored before the label switch, so a value other than 0, 1 or 2 still
        // reaches config while the label keeps its previous text.
        config.setStrokeStyle(style);
        switch (style) {
            case 1:// 阴影
                SpanUtils.with(tv_stroke_style)
                        .append("描边类型：").append("阴影模式").setForegroundColor(highlightColor).create();
                break;
            case 2: // 描边
                SpanUtils.with(tv_stroke_style)
                        .append("描边类型：").append("描边模式").setForegroundColor(highlightColor).create();
                break;
            case 0:// 无
                SpanUtils.with(tv_stroke_style)
                        .append("描边类型：").append("无").setForegroundColor(highlightColor).create();
                break;
        }
    }

    private void updateStrokeWidth(int progress) {
        // Reads the stroke style already in config, so a width change must follow the style it
        // belongs to. Style 0 stores width 0 whatever the bar shows and replaces the label with a
        // notice.
        int strokeStyle = config.getStrokeStyle();
        switch (strokeStyle) {
            case 2://描边模式
                SpanUtils.with(tv_stroke_width)
                        .append("描边宽度：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
                config.setStrokeWidth(progress);
                break;
            case 1://阴影模式
                SpanUtils.with(tv_stroke_width)
                        .append("阴影半径：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
                config.setStrokeWidth(progress);
                break;
            case 0://无模式
                SpanUtils.with(tv_stroke_width)
                        .append("此模式设置此值无作用").create();
                config.setStrokeWidth(0);
                break;
        }
    }

    private void updateTextSize(int textSize) {
        config.setTextSize(textSize);
        SpanUtils.with(tv_text_size)
                .append("文字大小：").append(String.valueOf(textSize)).setForegroundColor(highlightColor).create();
    }

    /**
     * 排版
     */
    private void updateComposeType(int progress) {
        // Any value other than 1 or 2 gets the content-only label, which matches the else branch
        // in createDanmaku.
        config.setComposeType(progress);
        switch (config.getComposeType()) {
            default:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：").append("仅显示内容消息").setForegroundColor(highlightColor).create();
                break;
            case 1:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：").append("标题和内容在同一行").setForegroundColor(highlightColor).create();
                break;
            case 2:
                SpanUtils.with(tv_compose_type)
                        .append("排版类型：").append("标题和内容各在一行").setForegroundColor(highlightColor).create();
                break;
        }
    }

    /**
     * 区域
     */
    private void updateAreaTop(int value) {
        // Keeps the top at least 10 below the bottom. For example, with the bottom at 70, a top of
        // 65 fails the check because 75 > 70, so the bar is moved to 60 and this call returns
        // without saving.
        if (value + 10 > sb_area_bottom.getProgress()) {
            sb_area_top.setProgress(sb_area_bottom.getProgress() - 10);
            return;
        }
        // Only a top that passes the check is persisted, after which the live area and the area
        // preview are updated with it.
        MmkvStore.putInt("BARRAGE_AREA_TOP",value);
        ActionDispatcher.getInstance().updateDanmakuArea();
        SpanUtils.with(tv_area_top).append("弹幕最高区域：").append(String.valueOf(value)).setForegroundColor(highlightColor).create();
        ActionDispatcher.getInstance().updateAreaToast(value, sb_area_bottom.getProgress());
    }

    private void updateAreaBottom(int value) {
        // This mirrors updateAreaTop. For example, with the top at 5, a bottom of 12 fails because
        // 2 < 5, so the bar is moved to 15 and nothing is saved.
        if (value - 10 < sb_area_top.getProgress()) {
            sb_area_bottom.setProgress(sb_area_top.getProgress() + 10);
            return;
        }
        MmkvStore.putInt("BARRAGE_AREA_BOTTOM",value);
        ActionDispatcher.getInstance().updateDanmakuArea();
        SpanUtils.with(tv_area_bottom).append("弹幕最低区域：").append(String.valueOf(value)).setForegroundColor(highlightColor).create();
        ActionDispatcher.getInstance().updateAreaToast(sb_area_top.getProgress(), value);
    }

    /**
     * Only the label is drawn here. The value is stored by the caller or was read from storage.
     */
    private void updateMaxLines(int value) {
        SpanUtils.with(tv_max_lines).append("文字最大行数：").append(String.valueOf(value)).setForegroundColor(highlightColor).create();
    }

    private void updateMaxLength(int value) {
        SpanUtils.with(tv_max_length).append("每行最多字数：").append(String.valueOf(value)).setForegroundColor(highlightColor).create();
    }

    /**
     * 边距
     */
    private void updateTopPadding(int progress) {
        // Each padding updater stores the value in config and redraws its label. The preview uses
        // it on the next created danmaku.
        config.setTopPadding(progress);
        SpanUtils.with(tv_top_padding).append("上边距：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
    }

    private void updateLeftPadding(int progress) {
        config.setLeftPadding(progress);
        SpanUtils.with(tv_left_padding).append("左边距：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
    }

    private void updateRightPadding(int progress) {
        config.setRightPadding(progress);
        SpanUtils.with(tv_right_padding).append("右边距：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
    }

    private void updateBottomPadding(int progress) {
        config.setBottomPadding(progress);
        SpanUtils.with(tv_bottom_padding).append("下边距：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
    }


    /**
     * 图标大小
     */
    private void updateIconSize(int progress) {
        // The icon scale goes straight from the bar into config with no conversion.
        config.setIconScale(progress);
        SpanUtils.with(tv_icon_size).append("图标大小：").append(String.valueOf(progress)).setForegroundColor(highlightColor).create();
    }

    /**
     * 持续时间
     */
    private void updateDuration(int progress) {
        // The bar counts tenths of a second, so a progress of 35 is labeled "3.5秒".
        SpanUtils.with(tv_duration).append("弹幕存活时间：").append((progress/10f) +"秒").setForegroundColor(highlightColor).create();
        config.setDuration(progress);
    }

    /**
     * 刷新弹幕
     */
    private void refreshDanmaku(String text) {
        // Clears every danmaku on screen and adds one built from the current config. The null
        // check skips this after the view has been released.
        if (mDanmakuView != null) {
            previewText = "通知内容，预览效果" + text;
            mDanmakuView.clearDanmakusOnScreen();
            mDanmakuView.addDanmaku(createDanmaku(config));
        }
    }

    /**
     * 刷新策略
     */
    private void updateAppList() {
        String str = MmkvStore.getString("BARRAGE_APP_LIST","");
        new StringBuilder().append("updateAppList ").append(str);
        // Parses the stored JSON into AppInfo objects. The list may be null or empty, and either
        // case leaves the placeholder text.
        List<AppInfo> list = JSON.parseArray(str, AppInfo.class);
        String appNames = "哪些应用";
        if (list != null && list.size() >= 1) {
            // One app shows its name, two show both joined by 和, and more show the first name with
            // the count of the rest. For example, four apps give "A和另3个应用".
            if (list.size() == 1) {
                appNames = list.get(0).getAppName();
            } else if (list.size() == 2) {
                appNames = list.get(0).getAppName() + "和" + list.get(1).getAppName();
            } else {
                appNames = list.get(0).getAppName() + "和另" + (list.size() - 1) + "个应用";
            }
        }
        boolean from = MmkvStore.getBoolean("BARRAGE_APP_FROM",true);
        // When the flag is false, the list means every app except the chosen ones, so 之外 is
        // appended.
        if (!from) {
            appNames += "之外";
        }
        // The click span keeps the flag and list read during this call. Because this label is
        // rebuilt after each list change, a click always uses the latest values.
        SpanUtils.with(waveView).append("当处于 ").append(appNames).setClickSpan(0xFF9946FA, false, v -> {
            handleAppClick(from, list, v);
        }).append(" 的界面时，不显示弹幕通知").create();
    }

    /* ------ PopupWindow ------ */

    /**
     * 颜色选择器：0 文字颜色、1描边颜色、2图标颜色
     */
    private void showColorPicker(int finalColorType, boolean supportRandom) {
        new XPopup.Builder(this)
                .isDestroyOnDismiss(Boolean.FALSE)
                .hasShadowBg(Boolean.TRUE)
                .asCustom(new ColorPickerPopup(AddStrokeActivity.this, new ColorPickerPopup.ColorSelectListener() {
                    @Override
                    public void onColorPicked(int color) {
                        // Type 0 sets the text color, 1 the background color and 2 the icon color.
                        // Types 1 and 2 redraw with a random suffix of up to five digits, while
                        // type 0 redraws with no suffix.
                        switch (finalColorType) {
                            case 0:
                                config.setColor(color);
                                refreshDanmaku("");
                                break;
                            case 1:
                                config.setBgColor(color);
                                refreshDanmaku(String.valueOf(new Random().nextInt(100000)));
                                break;
                            case 2:
                                config.setIconColor(color);
                                refreshDanmaku(String.valueOf(new Random().nextInt(100000)));
                                break;
                        }
                    }
                }, supportRandom))
                .show();
    }

    /* ------ 处理 app 选择点击 ------ */
    private void handleAppClick(boolean from, List<AppInfo> appInfo, View v) {
        // App filtering needs usage access. Without it a confirm dialog offers to open the
        // settings page, shows a hint toast and returns without opening the app picker.
        if (!BarrageHelper.hasUsageStatsPermission(this)) {
            new XPopup.Builder(this)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .dismissOnTouchOutside(false)
                    .offsetX(0)
                    .isDarkTheme(false)
                    .asConfirm("打开权限", "此功能需要打开：使用情况访问权限，才可以正常使用此功能", "取消", "打开",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    BarrageHelper.openUsageAccessSettings(AddStrokeActivity.this);
                                    ToastUtil.showLong("找到 \uD83D\uDC47全局弹幕通知\uD83D\uDC47 \n然后打开权限");
                                }
                            }, null, false, R.layout.popup_confirm).show();
            return;
        }
        // The current list is posted as a sticky event, code 124 or 125 depending on the flag,
        // before SelectAppActivity starts, so that activity can still receive it after it
        // registers.
        if (from) {
            EventBus.getDefault().postSticky(new MsgEvent(124, appInfo));
        } else {
            EventBus.getDefault().postSticky(new MsgEvent(125, appInfo));
        }

        startActivity(new Intent(AddStrokeActivity.this, SelectAppActivity.class));
    }

    /**
     * 定时刷新演示效果
     */
    private void startRefreshTimer() {
        // Every second a new preview danmaku is added on the main thread. AutoDispose ends the
        // stream at ON_DESTROY.
        Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long value) {
                        // Exceptions are swallowed here. After onBackPressed has nulled
                        // mDanmakuView, createDanmaku's getCurrentTime call would throw, and this
                        // catch absorbs it until disposal.
                        try {
                            mDanmakuView.addDanmaku(createDanmaku(config));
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

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the view is released and nulled afterwards.
        // onDestroy skips its own release when it finds null.
        super.onBackPressed();
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /**
     * EventBus 回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent msgEvent) {
        // Codes 126 and 127 both save the returned list and rebuild the label. 126 stores the from
        // flag as true and 127 as false.
        switch (msgEvent.getWhat()) {
            case 126:
                MmkvStore.putBoolean("BARRAGE_APP_FROM", true);
                List<AppInfo> appInfos1 = (List<AppInfo>) msgEvent.getMsg();
                saveAppList(appInfos1);
                updateAppList();
                break;
            case 127:
                MmkvStore.putBoolean("BARRAGE_APP_FROM", false);
                List<AppInfo> appInfos2 = (List<AppInfo>) msgEvent.getMsg();
                saveAppList(appInfos2);
                updateAppList();
                break;
        }
    }

    /* ------- 生命周期 ------ */

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only a prepared view avoids calling pause before prepare has finished.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes only a view that is prepared and actually paused.
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // The animator is cancelled before the views go away, so its update listener stops
        // resizing the panel.
        if (moreAnimator != null){
            moreAnimator.cancel();
        }
        super.onDestroy();
        // Unregistering here matches the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /* ----- eventBus -------- */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEvent(MsgEvent msgEvent) {
        // Code 128 carries a whole config to edit. It replaces the current one, the views are
        // re-synced, and the sticky copy is removed so a later registration does not apply it
        // again.
        if (msgEvent.getWhat() == 128) {
            config = (BarrageConfig) msgEvent.getMsg();
            syncViewsWithConfig();
            EventBus.getDefault().removeStickyEvent(msgEvent);
        }
    }

    /* ------ 保存列表 ------ */
    private void saveAppList(List<AppInfo> appInfos) {
        // Each entry is rebuilt from its package and app name with the flag set to true. A null or
        // empty list stores an empty string.
        if (appInfos != null && !appInfos.isEmpty()){
            List<AppInfo> list = new ArrayList<>();
            for (AppInfo appInfo : appInfos) {
                list.add(new AppInfo(appInfo.getPackageName(),appInfo.getAppName(),true));
            }
            MmkvStore.putString("BARRAGE_APP_LIST", JSON.toJSONString(list));
        }else {
            MmkvStore.putString("BARRAGE_APP_LIST", "");
        }

    }

    /* ------ 保存策略 ------ */
    @OnClick(R.id.bt_save)
    public void saveBarrage(){
        // A positive id means the config was loaded from an existing row, so that row is updated
        // at once. Otherwise a name is requested and a new row is inserted.
        if (config.getId() > 0) {
            MyApp.getDatabase().barrageDao().updateConfig(config);
            EventBus.getDefault().post(new MsgEvent(109, null));
            finish();
        }else {
            new XPopup.Builder(this)
                    .autoFocusEditText(true)
                    .isDestroyOnDismiss(true)
                    .enableDrag(false)
                    .asCustom(new EditTextPopup(this, "保存配置", "配置名字", "", new EditTextPopup.TextInputListener() {
                        @Override
                        public void onTextEntered(String text) {
                            // An empty name only shows a toast, and no row is inserted.
                            if (TextUtils.isEmpty(text)) {
                                ToastUtil.showShort("配置名字不能为空！");
                            } else {
                                config.setName(text);
                                MyApp.getDatabase().barrageDao().insertConfig(config);
                                ToastUtil.showShort("保存成功！");
                                // Event 109 is posted after the insert, just as it is after an
                                // update, before this screen closes.
                                EventBus.getDefault().post(new MsgEvent(109, null));
                                finish();
                            }
                        }
                    })).show();
        }
    }
}
