/*
 * Shows a bottom sheet with account and password fields and hands both strings to a callback once
 * they pass length checks. The confirm listener is attached in onShow and reads the inputs at
 * click time. setCallback has to be called for valid input to reach anyone, and the click handler
 * itself never dismisses the sheet.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.lxj.xpopup.core.BottomPopupView;
import com.velrimex.barrage.R;

import accessibility.ToastUtil;

public class LoginBottomPopup extends BottomPopupView {
    /**
     * Set through setCallback. While it is null, valid input is checked but goes nowhere and the
     * sheet stays open.
     */
    private LoginCallback callback;

    public LoginBottomPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
    }

    @Override
    protected void onShow() {
        super.onShow();
        AppCompatEditText accountInput = findViewById(R.id.input_account);
        AppCompatEditText passwordInput = findViewById(R.id.input_password);
        // Checks run in order and stop at the first failure, showing a toast: empty account,
        // account shorter than 6 characters, empty password, password shorter than 6 characters.
        // For example, a 5-character account is rejected before the password is read.
        findViewById(R.id.btn_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    ToastUtil.showShortText("请先输入手机号或QQ号");
                    return;
                }
                if (account.length() < 6) {
                    ToastUtil.showShortText("账号必须大于6个字符");
                    return;
                }
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showShortText("请先输入密码");
                    return;
                }
                if (password.length() < 6) {
                    ToastUtil.showShortText("虽然这应用不怎么滴，但是还建议密码长度大于6");
                    return;
                }
                if (callback != null) {
                    callback.onLogin(account, password);
                }
            }
        });
    }


    @Override
    protected int getImplLayoutId() {
        // Devices below API 21 get a separate layout. Both layouts need the input_account,
        // input_password and btn_confirm ids that onShow looks up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.popup_login_item : R.layout.popup_login_item_low;
    }

    public interface LoginCallback {
        void onLogin(String account, String password);

    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }
}
