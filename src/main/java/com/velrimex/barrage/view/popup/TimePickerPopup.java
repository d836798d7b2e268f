/*
 * Shows a centered popup with a 24-hour time picker that starts at the given hour and minute and
 * copies each change the user makes into its own fields. Submit hands the current pair to the
 * listener and closes; cancel closes without calling it.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

import java.util.Calendar;

public class TimePickerPopup extends CenterPopupView {
    private int hour;
    private int minute;
    private OnTimeSelectListener listener;

    public TimePickerPopup(@NonNull Context context,int hour, int minute, OnTimeSelectListener listener) {
        super(context);
        this.listener = listener;
        this.hour=hour;
        this.minute=minute;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_time_picker_custom;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        TimePicker timePicker =findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        // setHour and setMinute exist only from API 23; below that the fields are replaced with
        // the current clock time, which submit reports if the user changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            Calendar c=Calendar.getInstance();
             hour=c.get(Calendar.HOUR_OF_DAY);
             minute=c.get(Calendar.MINUTE);
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Keeps the fields in step with the picker, so submit reports what is shown.
                TimePickerPopup.this.hour=hourOfDay;
                TimePickerPopup.this.minute=minute;
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the popup still closes.
                if(listener!=null)
                    listener.onTimeSelected(hour,minute);
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OnTimeSelectListener {
        void onTimeSelected(int hour,int minute);
    }
}
