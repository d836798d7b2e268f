/*
 * Shows a full-screen checklist of the access the app uses and lets the user open the matching
 * system settings. refreshPermissionIcons swaps an icon to the ok image for each check that
 * passes: notification listener, overlay, usage stats, whether AutoService is running, and
 * storage. Nothing here swaps an icon back. The method is public, so the host can call it again
 * after the user returns from settings. Tapping a row opens a settings page or runs the storage
 * request. Long-pressing the overlay hint stores a flag that counts as overlay access from then
 * on.
 */
package com.velrimex.barrage.view.popup;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.lxj.xpopup.impl.FullScreenPopupView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.utils.AutoService;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import com.tbruyelle.rxpermissions2.RxPermissions;

import permission.FloatPermissionManager;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.BarrageHelper;

public class PopupPermission extends FullScreenPopupView implements View.OnClickListener {

    private AppCompatImageView iconNotifyPermission;
    private AppCompatImageView iconFloatPermission;
    private AppCompatImageView iconStoragePermission;
    private AppCompatImageView iconAccessibilityPermission;
    private AppCompatImageView iconAutoServicePermission;
    private AppCompatTextView textFloatHint;

    public PopupPermission(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        iconFloatPermission = findViewById(R.id.icon_float_permission);
        iconStoragePermission = findViewById(R.id.icon_storage_permission);
        iconNotifyPermission = findViewById(R.id.icon_notify_permission);
        iconAccessibilityPermission = findViewById(R.id.icon_accessibility_permission);
        textFloatHint = findViewById(R.id.text_float_hint);
        iconAutoServicePermission = findViewById(R.id.icon_auto_service_permission);
        // The hint view is found before this call because refreshPermissionIcons may hide it.
        // Click listeners are attached afterwards.
        refreshPermissionIcons();
        findViewById(R.id.cl_float).setOnClickListener(this);
        findViewById(R.id.cl_notify).setOnClickListener(this);
        findViewById(R.id.cl_storage).setOnClickListener(this);
        findViewById(R.id.cl_stats).setOnClickListener(this);
        findViewById(R.id.cl_accessibility).setOnClickListener(this);
        // A long press lets the user mark overlay access as granted by hand.
        // refreshPermissionIcons reads the floatSure flag on later calls. Returning true consumes
        // the long press.
        textFloatHint.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MmkvStore.putBoolean("floatSure", true);
                iconFloatPermission.setImageResource(R.mipmap.icon_permission_ok);
                return true;
            }
        });
    }

    public void refreshPermissionIcons() {
        // All checks share one try block. An exception, such as a ClassCastException from the cast
        // below when the context is not a FragmentActivity, is only logged and skips every later
        // check.
        try {
            if (BarrageHelper.isNotificationListenerEnabled(getContext())) {
                iconNotifyPermission.setImageResource(R.mipmap.icon_permission_ok);
            }
            // Either a passing overlay check or the stored floatSure flag counts as granted. In
            // that case the hint is also hidden.
            if (FloatPermissionManager.getInstance().checkPermission(getContext()) || MmkvStore.getBoolean("floatSure", false)) {
                iconFloatPermission.setImageResource(R.mipmap.icon_permission_ok);
                textFloatHint.setVisibility(View.GONE);
            }
            // The icon bound to icon_accessibility_permission is driven by usage-stats access.
            if (BarrageHelper.hasUsageStatsPermission(getContext())) {
                iconAccessibilityPermission.setImageResource(R.mipmap.icon_permission_ok);
            }
            if (BarrageHelper.isServiceRunning(getContext(), AutoService.class.getName())) {
                iconAutoServicePermission.setImageResource(R.mipmap.icon_permission_ok);
            }
            // RxPermissions needs a FragmentActivity, so the popup's context is cast to one.
            RxPermissions rxPermissions = new RxPermissions((FragmentActivity) getContext());
            if (rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                iconStoragePermission.setImageResource(R.mipmap.icon_permission_ok);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_float:
                FloatPermissionManager.getInstance().requestOverlayPermission(getContext());
                break;
            case R.id.cl_storage:
                final RxPermissions rxPermissions = new RxPermissions((FragmentActivity) getContext());
                // A 100 ms timer fires first, and then ensure requests the permission. ensure
                // emits a Boolean that is true only when the permission is granted. The result is
                // handled on the main thread because it updates a view.
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .compose(rxPermissions.ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    iconStoragePermission.setImageResource(R.mipmap.icon_permission_ok);
                                } else {
                                    ToastUtil.showLong("下载文件需要存储权限，请到手机设置打开存储权限!");
                                }
                            }
                        });
                break;
            case R.id.cl_notify:
                BarrageHelper.openNotificationListenerSettings(getContext());
                ToastUtil.showLong("找到 👇全局弹幕通知👇 \n然后打开权限");
                break;
            case R.id.cl_stats:
                // Usage access settings need API 21 or higher; older versions only get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BarrageHelper.openUsageAccessSettings(getContext());
                    ToastUtil.showLong("找到 👇全局弹幕通知👇 \n然后打开权限");
                } else {
                    ToastUtil.showLong("您的安卓版本不支持打开此权限！");
                }
                break;
            case R.id.cl_accessibility:
                BarrageHelper.openAccessibilitySettings(getContext());
                break;
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_permission_item;
    }

}
