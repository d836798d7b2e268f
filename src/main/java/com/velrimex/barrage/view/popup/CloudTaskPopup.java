/*
 * Bottom popup that lists the cloud rules given for one app and lets the user turn one into a
 * local rule or start a blank one. Tapping an item's add_batch view reports usage, fetches the
 * full rule by id through ApiService, and on success routes it by rule type to one of three editor
 * activities. Each hand-off to an editor posts a sticky MsgEvent with code 122 carrying a
 * RuleConfig whose id is 0, then starts the activity. Any fetch failure shows the server message
 * followed by a membership prompt.
 */
package com.velrimex.barrage.view.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.TaskAdapter;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddReceiverRuleActivity;
import com.velrimex.barrage.ui.activity.AddRuleActivity;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.velrimex.barrage.utils.AutoService;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import org.greenrobot.eventbus.EventBus;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.ArrayList;
import java.util.List;

import rx.RxTransformers;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import http.ApiClient;

import loading.RxLifecycleUtils;

import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import accessibility.BarrageHelper;
import accessibility.ToastUtil;

public class CloudTaskPopup extends BottomPopupView {
    private RecyclerView recyclerView;
    private List<NewRule> ruleList;
    private AppInfo appInfo;
    private TaskAdapter taskAdapter;

    /**
     * appInfo must be non-null, because onCreate and setupRuleList read its name, version and
     * icon. The list is handed to TaskAdapter as given.
     */
    public CloudTaskPopup(@NonNull Context context, AppInfo appInfo, List<NewRule> list) {
        super(context);
        this.appInfo = appInfo;
        this.ruleList = list;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popu_cloud_task;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        recyclerView = findViewById(R.id.mRvContent);
        TextView appNameText = findViewById(R.id.app_name);
        AppCompatTextView versionText = findViewById(R.id.app_version);
        versionText.setText("版本:" + this.appInfo.getVersionName());
        appNameText.setText(this.appInfo.getAppName());
        setupRuleList();
        findViewById(R.id.btnAddTask).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a config limited to this one app, with appFrom set and id 0: the same
                // event shape openRuleEditor posts.
                RuleConfig config = new RuleConfig();
                List<AppInfo> appList = new ArrayList<>();
                appList.add(appInfo);
                config.setApps(appList);
                config.setAppFrom(true);
                config.setId(0);
                // Posted as sticky before startActivity, so the new activity still receives the
                // config when it registers with EventBus after this post.
                EventBus.getDefault().postSticky(new MsgEvent(122, config));
                getContext().startActivity(new Intent(getContext(), AddAccessRuleActivity.class));
            }
        });
    }

    private void setupRuleList() {
        taskAdapter = new TaskAdapter(ruleList, appInfo.getAppName(), appInfo.getIcon());
        taskAdapter.setEmptyView(getEmptyView());
        taskAdapter.setAnimationEnable(true);
        taskAdapter.setAnimationFirstOnly(false);
        taskAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(taskAdapter);
        // Only clicks on the add_batch child view reach the listener. A null item at the tapped
        // position shows a toast and sends no request.
        taskAdapter.addChildClickViewIds(R.id.add_batch);
        taskAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int i) {
                NewRule item = (NewRule) baseQuickAdapter.getItem(i);
                if (item != null) {
                    // The usage report runs alongside the fetch, and its result is ignored either
                    // way.
                    reportRuleUsage(item);
                    loadCloudRule(item.getId());
                } else {
                    ToastUtil.showShort("规则为空");
                }
            }
        });
    }

    /**
     * getContext() is cast to both Activity and LifecycleOwner, so the popup must be built with an
     * Activity context that is also a LifecycleOwner, or the cast throws. AutoDispose ties the
     * subscription to that lifecycle.
     */
    private void loadCloudRule(int i) {
        ApiClient.create(ApiService.class)
                .getRule(i)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create((Activity) getContext())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) getContext())))
                .subscribe(new BaseDataObserver<NewRule>() {
                    @Override
                    protected void onFailure(String msg) {
                        ToastUtil.showShort(msg);
                        // Every failure, whatever its message, ends with the membership dialog.
                        showVipDialog();
                    }

                    @Override
                    protected void onSuccess(NewRule rule) {
                        if (rule != null) openRuleEditor(rule);
                        else ToastUtil.showShort("未查询到！");
                    }
                });
    }

    private void showVipDialog() {
        // Confirming opens VipActivity. The cancel side has no listener and only closes the
        // dialog.
        new com.lxj.xpopup.XPopup.Builder(getContext())
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .hasShadowBg(false)
                .maxWidth(0)
                .hasBlurBg(false)
                .asConfirm("开通会员", "此模板需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！", "取消", "确定", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        getContext().startActivity(new Intent(getContext(), VipActivity.class));
                    }
                }, null, false, R.layout.dialog_select)
                .show();
    }


    private void openRuleEditor(NewRule rule) {
        JSON.toJSONString(rule);
        // ruleType 0 opens AddRuleActivity, 1 opens AddAccessRuleActivity, 2 opens
        // AddReceiverRuleActivity, and any other type does nothing. Each branch parses extra as
        // JSON into a RuleConfig and resets its id to 0 before posting it.
        switch (rule.getRuleType()) {
            case 0: {
                try {
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    getContext().startActivity(new Intent(getContext(), AddRuleActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShort(e.getMessage());
                }

                break;
            }
            case 1: {
                // Type 1 requires AutoService to be running. If it is not, the code shows a toast,
                // opens the accessibility settings, and returns without posting an event or
                // opening an editor.
                if (!BarrageHelper.isServiceRunning(getContext(), AutoService.class.getName())) {
                    ToastUtil.showLong("请先打开无障碍服务！");
                    BarrageHelper.openAccessibilitySettings(getContext());
                    return;
                }
                try {
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    getContext().startActivity(new Intent(getContext(), AddAccessRuleActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                try {
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    getContext().startActivity(new Intent(getContext(), AddReceiverRuleActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Also casts the context to LifecycleOwner, with the same context requirement as
     * loadCloudRule. Both callbacks are empty, so a failed report goes unnoticed.
     */
    private void reportRuleUsage(NewRule rule) {
        ApiClient.create(ApiService.class).reportUsage(rule.getId())
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) getContext())))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onFailure(String msg) {

                    }

                    @Override
                    protected void onSuccess(String str) {
                    }
                });
    }

    /**
     * Reuses the add-batch row layout as the adapter's empty view, replacing its text with a
     * message that this app has no cloud rules.
     */
    private View getEmptyView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_add_batch_rule, null);
        AppCompatTextView addText = view.findViewById(R.id.add_txt);
        addText.setText("暂无此软件的云端规则！");
        return view;
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }
}
