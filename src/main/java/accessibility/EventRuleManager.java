/*
 * Runs user-defined event rules: each incoming broadcast Intent is matched against stored rules
 * whose event class equals the intent action, and each match runs an action such as playing a
 * sound, removing or starting the wallpaper overlay, or vibrating. A single shared instance holds
 * the rule list, which the first dispatchEvent call loads from the database. The instance also
 * holds the last battery level that fired a rule, which stops battery rules from repeating at one
 * percentage. Battery and orientation events pass extra filters before dispatchAction runs, and
 * orientation checks run on an IO thread after a delay. loadRules tells NotifyService whether
 * battery monitoring is needed, and release or an empty rule set drops the shared instance so the
 * next getInstance starts fresh.
 */
package accessibility;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.BatteryExtra;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.utils.AudioPlayerUtils;
import com.velrimex.barrage.utils.MyService;
import com.velrimex.barrage.utils.NotifyService;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventRuleManager {

    /**
     * Rules of type 2 from the database. The field stays null until loadRules runs, and
     * dispatchEvent treats null as its cue to load instead of matching.
     */
    private List<RuleConfig> rules;
    /**
     * Percentage at which a battery rule last fired, shared by every rule. It starts at 0 and is
     * reset to 0 on power connect or disconnect.
     */
    private int lastBatteryLevel;


    /**
     * Runs the rule's action code: 9 plays a sound, 13 removes the wallpaper window, 14 starts the
     * wallpaper service and 17 vibrates. Any other code does nothing, and each action reads its
     * settings from the rule's extra JSON.
     */
    private void dispatchAction(RuleConfig rule) {
        int action = rule.getAction();
        switch (action) {
            // 播放声音
            case 9:
                playSound(rule);
                break;

            // 取消壁纸
            case 13:
                WallpaperWindow.getInstance().release();
                break;

            // 显示壁纸
            case 14:
                // A missing or unparsable extra falls back to the default config, so the service
                // is always started with a config string.
                RuleConfig ruleConfig = null;
                if (!TextUtils.isEmpty(rule.getExtra())) {
                    try {
                        ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    }
                    catch (Exception e) { }
                }

                if (ruleConfig == null) {
                    ruleConfig = BarrageHelper.defaultRuleConfig();
                }

                Intent intent = new Intent(MyApp.getInstance(), MyService.class);
                intent.putExtra("config", JSON.toJSONString(ruleConfig));
                MyApp.getInstance().startService(intent);
                break;

            // 振动
            case 17:
                VibrationHelper.vibrateFromJson(rule.getExtra());
                break;

        }
    }

    /**
     * Fires the rule when the battery percentage equals the rule's target and the charging state
     * matches, at most once per level until lastBatteryLevel changes.
     */
    private void onBatteryChanged(final RuleConfig rule, Intent intent) {
        int level = intent.getIntExtra("level", 0);//电池当前电量
        int scale = intent.getIntExtra("scale", 100);//电池最大电量
        int status = intent.getIntExtra("status", 0);

        // Truncating integer percentage: level 45 of scale 50 gives 90, and level 1 of 3 gives 33.
        int cur = level * 100 / scale;//当前电量百分比
        String extra = rule.getEventExtra();
        BatteryExtra batteryExtra;
        // An empty extra, or JSON that parses to null, means a target of 100% while charging.
        if (TextUtils.isEmpty(extra)) {
            batteryExtra = new BatteryExtra(100, true);
        }
        else {
            batteryExtra = JSON.parseObject(rule.getEventExtra(), BatteryExtra.class);
            if (batteryExtra == null) {
                batteryExtra = new BatteryExtra(100, true);
            }
        }

        switch (status) {
            // 正在充电
            case BatteryManager.BATTERY_STATUS_CHARGING:
                // The lastBatteryLevel check keeps repeated BATTERY_CHANGED broadcasts at the same
                // percentage from firing twice. Because the field is shared, another rule with the
                // same target in the same broadcast is also skipped once this one fires.
                if (batteryExtra.getValue() == cur && batteryExtra.isCharge() && lastBatteryLevel != cur) {
                    dispatchAction(rule);
                    lastBatteryLevel = cur;
                }
                break;

            // 放电
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                if (batteryExtra.getValue() == cur && !batteryExtra.isCharge() && lastBatteryLevel != cur) {
                    dispatchAction(rule);
                    lastBatteryLevel = cur;
                }
                break;

            // 充满
            case BatteryManager.BATTERY_STATUS_FULL:
                // A full battery fires any rule targeting 100 regardless of its charge flag and of
                // the computed percentage.
                if (batteryExtra.getValue() == 100 && lastBatteryLevel != 100) {
                    dispatchAction(rule);
                    lastBatteryLevel = 100;
                }
                break;

        }

    }

    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private volatile static EventRuleManager instance = null;

    /**
     * The instance is created at most once under the class lock. Because release and an empty
     * loadRules reset it to null, a later call builds a new manager with no rules loaded.
     */
    public static EventRuleManager getInstance() {
        if (instance == null) {
            synchronized (EventRuleManager.class) {
                if (instance == null) {
                    instance = new EventRuleManager();
                }
            }
        }

        return instance;
    }

    /**
     * Plays the rule's sound if the current time passes its time-window filter, optionally after a
     * delay with audible streams muted.
     */
    private void playSound(RuleConfig rule) {
        SoundBean audioExtra = JSON.parseObject(rule.getExtra(), SoundBean.class);
        if (audioExtra == null) {
            audioExtra = BarrageHelper.defaultSoundBean();
        }
        boolean flag = true;
        // A timeFlag of 0 plays at any time, 2 plays only outside the window, and any other
        // nonzero value plays only inside it.
        if (audioExtra.getTimeFlag() != 0) {
            // 播放时段 限制时间段
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The window lies within one day. With 08:30 to 18:00, the times 12:10 and 08:30 are
            // inside but 18:00 is not. When start and end share an hour both end minutes are
            // excluded, so 09:10 to 09:50 admits 09:11 through 09:49.
            if ((hour > audioExtra.getStartHour() && hour < audioExtra.getEndHour())
                    || (hour == audioExtra.getStartHour() && hour == audioExtra.getEndHour()
                    ? minute > audioExtra.getStartMinute() && minute < audioExtra.getEndMinute()
                    : hour == audioExtra.getStartHour() ? minute >= audioExtra.getStartMinute()
                    : hour == audioExtra.getEndHour() && minute < audioExtra.getEndMinute())) {
                flag = true;
            }
            else {
                flag = false;
            }

            if (audioExtra.getTimeFlag() == 2) {
                flag = !flag;
            }

        }

        if (flag) {
            // 播放
            if (audioExtra.getDelay() <= 1) {
                // 不延迟 直接播放
                AudioPlayerUtils.play(audioExtra, audioExtra.getFilePath());
            }
            else {
                // 延迟：先静音，等待后恢复音量再播放
                int systemVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM);
                int ringVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_RING);
                int notificationVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION);
                int musicVolume = AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC);
                // Only streams that were audible are muted and later restored, so a stream already
                // at 0 is left untouched.
                if (systemVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM, 0);
                }
                if (ringVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_RING, 0);
                }
                if (notificationVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION, 0);
                }
                if (musicVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC, 0);
                }

                try {
                    // Blocks the calling thread for delay times 50 ms, so a delay of 20 waits 1000
                    // ms. If the wait is interrupted it ends early, and volumes are still restored
                    // before playback.
                    Thread.sleep(audioExtra.getDelay() * 50);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (systemVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_SYSTEM, systemVolume);
                }
                if (ringVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_RING, ringVolume);
                }
                if (notificationVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_NOTIFICATION, notificationVolume);
                }
                if (musicVolume > 0) {
                    AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC, musicVolume);
                }
                AudioPlayerUtils.play(audioExtra, audioExtra.getFilePath());
            }
        }

    }

    /**
     * Matches the intent against each rule by its action. The very first call only loads the rules
     * and does not match its own intent, so matching starts with the next event.
     */
    public void dispatchEvent(final Intent intent) {
        if (rules == null) {
            // 第一次加载
            loadRules();
        }
        else {
            for (RuleConfig rule : rules) {
                if (TextUtils.isEmpty(rule.getEventClass()) || !rule.getEventClass().equals(intent.getAction())) {
                    continue;
                }
                switch (intent.getAction()) {
                    case Intent.ACTION_POWER_CONNECTED:
                    case Intent.ACTION_POWER_DISCONNECTED:
                        // The reset lets a battery rule fire again, after the plug state changes,
                        // at the level where it last fired.
                        lastBatteryLevel = 0;
                        dispatchAction(rule);
                        break;

                    case Intent.ACTION_BATTERY_CHANGED:
                        onBatteryChanged(rule, intent);
                        break;

                    case Intent.ACTION_CONFIGURATION_CHANGED:
                        // Orientation is read 500 ms later on an IO thread, so dispatchAction,
                        // including any sound delay, runs on that thread instead of the caller's.
                        ThreadUtils.executeByIoWithDelay(new ThreadUtils.Task<Object>() {
                            @Override
                            public void onSuccess(Object o) {

                            }

                            @Override
                            public void onFail(Throwable t) {

                            }

                            @Override
                            public Object doInBackground() {
                                int orientation = MyApp.getInstance().getResources().getConfiguration().orientation;
                                // 竖屏 portrait 横屏 landscape
                                if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
                                    int height = ScreenUtils.getScreenHeight();
                                    int width = ScreenUtils.getScreenWidth();
                                    if (height > width) {
                                        // 竖屏
                                        orientation = Configuration.ORIENTATION_PORTRAIT;
                                    }
                                    else {
                                        // 横屏
                                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                                    }
                                }
                                // An empty event extra fires on portrait only. An extra of "1"
                                // selects portrait and "2" selects landscape, and any other value
                                // never fires.
                                if (TextUtils.isEmpty(rule.getEventExtra())) {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        BuglyLog.d("CONFIGURATION_CHANGED", "1");
                                        dispatchAction(rule);
                                    }

                                }
                                else {
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT && rule.getEventExtra().equals("1")) {
                                        BuglyLog.d("CONFIGURATION_CHANGED", "2");
                                        dispatchAction(rule);
                                    }
                                    else if (orientation == Configuration.ORIENTATION_LANDSCAPE && rule.getEventExtra().equals("2")) {
                                        BuglyLog.d("CONFIGURATION_CHANGED", "3");
                                        dispatchAction(rule);
                                    }

                                }

                                return null;
                            }

                            @Override
                            public void onCancel() {

                            }

                        }, 500, TimeUnit.MILLISECONDS);
                        break;

                    // Any other matching action fires with no further filter.
                    default:
                        dispatchAction(rule);
                        break;
                }

            }
        }

    }

    /**
     * Drops the loaded rules and the shared instance. The manager that a following getInstance
     * returns starts with null rules, so its first event reloads them.
     */
    public void release() {
        if (rules != null) {
            rules.clear();
            rules = null;
        }
        instance = null;
    }

    /**
     * On first load the DAO list is kept as returned. Later loads clear that same list and refill
     * it in place.
     */
    public void loadRules() {
        if (rules == null) {
            rules = MyApp.getDatabase().ruleDao().getRulesByType(2);
        }
        else {
            rules.clear();
            List<RuleConfig> eventList = MyApp.getDatabase().ruleDao().getRulesByType(2);
            // A null result on reload leaves the list empty.
            if (eventList != null) {
                rules.addAll(eventList);
            }
        }

        // The "battery" extra tells NotifyService whether any event rule exists. With none, the
        // instance is dropped so the next getInstance builds a new one.
        if (rules == null || rules.isEmpty()) {
            Intent intent = new Intent(MyApp.getInstance(), NotifyService.class);
            intent.putExtra("battery", false);
            MyApp.getInstance().startService(intent);
            instance = null;
        }
        else {
            Intent intent = new Intent(MyApp.getInstance(), NotifyService.class);
            intent.putExtra("battery", true);
            MyApp.getInstance().startService(intent);
        }
    }


}
