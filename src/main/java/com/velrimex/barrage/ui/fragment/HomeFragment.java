/*
 * Shows the locally stored rules in a list and lets the user add, edit, delete, upload and restore
 * them from the cloud. onCreateView binds the views and builds the adapter with a header and an
 * empty view. It then loads the rules from the database. loadRules is the one refresh path: it
 * runs on swipe, after a cloud restore and on an event bus message with code 121, and it always
 * ends with BarrageHelper.restoreServices. Edits hand the tapped RuleConfig to the editor activity
 * as a sticky event with code 122. onResume reopens one shared permission popup when notification
 * or overlay access is missing.
 */
package com.velrimex.barrage.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.RuleAdapter;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddDefineRuleActivity;
import com.velrimex.barrage.ui.activity.AddReceiverRuleActivity;
import com.velrimex.barrage.ui.activity.AddRuleActivity;
import com.velrimex.barrage.ui.activity.SettingsActivity;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.RuleItemDecoration;
import com.velrimex.barrage.view.popup.EventTypePopup;
import com.velrimex.barrage.view.popup.PopupPermission;
import com.velrimex.barrage.view.popup.SendNotifyPopup;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import app.barrage.data.FeedbackBackupUtils;

import http.ApiClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import loading.RxLifecycleUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permission.FloatPermissionManager;

import rx.RxTransformers;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.NotificationHelper;
import accessibility.ToastUtil;

public class HomeFragment extends Fragment {
    /**
     * rv_rule and swipeRefreshLayout are assigned from outside the class when ButterKnife.bind
     * runs in onCreateView, so they stay package-visible and are null before that call.
     */
    @BindView(R.id.rv_rule)
    RecyclerView rv_rule;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set from getActivity() at the start of onCreateView and used to inflate the header, the
     * empty view and the upload dialog, so those must be built after it is set.
     */
    private Context context;
    private RuleAdapter ruleAdapter;
    private View rootView;
    /**
     * Created on first need by showPermissionPopup and then reused, so onResume can ask whether
     * the same instance is still on screen.
     */
    private PopupPermission permissionPopup;

    /**
     * Runs on a bt_add click. The event type popup cannot be closed by an outside touch or by
     * back, so the user must pick a position; that position chooses the editor and its permission
     * gate.
     */
    @OnClick(R.id.bt_add)
    public void addRule() {
        new XPopup.Builder(getContext())
                .hasShadowBg(true)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asCustom(new EventTypePopup(getContext(), new EventTypePopup.EventTypeListener() {

                    @Override
                    public void onTypeSelected(int position) {
                        // Position 0 needs notification access and overlay access; 1 needs
                        // AutoService running; 2 has no check; 3 asks for storage permission
                        // first. Any other position only shows a toast.
                        switch (position) {
                            case 0:
                                if (!BarrageHelper.isNotificationListenerEnabled(getContext())) {
                                    showPermissionPopup();
                                    return;
                                }
                                // The overlay gate blocks only when the permission is missing and
                                // the stored "floatSure" flag is also false. Either one being true
                                // lets the user continue.
                                if (!FloatPermissionManager.getInstance().checkPermission(getActivity()) &&
                                        !MmkvStore.getBoolean("floatSure", false)) {
                                    showPermissionPopup();
                                    return;
                                }
                                startActivity(new Intent(getContext(), AddRuleActivity.class));
                                break;
                            case 1:
                                if (!BarrageHelper.isServiceRunning(getContext(),
                                        AutoService.class.getName())) {
                                    showPermissionPopup();
                                    ToastUtil.showLong("请先打开无障碍服务！");
                                    return;
                                }
                                startActivity(new Intent(getContext(), AddAccessRuleActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(getContext(), AddReceiverRuleActivity.class));
                                break;
                            case 3:
                                // The permission request is tied to the activity lifecycle through
                                // AutoDispose, so the result callback is disposed with the
                                // activity rather than outliving it.
                                new RxPermissions(getActivity()).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .as(AutoDispose
                                                .autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                                        .subscribe(aBoolean -> {
                                            if (aBoolean) {
                                                startActivity(new Intent(getContext(),
                                                        AddDefineRuleActivity.class));
                                            } else {
                                                ToastUtil.showLongText("选择图片壁纸需要授" +
                                                        "予软件存储权限！");
                                            }
                                        });
                                break;
                            default:
                                ToastUtil.showLong("必须先选择事件来源！");
                                break;
                        }
                    }
                }))
                .show();
    }

    /**
     * Builds the drag-enabled permission popup once and shows it on every call. Later calls reuse
     * the same instance and its state.
     */
    private void showPermissionPopup() {
        if (permissionPopup == null) {
            permissionPopup = (PopupPermission) new XPopup.Builder(getContext())
                    .enableDrag(true)
                    .hasStatusBar(false)
                    .hasShadowBg(true)
                    .asCustom(new PopupPermission(getContext()));
        }
        permissionPopup.show();
    }

    /**
     * 上传规则
     */
    private void showUploadRuleDialog(RuleConfig config) {
        // The dialog uses a custom view with no builder buttons. The btn_upload view in that
        // layout does the validation and the upload.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_upload_rule, null);
        AppCompatEditText titleEdit = view.findViewById(R.id.edit_r_title);
        AppCompatEditText contentEdit = view.findViewById(R.id.edit_r_content);
        builder.setTitle("上传规则");
        builder.setView(view);
        // The dialog returned by show() is kept so the click handler can dismiss it. It closes
        // only after the input passes validation; a rejected title or content leaves it open for
        // correction.
        final AlertDialog dialog = builder.show();
        View up_btn = view.findViewById(R.id.btn_upload);
        up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString();
                String content = contentEdit.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    ToastUtil.showToastQuietly("请输入标题");
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showToastQuietly("请输入内容");
                    return;
                }
                // Only the content is capped, at 1000 characters; the title just has to be
                // non-empty.
                if (content.length() > 1000) {
                    ToastUtil.showToastQuietly("内容太长了，最大字数1000 -_-");
                    return;
                }
                final NewRule newRule = new NewRule();
                newRule.setAction(config.getAction());
                newRule.setRuleType(config.getRuleType());
                // funcType is 1 only for rule type 1. For example, a rule of type 2 or 3 uploads
                // with funcType 0.
                newRule.setFuncType(config.getRuleType() == 1 ? 1 : 0);
                newRule.setTitle(title);
                newRule.setContent(content);
                // The whole config is serialized to JSON into extra, so the upload carries the
                // complete rule besides the summary fields.
                newRule.setExtra(JSON.toJSONString(config));
                // A null or empty app list uploads as "all". Otherwise the package names are
                // appended with no separator, so "com.a" and "com.b" give "com.acom.b". The
                // version name goes into the comment only when exactly one app is set.
                if (config.getApps() != null && !config.getApps().isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    if (config.getApps().size() == 1) {
                        newRule.setComment(BarrageHelper
                                .getAppVersionName(getActivity(), config.getApps().get(0).getPackageName()));
                    }
                    for (AppInfo appInfo : config.getApps()) {
                        builder.append(appInfo.getPackageName());
                    }
                    newRule.setAppList(builder.toString());
                } else {
                    newRule.setAppList("all");
                }
                // The upload is started before the dialog closes. Its outcome reaches the user
                // only as a toast from uploadRule.
                uploadRule(newRule);
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the rule after a 500 ms delay, on the schedulers chosen by RxTransformers, and is
     * disposed with the activity lifecycle. Both outcomes only show a toast; the server's error
     * message is not shown on failure.
     */
    private void uploadRule(NewRule data) {
        ApiClient.create(ApiService.class)
                .uploadRule(data)
                .delay(500, TimeUnit.MILLISECONDS)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onFailure(String errMsg) {
                        ToastUtil.showShort("上传失败！");
                    }

                    @Override
                    protected void onSuccess(String data) {
                        ToastUtil.showShort("上传成功！");
                    }
                });
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        /*if need has permission with read notification*/
        if (!BarrageHelper.isNotificationListenerEnabled(getActivity())) {
            // Returns after the first missing permission, so a single popup is opened even when
            // both permissions are missing.
            showPermissionPopup();
            return;
        }
        // This is the same gate as picker position 0: it blocks only when the overlay permission
        // is missing and "floatSure" is unset.
        if (!FloatPermissionManager.getInstance().checkPermission(getActivity()) &&
                !MmkvStore.getBoolean("floatSure", false)) {
            showPermissionPopup();
        }
    }

    /**
     * 从云端恢复规则
     */
    private void restoreCloudRules() {
        // Downloads the backed-up rules as a JSON array string after a 500 ms delay and inserts
        // them into the local database. It then reloads the list, which also restores the
        // services.
        ApiClient.create(ApiService.class)
                .downloadRules()
                .delay(500, TimeUnit.MILLISECONDS)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onFailure(String errMsg) {
                        // On failure the server's error text is shown as it comes, unlike the
                        // fixed message used in uploadRule.
                        ToastUtil.showShort(errMsg);
                    }

                    @Override
                    protected void onSuccess(String data) {
                        List<RuleConfig> configs = JSON.parseArray(data,
                                RuleConfig.class);
                        // If parsing yields null, nothing is inserted and nothing shows: no toast
                        // and no reload.
                        if (configs != null) {
                            for (RuleConfig config : configs) {
                                // Every id is cleared before the insert, and the existing local
                                // rows are not deleted, so the restored rules are added beside
                                // them.
                                config.setId(0);
                            }
                            MyApp.getDatabase().ruleDao().insertRules(configs);
                            ToastUtil.showShort("恢复成功！");
                            loadRules();
                        }
                    }
                });
    }

    /**
     * Inflates the list header with three targets: a settings icon, a cloud backup icon and the
     * touch area fl_empty_1. The view is also kept in the rootView field.
     */
    private View createHeaderView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_top_empty, null);
        rootView.findViewById(R.id.iv_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });
        rootView.findViewById(R.id.iv_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this confirm dialog the cancel-side button ("下载") runs restoreCloudRules. The
                // confirm-side button ("上传") runs backupRules with true, while the automatic
                // backup in onMessageEvent passes false.
                new XPopup.Builder(getContext())
                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                        .hasShadowBg(false)
                        .maxWidth(0)
                        .asConfirm("规则备份", "规则备份只有会员用户才可以使用，规则备份" +
                                        "可以将您本地的规则上传备份到云端，当您切换设备时可" +
                                        "以将云端的备份规则下载恢复到本地，可以在设置中开启自动备份！",
                                "下载", "上传",
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // 上传
                                        FeedbackBackupUtils.backupRules(getActivity(), true);
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // 下载
                                        restoreCloudRules();
                                    }
                                }, false, R.layout.layout_dialog)
                        .show();
            }
        });
        // None of these base callbacks consume anything. The detector exists only to drive the
        // double-tap listener attached below.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
        // onSingleTapConfirmed fires only once the double-tap timeout passes without a second tap.
        // A single tap shows the danmaku and the send popup, and a double tap only posts a test
        // notification, so the two never both run for one gesture.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                //单击
                ActionDispatcher.getInstance().showDanmaku();
                new XPopup.Builder(getContext())
                        .autoOpenSoftInput(false)
                        .isViewMode(true)
                        .isRequestFocus(false)
                        .hasShadowBg(true)
                        .asCustom(new SendNotifyPopup(getContext()))
                        .show();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                //双击
                NotificationHelper.showNotification(getContext(), "全局弹幕通知","这是一条测试通知信息");
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // The listener always returns true, so fl_empty_1 consumes the whole event stream. The
        // detector therefore sees every down and up it needs to tell a single tap from a double
        // tap.
        rootView.findViewById(R.id.fl_empty_1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        return rootView;
    }

    /**
     * The empty view is shown by the adapter when the rule list is empty. Tapping its text starts
     * the same cloud restore as the header's download button.
     */
    private View createEmptyView() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_empty, null);
        AppCompatTextView textView = rootView.findViewById(R.id.tv_loading);
        textView.setText("暂无规则，请先添加\n或点击下载云端规则");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreCloudRules();
            }
        });
        return rootView;
    }

    /**
     * Must run after ButterKnife.bind and after context is set. The header and empty view are
     * attached before the adapter reaches the RecyclerView, and items animate in on every bind,
     * not just the first.
     */
    private void initRuleList() {
        ruleAdapter = new RuleAdapter();
        ruleAdapter.addHeaderView(createHeaderView());
        ruleAdapter.setEmptyView(createEmptyView());
        ruleAdapter.setAnimationEnable(true);
        ruleAdapter.setAnimationFirstOnly(false);
        ruleAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        rv_rule.addItemDecoration(new RuleItemDecoration(SizeUtils.dp2px(10),
                SizeUtils.dp2px(10)));
        rv_rule.setLayoutManager(new LinearLayoutManager(context,
                RecyclerView.VERTICAL, false));
        rv_rule.setAdapter(ruleAdapter);
        // Rule types 1, 2 and 3 open the same editors as picker positions 1, 2 and 3. Any other
        // type falls back to the position 0 editor. In every case the tapped config is posted sticky
        // with code 122, which the editor takes when it registers.
        ruleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // A null item ends the click without opening anything or posting an event.
                RuleConfig config = (RuleConfig) adapter.getItem(position);
                if (config == null) return;
                switch (config.getRuleType()) {
                    case 1:
                        startActivity(new Intent(getActivity(), AddAccessRuleActivity.class));
                        EventBus.getDefault().postSticky(new MsgEvent(122, adapter.getItem(position)));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), AddReceiverRuleActivity.class));
                        EventBus.getDefault().postSticky(new MsgEvent(122, adapter.getItem(position)));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(),
                                AddDefineRuleActivity.class));
                        EventBus.getDefault().postSticky(new MsgEvent(122, adapter.getItem(position)));
                        break;
                    default:
                        startActivity(new Intent(getActivity(),
                                AddRuleActivity.class));
                        EventBus.getDefault().postSticky(new MsgEvent(122, adapter.getItem(position)));
                        break;
                }
            }
        });
        // Both icons take short clicks, and only the delete icon also takes a long click. The
        // short-click handler treats any id other than iv_del as an upload.
        ruleAdapter.addChildClickViewIds(R.id.iv_del);
        ruleAdapter.addChildClickViewIds(R.id.iv_upload);
        ruleAdapter.addChildLongClickViewIds(R.id.iv_del);
        // A long press on any row's delete icon offers to delete all rules. It returns true so the
        // long press is consumed.
        ruleAdapter.setOnItemChildLongClickListener(new OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(@NonNull BaseQuickAdapter adapter,
                             @NonNull View view, int position) {
                new XPopup.Builder(getActivity())
                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                        .hasShadowBg(false)
                        .maxWidth(0)
                        .asConfirm("删除提示", "确定删除所有规则吗？", "取消", "删除所有",
                                new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Deletes exactly the rules the adapter holds, which is the set
                                // from the last loadRules or restore. It then clears the list,
                                // which brings up the empty view.
                                MyApp.getDatabase().ruleDao().deleteRules(ruleAdapter.getData());
                                ToastUtil.showShort("删除成功");
                                ruleAdapter.setNewInstance(null);
                                BarrageHelper.restoreServices();
                            }
                        }, null, false, R.layout.layout_dialog)
                        .show();
                return true;
            }
        });
        // A short click on the delete icon asks for confirmation before deleting just that row;
        // the upload icon opens the upload dialog for that row's config.
        ruleAdapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> {
            if (view.getId() == R.id.iv_del) {
                new XPopup.Builder(getActivity())
                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                        .hasShadowBg(false)
                        .maxWidth(0)
                        .asConfirm("删除提示", "确定删除该规则吗？\n长按删除图标可触发清空所有规则！",
                                "取消", "删除", () -> deleteRule(baseQuickAdapter, i), null,
                                false, R.layout.layout_dialog)
                        .show();
            } else {
                showUploadRuleDialog((RuleConfig)baseQuickAdapter.getItem(i));
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * The database row is deleted before the adapter row. If the delete throws, the list is left
     * as it was and the user is asked to retry; the services are restored only after a successful
     * removal.
     */
    private static void deleteRule(BaseQuickAdapter adapter, int position) {
        try {
            MyApp.getDatabase().ruleDao().deleteRule(((RuleConfig)adapter.getItem(position)));
            ToastUtil.showShort("删除成功");
            adapter.removeAt(position);
            BarrageHelper.restoreServices();
        } catch (Exception e) {
           e.printStackTrace();
            ToastUtil.showToastQuietly("请重试！");
        }
    }

    private void onRefresh() {
        loadRules();
    }

    /**
     * Reads every rule synchronously on the calling thread and replaces the adapter data; an empty
     * result brings up the empty view. It also stops the swipe spinner and then restores the
     * services.
     */
    private void loadRules() {
        List<RuleConfig> rules = MyApp.getDatabase().ruleDao().getAllRules();
        ruleAdapter.setNewInstance(rules);
        swipeRefreshLayout.setRefreshing(false);
        BarrageHelper.restoreServices();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // context must be set before initRuleList, because the header and empty view are inflated
        // with it.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Binding must come before initRuleList, which uses rv_rule and swipeRefreshLayout.
        ButterKnife.bind(this, view);
        initRuleList();
        loadRules();
        // Unregistering happens only in onDestroy, so the fragment can still be registered when
        // its view is created again; the check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because loadRules touches the views. Only code 121 is handled:
     * the list reloads, and the rules are backed up when the stored "autoBackup" flag is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        if (event.getWhat() == 121) {
            loadRules();
            // 自动备份
            if (MmkvStore.getBoolean("autoBackup", false)) {
                FeedbackBackupUtils.backupRules(getActivity(), false);
            }
        }
    }

    /**
     * If the permission popup is still open, for example when the user returns from system
     * settings, only its icons are refreshed. Otherwise the checks run and may open it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (permissionPopup != null && permissionPopup.isShow()) {
            permissionPopup.refreshPermissionIcons();
        } else {
            checkPermissions();
        }
    }
}
