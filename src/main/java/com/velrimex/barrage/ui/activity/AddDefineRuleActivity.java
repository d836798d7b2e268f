/*
 * Builds and runs a single wallpaper rule, held in `config`, and shows it as one sentence of
 * clickable spans in `tv_rule`. Each span opens a popup or picker (name, action type, image or
 * video source, alpha, volume, window configuration). Each choice writes into `config`, mostly
 * into its `eventExtra` JSON, which is a serialized WallpaperBean, and then calls
 * `createRuleSpans().create()` to redraw the sentence. Sticky EventBus events can replace the
 * whole config or start a media pick. Picks come back through `onActivityResult`, where images
 * pass through UCrop first and `handleMediaResult` stores the file path. `addRule` saves action-10
 * rules through the rule DAO and then either starts MyService with the config as JSON or, for
 * action 13, releases the wallpaper window.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.UriUtils;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.utils.MyService;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.velrimex.barrage.view.popup.SeekBarPopup;
import com.tencent.bugly.crashreport.CrashReport;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.WallpaperWindow;

/**
 * Activity behind the rule-editing screen; its fields are filled by the generated binding class
 * when `ButterKnife.bind` runs in `onCreate`.
 */
public class AddDefineRuleActivity extends AppCompatActivity {
    /**
     * Parallel to eventTypeActions: the position picked in the type popup is stored as the event
     * type and also indexes that array for the action. `getTypeLabel` reads this array by event
     * type, so both arrays must keep the same length and order.
     */
    private static final String[] eventTypeLabels = new String[]{"全局透明壁纸", "关闭全局透明壁纸"};
    /**
     * Action codes for each label position; addRule handles only these two values, plus 0, which
     * it treats as "not chosen".
     */
    private static final int[] eventTypeActions = new int[]{10, 13};
    @BindView(R.id.tv_warning)
    AppCompatTextView tv_warning;
    @BindView(R.id.bt_add)
    MaterialButton bt_add;
    @BindView(R.id.tv_rule)
    NewWaveTextView tv_rule;
    /**
     * Anchored at tv_rule and reused for the attach-list popups (type, source, volume); it is null
     * until initConfig has run.
     */
    private XPopup.Builder popupBuilder;
    @BindView(R.id.ll_warn)
    ConstraintLayout ll_warn;
    /**
     * Every popup callback mutates this object in place, while sticky events 122 and 150 replace
     * it outright.
     */
    private RuleConfig config;
    @BindColor(R.color.color_primary)
    int colorPrimary;
    @BindColor(R.color.error_color)
    int errorColor;
    /**
     * Mirrors `config.getPhoneName()` and supplies the first, clickable span of the sentence.
     */
    private String phoneName;

    /**
     * Must run after ButterKnife.bind, because it writes to bt_add and tv_rule and builds the
     * sentence from the bound colors.
     */
    private void initConfig() {
        bt_add.setText("立即执行");
        // Starts with action 0, which addRule rejects with a warning until a type is chosen.
        config = new RuleConfig();
        config.setAction(0);
        phoneName = "朕";
        config.setPhoneName("朕");
        // When an intent is present, the source path comes from the "filePath" extra and the video
        // flag from "isVideo" (default false), and the action is preset to 10. A missing path
        // leaves eventClass empty, which the sentence shows as the default picture.
        if (getIntent() != null) {
            config.setEventClass(getIntent().getStringExtra("filePath"));
            config.setAppFrom(getIntent().getBooleanExtra("isVideo", false));
            config.setAction(10);
            config.setEventType(0);
        }
        // SpanUtils only builds the spans; create() is what applies them to tv_rule, and every
        // change in this class ends with that call.
        createRuleSpans().create();
        popupBuilder = new XPopup.Builder(this)
                .atView(tv_rule)
                .hasShadowBg(false);
    }

    /**
     * Runs on the add button through the debounced listener set in the binding class.
     */
    @OnClick(R.id.bt_add)
    public void addRule() {
        // With no action chosen, the warning is shown only once. The visibility check stops
        // repeated taps from re-rendering it, and the method returns without saving or starting
        // anything.
        if (config.getAction() == 0) {
            if (ll_warn.getVisibility() != View.VISIBLE) {
                tv_rule.setError(1);
                tv_warning.setText("请先设置需要执行的动作！");
                ll_warn.setVisibility(View.VISIBLE);
                createRuleSpans().create();
            }
            return;
        }

        // Only action 10 is saved; action 13 skips straight to the switch below and is never
        // written to the database.
        if (config.getAction() == 10) {
            // The content saved is the rendered sentence text as it currently reads in tv_rule.
            config.setRuleType(3);
            config.setContent(tv_rule.getText().toString());
            config.setActive(true);
            // An id above 0 means the config came from storage, for example through sticky event
            // 122 or 150, so it is updated in place.
            if (config.getId() > 0) {
                MyApp.getDatabase().ruleDao().updateRule(config);
            } else {
                // For a new rule, the row returned by getTopRuleForAction is deleted before the
                // insert, so the new rule replaces it.
                RuleConfig _config = MyApp.getDatabase().ruleDao().getTopRuleForAction();
                if (_config != null) {
                    MyApp.getDatabase().ruleDao().deleteRule(_config);
                }
                MyApp.getDatabase().ruleDao().insertRule(config);
            }
            // Posted after the database write, so receivers see the stored rule.
            EventBus.getDefault().post(new MsgEvent(121, null));
        }
        switch (config.getAction()) {
            case 10:
                // Only a result of 1 leads to the membership check; any other result starts the
                // service straight away.
                int ret = WallpaperWindow.checkRuleFile(config);
                if (ret == 1) {
                    // The "vip" value is compared with the current time in milliseconds as an
                    // expiry time. A missing key reads as 0, which is always in the past, so the
                    // prompt is shown and the service is not started; confirming opens
                    // VipActivity.
                    if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                        //处理VIP层级权限
                        new XPopup
                                .Builder(this)
                                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                .hasShadowBg(false)
                                .maxWidth(0)
                                .hasBlurBg(false)
                                .asConfirm(
                                        "开通会员",
                                        "透明视频壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                                        "取消",
                                        "确定",
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                startActivity(new Intent(AddDefineRuleActivity.this, VipActivity.class));
                                            }
                                        },
                                        null,
                                        false,
                                        R.layout._xpopup_center_impl_confirm
                                )
                                .show();
                    } else {
                        // The config travels as a JSON string, so edits made to `config` after
                        // this call do not reach the service.
                        Intent service = new Intent(this, MyService.class);
                        service.putExtra("config", JSON.toJSONString(config));
                        startService(service);
                    }
                } else {
                    // Same start as the member branch above, used when checkRuleFile returns
                    // anything but 1.
                    Intent service = new Intent(this, MyService.class);
                    service.putExtra("config", JSON.toJSONString(config));
                    startService(service);
                }
                break;
            case 13:
                // Turning the wallpaper off only releases the shared window instance; no service
                // is started.
                WallpaperWindow.getInstance().release();
                break;
        }
    }

    /**
     * Handles three request codes. 1203 (image picked) leads to a crop, and UCrop.REQUEST_CROP
     * (crop done) then stores the image. 1204 (video picked) stores the video directly. Codes 1203
     * and 1204 must match the ones passed to Matisse in pickImage, pickVideo and onSourceClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("resultCode ").append(resultCode).append(" requestCode ").append(requestCode);
        if (resultCode == RESULT_OK) {
            // The cropped output is handed on with the video flag false, which completes the image
            // path.
            if (requestCode == UCrop.REQUEST_CROP) {//裁剪完成，接收处理图片
                handleMediaResult(UCrop.getOutput(data), false);
            } else if (requestCode == 1203) {//图片选择完成，接收裁剪图片
                // Only the first selection is used; the pickers allow one item anyway.
                List<Uri> selected = Matisse.obtainResult(data);
                if (selected != null && selected.size() > 0) {
                    // If no crop destination can be created, the uncropped image is used as it is
                    // instead of failing.
                    Uri destinationUri = BarrageHelper.createCropImageUri();
                    if (destinationUri == null) {
                        handleMediaResult(selected.get(0), false);
                        return;
                    }
                    // Free-style cropping lets the user resize the frame away from the preset
                    // ratio set below.
                    UCrop.Options options = new UCrop.Options();
                    options.setFreeStyleCropEnabled(true);//自由比例模式
                    options.setStatusBarColor(0xFF494D57);
                    options.setCropGridColor(0xFFE64A19);
                    options.setCropFrameColor(0xFFE64A19);
                    // The preset ratio is the screen's width to height, and the output is capped
                    // at 3000 pixels on each side.
                    UCrop.of(selected.get(0), destinationUri)
                            .useSourceImageAspectRatio()
                            .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                            .withMaxResultSize(3000, 3000)
                            .withOptions(options)
                            .start(this);
                }
            } else if (requestCode == 1204) { //视频选择完成，直接处理视频源
                // Videos skip cropping and go straight to handleMediaResult with the video flag
                // true.
                List<Uri> selected = Matisse.obtainResult(data);
                if (selected != null && selected.size() > 0) {
                    handleMediaResult(selected.get(0), true);
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // The crop error is reported to Bugly and its message shown; config is left unchanged.
            final Throwable cropError = UCrop.getError(data);
            CrashReport.postCatchedException(cropError);
            ToastUtil.showShort(cropError.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.font_color_black_3)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_add_define_rule);
        // Binding has to come before initConfig, which uses the bound views and colors.
        ButterKnife.bind(this);
        // Runs before the EventBus registration so that `config` and `popupBuilder` exist when
        // sticky events arrive.
        initConfig();
        // Registering delivers any pending sticky events immediately, which is why this comes last
        // in onCreate.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus drops this instance once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Each handled case removes its sticky event, so the event is not delivered again to a later
     * instance of this screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEvent(MsgEvent messageEvent) {
        switch (messageEvent.getWhat()) {
            case 122:
            case 150:
                // The message object must be a RuleConfig. It replaces config entirely, including
                // its id, so a later addRule updates that row instead of inserting a new one.
                config = (RuleConfig) messageEvent.getMsg();
                phoneName = config.getPhoneName();
                // An empty stored name falls back to the same default as initConfig.
                if (TextUtils.isEmpty(phoneName)) {
                    phoneName = "朕";
                    config.setPhoneName(phoneName);
                }
                createRuleSpans().create();
                EventBus.getDefault().removeStickyEvent(messageEvent);
                break;
            // 142 and 141 both preset action 10 with type 0, so the source spans appear, then open
            // the video or image picker directly.
            case 142:
                config.setEventType(0);
                config.setAction(10);
                createRuleSpans().create();
                pickVideo();
                // The event is removed after the picker is launched; the result comes back later
                // through onActivityResult.
                EventBus.getDefault().removeStickyEvent(messageEvent);
                break;
            case 141:
                config.setEventType(0);
                config.setAction(10);
                createRuleSpans().create();
                pickImage();
                EventBus.getDefault().removeStickyEvent(messageEvent);
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent messageEvent) {
        //收到配置选择事件后刷新配置
        switch (messageEvent.getWhat()) {
            // A non-null payload is serialized as a whole into eventExtra, replacing any earlier
            // alpha, volume or name values there.
            case 140:
                if (messageEvent.getMsg() != null) {
                    config.setEventExtra(JSON.toJSONString(messageEvent.getMsg()));
                    createRuleSpans().create();
                }
                break;
        }
    }

    /**
     * Returns 30 when eventExtra is empty, when it cannot be parsed or when the stored alpha is 0.
     * For example, {"alpha":0} gives 30 and {"alpha":55} gives 55.
     */
    private int getAlpha() {
        int alpha = 30;
        if (TextUtils.isEmpty(config.getEventExtra())) {
            return alpha;
        }
        WallpaperBean bean = JSON.parseObject(config.getEventExtra(), WallpaperBean.class);
        if (bean != null) {
            if (bean.getAlpha() != 0) {
                alpha = bean.getAlpha();
            }
        }
        return alpha;
    }

    /**
     * The name and type spans are always present. Source, alpha and configuration spans appear
     * only for action 10, and the volume span only when the source is a video. Every call site
     * must call create() on the result.
     */
    private SpanUtils createRuleSpans() {
        SpanUtils utils = SpanUtils
                .with(tv_rule)
                .append(phoneName)
                .setClickSpan(colorPrimary, false, this::onRenameClick)
                .append(" 要设置 ")
                .append(getTypeLabel())
                .setClickSpan(colorPrimary, false, this::onTypeClick);

        if (config.getAction() == 10) {
            String sourceText;
            // With no source path, the video flag is also forced off, which hides the volume span
            // and makes the rule use a picture.
            if (TextUtils.isEmpty(config.getEventClass())) {
                sourceText = "默认图片";
                if (config.isAppFrom()) {
                    config.setAppFrom(false);
                }
            } else {
                // Only the "http" prefix decides network versus local, and the video flag picks
                // the word. For example, a local path with the flag set reads as a local video.
                if (config.getEventClass().startsWith("http")) {
                    if (config.isAppFrom()) {
                        sourceText = "网络视频";
                    } else {
                        sourceText = "网络图片";
                    }
                } else {
                    if (config.isAppFrom()) {
                        sourceText = "本地视频";
                    } else {
                        sourceText = "本地图片";
                    }
                }
            }
            // Each clickable value is added with append and then marked with setClickSpan, which
            // applies to the span just appended.
            utils.append(" 采用 ")
                    .append(sourceText)
                    .setClickSpan(colorPrimary, false, this::onSourceClick)
                    .append(" 透明度为 ")
                    .append(getAlpha() + "%")
                    .setClickSpan(colorPrimary, false, this::onAlphaClick);
            // The volume span is shown only for video sources.
            if (config.isAppFrom()) {
                utils.append(" 声音音量为 ")
                        .append(getVolumeLabel())
                        .setClickSpan(colorPrimary, false, this::onVolumeClick);
            }
            // The configuration name comes from eventExtra through getConfigName.
            utils.append(" 并且采用 ")
                    .append(getConfigName())
                    .setClickSpan(colorPrimary, false, this::onSizeClick);
        }
        return utils;
    }

    private void onRenameClick(View view) {
        //弹出修改名字对话框
        showRenameDialog();
    }

    /**
     * The chosen position becomes both the event type and, through eventTypeActions, the action.
     * The sentence is redrawn before the warning is hidden.
     */
    private void onTypeClick(View view) {
        popupBuilder.asAttachList(eventTypeLabels, null, new OnSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                config.setEventType(position);
                config.setAction(eventTypeActions[position]);
                createRuleSpans().create();
                //更改动作后清除警告
                if (ll_warn.getVisibility() != View.GONE) {
                    // An argument of -1 undoes the setError(1) applied in addRule when no action
                    // was chosen.
                    tv_rule.setError(-1);
                    ll_warn.setVisibility(View.GONE);
                }
            }
        }).show();
    }

    /**
     * Both choices are gated by the same membership expiry check as addRule. The video choice uses
     * request code 1204 and the image choice 1203, the same codes used by pickVideo and pickImage.
     */
    private void onSourceClick(View view) {
        popupBuilder.asAttachList(new String[]{"选择图片", "选择视频"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                // Grid cell size for the picker, read from a dimension resource.
                int maxWidth = getResources().getDimensionPixelSize(R.dimen.space_80_0);
                // Position 1 is the video item of the two-item list.
                if (position == 1) {
                    //判断会员权限后选择视频
                    if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                        //处理VIP层级权限
                        new XPopup
                                .Builder(AddDefineRuleActivity.this)
                                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                .hasShadowBg(false)
                                .maxWidth(0)
                                .hasBlurBg(false)
                                .asConfirm(
                                        "开通会员",
                                        "自定义透明壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                                        "取消",
                                        "确定",
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                startActivity(new Intent(AddDefineRuleActivity.this, VipActivity.class));
                                            }
                                        },
                                        null,
                                        false,
                                        R.layout._xpopup_center_impl_confirm
                                )
                                .show();
                        return;
                    }
                    // Picks exactly one video; the result returns with code 1204.
                    Matisse
                            .from(AddDefineRuleActivity.this)
                            .choose(MimeType.ofVideo())
                            .countable(true)
                            .maxSelectable(1)
                            .gridExpectedSize(maxWidth)
                            .restrictOrientation(-1)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .showSingleMediaType(true)
                            .forResult(1204);
                } else {
                    //判断会员权限后选择图片
                    if (MmkvStore.getLong("vip", 0L) < System.currentTimeMillis()) {
                        //处理VIP层级权限
                        new XPopup
                                .Builder(AddDefineRuleActivity.this)
                                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                .hasShadowBg(false)
                                .maxWidth(0)
                                .hasBlurBg(false)
                                .asConfirm(
                                        "开通会员",
                                        "自定义透明壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                                        "取消",
                                        "确定",
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                startActivity(new Intent(AddDefineRuleActivity.this, VipActivity.class));
                                            }
                                        },
                                        null,
                                        false,
                                        R.layout._xpopup_center_impl_confirm
                                )
                                .show();
                        return;
                    }
                    // Picks exactly one image; the result returns with code 1203, which starts the
                    // crop step.
                    Matisse
                            .from(AddDefineRuleActivity.this)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .maxSelectable(1)
                            .gridExpectedSize(maxWidth)
                            .restrictOrientation(-1)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .showSingleMediaType(true)
                            .forResult(1203);
                }
            }
        }).show();

    }

    /**
     * The slider starts at the current getAlpha value, and 90 is passed as the extra SeekBarPopup
     * argument. The chosen value is written into the WallpaperBean stored in eventExtra.
     */
    private void onAlphaClick(View view) {
        new XPopup.Builder(this)
                .hasStatusBar(true)
                .asCustom(new SeekBarPopup(this, "透明度", getAlpha(), 90, new SeekBarPopup.ProgressCallback() {
                    @Override
                    public void onProgressSelected(int progress) {
                        //设置透明度
                        String eventExtra = config.getEventExtra();
                        WallpaperBean bean;
                        // An empty or unparsable eventExtra starts from the default bean, so its
                        // other fields take default values.
                        if (TextUtils.isEmpty(eventExtra)) {
                            bean = BarrageHelper.defaultWallpaperBean();
                        } else {
                            bean = JSON.parseObject(eventExtra, WallpaperBean.class);
                            if (bean == null) {
                                bean = BarrageHelper.defaultWallpaperBean();
                            }
                        }
                        // The whole bean is serialized back, so the other fields already stored in
                        // eventExtra are kept.
                        bean.setAlpha(progress);
                        config.setEventExtra(JSON.toJSONString(bean));
                        createRuleSpans().create();
                    }
                })).show();
    }

    /**
     * A volume of 0, an empty extra or an unparsable extra reads as mute, and -1 reads as
     * following the system. Any other value is shown as a percentage, for example 40 gives "40%".
     */
    private CharSequence getVolumeLabel() {
        String eventExtra = config.getEventExtra();
        if (TextUtils.isEmpty(eventExtra)) {
            return "静音";
        }
        WallpaperBean bean = JSON.parseObject(eventExtra, WallpaperBean.class);
        if (bean == null || bean.getVolume() == 0) {
            return "静音";
        }
        if (bean.getVolume() == -1) {
            return "跟随系统";
        }
        return bean.getVolume() + "%";
    }

    /**
     * An empty extra reads as the default full-screen configuration, and a parsed bean with no
     * name reads as a custom configuration.
     */
    private CharSequence getConfigName() {
        String eventExtra = config.getEventExtra();
        if (TextUtils.isEmpty(eventExtra)) {
            return "默认全屏配置";
        }
        WallpaperBean bean = JSON.parseObject(eventExtra, WallpaperBean.class);
        if (bean == null || TextUtils.isEmpty(bean.getName())) {
            return "自定义配置";
        }
        return bean.getName();
    }


    /**
     * Mute stores volume 0 and follow-system stores -1, the same values getVolumeLabel decodes.
     * The custom choice opens a slider instead.
     */
    private void onVolumeClick(View view) {
        popupBuilder.asAttachList(
                new String[]{"静音", "跟随系统", "自定义音量"}, null, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        String eventExtra = config.getEventExtra();
                        // The bean falls back to the default whenever parsing yields null.
                        WallpaperBean bean = JSON.parseObject(eventExtra, WallpaperBean.class);
                        if (bean == null) {
                            bean = BarrageHelper.defaultWallpaperBean();
                        }
                        switch (position) {
                            case 0:
                                //设置静音
                                bean.setVolume(0);
                                config.setEventExtra(JSON.toJSONString(bean));
                                createRuleSpans().create();
                                break;
                            case 1:
                                //设置跟随系统
                                bean.setVolume(-1);
                                config.setEventExtra(JSON.toJSONString(bean));
                                createRuleSpans().create();
                                break;
                            case 2:
                                //设置自定义音量
                                new XPopup.Builder(AddDefineRuleActivity.this)
                                        .isViewMode(false)
                                        .enableDrag(true)
                                        .hasStatusBar(true)
                                        .asCustom(new SeekBarPopup(AddDefineRuleActivity.this, "设置音量", 50, new SeekBarPopup.ProgressCallback() {
                                            // The slider always opens at 50, not at the current
                                            // volume. Its callback parses eventExtra again, so
                                            // edits made while it was open are kept.
                                            @Override
                                            public void onProgressSelected(int progress) {
                                                //设置音量
                                                String eventExtra = config.getEventExtra();
                                                // Parsed again because the bean read when the list
                                                // item was picked is not used on this path.
                                                WallpaperBean bean = JSON.parseObject(eventExtra, WallpaperBean.class);
                                                if (bean == null) {
                                                    bean = BarrageHelper.defaultWallpaperBean();
                                                }
                                                bean.setVolume(progress);
                                                config.setEventExtra(JSON.toJSONString(bean));
                                                createRuleSpans().create();
                                            }
                                        }))
                                        .show();
                                break;
                        }

                    }
                }
        ).show();
    }

    /**
     * Only a JSON copy of the bean, or of the default bean, is sent to WindowSizeActivity. This
     * method itself never changes config.
     */
    private void onSizeClick(View view) {
        //跳转到窗口尺寸配置页面
        String eventExtra = config.getEventExtra();
        WallpaperBean bean;
        if (TextUtils.isEmpty(eventExtra)) {
            bean = BarrageHelper.defaultWallpaperBean();
        } else {
            bean = JSON.parseObject(eventExtra, WallpaperBean.class);
            if (bean == null) {
                bean = BarrageHelper.defaultWallpaperBean();
            }
        }
        // The bean is passed under the "config" extra, the same key used for the service intent.
        Intent activity = new Intent(this, WindowSizeActivity.class);
        activity.putExtra("config", JSON.toJSONString(bean));
        startActivity(activity);
    }

    /**
     * Opens a text input prefilled with the current name.
     */
    private void showRenameDialog() {
        new XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .isViewMode(true)
                .isRequestFocus(false)
                .asCustom(new EditTextPopup(this, "修改名字", "修改名字", phoneName, new EditTextPopup.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // Empty input is rejected with a toast and the old name is kept.
                        if (TextUtils.isEmpty(text)) {
                            ToastUtil.showShort("修改不能为空！");
                            return;
                        }
                        // Both the field and config are updated, so the sentence and the saved
                        // rule agree.
                        phoneName = text;
                        config.setPhoneName(phoneName);
                        createRuleSpans().create();
                    }
                })).show();
    }


    /**
     * 挑选一张图片
     */
    private void pickImage() {
        // Same single-image pick as in onSourceClick, but without the membership check; it is
        // reached through sticky event 141.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.space_80_0);
        Matisse
                .from(AddDefineRuleActivity.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(maxWidth)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(1203);
    }

    /**
     * 挑选一个视频
     */
    private void pickVideo() {
        // Same single-video pick as in onSourceClick, but without the membership check; it is
        // reached through sticky event 142.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.space_80_0);
        Matisse
                .from(AddDefineRuleActivity.this)
                .choose(MimeType.ofVideo())
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(maxWidth)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(1204);
    }

    /**
     * 处理所得的媒体数据
     *
     * @param mediaResult 视频或者图片的Uri对象
     * @param appFrom     是否为视频
     */
    private void handleMediaResult(Uri mediaResult, boolean appFrom) {
        // A null Uri, or one that UriUtils cannot turn into a File, ends with a toast and leaves
        // config unchanged.
        if (mediaResult == null) {
            ToastUtil.showShort("所选图片或者视频为空");
            return;
        }
        File file = UriUtils.uri2File(mediaResult);
        if (file == null) {
            ToastUtil.showShort("所选图片或者视频文件为空");
            return;
        }
        // The video flag and the absolute path are set together. createRuleSpans then shows a
        // local image or video, because the path does not start with "http".
        config.setAppFrom(appFrom);
        config.setEventClass(file.getAbsolutePath());
        createRuleSpans().create();
    }

    /**
     * Action 0 gets a fixed placeholder label. Otherwise the event type indexes eventTypeLabels,
     * and it is expected to be 0 or 1, as set by initConfig, the sticky events or the type popup.
     */
    private String getTypeLabel() {
        if (config.getAction() == 0) {
            return "啥子东西嘛";
        }
        return eventTypeLabels[config.getEventType()];
    }
}
