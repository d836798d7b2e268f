/*
 * Lets the user build a broadcast-triggered rule as a sentence of clickable spans, then saves it
 * to the rule database. A single RuleConfig holds all the state. Its event class and event extra
 * describe the trigger, and its action code and extra (usually a JSON string) describe what runs.
 * Each picker or popup callback writes into ruleConfig and then calls createSpans, which redraws
 * the whole sentence, so the text is never edited in place. Other screens report back through
 * EventBus, and addRule validates the rule and either shows the warning bar or inserts or updates
 * the rule and finishes.
 */
package com.velrimex.barrage.ui.activity;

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
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.BatteryExtra;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SoundSource;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.velrimex.barrage.view.popup.SeekBarPopup;
import com.velrimex.barrage.view.popup.TimePickerPopup;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import accessibility.ToastUtil;
import accessibility.BarrageHelper;

public class AddReceiverRuleActivity extends AppCompatActivity {
    /**
     * Picker labels for onEventClassSpanClick. getEventName maps a stored action back to
     * eventLabels[i] by position, so reordering one array without the other shows the wrong label
     * and saves the wrong trigger.
     */
    private final static String[] eventLabels=new String[]{"横竖屏切换","开屏事件","锁屏事件","解锁事件","连接充电器事件","移除充电器事件","低电量事件","电量改变事件"};

    // Broadcast actions, index-aligned with eventLabels
    private final static String[] eventClasses=new String[]{ Intent.ACTION_CONFIGURATION_CHANGED
            , Intent.ACTION_SCREEN_ON
            , Intent.ACTION_SCREEN_OFF
            , Intent.ACTION_USER_PRESENT
            , Intent.ACTION_POWER_CONNECTED
            , Intent.ACTION_POWER_DISCONNECTED
            ,Intent.ACTION_BATTERY_LOW
            ,Intent.ACTION_BATTERY_CHANGED};

    /**
     * The rule being edited. initRule creates it, and sticky event 122 can replace it wholesale,
     * so callbacks go through the field instead of keeping their own copy.
     */
    private RuleConfig ruleConfig;
    /**
     * Receives the sentence that SpanUtils builds, and addRule saves its plain text as the rule
     * content.
     */
    @BindView(R.id.tv_rule)
    NewWaveTextView tv_rule;
    /**
     * Warning bar. addRule shows it with a message in tv_warning, and most editing callbacks hide
     * it again. addRule also checks its visibility so it only sets an error while the bar is still
     * hidden.
     */
    @BindView(R.id.ll_warn)
    ConstraintLayout ll_warn;
    @BindView(R.id.tv_warning)
    AppCompatTextView tv_warning;

    @BindColor(R.color.colorPrimary)
    int colorPrimary;

    @BindColor(R.color.error_color)
    int errorColor;

    /**
     * Name drawn as the first span, kept in step with ruleConfig's phone name.
     */
    private String phoneName;
    /**
     * Shared builder for the attach-list pickers. initRule creates it after the first render.
     */
    private XPopup.Builder popupBuilder;

    // Builds the trigger part of the rule sentence, up to the action
    private SpanUtils createEventSpans(){
        // Each setClickSpan follows its own append, so the click applies only to that piece of
        // text.
        SpanUtils spanUtils= SpanUtils.with(tv_rule)
                .append("当 ")
                .append(phoneName).setClickSpan(colorPrimary, false, this::onNameSpanClick)
                .append(" 从系统状态监控获取到 ").append(getEventName()).setClickSpan(colorPrimary, false, this::onEventClassSpanClick);
                // Only two event classes add condition spans. Orientation change adds the screen
                // state, and battery changed adds the charging state and a level. Any other class,
                // or no class, goes straight to the closing text.
                if(!TextUtils.isEmpty(ruleConfig.getEventClass())){
                    switch (ruleConfig.getEventClass()){
                        case Intent.ACTION_CONFIGURATION_CHANGED:spanUtils.append(" 且处于 ").append(getScreenOrientationString()).setClickSpan(colorPrimary, false, this::onOrientationSpanClick);
                            break;
                        case Intent.ACTION_BATTERY_CHANGED:
                            // The level is read once and captured by the lambda, so the seek bar
                            // opens at the stored value, which is 100 when no extra has been set.
                            int level=getBatteryLevel();

                            spanUtils
                                    .append(" 且处于 ").append(getBatteryState()).setClickSpan(colorPrimary, false, this::onBatterySpanClick)
                                    .append(" 且电量为 ").append(level+"%").setClickSpan(colorPrimary, false, view -> onVolumeSpanClick(level,view));
                            break;

                    }
                }
                  // The closing text is always appended, so createSpans can attach the action part
                  // directly after it.
                  spanUtils.append(" 的时候，然后");
        return spanUtils;
    }

    /**
     * Appends an action part chosen by action code to the trigger part. Every branch ends with
     * create(), which applies the result to tv_rule. Codes without a branch, including 0 from
     * initRule, draw a placeholder that opens the action picker.
     */
    private void createSpans(){
        SpanUtils spanUtils=createEventSpans();
                  switch(ruleConfig.getAction()){
                      default:spanUtils.append(" ").append("干哈?").setClickSpan(colorPrimary, false, this::onDefaultSpanClick).create();
                          break;
                      case 9:
                          // Action 9 keeps a SoundBean as JSON in the extra. Every lambda below
                          // captures this parsed instance, and each handler serializes it back
                          // into the extra before it redraws.
                          SoundBean soundBean=JSON.parseObject(ruleConfig.getExtra(),SoundBean.class);
                          // When the end time is strictly after the start, for example 08:00 to
                          // 09:30, any warning that is showing is cleared. This removes the
                          // time-window warning from addRule once the user corrects the window.
                          if(soundBean.getEndHour()>soundBean.getStartHour()||(soundBean.getEndHour()==soundBean.getStartHour()&&soundBean.getEndMinute()>soundBean.getStartMinute())) {
                              if (ll_warn.getVisibility() != View.GONE) {
                                  tv_rule.setError(-1);
                                  ll_warn.setVisibility(View.GONE);
                              }
                          }
                          // timeFlag 0 draws the any-time phrase. Any other value draws the inside
                          // or outside phrase, where 1 means inside, followed by the start and end
                          // spans.
                          if(soundBean.getTimeFlag()==0){
                              spanUtils.append("在 ").append("任意时间").setClickSpan(colorPrimary, false, view -> onAnyTimeSpanClick(soundBean,view)).append(" 都以 ");
                          }else {
                              spanUtils.append("在 ").append(soundBean.getTimeFlag()==1?"处于 ":"不处于 ").setClickSpan(colorPrimary, false, view -> onTimeFlagSpanClick(soundBean,view))
                                      .append(startTimeString(soundBean)).setClickSpan(colorPrimary, false, view -> onStartTimeSpanClick(soundBean,view))
                                      .append(" 和 ")
                                      .append(endTimeString(soundBean)).setClickSpan(colorPrimary, false, view -> onEndTimeSpanClick(soundBean,view))
                                      .append(" 的时间段内，才以 ");
                          }

                          // delay is counted in 50 ms steps
                          spanUtils.append(getSoundChannelString(soundBean)).setClickSpan(colorPrimary, false, view -> onChannelSpanClick(soundBean,view))
                                  .append(" 声音通道，音量 ").append(getSoundVolume(soundBean)).setClickSpan(colorPrimary, false, view -> onVolumeModeSpanClick(soundBean,view))
                                  .append(" 的设置 ").append(soundBean.getDelay()<=1?"立即":"延迟"+soundBean.getDelay()*50/1000.0f+"秒").setClickSpan(colorPrimary, false, view -> onDelaySpanClick(soundBean,view))
                                  .append(" 再 ")
                                  .append("播放").setClickSpan(colorPrimary, false, this::onPlaySpanClick)
                                  .append(" ").append(soundBean.getName()).setClickSpan(colorPrimary, false, this::onSoundSelectClick).create();
                          break;
                      // The main wallpaper phrases reopen the action picker. Action 14 adds a
                      // second span that opens the detailed config screen.
                      case 13:spanUtils.append(" ").append("隐藏全局透明壁纸").setClickSpan(colorPrimary, false, this::onHideWallpaperClick).create();
                          break;
                      case 14:
                          spanUtils.append(" ").append("显示全局透明壁纸").setClickSpan(colorPrimary, false, this::onShowWallpaperClick)
                                  .append(" 采用 ").append("上一次配置").setClickSpan(colorPrimary, false, this::onUseLastConfigClick).create();
                          break;
                      // The second span hands the current extra to VibrateActivity. addRule
                      // refuses to save action 17 while that extra is empty.
                      case 17:
                          spanUtils.append(" ").append("发出震动").setClickSpan(colorPrimary, false, this::onVibrateSpanClick)
                                  .append(" 并采取 ").append("自定义震动配置").setClickSpan(colorPrimary, false, this::onCustomVibrateClick).create();
                          break;
              }
    }


    /**
     * Reads the charging flag from the event extra JSON. When the extra is empty or parses to
     * null, it falls back to charging at level 100.
     */
    private String getBatteryState(){
        String extra=ruleConfig.getEventExtra();
        BatteryExtra config=null;
        if(TextUtils.isEmpty(extra)){
            config=new BatteryExtra(100,true);
        }else{
            config= JSON.parseObject(extra,BatteryExtra.class);
            if(config==null){
                config=new BatteryExtra(100,true);
            }
        }
        return config.isCharge()?"充电状态":"未充电状态";
    }

    /**
     * Uses the same fallback as getBatteryState, and a parse exception also yields level 100.
     */
    private int getBatteryLevel(){
        BatteryExtra extra=null;
        try {
            extra= JSON.parseObject(ruleConfig.getEventExtra(),BatteryExtra.class);
            if(extra==null){
                extra=new BatteryExtra(100,true);
            }
        }catch (Exception e){
            extra=new BatteryExtra(100,true);
        }

        return extra.getValue();
    }


    /**
     * Linear search over eventClasses. An empty class and an unmatched class both show the same
     * placeholder label.
     */
    private String getEventName(){
        if(TextUtils.isEmpty(ruleConfig.getEventClass()))return "哪些事件";

        for(int i=0;i<eventClasses.length;i++){
            if(eventClasses[i].equals(ruleConfig.getEventClass())){
                return eventLabels[i];
            }
        }
        return "哪些事件";
    }

    /**
     * The event extra holds "1" for portrait, and any other value means landscape. Rendering fills
     * an empty extra with "1", so a rule saved without touching this span stores portrait.
     */
    private String getScreenOrientationString(){
        if(TextUtils.isEmpty(ruleConfig.getEventExtra())){
            ruleConfig.setEventExtra("1");
            return "竖屏状态";
        }else{
            if(ruleConfig.getEventExtra().equals("1")){
                return "竖屏状态";
            }else{
                return "横屏状态";
            }
        }
    }

    /**
     * Pads hour and minute to two digits, so hour 7 and minute 5 give 07:05. Values of 10 or more
     * are appended unchanged.
     */
    private String startTimeString(SoundBean soundBean){
        return (soundBean.getStartHour()<10?("0"+soundBean.getStartHour()):soundBean.getStartHour())+":"
                +(soundBean.getStartMinute()<10?("0"+soundBean.getStartMinute()):soundBean.getStartMinute());
    }

    private String endTimeString(SoundBean soundBean){
        return (soundBean.getEndHour()<10?("0"+soundBean.getEndHour()):soundBean.getEndHour())+":"
                +(soundBean.getEndMinute()<10?("0"+soundBean.getEndMinute()):soundBean.getEndMinute());
    }

    /**
     * Codes 1 to 3 have their own labels, and 0 or any other value falls to the default label. The
     * default label is index 0 of the channel picker, so the picker index can be stored directly
     * as the code.
     */
    private String getSoundChannelString(SoundBean soundBean){
       switch (soundBean.getChannel()){
           case 1:return "铃声";
           case 2:return "闹钟";
           case 3:return "通知";
           default:return "媒体";
       }
    }


    /**
     * Values other than 200 are shown as a percentage, so 75 becomes 75%.
     */
    private String getSoundVolume(SoundBean soundBean){
        // 200 means "follow the system volume"
        if(soundBean!=null&&soundBean.getVolume()==200){
            return "跟随系统";
        }
        return soundBean.getVolume()+"%";
    }

    /**
     * Starts a blank rule with action 0 and the default name, then renders it. onCreate registers
     * with EventBus after this, so a pending sticky 122 event replaces this blank rule.
     */
    private void initRule(){
        ruleConfig=new RuleConfig();
        ruleConfig.setAction(0);
        phoneName="朕";
        ruleConfig.setPhoneName(phoneName);
        createSpans();

        // Attach lists from this builder pop up at tv_rule and do not request focus.
        popupBuilder=new XPopup.Builder(this)
                .atView(tv_rule)
                .isRequestFocus(false);
    }

    /**
     * Bound only to the error-colored placeholder that addRule draws when no action is set.
     */
    private void onActionSpanClick(View v){
        selectAction();
    }
    private void onNameSpanClick(View v){
    showNameEditor();
    }

    /**
     * Picking a new trigger clears the event extra first. Its format depends on the class: an
     * orientation flag string for one class, battery JSON for the other.
     */
    private void onEventClassSpanClick(View v){
        popupBuilder.asAttachList(eventLabels, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                ruleConfig.setEventExtra(null);
                ruleConfig.setEventClass(eventClasses[index]);
                createSpans();
                if(ll_warn.getVisibility()!= View.GONE) {
                    tv_rule.setError(-1);
                    ll_warn.setVisibility(View.GONE);
                }

            }
        }).show();
    }

    /**
     * Index 0 stores charging and index 1 stores not charging. Any level already in the battery
     * JSON is kept.
     */
    private void onBatterySpanClick(View v){
        popupBuilder.asAttachList(new String[]{"充电状态","未充电状态"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                String extra=ruleConfig.getEventExtra();
                BatteryExtra config=null;
                if(TextUtils.isEmpty(extra)){
                   config=new BatteryExtra(100,true);
                }else{
                    config= JSON.parseObject(extra,BatteryExtra.class);
                    if(config==null){
                        config=new BatteryExtra(100,true);
                    }
                }
                config.setCharge(index==1?false:true);
                ruleConfig.setEventExtra(JSON.toJSONString(config));
                createSpans();
                if(ll_warn.getVisibility()!= View.GONE) {
                    tv_rule.setError(-1);
                    ll_warn.setVisibility(View.GONE);
                }
            }
        }).show();
    }


    /**
     * The chosen value replaces only the level in the battery JSON, and the charging flag is kept.
     */
    private void onVolumeSpanClick(int volume,View v){
        new XPopup.Builder(this).dismissOnTouchOutside(true).asCustom(new SeekBarPopup(this, "设置电量",volume, new SeekBarPopup.ProgressCallback() {
            @Override
            public void onProgressSelected(int volume) {
                String extra=ruleConfig.getEventExtra();
                BatteryExtra config=null;
                if(TextUtils.isEmpty(extra)){
                    config=new BatteryExtra(100,true);
                }else{
                    config= JSON.parseObject(extra,BatteryExtra.class);
                    if(config==null){
                        config=new BatteryExtra(100,true);
                    }
                }
                config.setValue(volume);
                ruleConfig.setEventExtra(JSON.toJSONString(config));
                createSpans();
                if(ll_warn.getVisibility()!= View.GONE) {
                    tv_rule.setError(-1);
                    ll_warn.setVisibility(View.GONE);
                }
            }
        })).show();
    }
    /**
     * Posts the current action code as event 107 and then opens the action picker. The play,
     * show-wallpaper and vibrate handlers do the same thing.
     */
    private void onHideWallpaperClick(View v){
        // sticky, so the action picker started next still receives it
        EventBus.getDefault().postSticky(new MsgEvent(107,ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Index 0 stores "1" and index 1 stores "2", the values that getScreenOrientationString reads.
     */
    private void onOrientationSpanClick(View v){
        popupBuilder.asAttachList(new String[]{"竖屏状态","横屏状态"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                   if(index==0){
                       ruleConfig.setEventExtra("1");
                   }else{
                       ruleConfig.setEventExtra("2");
                   }
                   createSpans();
            }
        }).show();
    }

    private void onDefaultSpanClick(View v){
       selectAction();
    }

    private void onShowWallpaperClick(View v){
        EventBus.getDefault().postSticky(new MsgEvent(107,ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Parses the action extra as a RuleConfig, falling back to the helper default when the extra
     * is empty or cannot be parsed. The config goes out as sticky event 150 after
     * AddDefineRuleActivity is started. A sticky event stays available to a subscriber that
     * registers later, so the new screen can still receive it.
     */
    private void onUseLastConfigClick(View v){
       RuleConfig config=null;
       if(!TextUtils.isEmpty(ruleConfig.getExtra())) {
           try {
               config = JSON.parseObject(ruleConfig.getExtra(), RuleConfig.class);
           } catch (Exception e) {
               config = null;
           }
       }

       if(config==null){
           config= BarrageHelper.defaultRuleConfig();
       }

        new StringBuilder().append("send ").append(JSON.toJSONString(config));
        startActivity(new Intent(this, AddDefineRuleActivity.class));
        EventBus.getDefault().postSticky(new MsgEvent(150,config));
    }

    /**
     * Stores the picker index as the channel code, because the list order matches
     * getSoundChannelString.
     */
    private void onChannelSpanClick(SoundBean soundBean,View v){
        popupBuilder.asAttachList(new String[]{"媒体", "铃声","闹钟","通知"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                new StringBuilder().append("onSelect ").append(index);
                soundBean.setChannel(index);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        }).show();
    }

    /**
     * Index 0 stores 200. Index 1 opens a seek bar that starts at 50 when the volume is 200 or
     * more, and at the current volume otherwise.
     */
    private void onVolumeModeSpanClick(SoundBean soundBean,View v){
        popupBuilder.asAttachList(new String[]{"跟随系统", "自定义音量"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                if(index==0){
                    soundBean.setVolume(200);
                    ruleConfig.setExtra(JSON.toJSONString(soundBean));
                    createSpans();
                }else{
                    new XPopup.Builder(AddReceiverRuleActivity.this).moveUpToKeyboard(false).isDestroyOnDismiss(true).dismissOnTouchOutside(true)
                            .asCustom(new SeekBarPopup(AddReceiverRuleActivity.this, "设置音量",soundBean.getVolume()>=200?50:soundBean.getVolume(), new SeekBarPopup.ProgressCallback() {
                                @Override
                                public void onProgressSelected(int volume) {
                                   soundBean.setVolume(volume);
                                   ruleConfig.setExtra(JSON.toJSONString(soundBean));
                                   createSpans();
                                }
                            })).show();
                }
            }
        }).show();
    }

    /**
     * Stores the seek bar value as is. createSpans shows it as delay*50/1000 seconds, so 30 reads
     * as 1.5 seconds, and 0 or 1 reads as immediate.
     */
    private void onDelaySpanClick(SoundBean soundBean,View v){
        new XPopup.Builder(this).moveUpToKeyboard(false).isDestroyOnDismiss(true).dismissOnTouchOutside(true).asCustom(new SeekBarPopup(this, "延迟播放",soundBean.getDelay(), new SeekBarPopup.ProgressCallback() {
            @Override
            public void onProgressSelected(int delay) {
                soundBean.setDelay(delay);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        })).show();
    }


    private void onPlaySpanClick(View v){
        EventBus.getDefault().postSticky(new MsgEvent(107,ruleConfig.getAction()));
        selectAction();
    }

    /**
     * The chosen sound comes back as event 132, which onMessageEvent handles.
     */
    private void onSoundSelectClick(View v){
        startActivity(new Intent(this, SelectSoundActivity.class));
    }

    /**
     * Uses the same list and logic as onTimeFlagSpanClick, and stores the index directly as
     * timeFlag.
     */
    private void onAnyTimeSpanClick(SoundBean soundBean,View v){
        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段","不处于时间段"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                soundBean.setTimeFlag(index);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        }).show();
    }
    private void onTimeFlagSpanClick(SoundBean soundBean,View v){
        popupBuilder.asAttachList(new String[]{"任意时间", "处于时间段","不处于时间段"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                soundBean.setTimeFlag(index);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        }).show();
    }

    /**
     * Opens at the stored start time and writes hour and minute together. The window is checked
     * when saving in addRule, and again in createSpans to clear the warning.
     */
    private void onStartTimeSpanClick(SoundBean soundBean,View v){
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnTouchOutside(true).offsetY(0).asCustom(new TimePickerPopup(this, soundBean.getStartHour(), soundBean.getStartMinute(), new TimePickerPopup.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(int hour, int minute) {
                soundBean.setStartHour(hour);
                soundBean.setStartMinute(minute);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        })).show();
    }


    /**
     * Mirrors onStartTimeSpanClick for the end fields.
     */
    private void onEndTimeSpanClick(SoundBean soundBean,View v){
        new XPopup.Builder(this).isDestroyOnDismiss(true).dismissOnTouchOutside(true).offsetY(0).asCustom(new TimePickerPopup(this, soundBean.getEndHour(), soundBean.getEndMinute(), new TimePickerPopup.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(int hour, int minute) {
                soundBean.setEndHour(hour);
                soundBean.setEndMinute(minute);
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
            }
        })).show();
    }

    private void onVibrateSpanClick(View v){
        EventBus.getDefault().postSticky(new MsgEvent(107,ruleConfig.getAction()));
        selectAction();
    }

    /**
     * Passes the current action extra under the "vibrate" key. That extra stays empty until
     * something sets it, such as event 151 through onExtraReceived.
     */
    private void onCustomVibrateClick(View v){
        Intent intent=new Intent(this,VibrateActivity.class);
        intent.putExtra("vibrate",ruleConfig.getExtra());
        startActivity(intent);
    }

    /**
     * Passes actionType 2 to the action picker. A chosen action arrives as event 106.
     */
    private void selectAction(){
        Intent intent=new Intent(this, SelectActionActivity.class);
        intent.putExtra("actionType",2);
        startActivity(intent);
    }

    /**
     * Empty input shows a toast and leaves the name unchanged.
     */
    private void showNameEditor(){
        new XPopup.Builder(this).autoOpenSoftInput(true).moveUpToKeyboard(true).autoFocusEditText(false).asCustom(new EditTextPopup(this, "修改名字",  "修改名字",phoneName, new EditTextPopup.TextInputListener() {
            @Override
            public void onTextEntered(String input) {
                if (TextUtils.isEmpty(input)) {
                    ToastUtil.showShort("修改不能为空！");
                } else {
                    phoneName = input;
                    ruleConfig.setPhoneName(phoneName);
                    createSpans();
                }
            }
        })).show();
    }

    /**
     * Runs its checks in order: trigger set first, then action-specific checks. Each failed check
     * shows the warning bar and returns early. While the bar is visible, another tap only returns,
     * without rewriting the message or error.
     */
    @OnClick(R.id.bt_add)
    public void addRule(){
        if(TextUtils.isEmpty(ruleConfig.getEventClass())){
            if(ll_warn.getVisibility()!= View.VISIBLE) {
                tv_rule.setError(1);
                tv_warning.setText("请先设置触发事件！");
                ll_warn.setVisibility(View.VISIBLE);
                createSpans();
            }
            return;
        }
        switch(ruleConfig.getAction()){
            case 0:if(ll_warn.getVisibility()!= View.VISIBLE) {
                // Index 6 is the low-battery action, and it selects a different error code for
                // tv_rule.
                if(!TextUtils.isEmpty(ruleConfig.getEventClass())&&ruleConfig.getEventClass().equals(eventClasses[6])){
                    tv_rule.setError(4);
                }else {
                    tv_rule.setError(2);
                }
                tv_warning.setText("请设置需要执行的动作！");
                ll_warn.setVisibility(View.VISIBLE);
                // Redraws the trigger part plus a placeholder in the error color bound to
                // onActionSpanClick, instead of calling createSpans.
                createEventSpans().append("干哈?").setClickSpan(errorColor, false, this::onActionSpanClick).create();
            }
                return;
            case 9:
                SoundBean bean=JSON.parseObject(ruleConfig.getExtra(),SoundBean.class);
                // Rejects windows where the end is not strictly after the start, including equal
                // times. For example, start 22:00 and end 06:00 fails because 6 < 22, so a window
                // that crosses midnight is refused.
                if(bean.getEndHour()<bean.getStartHour()||(bean.getEndHour()==bean.getStartHour()&&bean.getEndMinute()<=bean.getStartMinute())) {
                    if (ll_warn.getVisibility() != View.VISIBLE) {
                        if(!TextUtils.isEmpty(ruleConfig.getEventClass())&&ruleConfig.getEventClass().equals(eventClasses[6])){
                            tv_rule.setError(6);
                        }else {
                            tv_rule.setError(4);
                        }
                        tv_warning.setText("时间段的结束时间必须大于开始时间");
                        ll_warn.setVisibility(View.VISIBLE);
                        createSpans();
                    }
                    return;
                }
                break;
            case 17:
                // Action 17 is saved only with a non-empty extra.
                if(TextUtils.isEmpty(ruleConfig.getExtra())){
                    if(ll_warn.getVisibility()!= View.VISIBLE) {
                        tv_warning.setText("请先设置自定义震动配置");
                        ll_warn.setVisibility(View.VISIBLE);
                        createSpans();
                    }
                    return;
                }
                break;
        }
        // The saved content is the rendered sentence text, so it matches whatever createSpans last
        // drew. An id above zero is treated as an existing row and updated, and anything else is
        // inserted.
        ruleConfig.setRuleType(2);
        ruleConfig.setContent(tv_rule.getText().toString());
        ruleConfig.setActive(true);
        if(ruleConfig.getId()>0){
            MyApp.getDatabase().ruleDao().updateRule(ruleConfig);
        }else {
            MyApp.getDatabase().ruleDao().insertRule(ruleConfig);
        }
        ToastUtil.showShort("保存成功！");
        // Posts event 121 without a payload and not sticky, then finishes.
        EventBus.getDefault().post(new MsgEvent(121,null));
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.windowsSubColor)
                .statusBarColor(R.color.windowsColor)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_add_rule_receiver);
        // Binding must come before initRule, which draws into tv_rule and reads colorPrimary.
        ButterKnife.bind(this);
        initRule();
        // Registering last lets a pending sticky 122 event overwrite the blank rule from initRule.
        // onDestroy undoes this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        // Events 151 and 106 go to the helpers below. Event 132 reads the current extra as a
        // SoundBean, which action 9 seeds, and copies in the chosen sound's file path and its
        // content as the name.
        switch (event.getWhat()) {
            case 151:
                 onExtraReceived((String) event.getMsg());
                break;
            case 106:
               onActionReceived((ActionBean)event.getMsg());
               break;
            case 132:
                SoundBean soundBean=JSON.parseObject(ruleConfig.getExtra(),SoundBean.class);
                soundBean.setFilePath(((SoundSource)event.getMsg()).getFilePath());
                soundBean.setName(((SoundSource)event.getMsg()).getContent());
                ruleConfig.setExtra(JSON.toJSONString(soundBean));
                createSpans();
               break;
        }
    }

   @Override
    protected void onResume() {
        super.onResume();
        // For action 14, the extra is refreshed from the database on every resume, so returning
        // from the config screen picks up what getTopRuleForAction now returns. A null result
        // leaves the extra unchanged.
        if(ruleConfig!=null){
            if(ruleConfig.getAction()==14){
                RuleConfig config=MyApp.getDatabase().ruleDao().getTopRuleForAction();
                if(config!=null){
                    ruleConfig.setExtra(JSON.toJSONString(config));
                }

            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEvent(MsgEvent messageEvent) {
        switch(messageEvent.getWhat()){
            case 122:
                ruleConfig = (RuleConfig) messageEvent.getMsg();
                if(TextUtils.isEmpty(ruleConfig.getPhoneName())){
                    ruleConfig.setPhoneName("朕");
                }
                phoneName=ruleConfig.getPhoneName();
                createSpans();
                EventBus.getDefault().removeStickyEvent(messageEvent);
                break;
        }

    }

    /**
     * An empty string is ignored and leaves the extra as it is. Otherwise the warning bar is
     * hidden before the extra is stored.
     */
    private void onExtraReceived(String extra){
        if(TextUtils.isEmpty(extra))return;
        if(ll_warn.getVisibility()!=View.GONE) {
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
        }
        ruleConfig.setExtra(extra);
        createSpans();
    }

    /**
     * A non-null action always resets the extra, then seeds it. Action 9 gets the helper's default
     * sound JSON, and action 14 gets the database's top rule or the helper default. Other actions
     * keep a null extra.
     */
    private void onActionReceived(ActionBean actionBean){
        if(actionBean!=null) {
            tv_rule.setError(-1);
            ll_warn.setVisibility(View.GONE);
            ruleConfig.setAction(actionBean.getAction());
            ruleConfig.setExtra(null);
            switch(ruleConfig.getAction()){
                case 9:
                    SoundBean soundBean=BarrageHelper.defaultSoundBean();
                    ruleConfig.setExtra(JSON.toJSONString(soundBean));
                    break;
                case 14:
                    RuleConfig config=MyApp.getDatabase().ruleDao().getTopRuleForAction();
                    if(config==null){
                        config= BarrageHelper.defaultRuleConfig();
                    }
                    String str=JSON.toJSONString(config);
                    ruleConfig.setExtra(JSON.toJSONString(config));
                    break;
            }
           createSpans();
        }
    }
}
