/*
 * Centered popup that reads two integer coordinates from text fields and hands them to a
 * LocationPickListener. Confirm parses both fields and rejects a zero in either; only a valid pair
 * is reported and closes the popup, while cancel closes it without reporting.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

import accessibility.ToastUtil;

public class DefineLocationPopup extends CenterPopupView implements View.OnClickListener {
    AppCompatEditText xInput;
    AppCompatEditText yInput;
    LocationPickListener listener;

    public DefineLocationPopup(@NonNull Context context) {
        this(context, null);
    }

    public DefineLocationPopup(@NonNull Context context, LocationPickListener locationPickListener) {
        super(context);
        this.listener = locationPickListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.layout_define_location;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        xInput = findViewById(R.id.etPosX);
        yInput = findViewById(R.id.etPosY);
        findViewById(R.id.confirmButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);
    }

    /**
     * Any click that is not cancel is treated as confirm; only the two buttons get this listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        } else {
            // With no listener, confirm does nothing: no parsing, no toast, and no dismiss() call.
            if (listener != null) {
                try {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text
                    // such as "12a"; the catch shows a toast and leaves the popup open.
                    int x = Integer.valueOf(xInput.getText().toString());
                    int y = Integer.valueOf(yInput.getText().toString());
                    // A zero in either coordinate rejects the pair, so (0, 40) is refused;
                    // negative numbers pass.
                    if (x == 0 || y == 0) {
                        ToastUtil.showShort("坐标不能为0,0");
                    } else {
                        listener.onLocationPicked(x, y);
                        dismiss();
                    }
                } catch (Exception e) {
                    ToastUtil.showShort("请输入数字");
                }
            }
        }
    }

    public interface LocationPickListener {
        void onLocationPicked(int x, int y);
    }
}
