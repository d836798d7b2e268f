/*
 * Keeps the login state in MmkvStore, mainly the "token" and "REFRESH_TOKEN" keys. checkLogin
 * answers synchronously from "token". When no token is stored, it either starts an asynchronous
 * refresh or shows a bottom-sheet login dialog. Both the refresh and the password login send the
 * same token request, cache the same profile keys and post MsgEvent 201 when they succeed. A
 * failed refresh clears the refresh token and calls checkLogin again, and that second call ends at
 * the login dialog.
 */
package accessibility;

import android.os.Build;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import app.barrage.data.ServerSetting;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.view.FullScreenBottomDialog;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import dialog.LoadingDialog;

import http.ApiClient;

import org.greenrobot.eventbus.EventBus;

import rx.RxTransformers;

import java.util.HashMap;
import java.util.Map;

public class LoginHelper {
    /**
     * 检查是否登录
     */
    public static boolean checkLogin(FragmentActivity activity) {
        // 检查token
        String token = MmkvStore.getString("token", "");
        // Returns true only when an access token is already cached. Otherwise it returns false
        // right away, and any login or refresh it starts finishes later.
        if (!TextUtils.isEmpty(token)) {
            return true;
        }
        // 如果没登录，检查刷新令牌
        String refreshToken = MmkvStore.getString("REFRESH_TOKEN", "");
        if (TextUtils.isEmpty(refreshToken)) {
            // 未登录
            showLoginDialog(activity);
        } else {
            // The refresh runs asynchronously, so this call still returns false; callers learn of
            // success through the 201 event.
            refreshToken(activity, true);
        }
        return false;
    }

    /**
     * Returns true when a refresh request was sent and false when no refresh token is stored.
     * isShowToast controls both the loading dialog and the toasts.
     */
    public static boolean refreshToken(FragmentActivity activity, boolean isShowToast) {
        // 检查刷新令牌
        String refreshToken = MmkvStore.getString("REFRESH_TOKEN", "");
        if (!TextUtils.isEmpty(refreshToken)) {
            // 刷新令牌
            Map<String, String> map = new HashMap<>();
            // Form fields for the token endpoint's refresh grant, with device details added
            // alongside.
            map.put("client_id", "YOUR_CLIENT_ID");
            map.put("client_secret", "YOUR_CLIENT_SECRET");
            map.put("grant_type", "refresh_token");
            map.put("refresh_token", MmkvStore.getString("REFRESH_TOKEN", ""));
            map.put("deviceId", DeviceUtils.getUniqueDeviceId());
            map.put("macAddress", DeviceUtils.getMacAddress());
            map.put("model", DeviceUtils.getModel());
            map.put("manufacturer", DeviceUtils.getManufacturer());
            map.put("androidId", DeviceUtils.getAndroidID());
            // The loading dialog is passed only when toasts are wanted, otherwise null.
            // AutoDispose ties the subscription to the activity lifecycle, so callbacks stop once
            // the matching end event is reached.
            ApiClient.create(ApiService.class)
                    .requestToken(map)
                    .compose(RxTransformers.applySchedulers(isShowToast ? LoadingDialog.create(activity) : null))
                    .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity.getLifecycle())))
                    .subscribe(new BaseDataObserver<JSONObject>() {
                        @Override
                        protected void onFailure(String msg) {
                            if (isShowToast) {
                                ToastUtil.showLongNoCheck(msg);
                            }
                            // The refresh token is removed before checkLogin is called. That way
                            // checkLogin finds none and shows the login dialog instead of starting
                            // another refresh.
                            MmkvStore.remove("REFRESH_TOKEN");
                            LoginHelper.checkLogin(activity);
                        }

                        @Override
                        protected void onSuccess(JSONObject t) {
                            // A null body clears the refresh token but, unlike the other failure
                            // paths, does not show the login dialog.
                            if (t == null) {
                                ToastUtil.showToastQuietly("自动登录失败！");
                                MmkvStore.remove("REFRESH_TOKEN");
                                return;
                            }
                            // Both tokens must be present; if either is missing, the response
                            // counts as a failed refresh.
                            if (t.containsKey("access_token") && t.containsKey("refresh_token")) {
                                // 缓存数据
                                MmkvStore.putString("token", t.getString("access_token"));
                                MmkvStore.putString("nickname", t.getString("account"));
                                MmkvStore.putString("bindEmail", t.getString("username"));
                                MmkvStore.putString("REFRESH_TOKEN", t.getString("refresh_token"));
                                // A missing vip_time is stored as 0, so no previous value is left
                                // behind.
                                if (t.containsKey("vip_time")) {
                                    MmkvStore.putLong("vip", t.getLongValue("vip_time"));
                                } else {
                                    MmkvStore.putLong("vip", 0L);
                                }

                                // A missing avatar is stored as an empty string, replacing any
                                // avatar cached from an earlier session.
                                if (t.containsKey("avatar")) {
                                    MmkvStore.putString("avatar", t.getString("avatar"));
                                } else {
                                    MmkvStore.putString("avatar", "");
                                }
                                if (isShowToast) {
                                    ToastUtil.showShort("自动登录成功，请继续操作！");
                                }
                                // Event 201 tells subscribers that the login state has been
                                // refreshed; the password login posts the same code.
                                EventBus.getDefault().post(new MsgEvent(201, null));
                            } else {
                                MmkvStore.remove("REFRESH_TOKEN");
                                LoginHelper.checkLogin(activity);
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Builds and shows the password login dialog. The layout is chosen by API level, with a compat
     * layout below Lollipop (API 21).
     */
    private static void showLoginDialog(FragmentActivity context) {
        final FullScreenBottomDialog dialog = new FullScreenBottomDialog(context, R.style.BottomSheetDialog);
        // 登录布局
        int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.login_dialog_layout: R.layout.login_dialog_for_compat_layout;
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        final AppCompatEditText accountInput = view.findViewById(R.id.account_input);
        final AppCompatEditText passwordInput = view.findViewById(R.id.pwd_input);
        AppCompatTextView policyTv = view.findViewById(R.id.policy_tv);
        final MaterialCheckBox agreeCheckBox = view.findViewById(R.id.agree_check_box);
        // 记录用户有没有同意用户协议和隐私政策
        agreeCheckBox.setChecked(MmkvStore.getBoolean("CHECK_AGREE", false));
        // 样式拼接
        SpanUtils.with(policyTv)
                .append("《用户协议》")
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The agreement and privacy links are passed through ServerSetting.url
                        // before they are opened.
                        BarrageHelper.openUrl(ServerSetting.url("https://www.app.example/#/UserAgreement"));
                    }
                })
                .append("和")
                .append("《隐私政策》")
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        BarrageHelper.openUrl(ServerSetting.url("https://www.app.example/#/PrivacyPolicy"));
                    }
                })
                .create();
        // 登录按钮
        View loginBtn = view.findViewById(R.id.login_btn);
        // The checks run in order and each one stops at its toast: agreement, non-empty account,
        // account length, non-empty password, password length. For example, "12345" is rejected
        // and "123456" passes, because the length test is < 6.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountInputText = accountInput.getText().toString();
                // 检查有没有同意隐私政策
                if (!agreeCheckBox.isChecked()) {
                    ToastUtil.showLong("请先同意用户协议和隐私政策");
                    // The agreement state is saved on both branches, so the checkbox reopens the
                    // way the user last submitted it.
                    MmkvStore.putBoolean("CHECK_AGREE", false);
                    return;
                } else {
                    // 记录同意情况
                    MmkvStore.putBoolean("CHECK_AGREE", true);
                }
                // 检查账号是否符合要求
                if (TextUtils.isEmpty(accountInputText)) {
                    ToastUtil.showShortText("请先输入手机号或QQ号");
                    return;
                }
                if (accountInputText.length() < 6) {
                    ToastUtil.showShortText("账号必须大于6个字符");
                    return;
                }
                // 密码
                String pwd = passwordInput.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showShortText("请先输入密码");
                    return;
                }
                if (pwd.length() < 6) {
                    ToastUtil.showShortText("虽然这应用不怎么滴，但是还建议密码长度大于6");
                    return;
                }
                // Form fields for the password grant: the entered account and password plus device
                // details. "imei" is sent as a fixed value.
                Map<String, String> map = new HashMap<>();
                map.put("client_id", "YOUR_CLIENT_ID");
                map.put("client_secret", "YOUR_CLIENT_SECRET");
                map.put("grant_type", "password");
                map.put("username", accountInputText);
                map.put("password", pwd);
                map.put("deviceId", DeviceUtils.getUniqueDeviceId());
                map.put("macAddress", DeviceUtils.getMacAddress());
                map.put("model", DeviceUtils.getModel());
                map.put("manufacturer", DeviceUtils.getManufacturer());
                map.put("androidId", DeviceUtils.getAndroidID());
                map.put("imei", "barrage");
                // Unlike the refresh path, this request always shows a loading dialog.
                ApiClient.create(ApiService.class)
                        .requestToken(map)
                        .compose(RxTransformers.applySchedulers(LoadingDialog.create(context)))
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(context.getLifecycle())))
                        .subscribe(new BaseDataObserver<JSONObject>() {
                            @Override
                            protected void onFailure(String msg) {
                                // On failure the login dialog stays open, so the user can correct
                                // the input and tap again.
                                ToastUtil.showLongNoCheck(msg);
                            }

                            @Override
                            protected void onSuccess(JSONObject t) {
                                if (t != null) {
                                    // 缓存数据
                                    if (t.containsKey("access_token")) {
                                        MmkvStore.putString("token", t.getString("access_token"));
                                        MmkvStore.putString("nickname", t.getString("account"));
                                        MmkvStore.putString("bindEmail", t.getString("username"));
                                        if (t.containsKey("vip_time")) {
                                            MmkvStore.putLong("vip", t.getLongValue("vip_time"));
                                        } else {
                                            MmkvStore.putLong("vip", 0L);
                                        }
                                    }
                                    // When no refresh token is returned, vip is set to 0 and any
                                    // stored refresh token is removed, so a later checkLogin
                                    // cannot refresh silently.
                                    if (t.containsKey("refresh_token")) {
                                        MmkvStore.putString("REFRESH_TOKEN", t.getString("refresh_token"));
                                    } else {
                                        MmkvStore.putLong("vip", 0L);
                                        MmkvStore.remove("REFRESH_TOKEN");
                                    }
                                    if (t.containsKey("avatar")) {
                                        MmkvStore.putString("avatar", t.getString("avatar"));
                                    } else {
                                        MmkvStore.putString("avatar", "");
                                    }
                                    // The success toast and the 201 event follow any non-null
                                    // body.
                                    ToastUtil.showToastQuietly("登录成功！");
                                    EventBus.getDefault().post(new MsgEvent(201, null));
                                } else {
                                    ToastUtil.showToastQuietly("登录失败！");
                                }
                                // The dialog closes after every success callback, including one
                                // with a null body.
                                dialog.dismiss();
                            }
                        });

            }
        });
        // The content view must be set first, because the material bottom-sheet container is only
        // looked up after it exists; clearing its background lets the layout's own shape show.
        dialog.setContentView(view);
        dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        // 点外部不取消弹出
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 软键盘弹出时调整布局大小，使输入框显示在键盘上边
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

}
