/*
 * Edits a GIF effect configuration on a preference screen and returns it through EventBus.
 * newInstance passes the effect as a JSON string argument. onCreatePreferences parses that string
 * into effect and uses the default when it is empty or parses to null. It then pushes effect's
 * values into the stored preferences. After that, a SharedPreferences listener calls one update
 * method per key. Each update method reads the stored value, refreshes its title or summary, and
 * writes the value back into effect. Clicks pick a GIF, preview the effect, reset to defaults, or
 * save under a name.
 */
package com.velrimex.barrage.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.view.popup.EditTextPopup;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.zhihu.matisse.MimeType;

import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import accessibility.BarrageHelper;
import accessibility.EffectWindow;
import accessibility.ToastUtil;

import com.zhihu.matisse.engine.impl.GlideEngine;

import com.zhihu.matisse.Matisse;

import com.lxj.xpopup.XPopup;

public class GifSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up once in onCreatePreferences; updateSize also looks sizePref up again before using
     * it.
     */
    private SeekBarPreference alphaPref;
    private SeekBarPreference sizePref;
    private SeekBarPreference speedPref;
    private SeekBarPreference durationPref;
    private SeekBarPreference xOffsetPref;
    private SeekBarPreference yOffsetPref;
    private SwitchPreference onePlayPref;
    private Preference gifPathPref;

    /**
     * The configuration being edited. Update methods change it in place; preview serialises it,
     * and save posts it.
     */
    private GifEffect effect;

    /**
     * Update methods read values from these stored preferences, not from the preference widgets,
     * so a value only reaches effect after it has been stored.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * config should be a GifEffect as JSON; null or empty gives the default effect.
     */
    public static GifSettingsFragment newInstance(String config) {
        GifSettingsFragment fragment = new GifSettingsFragment();
        Bundle args = new Bundle();
        args.putString("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.perference_gif_settings, rootKey);

        // getArguments is dereferenced directly, so the fragment must be created with arguments,
        // as newInstance does.
        String config = getArguments().getString("config");
        if (TextUtils.isEmpty(config)) {
            effect = BarrageHelper.defaultGifEffect();
        } else {
            effect = com.alibaba.fastjson.JSON.parseObject(getArguments().getString("config"), GifEffect.class);
        }
        if (effect == null) {
            effect = BarrageHelper.defaultGifEffect();
        }
        com.alibaba.fastjson.JSON.toJSONString(effect);
        preferences = getPreferenceManager().getSharedPreferences();
        // Registered before loadPreferenceValues runs. Each setValue there that changes a stored
        // value also triggers the matching update through the listener.
        preferences.registerOnSharedPreferenceChangeListener(this);
        alphaPref = findPreference("gifAlpha");
        // With continuous updates, the stored value changes while the slider is dragged, so titles
        // and effect follow the thumb live.
        alphaPref.setUpdatesContinuously(true);
        xOffsetPref = findPreference("xOffset");
        xOffsetPref.setUpdatesContinuously(true);
        yOffsetPref = findPreference("yOffset");
        yOffsetPref.setUpdatesContinuously(true);
        sizePref = findPreference("gifSize");
        sizePref.setUpdatesContinuously(true);
        speedPref = findPreference("gifSpeed");
        speedPref.setUpdatesContinuously(true);
        durationPref = findPreference("gifDuration");
        durationPref.setUpdatesContinuously(true);
        onePlayPref = findPreference("onePlay");
        loadPreferenceValues();
    }

    /**
     * Each setValue must store effect's value before its update method reads it back. Otherwise
     * the update would copy the old stored value into effect. For example, with effect alpha 128
     * and 50 stored, setValue stores 128 first, so updateAlpha shows 12800/255 = 50%.
     */
    private void loadPreferenceValues() {
        gifPathPref = findPreference("gifPath");
        updateGifPath();
        alphaPref.setValue(effect.getAlpha());
        updateAlpha();
        xOffsetPref.setValue(effect.getxOffset());
        updateXOffset();
        yOffsetPref.setValue(effect.getyOffset());
        updateYOffset();
        sizePref.setValue(effect.getImageSize());
        updateSize();
        speedPref.setValue(effect.getPlaySpeed());
        updateSpeed();
        durationPref.setValue(effect.getDuration());
        updateDuration();
        // No updateOnePlay call follows. The duration preference's enabled state changes only when
        // the listener sees the stored onePlay value change.
        onePlayPref.setChecked(effect.isOnePlay());
    }

    /**
     * Handles four keys. super is called for every click, handled or not.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        if (preference.getKey() != null) {
            switch (preference.getKey()) {
                case "gifPath":
                    requestStoragePermission();
                    break;
                case "keyPreview":
                    // Previews the current effect across the full screen size held in MyApp.
                    EffectWindow.getInstance().update(getActivity(), new Rect(0, 0, MyApp.screenWidth,
                            MyApp.screenHeight), null, "GIF特效", com.alibaba.fastjson.JSON.toJSONString(effect));
                    break;
                case "keyReset":
                    // Reset replaces effect with the defaults. loadPreferenceValues then writes
                    // them into the stored preferences so the sliders match.
                    effect = BarrageHelper.defaultGifEffect();
                    loadPreferenceValues();
                    break;
                case "keySave":
                    showSaveDialog();
                    break;
                default:
                    break;
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The permission result arrives through the subscription, which AutoDispose drops at the
     * matching lifecycle end event.
     */
    private void requestStoragePermission() {
        new com.tbruyelle.rxpermissions2.RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(granted -> onStoragePermissionResult(granted));
    }

    private void onStoragePermissionResult(Boolean granted) throws Exception {
        if (granted) {
            // Passing 1 limits the picker to a single GIF.
            openGifPicker(1);
        } else {
            ToastUtil.showShort("选择GIF图片需要读取存储权限！");
        }
    }

    /**
     * The name field is prefilled with a fixed prefix and a random number from 0 to 99999. An
     * empty name is refused with a toast. Otherwise effect gets the name, is posted in a MsgEvent
     * with code 143, and the hosting activity finishes.
     */
    private void showSaveDialog() {
        new XPopup.Builder(getContext())
                .dismissOnBackPressed(true)
                .dismissOnTouchOutside(true)
                .autoOpenSoftInput(false)
                .moveUpToKeyboard(true)
                .asCustom(new EditTextPopup(getContext(), "保存配置", "配置名字", "自定义配置" +
                        new Random().nextInt(100000), new EditTextPopup.TextInputListener() {

                    @Override
                    public void onTextEntered(String text) {
                        if (TextUtils.isEmpty(text)) {
                            ToastUtil.showShort("配置名字不能为空！");
                        } else {
                            effect.setName(text);
                            EventBus.getDefault().post(new MsgEvent(143, effect));
                            getActivity().finish();
                        }
                    }

                })).show();

    }

    /**
     * The parameter sets how many images may be selected. The result always returns with request
     * code 100, which onActivityResult checks.
     */
    private void openGifPicker(int requestCode) {
        Matisse.from(getActivity())
                .choose(MimeType.ofGif())
                .countable(true)
                .maxSelectable(requestCode)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true)
                .forResult(100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is used.
        if (requestCode == 100) {
            // A cancelled picker leaves the current GIF path unchanged.
            if (resultCode == Activity.RESULT_OK) {
                List<String> paths = Matisse.obtainPathResult(data);
                if (paths != null && paths.size() > 0) {
                    effect.setGifPath(paths.get(0));
                    updateGifPath();
                }
            }
        }
    }

    /**
     * Stored default is true. Playing once disables the duration setting; turning it off enables
     * it again.
     */
    private void updateOnePlay() {
        boolean onePlay = preferences.getBoolean("onePlay", true);
        if (onePlay) {
            durationPref.setEnabled(false);
        } else {
            durationPref.setEnabled(true);
        }
        effect.setOnePlay(onePlay);
    }

    private void updateGifPath() {
        if (TextUtils.isEmpty(effect.getGifPath())) {
            gifPathPref.setSummary("默认图片");
        } else {
            gifPathPref.setSummary("已选中：" + effect.getGifPath());
        }
    }

    /**
     * 250 pixels is used only when nothing is stored under gifSize.
     */
    private void updateSize() {
        int imageSize = preferences.getInt("gifSize", 250);
        new StringBuilder().append("updateGifSize ").append(imageSize);
        sizePref = findPreference("gifSize");
        sizePref.setTitle("图片大小：" + imageSize + "像素");
        effect.setImageSize(imageSize);
    }

    private void updateAlpha() {
        int alpha = preferences.getInt("gifAlpha", 50);
        // Shows the value as a share of 255 with integer division. For example, the default 50
        // gives 5000/255 = 19%.
        alphaPref.setTitle("图片透明：" + alpha * 100 / 255 + "%");
        effect.setAlpha(alpha);
    }


    private void updateXOffset() {
        int xOffset = preferences.getInt("xOffset", 10);
        // Outside -100..100 the summary shows a warning; otherwise the summary is cleared. The
        // value is kept either way.
        if (xOffset < -100 || xOffset > 100) {
            xOffsetPref.setSummary("偏移设置过高，会可能看不见GIF图片，请根据实际情况设置");
        } else {
            xOffsetPref.setSummary(null);
        }
        xOffsetPref.setTitle("X轴偏移：" + xOffset + "像素");
        effect.setxOffset(xOffset);
    }

    private void updateYOffset() {
        int yOffset = preferences.getInt("yOffset", 10);
        // The allowed range for Y is -100..300, wider downwards than for X.
        if (yOffset < -100 || yOffset > 300) {
            yOffsetPref.setSummary("偏移设置过高，会可能看不见GIF图片，请根据实际情况设置");
        } else {
            yOffsetPref.setSummary(null);
        }
        yOffsetPref.setTitle("Y轴偏移：" + yOffset + "像素");
        effect.setyOffset(yOffset);
    }

    private void updateSpeed() {
        int speed = preferences.getInt("gifSpeed", 50);
        new StringBuilder().append("updateGifSpeed ").append(speed);
        // 50 counts as normal speed: 50 shows 1.0, 100 shows 2.0 and 25 shows 0.5.
        speedPref.setTitle("播放倍数：" + speed / 50.0f);
        effect.setPlaySpeed(speed);
    }

    private void updateDuration() {
        int duration = preferences.getInt("gifDuration", 2000);
        // Stored in milliseconds and shown in seconds; the default 2000 shows 2.0.
        durationPref.setTitle("播放时长：" + duration / 1000f + "秒");
        effect.setDuration(duration);
    }

    /**
     * Keys without a case, such as gifPath, fall through to default and change nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "gifAlpha":
                updateAlpha();
                break;
            case "xOffset":
                updateXOffset();
                break;
            case "yOffset":
                updateYOffset();
                break;
            case "gifSize":
                updateSize();
                break;
            case "gifSpeed":
                updateSpeed();
                break;
            case "gifDuration":
                updateDuration();
                break;
            case "onePlay":
                updateOnePlay();
                break;
            default:
                break;
        }
    }


}
