/*
 * Lists wallpaper images by category and offers custom image, custom video, random and close
 * actions. Categories are fetched from the server. Each one becomes a tab paired with an
 * ImageTypeFragment page, and a page callback enlarges and bolds the selected tab's text. The
 * image and video actions first need an unexpired "vip" time in MmkvStore, otherwise a popup
 * offers VipActivity. Those two and the random action then request storage permission. On grant,
 * image and video post a sticky MsgEvent (141 or 142) before opening AddDefineRuleActivity, and
 * random opens RandomListActivity.
 */
package com.velrimex.barrage.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.MyPagerAdapter;
import com.velrimex.barrage.bean.ImageTypes;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.ui.fragment.ImageTypeFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import http.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.RxTransformers;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.WallpaperWindow;

import loading.RxLifecycleUtils;

public class ImageListActivity extends AppCompatActivity {

    /**
     * Filled by the generated binding from a colour resource. It is used for the selected tab
     * text.
     */
    @BindColor(R.color.black)
    int activeColor;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager2 viewPager;

    @BindColor(R.color.disabledColor)
    int disabledColor;

    /**
     * Tab text sizes are in sp: 15 for the selected tab and 13 for the others.
     */
    private int selectedTextSize = 15;
    private int normalTextSize = 13;

    /**
     * Null until categories load. It is kept so `onDestroy` can detach it.
     */
    private TabLayoutMediator tabMediator;

    @OnClick(R.id.layout_close)
    public void clickClose() {

        // Only releases the wallpaper window; this screen stays open.
        WallpaperWindow.getInstance().release();

    }

    @OnClick(R.id.layout_image)
    public void clickImage() {
        // "vip" holds an expiry time in milliseconds. A missing key reads as 0, which is always in
        // the past, so a user who never subscribed sees the popup.
        if (MmkvStore.getLong("vip",0) < System.currentTimeMillis()) {
            new XPopup.Builder(this)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .dismissOnBackPressed(false)
                    .maxWidth(0)
                    .hasShadowBg(false)
                    .asConfirm(  "开通会员", "自定义透明壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！", "取消", "确定", new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(ImageListActivity.this, VipActivity.class));
                        }
                    }, null, false, 2131493033).show();
            return;
        }
        RxPermissions rxPermissions = new RxPermissions(this);
        // The request emits true only if the permission is granted. AutoDispose drops the result
        // once the activity reaches `ON_DESTROY`.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(aBoolean -> handleImagePermission(aBoolean));

    }

    @OnClick(R.id.layout_random)
    public void clickRandom() {
        // Unlike image and video, random wallpapers need no membership check.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(aBoolean -> handleRandomPermission(aBoolean));

    }

    @OnClick(R.id.layout_video)
    public void clickVideo() {
        if (MmkvStore.getLong("vip",0) < System.currentTimeMillis()) {
            new XPopup.Builder(this)
                    .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                    .dismissOnBackPressed(false)
                    .maxWidth(0)
                    .hasShadowBg(false)
                    .asConfirm(  "开通会员", "透明视频壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！", "取消", "确定", new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(ImageListActivity.this, VipActivity.class));
                        }
                    }, null, false, 2131493033).show();
            return;
        }
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(aBoolean -> handleVideoPermission(aBoolean));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white).statusBarDarkFont(true,0.5f).navigationBarColor(R.color.white).init();
        // Binding must happen before `setupViewPager`, which uses the bound ViewPager2. The page
        // callback is registered before any adapter exists; tabs arrive later from
        // `loadImageTypes`.
        ButterKnife.bind(this);

        // 设置ViewPager的适配器和页面监听器
        setupViewPager();
        // 加载图片类型数据
        loadImageTypes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解除TabLayoutMediator与ViewPager2的关联
        if (tabMediator != null) {
            // Detaching unlinks TabLayout from the pager. `tabMediator` is still null if the
            // request never succeeded.
            tabMediator.detach();
        }
        viewPager.unregisterOnPageChangeCallback(pageChangeListener);
        RxLifecycleUtils.dismiss();
    }

    /**
     * 设置TabLayout和ViewPager2，将每个图片类型映射为一个Tab
     *
     * @param imageTypes 图片类型列表
     */
    private void setupTabs(List<ImageTypes> imageTypes) {
        // One page per category, in list order, so tab `i`, fragment `i` and `imageTypes.get(i)`
        // always refer to the same category.
        List<Fragment> fragmentList = new ArrayList<>();
        for (ImageTypes types : imageTypes) {
            ImageTypeFragment fragment = ImageTypeFragment.newInstance(types.getTypeCode());
            fragmentList.add(fragment);
        }
        MyPagerAdapter adapter = new MyPagerAdapter(this, fragmentList);
        viewPager.setAdapter(adapter);
        // 将TabLayout与ViewPager2关联，并设置自定义Tab样式
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                TextView textView = new TextView(ImageListActivity.this);
                textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // 设置文本颜色选择器，选中状态为激活色，未选中为禁用色
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                };
                int[] colors = new int[]{activeColor, disabledColor};
                ColorStateList colorStateList = new ColorStateList(states, colors);
                textView.setText(imageTypes.get(position).getTypeName());
                textView.setTextSize(normalTextSize);
                textView.setTextColor(colorStateList);
                tab.setCustomView(textView);
            }
        });
        // Tabs are created only when `attach` runs, each through the strategy above.
        tabMediator.attach();
    }

    /**
     * 配置ViewPager2的相关属性
     */
    private void setupViewPager() {
        // `OFFSCREEN_PAGE_LIMIT_DEFAULT` leaves page retention to RecyclerView's own caching
        // instead of keeping a fixed number of neighbour pages.
        viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        viewPager.setUserInputEnabled(true);
        viewPager.registerOnPageChangeCallback(pageChangeListener);
    }

    /**
     * 页面滚动监听器，当页面切换时，更新选中Tab的文字大小和粗细
     */
    private ViewPager2.OnPageChangeCallback pageChangeListener =
            new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Every tab is restyled on each change. For example, selecting page 2 of 4
                    // makes tab 2 15sp bold and resets tabs 0, 1 and 3 to 13sp regular. The cast
                    // assumes each tab got its TextView from `setupTabs`.
                    int tabsCount = tabLayout.getTabCount();
                    for (int i = 0; i < tabsCount; i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        TextView customView = (TextView) tab.getCustomView();
                        if (tab.getPosition() == position) {
                            // 选中时，设置文本为加粗并提高字体
                            customView.setTextSize(selectedTextSize);
                            customView.setTypeface(Typeface.DEFAULT_BOLD);
                        } else {
                            // 未选中时，恢复普通字体并恢复默认字号
                            customView.setTextSize(normalTextSize);
                            customView.setTypeface(Typeface.DEFAULT);
                        }
                    }
                }
            };

    /**
     * 查询图片类型列表，并根据结果配置Tab
     */
    private void loadImageTypes() {
        // AutoDispose ends the subscription with the activity's lifecycle. Any failure message is
        // shown as a toast.
        ApiClient.create(ApiService.class)
                .getImageTypes()
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<List<ImageTypes>>() {
                    @Override
                    protected void onFailure(String msg) {
                        ToastUtil.showShort(msg);
                    }

                    @Override
                    protected void onSuccess(List<ImageTypes> data) {
                        // A null or empty list shows an error toast and builds no tabs, leaving
                        // the pager without an adapter.
                        if (data != null && data.size() > 0) {
                            setupTabs(data);
                        } else {
                            ToastUtil.showShort("查询出错！");
                        }
                    }
                });
    }

    private void handleImagePermission(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            // Posted as sticky before starting the next screen, so it is waiting when that screen
            // registers. 141 marks the image path and 142 marks the video path.
            EventBus.getDefault().postSticky(new MsgEvent(141, null));
            startActivity(new Intent(ImageListActivity.this, AddDefineRuleActivity.class));
        } else {
            ToastUtil.showLongText("选择图片需要授予软件存储权限！");
        }
    }

    private void handleRandomPermission(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            // No event is posted for random; only the list screen is opened.
            startActivity(new Intent(ImageListActivity.this, RandomListActivity.class));
        } else {
            ToastUtil.showLongText("选择图片需要授予软件存储权限！");
        }
    }

    private void handleVideoPermission(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            EventBus.getDefault().postSticky(new MsgEvent(142, null));
            startActivity(new Intent(ImageListActivity.this, AddDefineRuleActivity.class));
        } else {
            ToastUtil.showLongText("选择图片需要授予软件存储权限！");
        }
    }
}
