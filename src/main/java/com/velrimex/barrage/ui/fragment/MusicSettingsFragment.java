/*
 * Shows the music-overlay settings screen and keeps a mirror of every setting in MmkvStore, which
 * the overlay code reads. onCreatePreferences loads the XML, binds the preference fields and calls
 * initSummaries, so the fields must be set before any update method runs. Each later change
 * arrives in onSharedPreferenceChanged, which picks the matching update method by key and then
 * calls ActionDispatcher.applyMusicLayouts. The two colours are not stored as shared preferences:
 * picker callbacks and resetDefaults write them to MmkvStore directly and then refresh them.
 * EventBus is registered in onCreate and unregistered in onDestroy, so event 131, the chosen app
 * list, can reach onMessageEvent.
 */
package com.velrimex.barrage.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ColorUtils;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.AppExtra;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.ui.activity.LyricConfigActivity;
import com.velrimex.barrage.ui.activity.SelectAppActivity;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.popup.ColorPickerPopup;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.BarrageHelper;

/**
 * Listens for its own shared-preference changes so that moving a slider or flipping a switch
 * reaches MmkvStore and the overlay right away.
 */
public class MusicSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    private SharedPreferences prefs;
    private SeekBarPreference recordSizePref;
    private SeekBarPreference borderSizePref;
    private SeekBarPreference coverSizePref;
    private SeekBarPreference recordRotatePref;
    private SeekBarPreference recordAlphaPref;
    private SeekBarPreference recordSpeedPref;
    private SwitchPreferenceCompat recordAutoPref;
    private SwitchPreferenceCompat lyricStatusPref;
    private SwitchPreferenceCompat coverStatusPref;
    private Preference recordColorPref;
    private Preference borderColorPref;

    /**
     * Copies the master switch into MmkvStore. When it is off, the music views and lyric are
     * released and the cover and lyric switches are disabled; when it is on, both switches are
     * enabled again.
     */
    private void updateMusicStatus() {
        boolean isOpen = prefs.getBoolean("keyMusicStatus", true);
        MmkvStore.putBoolean("keyMusicStatus", isOpen);
        if (!isOpen) {
            ActionDispatcher.getInstance().releaseMusicViews();
            ActionDispatcher.getInstance().releaseLyric();
            coverStatusPref.setEnabled(false);
            lyricStatusPref.setEnabled(false);
        } else {
            coverStatusPref.setEnabled(true);
            lyricStatusPref.setEnabled(true);
        }
    }

    /**
     * Pushes every stored value into its title and into MmkvStore once at start-up. The colour
     * updates also redraw the overlay through applyMusicLayouts.
     */
    private void initSummaries() {
        updateRecordSpeed();
        updateRecordSize();
        updateCoverSize();
        updateBorderSize();
        updateRecordRotate();
        updateRecordAlpha();
        updateRecordColor();
        updateBorderColor();
        updateMusicStatus();
        // The stored "vip" value is compared with the current time in milliseconds. A missing
        // value reads as 0, so it always counts as expired and the lyric switch gets the
        // free-trial notice as its summary.
        long vipExpireTime = MmkvStore.getLong("vip", 0L);
        if (vipExpireTime < System.currentTimeMillis()) {
            findPreference("keyLyricStatus").setSummary("免费试用次数：5次，少数音乐有可能歌词不同步，介意的勿以此功能购买VIP！");
        }
    }

    // Exchanges the values stored under the two keys.
    private void swapPrefValues(String sp1, String sp2) {
        // A missing key reads as "", so after a swap the other key holds "" rather than being
        // absent.
        String temp = MmkvStore.getString(sp1, "");
        MmkvStore.putString(sp1, MmkvStore.getString(sp2, ""));
        MmkvStore.putString(sp2, temp);
    }

    /**
     * Slider and switch values are saved through their preferences. When a value actually changes,
     * onSharedPreferenceChanged mirrors it and refreshes the title. The colours live only in
     * MmkvStore, so they are written there and their update methods are called directly. The app
     * list and the saved overlay position are reset as well, with the top offset set to half the
     * screen height.
     */
    private void resetDefaults() {
        recordSizePref.setValue(70);
        coverSizePref.setValue(80);
        borderSizePref.setValue(7);
        recordRotatePref.setValue(0);
        recordAlphaPref.setValue(250);
        recordAutoPref.setChecked(true);
        MmkvStore.putInt("recordColor", Color.BLACK);
        updateRecordColor();
        MmkvStore.putInt("borderColor", 1425734394);
        updateBorderColor();
        // Storing null clears the app selection; the "recordShowList" click then reads it back as
        // "".
        MmkvStore.putString("recordShowList", null);
        MmkvStore.putInt("lastLeft", 0);
        MmkvStore.putInt("lastTop", MyApp.screenHeight / 2);
    }

    /**
     * The inflated layout has no parent, so the dialog lays it out as its own content under the
     * message.
     */
    private void showSuggestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_suggest_content, null);
        builder.setTitle("优化设置");
        builder.setMessage("此图为网易云音乐设置的方法，其他音乐软件在设置里面都有，可以自行查看设置！");
        builder.setView(contentView);
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * Reads the slider value (default 250), puts it in the title and mirrors it. The overlay is
     * redrawn by the caller through applyMusicLayouts.
     */
    private void updateRecordAlpha() {
        int alpha = prefs.getInt("recordAlpha", 250);
        recordAlphaPref.setTitle("唱片透明度：" + alpha);
        MmkvStore.putInt("recordAlpha", alpha);
    }

    private void updateRecordAuto() {
        boolean isOpen = prefs.getBoolean("recordAuto", true);
        MmkvStore.putBoolean("recordAuto", isOpen);
    }

    /**
     * Reads from MmkvStore rather than prefs, because the colour is only ever written there.
     * Writing it back stores the default when the key was missing. The title shows it as an ARGB
     * string.
     */
    private void updateBorderColor() {
        int recordColor = MmkvStore.getInt("borderColor", 1425734394);
        borderColorPref.setTitle("唱片外边框颜色：" + ColorUtils.int2ArgbString(recordColor));
        MmkvStore.putInt("borderColor", recordColor);
        ActionDispatcher.getInstance().applyMusicLayouts(MyApp.getInstance());
    }

    private void updateBorderSize() {
        int borderSize = prefs.getInt("borderSize", 7);
        borderSizePref.setTitle("唱片外边框大小：" + borderSize);
        MmkvStore.putInt("borderSize", borderSize);
    }

    private void updateCoverSize() {
        int coverSize = prefs.getInt("coverSize", 80);
        coverSizePref.setTitle("封面图片大小：" + coverSize);
        MmkvStore.putInt("coverSize", coverSize);
    }

    /**
     * Turning the cover off releases the music views; turning it on only stores the flag, and the
     * views are rebuilt by the applyMusicLayouts call that follows in onSharedPreferenceChanged.
     */
    private void updateCoverStatus() {
        boolean isOpen = prefs.getBoolean("keyCoverStatus", true);
        MmkvStore.putBoolean("keyCoverStatus", isOpen);
        if (!isOpen) {
            ActionDispatcher.getInstance().releaseMusicViews();
        }
    }

    private void updateLyricStatus() {
        boolean isOpen = prefs.getBoolean("keyLyricStatus", true);
        // The MmkvStore key is "lyricStatus", not the preference key "keyLyricStatus".
        MmkvStore.putBoolean("lyricStatus", isOpen);
        if (!isOpen) {
            ActionDispatcher.getInstance().releaseLyric();
        }
    }

    private void updateRecordColor() {
        int recordColor = MmkvStore.getInt("recordColor", Color.BLACK);
        recordColorPref.setTitle("唱片颜色：" + ColorUtils.int2ArgbString(recordColor));
        MmkvStore.putInt("recordColor", recordColor);
        ActionDispatcher.getInstance().applyMusicLayouts(MyApp.getInstance());
    }

    private void updateRecordSize() {
        int recordSize = prefs.getInt("recordSize", 70);
        recordSizePref.setTitle("唱片大小：" + recordSize);
        MmkvStore.putInt("recordSize", recordSize);
    }

    private void updateRecordSpeed() {
        int recordSpeed = prefs.getInt("recordSpeed", 20);
        recordSpeedPref.setTitle("唱片旋转速度：" + recordSpeed);
        MmkvStore.putInt("recordSpeed", recordSpeed);
    }

    /**
     * Maps the slider to a direction: 0 is clockwise, 1 is counter-clockwise, and any other value,
     * such as 2, means no rotation.
     */
    private void updateRecordRotate() {
        int recordRotate = prefs.getInt("recordRotate", 0);
        switch (recordRotate) {
            case 0:
                recordRotatePref.setTitle("唱片旋转方向：顺时针");
                break;
            case 1:
                recordRotatePref.setTitle("唱片旋转方向：逆时针");
                break;
            default:
                recordRotatePref.setTitle("唱片旋转方向：不旋转");
                break;
        }
        MmkvStore.putInt("recordRotate", recordRotate);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the fragment gets event 131 for its whole
        // life, not only while visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.music_preference, rootKey);
        // The listener goes on the same SharedPreferences file that the preferences from
        // music_preference persist to.
        prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        lyricStatusPref = findPreference("keyLyricStatus");
        coverStatusPref = findPreference("keyCoverStatus");
        recordSizePref = findPreference("recordSize");
        borderSizePref = findPreference("borderSize");
        coverSizePref = findPreference("coverSize");
        recordRotatePref = findPreference("recordRotate");
        recordAlphaPref = findPreference("recordAlpha");
        recordSpeedPref = findPreference("recordSpeed");
        // The sliders save while they are dragged, not only on release, so
        // onSharedPreferenceChanged fires during the drag and the overlay follows live.
        recordSizePref.setUpdatesContinuously(true);
        borderSizePref.setUpdatesContinuously(true);
        coverSizePref.setUpdatesContinuously(true);
        recordRotatePref.setUpdatesContinuously(true);
        recordAlphaPref.setUpdatesContinuously(true);
        recordSpeedPref.setUpdatesContinuously(true);
        recordAutoPref = findPreference("recordAuto");
        recordColorPref = findPreference("recordColor");
        borderColorPref = findPreference("borderColor");
        initSummaries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Event 131 carries the app selection coming back from
     * SelectAppActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        switch (event.getWhat()) {

            case 131:
                AppExtra bean = (AppExtra) event.getMsg();
                if (bean != null) {
                    List<AppInfo> appInfoList = bean.getAppList();
                    if (appInfoList != null) {
                        for (AppInfo appInfo : appInfoList) {
                            // Icons are cleared before serialising so that no drawables are
                            // written into the JSON that is saved.
                            appInfo.setIcon(null);
                        }
                    }
                }
                MmkvStore.putString("recordShowList", JSON.toJSONString(bean));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Preferences without a key skip the switch but still reach the base handling below.
        if (preference.getKey() != null) {
            switch (preference.getKey()) {
                case "keyApps":
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("支持软件列表");
                    builder.setMessage("网易云音乐V7.3.28\n酷狗音乐V10.3.2\nQQ音乐V10.6\n小米音乐\n虾米音乐V8.5.6\n咪咕音乐V7.0.3\nMOO音乐V1.6.3\n倒带V3.0.0\n喜马拉雅V6.7.12\n荔枝V5.12.5\n华为音乐V12.11.14\n如有未支持的音乐软件，请联系开发者反馈！");
                    builder.setPositiveButton("确定", null);
                    builder.show();
                    break;
                case "keyMooCon":
                    // Each "Con" entry exchanges one player's start and stop ids in MmkvStore. A
                    // second click swaps them back.
                    swapPrefValues("mooStartId", "mooStopId");
                    break;
                case "keyGouCon":
                    swapPrefValues("kuGouStartId", "kuGouStopId");
                    break;
                case "keyCloudCon":
                    swapPrefValues("cloudStartId", "cloudStopId");
                    break;
                case "keyXiaCon":
                    swapPrefValues("xiaStartId", "xiaStopId");
                    break;
                case "keyGesture":
                    new XPopup.Builder(getActivity()).popupAnimation(PopupAnimation.ScaleAlphaFromCenter).isDestroyOnDismiss(false).asConfirm("手势交互说明", "点击：暂停/播放音乐\n上滑：上一首\n下滑：下一首\n左滑：隐藏唱片\n右滑：进入音乐界面\n长按：移动位置", "取消", "确定", null, null, true, R.layout.view_center_pop).show();
                    break;
                case "keyReset":
                    resetDefaults();
                    break;
                case "keyLyricSetting":
                    startActivity(new Intent(getActivity(), LyricConfigActivity.class));
                    break;
                case "recordColor":
                    // The picked colour is written to MmkvStore first, because updateRecordColor
                    // reads it from there before redrawing.
                    new XPopup.Builder(getActivity()).autoOpenSoftInput(false).moveUpToKeyboard(true).isDestroyOnDismiss(false).asCustom(new ColorPickerPopup(getActivity(), new ColorPickerPopup.ColorSelectListener() {
                        @Override
                        public void onColorPicked(int color) {
                            MmkvStore.putInt("recordColor", color);
                            updateRecordColor();
                        }
                    }, false)).show();
                    break;
                case "borderColor":
                    new XPopup.Builder(getActivity()).autoOpenSoftInput(false).moveUpToKeyboard(true).isDestroyOnDismiss(false).asCustom(new ColorPickerPopup(getActivity(), new ColorPickerPopup.ColorSelectListener() {
                        @Override
                        public void onColorPicked(int color) {
                            MmkvStore.putInt("borderColor", color);
                            updateBorderColor();
                        }
                    }, false)).show();
                    break;
                case "keySuggest":
                    showSuggestDialog();
                    break;
                case "recordShowList":
                    // Without usage-stats access the user is offered the system settings screen
                    // instead of the app picker.
                    if (!BarrageHelper.hasUsageStatsPermission(getActivity())) {
                        new XPopup.Builder(getActivity()).popupAnimation(PopupAnimation.ScaleAlphaFromCenter).isDestroyOnDismiss(false).maxWidth(0).dismissOnTouchOutside(false)
                                .asConfirm("打开权限", "此功能需要打开：使用情况访问权限，才可以正常使用此功能", "取消", "打开", new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        BarrageHelper.openUsageAccessSettings(getActivity());
                                        ToastUtil.showLong("找到 \uD83D\uDC47全局弹幕通知\uD83D\uDC47 \n然后打开权限");
                                    }
                                }, null, false, R.layout.view_center_pop).show();
                    } else {
                        // Sent as a sticky event carrying the stored selection ("" when none), so
                        // a subscriber that registers after SelectAppActivity starts still
                        // receives it.
                        EventBus.getDefault().postSticky(new MsgEvent(130, MmkvStore.getString("recordShowList", "")));
                        startActivity(new Intent(getActivity(), SelectAppActivity.class));
                    }
                    break;
            }
        }
        // Always defers to the base class, which handles a click that has no special case here.
        return super.onPreferenceTreeClick(preference);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches by key to the matching update method. Keys with no case, including the
        // colours and the entries handled by clicks, fall through to the redraw below.
        switch (key) {
            case "recordAuto":
                updateRecordAuto();
                break;

            case "recordSize":
                updateRecordSize();
                break;

            case "borderSize":
                updateBorderSize();
                break;

            case "coverSize":
                updateCoverSize();
                break;
            case "recordAlpha":
                updateRecordAlpha();
                break;
            case "keyLyricStatus":
                updateLyricStatus();
                break;
            case "keyCoverStatus":
                updateCoverStatus();
                break;
            case "keyMusicStatus":
                updateMusicStatus();
                break;
            case "recordSpeed":
                updateRecordSpeed();
                // Speed and direction also need the running rotation rebuilt, not only a layout
                // pass.
                ActionDispatcher.getInstance().updateMusicRotations(MyApp.getInstance());
                break;
            case "recordRotate":
                updateRecordRotate();
                ActionDispatcher.getInstance().updateMusicRotations(MyApp.getInstance());
                break;

            default:
                break;

        }
        // Runs after every change, whatever the key, so the overlay always reflects the latest
        // values.
        ActionDispatcher.getInstance().applyMusicLayouts(MyApp.getInstance());
    }

}
