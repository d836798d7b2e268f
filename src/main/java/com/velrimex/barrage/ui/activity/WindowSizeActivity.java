/*
 * Lets the user position and size a preview rectangle (tv_window) for one of three targets: a
 * transparent wallpaper config passed in the intent, the lyric display area, or the default popup
 * window. Eight DiscreteSeekBars hold top, left, width and height for the landscape and portrait
 * orientations, and every bar reports to onProgressChanged, which moves the preview and updates
 * the bar's label. onCreate runs initWindowSettings first, which reads the intent, sets bar ranges
 * and registers the listener, and then loads stored or default values into the bars. The landscape
 * and portrait tabs swap which set of bars is visible, force that orientation and redraw the
 * preview from that set. clickSave writes all eight values back to the wallpaper bean, to the
 * lyric keys or to the window keys, matching the keys the loaders read.
 */
package com.velrimex.barrage.ui.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SizeUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.popup.EditTextPopup;

import java.util.Random;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

/**
 * 调整悬浮弹窗的宽度以及高度
 */
public class WindowSizeActivity extends AppCompatActivity implements DiscreteSeekBar.OnProgressChangeListener {

    /**
     * Help entry; hidden by initWindowSettings whenever a wallpaper config or lyric mode is
     * active.
     */
    @BindView(value = R.id.tv_help)
    AppCompatTextView tv_help;
    @BindView(value = R.id.tv_landscape)
    AppCompatTextView tv_landscape;
    @BindView(value = R.id.tv_portrait)
    AppCompatTextView tv_portrait;

    /**
     * Labels for the landscape set, rewritten as "label + value" by the update*Landscape methods
     * each time a bar moves.
     */
    @BindView(R.id.tv_top_landscape)
    AppCompatTextView tv_top_landscape;
    @BindView(R.id.tv_left_landscape)
    AppCompatTextView tv_left_landscape;
    @BindView(R.id.tv_width_landscape)
    AppCompatTextView tv_width_landscape;
    @BindView(R.id.tv_height_landscape)
    AppCompatTextView tv_height_landscape;

    /**
     * Labels for the portrait set, refreshed by the update*Portrait methods the same way.
     */
    @BindView(R.id.tv_top_portrait)
    AppCompatTextView tv_top_portrait;
    @BindView(R.id.tv_left_portrait)
    AppCompatTextView tv_left_portrait;
    @BindView(R.id.tv_width_portrait)
    AppCompatTextView tv_width_portrait;
    @BindView(R.id.tv_height_portrait)
    AppCompatTextView tv_height_portrait;

    /**
     * Preview rectangle; its ConstraintLayout params get topMargin, leftMargin, width and height
     * straight from the bar progress values, used as pixels.
     */
    @BindView(value = R.id.tv_window)
    AppCompatTextView tv_window;

    /**
     * Panel holding the bars; its height and left margin change with orientation in
     * applyLandscapeLayout and applyPortraitLayout.
     */
    @BindView(value = R.id.ll_settings)
    LinearLayout ll_settings;

    /**
     * Landscape bars; their ranges are set in initWindowSettings and their values go to the
     * landscape fields or keys on save.
     */
    @BindView(R.id.sb_top_landscape)
    DiscreteSeekBar sb_top_landscape;
    @BindView(R.id.sb_left_landscape)
    DiscreteSeekBar sb_left_landscape;
    @BindView(R.id.sb_width_landscape)
    DiscreteSeekBar sb_width_landscape;
    @BindView(R.id.sb_height_landscape)
    DiscreteSeekBar sb_height_landscape;

    /**
     * Portrait bars; same roles as the landscape set, read by applyPortraitLayout and saved into
     * the portrait fields or keys.
     */
    @BindView(R.id.sb_top_portrait)
    DiscreteSeekBar sb_top_portrait;
    @BindView(R.id.sb_left_portrait)
    DiscreteSeekBar sb_left_portrait;
    @BindView(R.id.sb_width_portrait)
    DiscreteSeekBar sb_width_portrait;
    @BindView(R.id.sb_height_portrait)
    DiscreteSeekBar sb_height_portrait;

    /**
     * 通过传递过来的配置信息，调节透明弹窗的大小。
     */
    private WallpaperBean wallpaperConfig;

    /**
     * 歌词模式
     * 0：透明弹窗模式
     * 1：歌词模式
     */
    private int lyricMode;


    /**
     * Leaves without saving; nothing from the bars is written back.
     */
    @OnClick(R.id.iv_close)
    public void clickClose() {
        finish();
    }

    /**
     * Shows a confirm dialog with a short FAQ about the small-window reply feature.
     */
    @OnClick(R.id.tv_help)
    public void clickHelp() {
        // Both listener arguments are null, and the dialog is drawn with the custom layout
        // popup_custom_confirm.
        new com.lxj.xpopup.XPopup.Builder(WindowSizeActivity.this)
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                //设置对话框的标题以及内容
                .asConfirm("常见问题",
                        "1.什么手机支持快捷小窗回复？" +
                                "\n  理论上安卓7.0及以上系统都可以支持，但由于国产系统的阉割以及定制，导致部分系统无法使用。" +
                                "\n\n2.我的手机支持小窗回复，但为什么没出现小窗？" +
                                "\n  a.前往手机设置，打开开发者选项，找到（启用可自由调整的窗口和强制将活动设为可调整大小）这两个选项并设置为打开，然后重启手机。" +
                                "\n  b.需要授予软件（允许后台弹出界面）权限，经测试miui系统需要，其他系统自测。",
                        "取消", "确定", null, null, true, R.layout.popup_custom_confirm)
                .show();
    }

    /**
     * Landscape tab: forces landscape and redraws the preview from the landscape bars, then
     * highlights this tab and shows only the landscape labels and bars.
     */
    @OnClick(R.id.tv_landscape)
    public void clickLandscape() {
        // Runs before the visibility swap; the preview geometry comes from bar progress, which
        // does not depend on whether a bar is shown.
        applyLandscapeLayout();
        tv_landscape.setBackgroundColor(ContextCompat.getColor(this, R.color.statusBarColor));
        tv_portrait.setBackground(null);
        tv_top_portrait.setVisibility(View.GONE);
        tv_left_portrait.setVisibility(View.GONE);
        tv_width_portrait.setVisibility(View.GONE);
        tv_height_portrait.setVisibility(View.GONE);
        sb_top_portrait.setVisibility(View.GONE);
        sb_left_portrait.setVisibility(View.GONE);
        sb_width_portrait.setVisibility(View.GONE);
        sb_height_portrait.setVisibility(View.GONE);
        tv_top_landscape.setVisibility(View.VISIBLE);
        tv_left_landscape.setVisibility(View.VISIBLE);
        tv_width_landscape.setVisibility(View.VISIBLE);
        tv_height_landscape.setVisibility(View.VISIBLE);
        sb_top_landscape.setVisibility(View.VISIBLE);
        sb_left_landscape.setVisibility(View.VISIBLE);
        sb_width_landscape.setVisibility(View.VISIBLE);
        sb_height_landscape.setVisibility(View.VISIBLE);
    }

    /**
     * Portrait tab: mirror of clickLandscape, with the visibility swap first and the layout change
     * last.
     */
    @OnClick(R.id.tv_portrait)
    public void clickPortrait() {
        tv_portrait.setBackgroundColor(ContextCompat.getColor(this, R.color.statusBarColor));
        tv_landscape.setBackground(null);
        tv_top_portrait.setVisibility(View.VISIBLE);
        tv_left_portrait.setVisibility(View.VISIBLE);
        tv_width_portrait.setVisibility(View.VISIBLE);
        tv_height_portrait.setVisibility(View.VISIBLE);
        sb_top_portrait.setVisibility(View.VISIBLE);
        sb_left_portrait.setVisibility(View.VISIBLE);
        sb_width_portrait.setVisibility(View.VISIBLE);
        sb_height_portrait.setVisibility(View.VISIBLE);
        tv_top_landscape.setVisibility(View.GONE);
        tv_left_landscape.setVisibility(View.GONE);
        tv_width_landscape.setVisibility(View.GONE);
        tv_height_landscape.setVisibility(View.GONE);
        sb_top_landscape.setVisibility(View.GONE);
        sb_left_landscape.setVisibility(View.GONE);
        sb_width_landscape.setVisibility(View.GONE);
        sb_height_landscape.setVisibility(View.GONE);

        // Redraws the preview from the portrait bars, so values changed on the other tab no longer
        // affect it.
        applyPortraitLayout();
    }

    /**
     * Saves the eight bar values to one of three targets, chosen in this order: wallpaper bean if
     * present, lyric keys if lyricMode is 1, otherwise the popup window keys.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @OnClick(R.id.bt_save)
    public void clickSave() {
        // Returns the screen to portrait before any dialog or finish, whichever tab was active.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Wallpaper path takes precedence over lyricMode, matching the precedence in
        // initWindowSettings.
        if (null != wallpaperConfig) {
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
            // Asks for a config name first; the suggested name ends in a random number from 0 to
            // 99999, for example "自定义配置4821".
            builder.autoOpenSoftInput(true).isViewMode(true)
                    .isRequestFocus(false)
                    .asCustom(new EditTextPopup(this, "保存配置", "配置名字", "自定义配置" + new Random().nextInt(100000), new EditTextPopup.TextInputListener() {
                        @Override
                        public void onTextEntered(String input) {
                            // An empty name only shows a toast; nothing is copied, posted or
                            // finished.
                            if (TextUtils.isEmpty(input)) {
                                ToastUtil.showShort("配置名字不能为空！");
                            } else {
                                //为对象各项参数赋值
                                wallpaperConfig.setLeft(sb_left_portrait.getProgress());
                                wallpaperConfig.setTop(sb_top_portrait.getProgress());
                                wallpaperConfig.setWidth(sb_width_portrait.getProgress());
                                wallpaperConfig.setHeight(sb_height_portrait.getProgress());

                                // Landscape values go to the separate landscape fields, so one
                                // bean carries both orientations.
                                wallpaperConfig.setLandscapeLeft(sb_left_landscape.getProgress());
                                wallpaperConfig.setLandscapeTop(sb_top_landscape.getProgress());
                                wallpaperConfig.setLandscapeWidth(sb_width_landscape.getProgress());
                                wallpaperConfig.setLandscapeHeight(sb_height_landscape.getProgress());

                                // Copies happen only after a non-empty name, so cancelling leaves
                                // the bean unchanged.
                                wallpaperConfig.setName(input);

                                // Hands the filled bean to EventBus subscribers as event code 140,
                                // then closes the screen.
                                EventBus.getDefault().post(new MsgEvent(140, wallpaperConfig));

                                finish();
                            }
                        }
                    })).show();
            // Returns so the activity stays open while the name dialog is showing; finish happens
            // inside onTextEntered instead.
            return;
        }
        //配置歌词
        if (1 == lyricMode) {
            // Each orientation is written as a flat JSON object with keys left, top, width and
            // height, the same keys the lyric loaders read back with getIntValue.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("left", sb_left_landscape.getProgress());
            jsonObject.put("top", sb_top_landscape.getProgress());
            jsonObject.put("width", sb_width_landscape.getProgress());
            jsonObject.put("height", sb_height_landscape.getProgress());

            // Stored under LANDSCAPE_LYRIC, the key loadLandscapeLyricConfig reads.
            MmkvStore.putString("LANDSCAPE_LYRIC", jsonObject.toJSONString());

            JSONObject portraitObject = new JSONObject();
            portraitObject.put("left", sb_left_portrait.getProgress());
            portraitObject.put("top", sb_top_portrait.getProgress());
            portraitObject.put("width", sb_width_portrait.getProgress());
            portraitObject.put("height", sb_height_portrait.getProgress());

            MmkvStore.putString("PORTRAIT_LYRIC", portraitObject.toJSONString());

            // Called after both lyric keys are written, so updateLyricLayout runs with the saved
            // values already in the store.
            ActionDispatcher.getInstance().updateLyricLayout();
        }
        //弹出弹窗
        else {
            // Default popup window path: same JSON shape, but under landscapeWindow and
            // portraitWindow, the keys the window loaders read.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("left", sb_left_landscape.getProgress());
            jsonObject.put("top", sb_top_landscape.getProgress());
            jsonObject.put("width", sb_width_landscape.getProgress());
            jsonObject.put("height", sb_height_landscape.getProgress());

            MmkvStore.putString("landscapeWindow", jsonObject.toJSONString());

            JSONObject portraitObject = new JSONObject();
            portraitObject.put("left", sb_left_portrait.getProgress());
            portraitObject.put("top", sb_top_portrait.getProgress());
            portraitObject.put("width", sb_width_portrait.getProgress());
            portraitObject.put("height", sb_height_portrait.getProgress());

            MmkvStore.putString("portraitWindow", portraitObject.toJSONString());
        }

        // Reached by the lyric and window paths only; the wallpaper path returned earlier.
        finish();
    }

    /**
     * Single callback for all eight bars; it dispatches on the view id and ignores fromUser, so
     * values set in code move the preview just like user drags.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // Each case updates one label and one field of tv_window's params; an id not listed here
        // is ignored.
        switch (seekBar.getId()) {
            case R.id.sb_top_landscape:
                updateTopMarginLandscape(value);
                break;
            case R.id.sb_left_landscape:
                updateLeftMarginLandscape(value);
                break;
            case R.id.sb_width_landscape:
                updateWindowWidthLandscape(value);
                break;
            case R.id.sb_height_landscape:
                updateWindowHeightLandscape(value);
                break;
            case R.id.sb_top_portrait:
                updateTopMarginPortrait(value);
                break;
            case R.id.sb_left_portrait:
                updateLeftMarginPortrait(value);
                break;
            case R.id.sb_width_portrait:
                updateWindowWidthPortrait(value);
                break;
            case R.id.sb_height_portrait:
                updateWindowHeightPortrait(value);
                break;
        }
    }

    /**
     * No action is needed when a drag starts or stops; all work happens per value change.
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    /**
     * Re-applies the layout for the new orientation: landscape uses the landscape bars and
     * portrait uses the portrait bars. Any other orientation value leaves the layout as it was.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitLayout();
        }
    }

    /**
     * Initialisation must run in this order: bind views, read intent and set bar ranges and
     * listener, then load values into the bars.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.white)
                .transparentStatusBar()
                .navigationBarColor(R.color.actionBarColor)
                .init();
        setContentView(R.layout.activity_window_size);
        ButterKnife.bind(this);

        // Always opens in portrait, matching the portrait tab's layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //初始化数据
        initWindowSettings();

        //初始化横屏的seekBar值
        if (0 == lyricMode) {
            // Lyric mode loads from the lyric keys; otherwise the landscape window loader uses the
            // wallpaper bean when present, else the stored window rect.
            loadLandscapeWindowConfig();
        } else {
            loadLandscapeLyricConfig();
        }
        //初始化竖屏的seekBar值
        if (0 == lyricMode) {
            loadPortraitWindowConfig();
        } else {
            loadPortraitLyricConfig();
        }
    }

    /**
     * Fills the landscape bars, preferring the intent's wallpaper bean over the stored
     * landscapeWindow JSON.
     */
    private void loadLandscapeWindowConfig() {
        if (null != wallpaperConfig) {
            sb_left_landscape.setProgress(wallpaperConfig.getLandscapeLeft());
            sb_top_landscape.setProgress(wallpaperConfig.getLandscapeTop());
            sb_width_landscape.setProgress(wallpaperConfig.getLandscapeWidth());
            sb_height_landscape.setProgress(wallpaperConfig.getLandscapeHeight());
        } else {
            // The default rect JSON is used when the key is absent; an empty result shows a toast
            // and leaves the bars at their current values.
            String content = MmkvStore.getString("landscapeWindow", BarrageHelper.defaultTopRectJson());
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showShort("未知错误！");
            } else {
                JSONObject jsonObject = JSON.parseObject(content);
                // getIntValue yields 0 for a missing key, so a stored object without "top" puts
                // that bar at 0.
                int top = jsonObject.getIntValue("top");
                int left = jsonObject.getIntValue("left");
                int width = jsonObject.getIntValue("width");
                int height = jsonObject.getIntValue("height");

                sb_left_landscape.setProgress(left);
                sb_top_landscape.setProgress(top);
                sb_width_landscape.setProgress(width);
                sb_height_landscape.setProgress(height);
            }
        }
    }

    /**
     * Loads the landscape lyric rect, defaulting to BarrageHelper.topBarRectJson; same
     * empty-string and missing-key handling as the window loader.
     */
    private void loadLandscapeLyricConfig() {
        String content = MmkvStore.getString("LANDSCAPE_LYRIC", BarrageHelper.topBarRectJson());
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showShort("未知错误！");
        } else {
            JSONObject jsonObject = JSON.parseObject(content);
            int top = jsonObject.getIntValue("top");
            int left = jsonObject.getIntValue("left");
            int width = jsonObject.getIntValue("width");
            int height = jsonObject.getIntValue("height");

            sb_left_landscape.setProgress(left);
            sb_top_landscape.setProgress(top);
            sb_width_landscape.setProgress(width);
            sb_height_landscape.setProgress(height);
        }
    }

    /**
     * Portrait lyric counterpart, defaulting to BarrageHelper.topBarNarrowRectJson.
     */
    private void loadPortraitLyricConfig() {
        String content = MmkvStore.getString("PORTRAIT_LYRIC", BarrageHelper.topBarNarrowRectJson());
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showShort("未知错误！");
        } else {
            JSONObject jsonObject = JSON.parseObject(content);
            int top = jsonObject.getIntValue("top");
            int left = jsonObject.getIntValue("left");
            int width = jsonObject.getIntValue("width");
            int height = jsonObject.getIntValue("height");

            sb_left_portrait.setProgress(left);
            sb_top_portrait.setProgress(top);
            sb_width_portrait.setProgress(width);
            sb_height_portrait.setProgress(height);
        }
    }

    /**
     * Portrait counterpart of loadLandscapeWindowConfig, using the bean's plain
     * left/top/width/height or the stored portraitWindow JSON with
     * BarrageHelper.defaultPopupRectJson as default.
     */
    private void loadPortraitWindowConfig() {
        if (null != wallpaperConfig) {
            sb_left_portrait.setProgress(wallpaperConfig.getLeft());
            sb_top_portrait.setProgress(wallpaperConfig.getTop());
            sb_width_portrait.setProgress(wallpaperConfig.getWidth());
            sb_height_portrait.setProgress(wallpaperConfig.getHeight());

        } else {
            String content = MmkvStore.getString("portraitWindow", BarrageHelper.defaultPopupRectJson());
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showShort("未知错误！");
            } else {
                JSONObject jsonObject = JSON.parseObject(content);
                int top = jsonObject.getIntValue("top");
                int left = jsonObject.getIntValue("left");
                int width = jsonObject.getIntValue("width");
                int height = jsonObject.getIntValue("height");

                sb_left_portrait.setProgress(left);
                sb_top_portrait.setProgress(top);
                sb_width_portrait.setProgress(width);
                sb_height_portrait.setProgress(height);
            }
        }
    }

    /**
     * Reads the intent and prepares the bars; it must run before the loaders, because they set
     * progress against the ranges and listener configured here.
     */
    private void initWindowSettings() {
        if (null != getIntent()) {
            String config = getIntent().getStringExtra("config");
            // A non-empty "config" extra becomes the WallpaperBean; an absent or empty extra
            // leaves wallpaperConfig null and selects the lyric or window path.
            if (!TextUtils.isEmpty(config)) {
                wallpaperConfig = JSON.parseObject(config, WallpaperBean.class);
            }

            String lrcConfig = getIntent().getStringExtra("lrcConfig");
            if (!TextUtils.isEmpty(lrcConfig)) {
                // Only the exact value "lrcConfig" turns on lyric mode; any other non-empty value
                // leaves lyricMode at 0.
                if ("lrcConfig".equals(lrcConfig)) {
                    lyricMode = 1;
                }
            }
        }

        // When both a bean and lyric mode are present, the wallpaper labels win here, as in
        // clickSave.
        if (null != wallpaperConfig) {
            tv_help.setVisibility(View.GONE);
            tv_window.setText("透明壁纸显示区域");
            tv_window.getPaint().setFakeBoldText(true);
            tv_window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tv_window.setTextSize(25);
            tv_window.setPadding(0, SizeUtils.dp2px(50), 0, 0);

        } else if (1 == lyricMode) {
            // Lyric mode only hides help and relabels the preview; it keeps the default text size
            // and padding.
            tv_help.setVisibility(View.GONE);
            tv_window.setText("歌词显示区域");
        }

        // Registering the listener before the loaders run lets loaded values flow through
        // onProgressChanged into labels and preview.
        sb_top_landscape.setOnProgressChangeListener(this);
        sb_left_landscape.setOnProgressChangeListener(this);
        sb_width_landscape.setOnProgressChangeListener(this);
        sb_height_landscape.setOnProgressChangeListener(this);
        sb_top_portrait.setOnProgressChangeListener(this);
        sb_left_portrait.setOnProgressChangeListener(this);
        sb_width_portrait.setOnProgressChangeListener(this);
        sb_height_portrait.setOnProgressChangeListener(this);

        // Landscape ranges swap the screen dimensions: top and height run up to screenWidth, left
        // and width up to screenHeight. With 1080 x 2340, landscape top runs 0..1080 and landscape
        // left 0..2340, while portrait left runs 0..1080 and portrait top 0..2340.
        sb_top_landscape.setMax(MyApp.screenWidth);
        sb_left_landscape.setMax(MyApp.screenHeight);
        sb_width_landscape.setMax(MyApp.screenHeight);
        sb_height_landscape.setMax(MyApp.screenWidth);
        sb_left_portrait.setMax(MyApp.screenWidth);
        sb_top_portrait.setMax(MyApp.screenHeight);
        sb_height_portrait.setMax(MyApp.screenHeight);
        sb_width_portrait.setMax(MyApp.screenWidth);
    }

    /**
     * Forces landscape, narrows the settings panel, then sets the preview from the four landscape
     * bar values.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyLandscapeLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The cast requires ll_settings to sit in a ConstraintLayout; another parent type would
        // throw ClassCastException.
        ConstraintLayout.LayoutParams linearParams = (ConstraintLayout.LayoutParams) ll_settings.getLayoutParams();
        // Half of screenWidth, e.g. 1080 / 2 = 540 px, leaving room beside the panel for the
        // preview; applyPortraitLayout restores WRAP_CONTENT and a 0 left margin.
        linearParams.height = MyApp.screenWidth / 2;
        linearParams.leftMargin = SizeUtils.dp2px(40);
        ll_settings.setLayoutParams(linearParams);

        // Copies all four landscape values at once, so the preview matches the landscape bars even
        // if the portrait bars last moved it.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        int top = sb_top_landscape.getProgress();
        int left = sb_left_landscape.getProgress();
        int width = sb_width_landscape.getProgress();
        int height = sb_height_landscape.getProgress();
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        layoutParams.width = width;
        layoutParams.height = height;
        tv_window.setLayoutParams(layoutParams);
    }

    /**
     * Changes only the preview height; setLayoutParams is called again so the new value takes
     * effect.
     */
    private void updateWindowHeightLandscape(int progress) {
        tv_height_landscape.setText("窗口高度：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.height = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateLeftMarginLandscape(int progress) {
        tv_left_landscape.setText("距离左边：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.leftMargin = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateTopMarginLandscape(int progress) {
        tv_top_landscape.setText("距离顶部：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.topMargin = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateWindowWidthLandscape(int progress) {
        tv_width_landscape.setText("窗口宽度：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.width = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    /**
     * Mirror of applyLandscapeLayout: forces portrait, restores the panel and sets the preview
     * from the portrait bars.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyPortraitLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ConstraintLayout.LayoutParams linearParams = (ConstraintLayout.LayoutParams) ll_settings.getLayoutParams();
        // Undoes the fixed height and 40 dp left margin from applyLandscapeLayout.
        linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        linearParams.leftMargin = 0;
        ll_settings.setLayoutParams(linearParams);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        int top = sb_top_portrait.getProgress();
        int left = sb_left_portrait.getProgress();
        int width = sb_width_portrait.getProgress();
        int height = sb_height_portrait.getProgress();
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        layoutParams.width = width;
        layoutParams.height = height;
        tv_window.setLayoutParams(layoutParams);
    }

    /**
     * The portrait updaters write the same tv_window params as the landscape ones, so the set
     * whose bar moved last decides what the preview shows.
     */
    private void updateWindowHeightPortrait(int progress) {
        tv_height_portrait.setText("窗口高度：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.height = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateLeftMarginPortrait(int progress) {
        tv_left_portrait.setText("距离左边：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.leftMargin = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateTopMarginPortrait(int progress) {
        tv_top_portrait.setText("距离顶部：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.topMargin = progress;
        tv_window.setLayoutParams(layoutParams);
    }

    private void updateWindowWidthPortrait(int progress) {
        tv_width_portrait.setText("窗口宽度：" + progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tv_window.getLayoutParams();
        layoutParams.width = progress;
        tv_window.setLayoutParams(layoutParams);
    }
}
