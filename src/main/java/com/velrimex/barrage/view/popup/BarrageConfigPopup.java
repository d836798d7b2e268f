/*
 * Centered popup that edits the icon size, border size and border color stored as JSON under the
 * PORTRAIT_BARRAGE key in MmkvStore. onCreate reads that JSON, or the serialized
 * BarrageHelper.defaultWindowBean when the key is absent, into windowConfig. The seek bars and the
 * color picker change windowConfig and the preview views in memory only. The title view saves
 * windowConfig and copies the same three values into the LANDSCAPE_BARRAGE config. The reset view
 * closes the popup without writing anything.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ColorUtils;
import com.lxj.xpopup.core.CenterPopupView;
import com.mikhaellopez.circleview.CircleView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.WindowBean;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

public class BarrageConfigPopup extends CenterPopupView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private AppCompatImageView iconPreview;

    private CircleView colorCircle;
    private AppCompatSeekBar iconSizeBar;
    private AppCompatSeekBar borderSizeBar;
    private WindowBean windowConfig;
    private AppCompatTextView colorPickerText;
    private AppCompatTextView resetText;
    private AppCompatTextView titleText;

    public BarrageConfigPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_around_barrage_config;
    }

    //设置控件宽高
    private void setViewSize(View view, int size) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = layoutParams.height = size;
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        iconPreview = findViewById(R.id.icon);
        colorCircle = findViewById(R.id.civ);
        colorPickerText = findViewById(R.id.txtColorPicker);
        resetText = findViewById(R.id.reset);
        titleText = findViewById(R.id.txtTitle);

        iconSizeBar = findViewById(R.id.iconSize);
        borderSizeBar = findViewById(R.id.borderSize);

        iconSizeBar.setOnSeekBarChangeListener(this);
        borderSizeBar.setOnSeekBarChangeListener(this);
        titleText.setOnClickListener(this);
        colorPickerText.setOnClickListener(this);
        resetText.setOnClickListener(this);
        // The default is serialized to JSON so that a missing key goes through the same
        // parseObject path as a stored value.
        String barrageConfig = MmkvStore.getString("PORTRAIT_BARRAGE", JSON.toJSONString(BarrageHelper.defaultWindowBean()));
        windowConfig = JSON.parseObject(barrageConfig, WindowBean.class);
        new StringBuilder().append("start ").append(JSON.toJSONString(windowConfig));
        // The seek bar listeners are already attached, so these setProgress calls reach
        // onProgressChanged whenever the value differs from the bar's current progress. That also
        // sizes the preview views to the stored values.
        iconSizeBar.setProgress((int) windowConfig.getIconSize());
        borderSizeBar.setProgress((int) windowConfig.getBorderSize());
        colorCircle.setCircleColor(windowConfig.getBorderColor());
    }


    @Override
    protected void onDismiss() {
        super.onDismiss();

    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset: {
                dismiss();
                break;
            }
            case R.id.txtColorPicker: {
                new com.lxj.xpopup.XPopup.Builder(getContext())
                        .isViewMode(Boolean.FALSE)
                        .enableDrag(true)
                        .hasStatusBar(true)
                        .asCustom(new ColorPickerPopup(getContext(), new ColorPickerPopup.ColorSelectListener() {
                            @Override
                            public void onColorPicked(int selectedColor) {
                                windowConfig.setBorderColor(selectedColor);
                                // A picked value of 1000000 is stored unchanged in windowConfig.
                                // In that case the preview circle shows a random color from
                                // ColorUtils instead of that value.
                                if (selectedColor == 1000000) colorCircle.setCircleColor(ColorUtils.getRandomColor(false));
                                else colorCircle.setCircleColor(selectedColor);
                            }
                        }))
                        .show();
                break;
            }
            // Writes the portrait config first. It then reads the landscape config (or the default
            // when absent), overwrites only iconSize, borderSize and borderColor, and stores it
            // back, leaving its other fields as they were.
            case R.id.txtTitle: {
                MmkvStore.putString("PORTRAIT_BARRAGE", JSON.toJSONString(windowConfig));
                new StringBuilder().append("save ").append(JSON.toJSONString(windowConfig));
                String barrageJson = MmkvStore.getString("LANDSCAPE_BARRAGE", JSON.toJSONString(BarrageHelper.defaultWindowBean()));
                WindowBean landscapeWindowBean = JSON.parseObject(barrageJson, WindowBean.class);
                landscapeWindowBean.setIconSize(windowConfig.getIconSize());
                landscapeWindowBean.setBorderSize(windowConfig.getBorderSize());
                landscapeWindowBean.setBorderColor(windowConfig.getBorderColor());
                MmkvStore.putString("LANDSCAPE_BARRAGE", JSON.toJSONString(landscapeWindowBean));
                ToastUtil.showToastQuietly("保存成功！");
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The same progress value becomes both the preview's pixel size and the stored size. Seek
        // bars with other ids fall through with no effect.
        switch (seekBar.getId()) {
            case R.id.iconSize: {
                setViewSize(iconPreview, progress);
                windowConfig.setIconSize(progress);
                break;
            }
            case R.id.borderSize: {
                setViewSize(colorCircle, progress);
                windowConfig.setBorderSize(progress);
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
