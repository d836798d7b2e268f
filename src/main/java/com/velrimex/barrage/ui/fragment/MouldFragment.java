/*
 * Shows a paged list of rule templates under a banner header and opens the matching rule editor
 * when a template's button is tapped. On creation the adapter is built first, then page 1 and the
 * banners are requested, and the fragment registers on EventBus. Event 201, a swipe refresh and
 * the first load all reload the banners and page 1. A template tap reports usage, fetches the full
 * rule, and hands its parsed config to an editor activity through a sticky EventBus message with
 * code 122. The four header buttons use that same sticky handoff or open other screens directly.
 */
package com.velrimex.barrage.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.MouldAdapter;
import com.velrimex.barrage.adapter.MyBannerAdapter;
import com.velrimex.barrage.bean.BannerBean;
import com.velrimex.barrage.bean.Lookup;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddReceiverRuleActivity;
import com.velrimex.barrage.ui.activity.AddRuleActivity;
import com.velrimex.barrage.ui.activity.ImageListActivity;
import com.velrimex.barrage.ui.activity.MusicConfigActivity;
import com.velrimex.barrage.ui.activity.SkipAdActivity;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.RuleItemDecoration;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import http.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import rx.RxTransformers;

import loading.RxLifecycleUtils;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import accessibility.BarrageHelper;
import accessibility.ClipboardHelper;
import accessibility.LoginHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

public class MouldFragment extends Fragment implements View.OnClickListener {

    @BindView(R.id.rv_mould)
    RecyclerView rv_mould;

    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created inside the list header by createBannerHeader, so it stays null until setupAdapter
     * has run; loadBanners checks for null for that reason.
     */
    private Banner banner;

    private MouldAdapter adapter;

    private Context context;

    /**
     * Last page whose request succeeded; 0 before any load, so the first load-more after a page-1
     * load asks for page 2.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for inflating the header and footer and for building the layout manager and the
        // image-list intent.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_mould, container, false);
        ButterKnife.bind(this, view);

        // setupAdapter must come before loadRules, because the response handlers write into
        // adapter and swipeRefreshLayout.
        setupAdapter();
        loadRules(1);
        loadBanners();

        // onCreateView can run again for the same fragment instance when its view is recreated,
        // and EventBus rejects a second register of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreateView; it sits in onDestroy rather than onDestroyView,
        // so the subscription outlives a destroyed view until the fragment itself goes.
        EventBus.getDefault().unregister(this);
    }

    // 接收消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent msgEvent) {
        // Code 201 reloads the same data as a swipe refresh; any other code is ignored here.
        switch (msgEvent.getWhat()) {
            case 201:
                loadBanners();
                loadRules(1);
                break;
        }
    }

    /**
     * Builds the list header: a banner that loops every 5000 ms, with a click action chosen by
     * each BannerBean's type, plus four buttons routed to this fragment's onClick.
     */
    private View createBannerHeader(){
        View header = LayoutInflater.from(context).inflate(R.layout.header_mould, null);
        banner = header.findViewById(R.id.banner);
        banner.setLoopTime(5000);
        banner.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(new MyBannerAdapter(getActivity()))
                .setIndicator(new CircleIndicator(getActivity()));
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(Object data, int position) {
                // Only BannerBean items react; anything else the banner passes in is ignored.
                if(data instanceof BannerBean){
                    BannerBean item = (BannerBean) data;
                    // Type 1 opens targetContent as a URL, type 2 copies it, type 3 launches it as
                    // an intent URI, and any other type only shows content in a dialog. For types
                    // 1 and 3, showDialog decides whether a confirm dialog comes first.
                    switch (item.getType()){
                        case 1:
                            if(item.isShowDialog()){
                                new XPopup.Builder(getActivity())
                                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                        .hasShadowBg(false)
                                        .maxWidth(0)
                                        .dismissOnTouchOutside(true)
                                        .asConfirm("温馨提示", item.getContent(), "取消", "查看详情",
                                                new OnConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        BarrageHelper.openUrl(item.getTargetContent());
                                                    }
                                                },
                                                null, true, R.layout._dialog)
                                        .show();
                            }else{
                                BarrageHelper.openUrl(item.getTargetContent());
                            }
                            break;
                        case 2:
                            new XPopup.Builder(getActivity())
                                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                    .hasShadowBg(false)
                                    .maxWidth(0)
                                    .dismissOnTouchOutside(true)
                                    .asConfirm("温馨提示", item.getContent(), "取消", "复制",
                                            new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    ClipboardHelper.setClipboardText(item.getTargetContent());
                                                    ToastUtil.showShort("已复制");
                                                }
                                            },
                                            null, true, R.layout._dialog)
                                    .show();
                            break;
                        case 3:
                            if(item.isShowDialog()){
                                new XPopup.Builder(getActivity())
                                        .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                        .hasShadowBg(false)
                                        .maxWidth(0)
                                        .dismissOnTouchOutside(true)
                                        .asConfirm("温馨提示", item.getContent(), "取消", "确定",
                                                new OnConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        try{
                                                            Intent intent = new Intent();
                                                            // The intent carries only a data URI, so the system
                                                            // chooses the target; if nothing can handle it, the
                                                            // exception is caught and a failure toast shows
                                                            // instead of a crash.
                                                            intent.setData(Uri.parse(item.getTargetContent()));
                                                            startActivity(intent);
                                                        }catch (Exception e){
                                                            ToastUtil.showShort("跳转失败");
                                                        }
                                                    }
                                                },
                                                null, true, R.layout._dialog)
                                        .show();
                            }else{
                                try{
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(item.getTargetContent()));
                                    startActivity(intent);
                                }catch (Exception e){
                                    ToastUtil.showShort("跳转失败");
                                }
                            }
                            break;
                        // Passing null for the cancel text and the listener leaves a plain notice
                        // that only closes.
                        default:
                            new XPopup.Builder(getActivity())
                                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                    .hasShadowBg(false)
                                    .maxWidth(0)
                                    .dismissOnTouchOutside(true)
                                    .asConfirm("温馨提示", item.getContent(), null, "确定",
                                            null,
                                            null, true, R.layout._dialog)
                                    .show();
                            break;
                    }
                }
            }
        });
        // All four buttons go to onClick, which tells them apart by view id.
        header.findViewById(R.id.layout_btn1).setOnClickListener(this);
        header.findViewById(R.id.layout_btn2).setOnClickListener(this);
        header.findViewById(R.id.layout_btn3).setOnClickListener(this);
        header.findViewById(R.id.layout_btn4).setOnClickListener(this);
        return header;
    }

    /**
     * Serves as the adapter's empty view, so it is visible only while the list holds no rules;
     * tapping its text runs the login check.
     */
    private View createFooterView(){
        View footer = LayoutInflater.from(context).inflate(R.layout.footer_mould, null);
        footer.findViewById(R.id.tv_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.checkLogin(getActivity());
            }
        });
        return footer;
    }

    private void setupAdapter(){

        adapter = new MouldAdapter();
        adapter.addHeaderView(createBannerHeader());
        adapter.setEmptyView(createFooterView());

        adapter.setAnimationEnable(true);
        adapter.setAnimationFirstOnly(false);
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);

        int dp10 = SizeUtils.dp2px(10.0F);

        // Spacing of 10 on both sides, taken from SizeUtils.dp2px(10.0F).
        rv_mould.addItemDecoration(new RuleItemDecoration(dp10, dp10));

        // Load-more will not fire when the first page does not fill the screen, so a short list
        // does not request page 2 on its own.
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
        // Continues from currentPage + 1, where currentPage is the last page that loaded.
        adapter.getLoadMoreModule().setOnLoadMoreListener(()-> loadNextPage());
        rv_mould.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        rv_mould.setAdapter(adapter);
        // Only the btn_skip view inside each row raises child clicks.
        adapter.addChildClickViewIds(R.id.btn_skip);
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
        swipeRefreshLayout.setOnRefreshListener(()-> refreshData());
    }

    private void loadNextPage(){
        loadRules(currentPage + 1);
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position){
        // Assumes every list item is a NewRule.
        NewRule rule = (NewRule) adapter.getItem(position);
        // Usage is reported before the version check, so templates this build rejects are still
        // counted.
        reportRuleUsage(rule);
        // Actions above 18 are refused with a prompt to update; the full rule is then never
        // fetched.
        if(rule.getAction() > 18){
            ToastUtil.showShort("请更新最新版本使用此规则！");
            return;
        }
        // Only the id is sent; the editor is fed from the freshly fetched rule, not from the list
        // item.
        queryRule(rule.getId());
    }

    private void refreshData(){
        loadBanners();
        loadRules(1);
    }

    private void queryRule(int id){
        ApiClient.create(ApiService.class)
                .getRule(id)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MouldFragment.this)))
                .subscribe(new BaseDataObserver<NewRule>() {
                    @Override
                    protected void onSuccess(NewRule data) {
                        // A null body means the id was not found; it does not count as a failure.
                        if(data != null){
                            handleRule(data);
                        }else{
                            ToastUtil.showShort("未查询到！");
                        }
                    }
                    @Override
                    protected void onFailure(String message) {
                        // Every failure shows the server message and then the membership dialog,
                        // whatever the cause.
                        ToastUtil.showShort(message);
                        showVipDialog();
                    }
                });
    }

    /**
     * Membership prompt with a cancel option; confirming opens VipActivity.
     */
    private void showVipDialog(){
        new XPopup.Builder(getContext())
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .hasShadowBg(false)
                .maxWidth(0)
                .hasBlurBg(false)
                .asConfirm("开通会员", "此模板需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                        "取消", "确定", new OnConfirmListener(){

                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(getContext(), VipActivity.class));
                            }
                        },
                        null, false, R.layout._dialog)
                .show();
    }

    private void handleRule(NewRule rule){
        JSON.toJSONString(rule);
        // ruleType picks the editor: 0 goes to AddRuleActivity, 1 to AddAccessRuleActivity, 2 to
        // AddReceiverRuleActivity; any other value does nothing.
        switch (rule.getRuleType()){
            case 0:
                try{
                    // extra holds the rule config as JSON; a parse error or a null result lands in
                    // the catch, so the editor does not open.
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    // Posted sticky before starting the activity, so the editor can still receive
                    // the config after it registers on its own.
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    startActivity(new Intent(getActivity(), AddRuleActivity.class));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 1:
                // Accessibility rules need AutoService running; otherwise the user is sent to the
                // system accessibility settings and nothing opens.
                if(!BarrageHelper.isServiceRunning(getContext(), AutoService.class.getName())){
                    ToastUtil.showLong("请先打开无障碍服务！");
                    BarrageHelper.openAccessibilitySettings(getContext());
                    return;
                }
                try{
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    startActivity(new Intent(getActivity(), AddAccessRuleActivity.class));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 2:
                try{
                    RuleConfig ruleConfig = JSON.parseObject(rule.getExtra(), RuleConfig.class);
                    ruleConfig.setId(0);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    startActivity(new Intent(getActivity(), AddReceiverRuleActivity.class));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Called with the result of the storage permission request from the second header button.
     */
    private void onStoragePermissionResult(Boolean granted) throws Exception {
        if(granted) {
            // With no stored token, a refresh is attempted; if it succeeds, this call still does
            // not open the image list, so the user taps again.
            if(TextUtils.isEmpty(MmkvStore.getString("token", ""))){
                if(!LoginHelper.refreshToken(getActivity(), true)){
                    ToastUtil.showShort("请重新登录！");
                }
            }else{
                Intent intent = new Intent(context, ImageListActivity.class);
                startActivity(intent);
            }
        }else{
            // A denial only shows a toast; nothing is retried.
            ToastUtil.showLongNoCheck("下载图片需要授予软件存储权限！");
        }
    }

    private void loadBanners(){
        ApiClient.create(ApiService.class)
                .getLookup("barrage_banner")
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MouldFragment.this)))
                .subscribe(new BaseDataObserver<Lookup>() {

                    @Override
                    protected void onSuccess(Lookup data) {
                        // content holds a JSON array of BannerBean; an empty or missing value
                        // keeps the current banners, and failures are ignored.
                        if(data != null && !TextUtils.isEmpty(data.getContent()) && banner != null){
                            banner.setDatas(JSON.parseArray(data.getContent(), BannerBean.class));
                        }
                    }

                    @Override
                    protected void onFailure(String message) {

                    }
                });
    }

    /**
     * Requests one page of templates; page 1 replaces the list, while later pages are appended
     * through the load-more module.
     */
    private void loadRules(int page){
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // Fixed page size of 15 rows per request.
        params.put("size", 15);
        ApiClient.create(ApiService.class)
                .getRules(params)
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MouldFragment.this)))
                .subscribe(new BaseDataObserver<List<NewRule>>() {
                    @Override
                    protected void onSuccess(List<NewRule> data) {
                        // Stops the spinner on success and failure alike, so a swipe refresh never
                        // stays stuck.
                        swipeRefreshLayout.setRefreshing(false);
                        // currentPage moves only once a page has arrived, so a failed page is
                        // asked for again.
                        currentPage = page;
                        // A null or empty page means no more data, including on page 1, where the
                        // old rows then stay in place.
                        if(data != null && data.size() > 0){
                            if(page == 1){
                                adapter.setList(data);
                            }else{
                                adapter.getLoadMoreModule().loadMoreComplete();
                                adapter.addData(data);
                            }
                        }else{
                            // Example: page 3 returns no rows, so currentPage becomes 3 and
                            // load-more ends, with no further requests until the next refresh.
                            adapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }
                    @Override
                    protected void onFailure(String message) {
                        swipeRefreshLayout.setRefreshing(false);
                        // A page-1 error only shows a toast. A later page marks load-more as
                        // failed, which lets the user retry the same page.
                        if(page == 1){
                            ToastUtil.showShort(message);
                        }else{
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }
                });
    }

    private void reportRuleUsage(NewRule rule){
        // Sent without waiting and without feedback; both callbacks are empty, so its result never
        // affects the tap.
        ApiClient.create(ApiService.class)
                .reportUsage(rule.getId())
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MouldFragment.this)))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onSuccess(String data) {

                    }
                    @Override
                    protected void onFailure(String message) {

                    }
                });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.layout_btn1:
                {
                    startActivity(new Intent(getActivity(), MusicConfigActivity.class));
                }
                break;

            case R.id.layout_btn2:
                {
                    // Requests write access to storage; the subscription is disposed at
                    // ON_DESTROY, and the result is handled in onStoragePermissionResult.
                    new com.tbruyelle.rxpermissions2.RxPermissions(MouldFragment.this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MouldFragment.this, Lifecycle.Event.ON_DESTROY)))
                            .subscribe(granted -> onStoragePermissionResult(granted));
                }
                break;

            case R.id.layout_btn3:
                {
                    // Same accessibility guard as for type-1 rules in handleRule, but it opens the
                    // settings from the activity.
                    if(!BarrageHelper.isServiceRunning(getContext(), AutoService.class.getName())){
                        ToastUtil.showLong("请先打开无障碍服务！");
                        BarrageHelper.openAccessibilitySettings(getActivity());
                        return;
                    }
                    // Builds a preset accessibility rule in place of a server template, with
                    // ruleType 1, eventType 1 and action 12. It then uses the same sticky 122
                    // handoff into AddAccessRuleActivity.
                    RuleConfig ruleConfig = new RuleConfig();
                    ruleConfig.setExtra("爱心发射特效");
                    ruleConfig.setRuleType(1);
                    ruleConfig.setEventType(1);
                    ruleConfig.setAction(12);
                    EventBus.getDefault().postSticky(new MsgEvent(122, ruleConfig));
                    startActivity(new Intent(getActivity(), AddAccessRuleActivity.class));
                }
                break;

            case R.id.layout_btn4:
                {
                    Intent intent = new Intent(getContext(), SkipAdActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
}
