/*
 * Backs a settings screen for a floating lyric display: each slider or switch value that the
 * androidx preference framework keeps in its SharedPreferences is read back, shown in that
 * preference's title or summary, and copied into MmkvStore under the same key. onCreatePreferences
 * inflates the XML, registers the fragment as a change listener, looks up the preferences and
 * calls refreshAll, so titles match stored values before any edit. Later edits arrive in
 * onSharedPreferenceChanged, which reruns the matching update method and, for most keys, asks
 * ActionDispatcher to refresh the lyric style. The two colour entries bypass SharedPreferences: a
 * click opens a ColorPickerPopup whose callback writes MmkvStore directly.
 */
package com.velrimex.barrage.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.velrimex.barrage.R;
import com.velrimex.barrage.ui.activity.WindowSizeActivity;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.view.popup.ColorPickerPopup;

import accessibility.MmkvStore;
import com.lxj.xpopup.XPopup;

public class LyricSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Store owned by the preference manager; the update methods read from it, while MmkvStore
     * holds the copies.
     */
    private SharedPreferences mSharedPreferences;

    private SeekBarPreference sizePre, stylePre, borderWidthPre, alphaPre, lyricGravityPre, lyricShiftPre;

    private Preference colorPre, bgColorPre;

    /**
     * Switch bound to the "lyricTextStyle" key; only its summary changes, never its title.
     */
    private SwitchPreferenceCompat switchPreferenceCompat;

    /**
     * Runs once at creation. Each update call also writes its value into MmkvStore, so opening the
     * screen stores defaults for keys never set. lyricType is not included, so it is copied only
     * when it changes.
     */
    private void refreshAll() {
        updateAlpha();
        updateSize();
        updateStyle();
        updateBorderWidth();
        updateTextStyle();
        updateGravity();
        updateShift();

        // 1000000 marks the "random colour" choice
        int lyricColor = MmkvStore.getInt("lyricColor", -16532127);
        if (lyricColor == 1000000) {
            colorPre.setTitle("歌词颜色：" + "随机颜色");
        } else {
            colorPre.setTitle("歌词颜色：" + ColorUtils.int2ArgbString(lyricColor));
        }

        // The background colour has no random-colour sentinel, so it is always shown as an ARGB
        // string, with black as the default.
        int bgColor = MmkvStore.getInt("lyricBgColor", Color.BLACK);
        bgColorPre.setTitle("背景颜色：" + ColorUtils.int2ArgbString(bgColor));
    }

    private void updateAlpha() {
        // 250 is used only when the slider has never stored a value.
        int mAlpha = mSharedPreferences.getInt("lyricAlpha", 250);
        alphaPre.setTitle("透明度：" + mAlpha);
        MmkvStore.putInt("lyricAlpha", mAlpha);
    }

    private void updateGravity() {
        int mGravity = mSharedPreferences.getInt("lyricGravity", 0);
        // Values 0, 1 and 2 mean left, centre and right; any other value keeps the old title but
        // is still copied to MmkvStore.
        switch (mGravity) {
            case 0:
                lyricGravityPre.setTitle("歌词位置：" + "居左");
                break;
            case 1:
                lyricGravityPre.setTitle("歌词位置：" + "居中");
                break;
            case 2:
                lyricGravityPre.setTitle("歌词位置：" + "居右");
                break;
            default:
                break;
        }
        MmkvStore.putInt("lyricGravity", mGravity);
    }

    private void updateShift() {
        // The slider stores an int step that is widened to float; each step is 0.2 seconds, so
        // step 5 shows and stores 1.0.
        float mShift = mSharedPreferences.getInt("lyricShift", 0);
        lyricShiftPre.setTitle("歌词提前：" + mShift * 0.2f + "秒");
        MmkvStore.putFloat("lyricShift", mShift * 0.2f);
    }

    private void updateSize() {
        int mSize = mSharedPreferences.getInt("lyricSize", 10);
        sizePre.setTitle("歌词大小：" + mSize);
        MmkvStore.putInt("lyricSize", mSize);
    }

    private void updateStyle() {
        int mStyle = mSharedPreferences.getInt("lyricStyle", 0);

        // Values 0, 1 and 2 select no background, shadow and stroke.
        switch (mStyle) {
            case 0:
                stylePre.setTitle("背景样式：" + "无背景");
                break;
            case 1:
                stylePre.setTitle("背景样式：" + "阴影模式");
                break;
            case 2:
                stylePre.setTitle("背景样式：" + "描边样式");
                break;
            default:
                break;
        }
        MmkvStore.putInt("lyricStyle", mStyle);
    }

    private void updateTextStyle() {
        // When true the text is resized to fit the display area; when false, lyrics longer than
        // the area scroll.
        boolean isAdapt = mSharedPreferences.getBoolean("lyricTextStyle", false);
        if (isAdapt) {
            switchPreferenceCompat.setSummary("歌词文字大小会根据设置的显示区域自动调节文字大小");
        } else {
            switchPreferenceCompat.setSummary("歌词长度大于所设置的显示区域时，歌词会滚动");
        }
        MmkvStore.putBoolean("lyricTextStyle", isAdapt);
    }

    /**
     * What the width means depends on the background style: a shadow radius for style 1, a stroke
     * width for style 2, and nothing for style 0. The style is therefore read here as well.
     */
    private void updateBorderWidth() {
        int mBorderWidth = mSharedPreferences.getInt("borderLrcWidth", 1);
        int mStyle = mSharedPreferences.getInt("lyricStyle", 0);

        switch (mStyle) {
            case 0:
                borderWidthPre.setTitle("此背景样式无作用");
                break;
            case 1:
                borderWidthPre.setTitle("阴影半径：" + mBorderWidth);
                break;
            case 2:
                borderWidthPre.setTitle("描边宽度：" + mBorderWidth);
                break;
            default:
                break;
        }
        MmkvStore.putInt("borderLrcWidth", mBorderWidth);
    }

    /**
     * Has no title or summary to update; it only copies the switch value, which defaults to true.
     */
    private void saveLyricType() {
        boolean mLyricType = mSharedPreferences.getBoolean("lyricType", true);
        MmkvStore.putBoolean("lyricType", mLyricType);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated first, or the findPreference calls below return null.
        setPreferencesFromResource(R.xml.lyric_float_preference, rootKey);
        mSharedPreferences = getPreferenceManager().getSharedPreferences();

        // From here on, every persisted edit calls onSharedPreferenceChanged on this fragment.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        sizePre = findPreference("lyricSize");
        stylePre = findPreference("lyricStyle");
        alphaPre = findPreference("lyricAlpha");
        borderWidthPre = findPreference("borderLrcWidth");
        lyricGravityPre = findPreference("lyricGravity");
        switchPreferenceCompat = findPreference("lyricTextStyle");
        lyricShiftPre = findPreference("lyricShift");

        // Makes each slider save its value while it is being dragged, not only on release, so
        // titles and the lyric view update live.
        sizePre.setUpdatesContinuously(true);
        lyricGravityPre.setUpdatesContinuously(true);
        alphaPre.setUpdatesContinuously(true);
        stylePre.setUpdatesContinuously(true);
        borderWidthPre.setUpdatesContinuously(true);
        lyricShiftPre.setUpdatesContinuously(true);

        colorPre = findPreference("lyricColor");
        bgColorPre = findPreference("lyricBgColor");

        // Must come after every lookup, because refreshAll and the update methods it calls use
        // every field.
        refreshAll();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Preferences without a key skip the switch and go straight to the default handling.
        if (preference.getKey() != null) {
            switch (preference.getKey()) {
                case "lyricPos":
                    // Opens the window size screen; the "lrcConfig" extra carries a value equal to
                    // its own key.
                    Intent intent = new Intent(getActivity(), WindowSizeActivity.class);
                    intent.putExtra("lrcConfig", "lrcConfig");
                    startActivity(intent);
                    break;
                case "lyricColor":
                    // The popup has no dimmed background, closes on an outside touch and is not
                    // destroyed when dismissed.
                    new XPopup.Builder(getActivity())
                            .hasShadowBg(false)
                            .isDestroyOnDismiss(false)
                            .dismissOnTouchOutside(true)
                            .asCustom(new ColorPickerPopup(getActivity(), new ColorPickerPopup.ColorSelectListener() {
                                @Override
                                public void onColorPicked(int color) {
                                    // The picker may return the 1000000 sentinel, so the title
                                    // follows the same rule as in refreshAll.
                                    if (color == 1000000) {
                                        colorPre.setTitle("歌词颜色：" + "随机颜色");
                                    } else {
                                        colorPre.setTitle("歌词颜色：" + ColorUtils.int2ArgbString(color));
                                    }
                                    // Colours never reach SharedPreferences, so the change
                                    // listener does not see them; the style refresh must be
                                    // triggered here.
                                    MmkvStore.putInt("lyricColor", color);
                                    ActionDispatcher.getInstance().refreshLyricStyle();
                                }
                            }, false)).show();

                    break;
                case "lyricBgColor":
                    new XPopup.Builder(getActivity())
                            .hasShadowBg(false)
                            .isDestroyOnDismiss(false)
                            .dismissOnTouchOutside(true)

                            .asCustom(new ColorPickerPopup(getActivity(), new ColorPickerPopup.ColorSelectListener() {
                                @Override
                                public void onColorPicked(int color) {
                                    // Unlike the lyric colour callback, this one does not check
                                    // for the sentinel.
                                    bgColorPre.setTitle("背景颜色：" + ColorUtils.int2ArgbString(color));
                                    MmkvStore.putInt("lyricBgColor", color);
                                    ActionDispatcher.getInstance().refreshLyricStyle();
                                }
                            }, false)).show();
                    break;
            }

        }

        // Runs for every click, handled or not, and its result is what this method returns.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null or empty key is ignored, so no update method runs for it.
        if (!TextUtils.isEmpty(key)) {
            switch (key) {
                case "lyricSize":
                    updateSize();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricAlpha":
                    updateAlpha();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricShift":
                    // The shift is copied to MmkvStore, but no style refresh is requested for it.
                    updateShift();
                    break;
                case "lyricGravity":
                    updateGravity();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricStyle":
                    updateStyle();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "borderLrcWidth":
                    updateBorderWidth();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricType":
                    saveLyricType();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricTextStyle":
                    updateTextStyle();
                    ActionDispatcher.getInstance().refreshLyricStyle();
                    break;
                case "lyricCompatible":
                    // Has no title to refresh; the switch value is copied with a default of true,
                    // and no style refresh follows.
                    MmkvStore.putBoolean("lyricCompatible", sharedPreferences.getBoolean("lyricCompatible", true));
                    break;
            }
        }
    }
}
