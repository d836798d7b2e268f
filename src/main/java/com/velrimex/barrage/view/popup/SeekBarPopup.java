/*
 * Shows a centred dialog with a seek bar for picking a number from 0 to a maximum, which is 100
 * unless one is given. The bar starts at the value passed in. A label tracks the bar as it moves.
 * Confirm hands the bar's progress to the callback and closes the dialog; cancel only closes it.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

public class SeekBarPopup extends CenterPopupView {
    private ProgressCallback callback;
    private String title;
    /**
     * The starting position. SeekBar clamps it to the range 0 to maxValue, so 150 with a maximum
     * of 100 starts the bar at 100.
     */
    private int currentValue;
    private int maxValue;
    private SeekBar seekBar;
    private AppCompatTextView textCurrentValue;
    private AppCompatTextView buttonConfirm;
    private AppCompatTextView textMessage;

    public SeekBarPopup(@NonNull Context context, String title, int currentValue, int maxValue, ProgressCallback callback) {
        super(context);
        this.title = title;
        this.callback = callback;
        this.currentValue = currentValue;
        this.maxValue = maxValue;
    }

    public SeekBarPopup(@NonNull Context context, String title, int currentValue, ProgressCallback callback) {
        // Delegates with a maximum of 100.
        this(context, title, currentValue, 100, callback);
    }

    private void onConfirmClick(View v) {
        // With a null callback, confirm neither reports a value nor dismisses.
        if (callback != null) {
            callback.onProgressSelected(seekBar.getProgress());
            dismiss();
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        seekBar = findViewById(R.id.seek_progress);
        // The maximum is set before the progress, so the starting value is clamped against the
        // intended range rather than the default one.
        seekBar.setMax(maxValue);
        textCurrentValue = findViewById(R.id.text_current_value);
        buttonConfirm = findViewById(R.id.tv_confirm);
        textMessage = findViewById(R.id.text_message);
        textCurrentValue.setText("当前值：" + currentValue);
        seekBar.setProgress(currentValue);
        // The listener is attached after the initial setProgress, so the label set just before
        // keeps showing currentValue until the user moves the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textCurrentValue.setText("当前值：" + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A null or empty title keeps the message text from the layout.
        if (!TextUtils.isEmpty(title)) {
            textMessage.setText(title);
        }
        buttonConfirm.setOnClickListener(this::onConfirmClick);
        findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClick);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_progress_item;
    }

    public interface ProgressCallback {
        void onProgressSelected(int value);
    }
}
