/*
 * Edits a heart-shooting effect on a preference screen. The effect arrives as JSON in the "config"
 * argument, or falls back to the default. Its fields are pushed into seek-bar preferences. Each
 * later change in SharedPreferences flows back through an update method, which retitles that
 * preference and writes the value into the shared effect object. Colour is the exception: it goes
 * from a picker popup straight into the effect and never through SharedPreferences. The effect can
 * be previewed full-screen, reset to defaults, or named and posted on EventBus as event 143, after
 * which the host activity is finished.
 */
package com.velrimex.barrage.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ColorUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.HeartEffect;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.view.popup.ColorPickerPopup;
import com.velrimex.barrage.view.popup.EditTextPopup;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import accessibility.BarrageHelper;
import accessibility.EffectWindow;
import accessibility.ToastUtil;
import com.lxj.xpopup.XPopup;

public class ShootSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    private Preference colorPreference;
    private SeekBarPreference xOffsetPreference, yOffsetPreference, alphaPreference, durationPreference, numberPreference, sizePreference;
    /**
     * The effect being edited, which every update method writes into; onCreatePreferences assigns
     * it before bindValues or any change callback can run.
     */
    private HeartEffect effect;
    private SharedPreferences preferences;

    /**
     * Each setValue persists the number to SharedPreferences, and the update methods read it back
     * from there rather than from effect, so every setValue has to come before its update call.
     * The explicit update calls are needed because the change listener may not fire when the
     * stored value is already the same.
     */
    private void bindValues() {
        String json = JSON.toJSONString(effect);
        xOffsetPreference.setValue(effect.getxOffset());
        updateXOffset();
        yOffsetPreference.setValue(effect.getyOffset());
        updateYOffset();
        durationPreference.setValue(effect.getDuration());
        numberPreference.setValue(effect.getLoveNum());
        sizePreference.setValue(effect.getLoveSize());
        alphaPreference.setValue(effect.getAlpha());
        updateLoveSize();
        updateAlpha();
        updateLoveNumber();
        updateDuration();
        // Colour is not kept in SharedPreferences, so it is passed straight from effect.
        updateColor(effect.getColor());
    }

    /**
     * onCreatePreferences reads "config" through getArguments, so the fragment should be built
     * here rather than with the bare constructor; an empty or null config selects the default
     * effect.
     */
    public static ShootSettingsFragment newInstance(String config) {

        ShootSettingsFragment fragment = new ShootSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The name field is pre-filled with a random suffix from 0 to 99999. An empty name only shows
     * a toast. A non-empty one is stored in effect, and the effect with all current edits is
     * posted as MsgEvent 143 before the activity finishes.
     */
    private void showSaveDialog() {
        new XPopup.Builder(getContext())
            .autoOpenSoftInput(true)
            .moveUpToKeyboard(true)
            .dismissOnTouchOutside(false)
            .autoFocusEditText(true)
            .asCustom(new EditTextPopup(getContext(), "保存配置", "配置名字", "自定义配置" + new Random().nextInt(100000), new EditTextPopup.TextInputListener() {
                @Override
                public void onTextEntered(String inputText) {
                    if (TextUtils.isEmpty(inputText)) {
                        ToastUtil.showShort("配置名字不能为空！");
                    } else {
                        effect.setName(inputText);
                        EventBus.getDefault().post(new MsgEvent(143, effect));
                        getActivity().finish();
                    }
                }
            }))
            .show();
    }

    private void updateAlpha() {
        int alpha = preferences.getInt("loveAlpha", 240);
        // Alpha is treated as out of 255 and shown as a percentage with integer division, e.g. 240
        // * 100 / 255 = 94%.
        alphaPreference.setTitle("爱心透明度：" + alpha * 100 / 255 + "%");
        effect.setAlpha(alpha);
    }

    /**
     * Takes the colour as an argument instead of reading preferences; bindValues and the picker
     * popup are its callers.
     */
    private void updateColor(int color) {
        // The value 1000000 shows the random-colour label. Any other int is shown through ColorUtils.int2ArgbString.
        if (color == 1000000) {
            colorPreference.setSummary("随机颜色");
        } else
            colorPreference.setSummary(ColorUtils.int2ArgbString(color));
        effect.setColor(color);
    }

    private void updateDuration() {
        int duration = preferences.getInt("loveDuration", 1011);
        durationPreference.setTitle("爱心时长：" + duration + "ms");
        effect.setDuration(duration);
    }

    private void updateLoveNumber() {
        int number = preferences.getInt("loveNumber", 1);
        this.numberPreference.setTitle("爱心数量：" + number + "个");
        effect.setLoveNum(number);
    }

    private void updateLoveSize() {
        int size = preferences.getInt("loveSize", 50);
        sizePreference.setTitle("爱心大小：" + size);
        effect.setLoveSize(size);
    }

    private void updateXOffset() {
        int offset = preferences.getInt("xOffset", 10);
        // Warns outside -100 to 100; e.g. 150 shows the warning and 100 clears it.
        if (offset < -100 || offset > 100) xOffsetPreference.setSummary("偏移设置过高，会可能看不见GIF图片，请根据实际情况设置");
        else xOffsetPreference.setSummary(null);
        xOffsetPreference.setTitle("X轴偏移：" + offset + "像素");
        effect.setxOffset(offset);
    }

    private void updateYOffset() {
        int offset = preferences.getInt("yOffset", 10);
        // The Y range is wider than X at the top end: 250 passes, 301 shows the warning.
        if (offset < -100 || offset > 300) yOffsetPreference.setSummary("偏移设置过高，会可能看不见GIF图片，请根据实际情况设置");
        else yOffsetPreference.setSummary(null);
        yOffsetPreference.setTitle("Y轴偏移：" + offset + "像素");
        effect.setyOffset(offset);
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_shoot_settings, rootKey);
        preferences = getPreferenceManager().getSharedPreferences();
        // Registered before bindValues, so the writes it makes already flow through
        // onSharedPreferenceChanged; by that point effect and every preference field are assigned.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // getArguments() must be non-null here, which newInstance ensures; a config that parses to
        // null falls through to the default below.
        if (!TextUtils.isEmpty(getArguments().getString("config"))) {

            effect = JSON.parseObject(getArguments().getString("config"), HeartEffect.class);

        }
        if (effect == null) {
            effect = BarrageHelper.defaultHeartEffect();
        }

        alphaPreference = findPreference("loveAlpha");
        colorPreference = findPreference("loveColor");
        durationPreference = findPreference("loveDuration");
        sizePreference = findPreference("loveSize");
        numberPreference = findPreference("loveNumber");
        xOffsetPreference = findPreference("xOffset");
        // Continuous updates persist the value while the thumb is dragged, so titles and effect
        // follow the bar live instead of only on release.
        xOffsetPreference.setUpdatesContinuously(true);
        yOffsetPreference = findPreference("yOffset");
        yOffsetPreference.setUpdatesContinuously(true);
        alphaPreference.setUpdatesContinuously(true);
        sizePreference.setUpdatesContinuously(true);
        numberPreference.setUpdatesContinuously(true);
        durationPreference.setUpdatesContinuously(true);
        bindValues();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey() == null) return super.onPreferenceTreeClick(preference);
        if (preference.getKey() != null) {
            switch (preference.getKey()) {
                case "loveColor":
                    new XPopup.Builder(getActivity())
                        .hasShadowBg(true)
                        .enableDrag(false)
                        .asCustom(new ColorPickerPopup(getActivity(), new ColorPickerPopup.ColorSelectListener() {
                            @Override
                            public void onColorPicked(int color) {
                                updateColor(color);
                            }
                        }))
                        .show();

                    break;
                case "keySave":
                    showSaveDialog();
                    break;
                case "keyPreview":
                    // Shows the current effect, serialized to JSON, in an EffectWindow that covers
                    // the full screen size held in MyApp.
                    EffectWindow.getInstance().update(getActivity(), new Rect(0, 0, MyApp.screenWidth, MyApp.screenHeight), null, "爱心发射特效", JSON.toJSONString(effect));
                    break;
                case "keyReset":
                    // Rebinding after the reset writes the default values back into
                    // SharedPreferences as well as into the widgets.
                    effect = BarrageHelper.defaultHeartEffect();
                    bindValues();
                    break;
            }
        }
        // super runs for every click, including the keys handled above.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // loveColor has no case because colour never passes through SharedPreferences; unlisted
        // keys are ignored.
        switch (key) {
            case "loveAlpha":
                updateAlpha();
                break;
            case "loveDuration":
                updateDuration();
                break;

            case "loveSize":
                updateLoveSize();
                break;
            case "loveNumber":
                updateLoveNumber();
                break;
            case "xOffset":
                updateXOffset();
                break;
            case "yOffset":
                updateYOffset();
                break;
        }
    }
}
