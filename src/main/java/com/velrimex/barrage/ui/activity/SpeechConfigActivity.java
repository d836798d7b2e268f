/*
 * Edits a text-to-speech configuration: speed and intonation sliders, sample rate, voice, and
 * which text is read, including custom text typed into a popup. The config arrives as a sticky
 * EventBus event with code 133; a sticky event posted earlier is delivered when onCreate
 * registers, after bindListeners, so updateViews' widget changes also pass through
 * onCheckedChanged. Every slider and radio change writes straight into the shared config field;
 * saving posts it as event 134 and closes the screen. Back asks whether to save, because only that
 * 134 event hands the edited config to subscribers.
 */
package com.velrimex.barrage.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.SpeechConfig;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.tencent.bugly.crashreport.CrashReport;

import com.lxj.xpopup.XPopup;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import accessibility.ToastUtil;
import accessibility.BarrageHelper;

public class SpeechConfigActivity extends AppCompatActivity implements DiscreteSeekBar.OnProgressChangeListener, RadioGroup.OnCheckedChangeListener
{

    /**
     * Null until the 133 event arrives; onCheckedChanged fills it with the default if a radio
     * change fires first.
     */
    private SpeechConfig config;

    @BindView(R.id.bt_select)
    MaterialButton bt_select;
    @BindView(R.id.tv_speed)
    AppCompatTextView tv_speed;
    @BindView(R.id.tv_intonation)
    AppCompatTextView tv_intonation;
    @BindView(R.id.sb_speed)
    DiscreteSeekBar sb_speed;
    @BindView(R.id.sb_intonation)
    DiscreteSeekBar sb_intonation;
    @BindView(R.id.rg_audio)
    RadioGroup rg_audio;
    @BindView(R.id.rg_voicer)
    RadioGroup rg_voicer;
    @BindView(R.id.rg_content)
    RadioGroup rg_content;
    @BindView(R.id.rb_define)
    RadioButton rb_define;

    private void bindListeners()
    {
        sb_speed.setOnProgressChangeListener(this);
        sb_intonation.setOnProgressChangeListener(this);
        rg_audio.setOnCheckedChangeListener(this);
        rg_voicer.setOnCheckedChangeListener(this);
        rg_content.setOnCheckedChangeListener(this);
        rb_define.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCustomContentDialog();
            }
        });
    }

    /**
     * Pushes config into the widgets: rate 0 selects 16k and any other value 8k; content type 1
     * selects title, 2 content, 3 the custom button only when custom text exists, and anything
     * else title plus content.
     */
    private void updateViews(){
        sb_intonation.setProgress(config.getIntonation());
        sb_speed.setProgress(config.getSpeed());
        if(config.getRate() == 0){
            rg_audio.check(R.id.rb_16k);
        }else{
            rg_audio.check(R.id.rb_8k);
        }
        switch (config.getContentType()){
            case 1: rg_content.check(R.id.rb_title); break;
            case 2: rg_content.check(R.id.rb_content); break;
            case 3:
                // Type 3 with no text falls back to the title-and-content button; when that
                // changes the checked button, onCheckedChanged sets contentType to 0.
                if(TextUtils.isEmpty(config.getContent())){
                    rg_content.check(R.id.rb_title_content);
                }else{
                    rg_content.check(R.id.rb_define);
                    rb_define.setText("自定义：" + config.getContent());
                }

                break;
            default: rg_content.check(R.id.rb_title_content);
        }
        try {
            // Finds the voicer button whose tag equals config's voicer and returns at once,
            // skipping the default below; a child that is not a RadioButton or has a null tag
            // throws, is reported, and falls through to the default.
            for (int i = 0; i < rg_voicer.getChildCount(); i++) {
                final RadioButton radioButton = (RadioButton) rg_voicer.getChildAt(i);
                final Object tag = radioButton.getTag();
                if (tag.equals(config.getVoicer())) {
                    radioButton.setChecked(true);
                    return;
                }
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e.getCause());
        }
        // Reached when no tag matched or the loop threw, so an unknown voicer selects rb_xiaoyan.
        rg_voicer.check(R.id.rb_xiaoyan);
    }

    private void showCustomContentDialog()
    {
        new XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .isViewMode(true)
                .isRequestFocus(false)
                .asCustom(new EditTextPopup(this, "自定义", "请输入内容", config.getContent(), new EditTextPopup.TextInputListener()
                {
                    @Override
                    public void onTextEntered(String text)
                    {
                        // Empty input resets contentType to 0, title plus content; non-empty input
                        // sets type 3, stores the text and shows it on the custom button.
                        if (TextUtils.isEmpty(text))
                        {
                            ToastUtil.showShort("自定义内容不能为空！");
                            config.setContentType(0);
                        }
                        else
                        {
                            config.setContentType(3);
                            config.setContent(text);
                            rb_define.setText("自定义："+text);
                        }
                    }
                }))
                .show();
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar)
    {

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser)
    {
        // Both sliders share this listener and are told apart by view id; each change writes into
        // config and refreshes its label.
        switch (discreteSeekBar.getId())
        {
            case R.id.sb_speed:
                config.setSpeed(value);
                tv_speed.setText("播放速度：" + value);
                break;
            case R.id.sb_intonation:
                config.setIntonation(value);
                tv_intonation.setText("播放语调：" + value);
                break;
            default:
                break;

        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar)
    {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // RadioGroup listeners can fire before the sticky event has set config, so a default is
        // created here rather than writing into a null config.
        if(config == null){
            config = BarrageHelper.defaultSpeechConfig();
        }
        switch (group.getId()){
            case R.id.rg_audio:
                switch (checkedId){
                    case R.id.rb_16k: config.setRate(0); break;
                    case R.id.rb_8k: config.setRate(1); break;
                }
                break;
            case R.id.rg_content:
                switch (checkedId){
                    case R.id.rb_title_content: config.setContentType(0); break;
                    case R.id.rb_title: config.setContentType(1); break;
                    case R.id.rb_content: config.setContentType(2); break;
                    case R.id.rb_define: config.setContentType(3); break;
                }
                break;
            case R.id.rg_voicer:
                // Voicer buttons carry their voicer name as a String tag, stored as-is; these same
                // tags are what updateViews matches against.
                final View viewById = group.findViewById(checkedId);
                final String tag = (String) viewById.getTag();
                config.setVoicer(tag);
                break;
            default: break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_speech_config);
        ButterKnife.bind(this);
        // Listeners are bound before registering because a sticky 133 event can be delivered
        // during register(), and updateViews' checks then go through the listeners.
        bindListeners();
        EventBus.getDefault().register(this);
    }

    /**
     * 注销事件注册。
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the register in onCreate; without it the bus would keep a reference to the
        // finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 监听后退键按下事件
     *
     * @param keyCode 按键代码
     * @param event   按键事件
     * @return 按键事件是否被消耗
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back never closes directly: the dialog's confirm button, labelled save, runs
        // selectAction, and its cancel button, labelled don't save, finishes without posting;
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            new XPopup.Builder(SpeechConfigActivity.this)
                    .isDestroyOnDismiss(true)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .hasShadowBg(false)
                    .maxWidth(0)
                    .asConfirm("配置保存", "确定退出该设置页面并且不保存您刚才所更改的设置吗？", "不保存", "保存", new com.lxj.xpopup.interfaces.OnConfirmListener(){
                        @Override
                        public void onConfirm()
                        {
                            selectAction();
                        }
                    }, new com.lxj.xpopup.interfaces.OnCancelListener(){
                        @Override
                        public void onCancel()
                        {
                            SpeechConfigActivity.this.finish();
                        }
                    }, false, R.layout.popup_custom_confirm).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event)
    {
        // Only code 133 is handled; a null message loads the default config, and the sticky event
        // is removed afterwards so a later registration does not receive it again.
        if(event.getWhat() == 133)
        {
            if(event.getMsg() == null){
                config = BarrageHelper.defaultSpeechConfig();
            }else{
                config = (SpeechConfig) event.getMsg();
            }
            updateViews();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @OnClick(R.id.bt_select)
    public void selectAction()
    {
        // Refuses to save custom mode without text and keeps the screen open.
        if(config.getContentType() == 3 && TextUtils.isEmpty(config.getContent())){
            ToastUtil.showLong("自定义内容必须设置内容，不能为空！");
            return;
        }
        JSON.toJSONString(config);
        // Posts the config under code 134 for subscribers, then closes the screen.
        EventBus.getDefault().post(new MsgEvent(134, config));
        finish();
    }
}
