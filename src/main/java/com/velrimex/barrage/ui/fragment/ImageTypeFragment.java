/*
 * Shows one category of wallpaper media, chosen by the "type" argument, as a paged two-column grid
 * and lets the user apply an item. loadImages requests pages of ten from ApiService into
 * ImageTypeAdapter; pull-to-refresh reloads page 1 and load-more asks for the next page. Tapping a
 * poster opens an XPopup image viewer whose ImageLoader checks VIP access and shows an option
 * list; each entry maps to an action code for downloadAndApply. That method downloads on an io
 * thread through downloadToFile, then applyImageAction either acts at once or starts a UCrop crop,
 * and onActivityResult finishes the action with the cropped file. mediaType, imagePath and
 * currentPage are shared by these steps.
 */
package com.velrimex.barrage.ui.fragment;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.UriUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.ImageTypeAdapter;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.ImageModel;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.service.VideoWallpaper;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddDefineRuleActivity;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.velrimex.barrage.utils.StaggeredSpaceItemDecoration;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.yalantis.ucrop.UCrop;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

import http.ApiClient;

import accessibility.BarrageHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import rx.RxTransformers;

import loading.RxLifecycleUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

/**
 * Must be created through newInstance, because onCreateView reads the "type" argument straight
 * from getArguments() with no null check on the bundle.
 */
public class ImageTypeFragment extends Fragment {

    /**
     * Set in onCreateView from the arguments. It is sent as the request's "type", picks which
     * option dialog opens ("video", "GIF", or any other value for static images) and selects
     * branches in applyImageAction.
     */
    private String mediaType;
    /**
     * Path of the last downloaded file, written by applyImageAction before any crop starts.
     * onActivityResult uses it when UCrop returns no output file, so the action still runs on the
     * uncropped image.
     */
    private String imagePath;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    private ImageTypeAdapter adapter;
    /**
     * Page of the most recent request, not of the last successful one; loadNextPage asks for one
     * more than this.
     */
    private int currentPage = 0;
    /**
     * Captured in initViews and used as the context for the adapter, the popups and the activities
     * this fragment starts.
     */
    private Context hostActivity;

    /**
     * Stores the type under the "type" key that onCreateView reads back.
     */
    public static ImageTypeFragment newInstance(String type) {
        ImageTypeFragment fragment = new ImageTypeFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before initViews because initViews sends the first request, and that request
        // includes mediaType.
        mediaType = getArguments().getString("type");
        View view = inflater.inflate(R.layout.fragment_type_view, container, false);
        // Binding must come before initViews, which uses recyclerView and swipeRefreshLayout right
        // away.
        ButterKnife.bind(this, view);
        initViews();
        return view;
    }

    /**
     * Supplies image loading and the action button for the viewer. The viewer's items are the
     * ImageModel objects copied from the adapter in showImagePreview, so each uri is cast back to
     * ImageModel.
     */
    public class ImageLoader implements XPopupImageLoader {

        @Override
        public File getImageFile(@NonNull Context context, @NonNull Object uri) {
            return null;
        }

        @Override
        public boolean onImageAction(@NonNull Context context, Object uri) {
            try {
                ImageModel data = (ImageModel) uri;
                // The stored "vip" value is compared with the current time in milliseconds, so it
                // acts as an expiry time, and the default 0 is always in the past. An item with a
                // nonzero isVip and a stored value at or before now gets the VIP dialog instead of
                // the options.
                if (data.getIsVip() != 0 && MmkvStore.getLong("vip", 0L) <= System.currentTimeMillis()) {
                    showVipDialog(context);
                } else {
                    // Any value other than "video" and "GIF" gets the static image list.
                    switch (mediaType) {
                        case "video":
                            showDesktopOptionsDialog(data.getImageUrl(), data.getVipUrl());
                            break;
                        case "GIF":
                            showGifOptionsDialog(data.getImageUrl(), data.getVipUrl());
                            break;
                        default:
                            showStaticOptionsDialog(data.getImageUrl(), data.getVipUrl());
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as an item that is not an ImageModel, is only printed.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void loadImage(int position, @NonNull Object uri, @NonNull ImageView imageView) {
            ImageModel data = (ImageModel) uri;
            // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the preview loads at its full
            // size rather than the ImageView's size.
            Glide.with(imageView)
                    .load(data.getPreviewUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_chat_image)
                            .override(Integer.MIN_VALUE)
                    )
                    .into(imageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page 1 when the list is empty, for example after a failed or empty first load. A
        // list that already has items is kept when the fragment resumes.
        if (adapter != null && (adapter.getData() == null ||
                adapter.getData().isEmpty())) {
            loadImages(1);
        }
    }

    private void initViews() {
        hostActivity = getActivity();
        adapter = new ImageTypeAdapter(hostActivity);
        // Two vertical columns of varying height, with a 5 dp gap added by the item decoration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new StaggeredSpaceItemDecoration(SizeUtils.dp2px(5.0f)));
        // Only taps on the ivPoster child open the preview. The listener casts that view to
        // AppCompatImageView and passes along its adapter position.
        adapter.addChildClickViewIds(R.id.ivPoster);
        adapter.setOnItemChildClickListener((quickAdapter, view, iPosition) ->
                showImagePreview((AppCompatImageView) view, iPosition));
        adapter.setEmptyView(R.layout.empty_view);
        adapter.setAnimationEnable(true);
        // Items animate every time they are bound, not only when they first appear.
        adapter.setAnimationFirstOnly(false);
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInLeft);
        // Lets load-more fire even when the first page does not fill the screen, so a short first
        // page still leads to loadNextPage.
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        adapter.getLoadMoreModule().setOnLoadMoreListener(this::loadNextPage);
        recyclerView.setAdapter(adapter);
        // The refresh spinner is shown for the first request, and both onSuccess and onFailure
        // turn it off.
        swipeRefreshLayout.setRefreshing(true);
        loadImages(1);
        // The refresh listener is attached after the first request. A refresh always asks for page
        // 1, which replaces the list on success.
        swipeRefreshLayout.setOnRefreshListener(this::refreshImages);
    }


    /**
     * Requests the page after the last one asked for. currentPage is set when a request starts,
     * not when it succeeds, and is set back when a later page fails.
     */
    private void loadNextPage() {
        loadImages(currentPage + 1);
    }

    private void refreshImages() {
        loadImages(1);
    }

    private void loadImages(int page) {
        // Set before the request is sent, so a load-more that fires while this request is pending
        // already counts from this page.
        currentPage = page;
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("size", 10);
        params.put("type", mediaType);
        // AutoDispose ties the subscription to this fragment's lifecycle, so the callbacks below
        // stop running once it is disposed.
        ApiClient.create(ApiService.class).getImages(params)
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<List<ImageModel>>() {
                    // A failure on page 1 shows the error and the empty view. A later page moves
                    // currentPage back only if no newer request has changed it meanwhile, then
                    // marks load-more as failed so it can retry. Example: page 3 fails while
                    // currentPage is 3, so currentPage becomes 2 and the next load-more asks for
                    // page 3 again.
                    @Override
                    protected void onFailure(String errorMessage) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (page == 1) {
                            ToastUtil.showLongNoCheck(errorMessage);
                            adapter.setEmptyView(R.layout.empty_view);
                        } else {
                            if (currentPage == page) {
                                currentPage = page - 1;
                            }
                            adapter.getLoadMoreModule().loadMoreFail();
                        }
                    }

                    @Override
                    protected void onSuccess(List<ImageModel> imageList) {
                        swipeRefreshLayout.setRefreshing(false);
                        // A non-empty page 1 replaces the whole list, which is how a refresh
                        // clears older pages, while a non-empty later page is appended. A null or
                        // empty result ends load-more so no further page is requested, and on page
                        // 1 it also sets the empty view.
                        if (imageList != null && imageList.size() > 0) {
                            if (page == 1) {
                                adapter.setList(imageList);
                            } else {
                                adapter.getLoadMoreModule().loadMoreComplete();
                                adapter.addData(imageList);
                            }
                        } else {
                            adapter.getLoadMoreModule().loadMoreEnd();
                            if (page == 1) {
                                adapter.setEmptyView(R.layout.empty_view);
                            }
                        }
                    }
                });
    }

    private void showImagePreview(AppCompatImageView view, int iPosition) {
        // The viewer takes a List of Object, so the adapter's ImageModel items are copied into one
        // and ImageLoader casts them back.
        List<Object> images = new ArrayList<>();
        images.addAll(adapter.getData());
        // 0xFFFFFF has a zero alpha byte, so the backdrop color given to the viewer is fully
        // transparent.
        new XPopup.Builder(hostActivity)
                .dismissOnBackPressed(false)
                .hasStatusBar(true)
                .shadowBgColor(0xFFFFFF)
                .asImageViewer(view, iPosition, images, new OnSrcViewUpdateListener() {
                    // Runs as the user pages through the viewer. It gives the viewer the grid cell
                    // at the new position as its source view and scrolls the grid to that
                    // position.
                    @Override
                    public void onSrcViewUpdate(ImageViewerPopupView popupView, int position) {
                        if (adapter != null) {
                            popupView.updateSrcView(
                                    (ImageView) adapter.getViewByPosition(position, R.id.ivPoster));
                            recyclerView.scrollToPosition(position);
                        }
                    }
                }, new ImageLoader()).show();
    }

    private void showVipDialog(Context context) {
        // Only the confirm button has a listener, and it opens VipActivity; the cancel button just
        // closes the dialog.
        new XPopup.Builder(context)
                .isDarkTheme(true)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .asConfirm("温馨提示", "该资源需要开通VIP才可使用，您可以开通VIP保存该资源，或者尝试使用其他资源。",
                        "取消",
                        "立即开通", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(hostActivity, VipActivity.class));
                            }
                        }, null, false)
                .show();
    }

    /**
     * List positions map to downloadAndApply action codes: 0 to 0, 1 to 1, 2 to 3 and 3 to 4, so
     * the third entry, at position 2, gives action 3. Any other position falls to action 0.
     */
    private void showDesktopOptionsDialog(String imageUrl, String vipImageUrl) {
        new XPopup.Builder(getActivity()).hasShadowBg(false).isDestroyOnDismiss(true)
                .asCenterList("请选择一项", new String[]{"设置为全局透明壁纸",
                        "设置桌面壁纸", "加入随机列表",
                        "分享好友"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String item) {
                        switch (position) {
                            case 1:
                                downloadAndApply(imageUrl, vipImageUrl, 1);
                                break;
                            case 2:
                                downloadAndApply(imageUrl, vipImageUrl, 3);
                                break;
                            case 3:
                                downloadAndApply(imageUrl, vipImageUrl, 4);
                                break;
                            case 0:
                            default:
                                downloadAndApply(imageUrl, vipImageUrl, 0);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Positions map to action codes: 0 to 0, 1 to 5 for the GIF effect and 2 to 4 for sharing. Any
     * other position falls to 0.
     */
    private void showGifOptionsDialog(String imageUrl, String vipImageUrl) {
        new XPopup.Builder(getActivity()).hasShadowBg(false).isDestroyOnDismiss(true)
                .asCenterList("请选择一项", new String[]{"设置为全局透明壁纸",
                        "设置为GIF指尖特效", "分享好友"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String item) {
                        switch (position) {
                            case 1:
                                downloadAndApply(imageUrl, vipImageUrl, 5);
                                break;
                            case 2:
                                downloadAndApply(imageUrl, vipImageUrl, 4);
                                break;
                            case 0:
                            default:
                                downloadAndApply(imageUrl, vipImageUrl, 0);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Positions here equal the action codes 0 to 4, because this list holds every static image
     * option in action order.
     */
    private void showStaticOptionsDialog(String imageUrl, String vipImageUrl) {
        new XPopup.Builder(getActivity()).hasShadowBg(false).isDestroyOnDismiss(true)
                .asCenterList("请选择一项", new String[]{"设置为全局透明壁纸",
                        "设置桌面壁纸", "设置锁屏壁纸",
                        "加入随机列表", "分享好友"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String item) {
                        switch (position) {
                            case 1:
                                downloadAndApply(imageUrl, vipImageUrl, 1);
                                break;
                            case 2:
                                downloadAndApply(imageUrl, vipImageUrl, 2);
                                break;
                            case 3:
                                downloadAndApply(imageUrl, vipImageUrl, 3);
                                break;
                            case 4:
                                downloadAndApply(imageUrl, vipImageUrl, 4);
                                break;
                            case 0:
                            default:
                                downloadAndApply(imageUrl, vipImageUrl, 0);
                                break;
                        }
                    }
                }).show();
    }

    // Downloads the url and copies it into the wallpaper folder under the given file name;
    // falls back to the downloaded cache file when the copy fails.
    private void downloadToFile(String url, String fileName,
                                ObservableEmitter<String> emitter) throws Exception {
        // Blocks until Glide has the file in its cache, so it must run off the main thread;
        // downloadAndApply subscribes on Schedulers.io(). An exception thrown here leaves through
        // Observable.create and reaches the observer's onError.
        File file = Glide.with(ImageTypeFragment.this).downloadOnly().load(url).submit().get();
        String localPath = null;
        try {
            // The copy goes to DCIM/barrage/wallpaper on external storage, and the folder is
            // created on first use.
            String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/barrage/wallpaper";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File target = new File(dir, fileName);
            // The copy happens only when the target's canonical path lies inside that folder. A
            // name that resolves outside it skips both the copy and the scan, leaving localPath
            // null.
            if (target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                // An existing file with the same name is reused as it is, so downloading the same
                // url again does not copy it a second time.
                if (!target.exists()) {
                    boolean result = FileUtils.copy(file, target);
                    if (result) {
                        localPath = target.getAbsolutePath();
                    }
                } else {
                    localPath = target.getAbsolutePath();
                }
                // The media scanner broadcast makes the saved file visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + localPath));
                MyApp.getInstance().sendBroadcast(intent);
            }
        } catch (Exception e) {
            // A failed copy is reported to the crash reporter but does not stop the emit below.
            CrashReport.postCatchedException(e);
        }
        // Emits the saved copy's path, or the Glide cache file's path when the copy was skipped or
        // failed.
        emitter.onNext(TextUtils.isEmpty(localPath) && file != null ?
                file.getAbsolutePath() : localPath);
        emitter.onComplete();
    }

    /**
     * vipUrl is what gets downloaded; url only names the saved file. Both must be non-empty or
     * nothing is fetched. Actions: 0 rule or crop, 1 desktop or video wallpaper, 2 lock screen, 3
     * random list, 4 share, 5 GIF fingertip effect.
     */
    public void downloadAndApply(String url, String vipUrl, int action) {
        if (!TextUtils.isEmpty(vipUrl) && !TextUtils.isEmpty(url)) {
            // Shows the loading dialog; onNext, onError and onComplete each dismiss it.
            RxLifecycleUtils.create(getActivity()).show();
            // The emitted path is held back 500 ms, then delivered on the main thread, where the
            // actions below touch views and start activities.
            Observable.<String>create(emitter -> downloadToFile(vipUrl, url, emitter))
                    .delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(ImageTypeFragment.this)))
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull String path) {
                            // An empty path means neither the copy nor the cache file gave a path;
                            // otherwise the chosen action runs on the file.
                            if (TextUtils.isEmpty(path)) {
                                ToastUtil.showShort("下载图片失败！");
                            } else {
                                applyImageAction(path, action);
                            }
                            RxLifecycleUtils.dismiss();
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            e.printStackTrace();
                            ToastUtil.showShort("下载图片失败！");
                            RxLifecycleUtils.dismiss();
                            CrashReport.postCatchedException(e);
                        }

                        @Override
                        public void onComplete() {
                            RxLifecycleUtils.dismiss();
                        }
                    });
        } else {
            ToastUtil.showShort("图片地址为空！");
        }
    }

    /**
     * Every action starts from the downloaded file. For actions that can crop, input and output
     * uris are built first; if either cannot be made, the crop is skipped and the action runs on
     * the uncropped path.
     */
    private void applyImageAction(String path, int action) {
        imagePath = path;
        final UCrop.Options options = new UCrop.Options();
        // Free-style cropping lets the user drag each side of the crop frame independently.
        options.setFreeStyleCropEnabled(true);
        options.setStatusBarColor(0xFF494D57);
        options.setCropGridColor(0xFFE64A19);
        options.setCropFrameColor(0xFFE64A19);
        Uri input = null;
        Uri output = null;
        try {
            input = UriUtils.file2Uri(new File(path));
            // BarrageHelper supplies the crop's destination uri, which UCrop.getOutput hands back
            // in onActivityResult.
            output = BarrageHelper.createCropImageUri();
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
        switch (action) {
            // Action 0 opens the define rule screen directly for a video. An image is cropped
            // first under request code 201, and onActivityResult then opens the same screen with
            // the cropped file.
            case 0:
                if (mediaType.equals("video")) {
                    openDefineRule(path, true);
                } else {
                    if (input != null && output != null) {
                        // Each crop starts from this fragment with a request code that
                        // onActivityResult maps back to its action: 201 for define rule, 202 for
                        // the random list, 203 for desktop wallpaper and 204 for the lock screen.
                        UCrop.of(input, output)
                                .useSourceImageAspectRatio()
                                .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                                .withOptions(options)
                                .start(requireContext(), ImageTypeFragment.this, 201);
                    } else {
                        openDefineRule(path, false);
                    }
                }
                break;
            // Action 1 makes a video a video wallpaper without cropping. An image is cropped under
            // 203 and then set as the desktop wallpaper.
            case 1:
                if (mediaType.equals("video")) {
                    setVideoWallpaper(path);
                } else {
                    if (input != null && output != null) {
                        UCrop.of(input, output)
                                .useSourceImageAspectRatio()
                                .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                                .withOptions(options)
                                .start(requireContext(), ImageTypeFragment.this, 203);
                    } else {
                        setDesktopWallpaper(path);
                    }
                }
                break;
            // Action 2 has no video branch, and only the static image list offers it.
            case 2:
                if (input != null && output != null) {
                    UCrop.of(input, output)
                            .useSourceImageAspectRatio()
                            .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                            .withOptions(options)
                            .start(requireContext(), ImageTypeFragment.this, 204);
                } else {
                    setLockScreenWallpaper(path);
                }
                break;
            // Action 3 adds a video to the random list as downloaded. An image is added after
            // cropping under 202.
            case 3:
                if (mediaType.equals("video")) {
                    addToRandomList(path);
                } else {
                    if (input != null && output != null) {
                        UCrop.of(input, output)
                                .useSourceImageAspectRatio()
                                .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                                .withOptions(options)
                                .start(requireContext(), ImageTypeFragment.this, 202);
                    } else {
                        addToRandomList(path);
                    }
                }
                break;
            // Action 4 shares the file through a share intent, and a failure to start it shows a
            // toast.
            case 4:
                try {
                    hostActivity.startActivity(IntentUtils.getShareTextImageIntent("\u56FE\u7247\u5206\u4EAB", path));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShort("分享好友失败！");
                }
                break;
            // The GIF becomes a fingertip effect: a new accessibility rule (action 12) opens in the
            // rule editor with the GIF preset, as MouldFragment hands over its heart-shoot preset.
            case 5:
                GifEffect gifEffect = BarrageHelper.defaultGifEffect();
                gifEffect.setGifPath(path);
                RuleConfig gifRule = new RuleConfig();
                gifRule.setExtra("GIF特效");
                gifRule.setEventExtra(JSON.toJSONString(gifEffect));
                gifRule.setRuleType(1);
                gifRule.setEventType(1);
                gifRule.setAction(12);
                EventBus.getDefault().postSticky(new MsgEvent(122, gifRule));
                startActivity(new Intent(hostActivity, AddAccessRuleActivity.class));
                break;
        }

    }

    private void openDefineRule(String path, boolean isVideo) {
        // The path reaches AddDefineRuleActivity as the "filePath" extra, and "isVideo" tells it
        // whether the file is a video.
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(hostActivity, AddDefineRuleActivity.class);
            intent.putExtra("filePath", path);
            intent.putExtra("isVideo", isVideo);
            startActivity(intent);
        } else {
            ToastUtil.showShort("图片路径为空1");
        }
    }

    /**
     * Decodes the file, scales it to MyApp's screen size and sets it as the wallpaper. decodeFile
     * returns null for a file it cannot read, and createScaledBitmap then throws, so that case
     * also falls back to the system chooser in the catch.
     */
    private void setDesktopWallpaper(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                WallpaperManager wallpaperManager = (WallpaperManager) MyApp.getInstance()
                        .getSystemService(Context.WALLPAPER_SERVICE);
                Bitmap decodeFile = BitmapFactory.decodeFile(path);
                Bitmap compatBitmap = Bitmap.createScaledBitmap(decodeFile,
                        MyApp.screenWidth, MyApp.screenHeight, true);
                // Suggests the screen size as the wallpaper's desired dimensions before setting
                // the bitmap.
                wallpaperManager.suggestDesiredDimensions(MyApp.screenWidth, MyApp.screenHeight);
                wallpaperManager.setBitmap(compatBitmap);
                ToastUtil.showShort("设置壁纸成功");
            } catch (Exception e) {
                e.printStackTrace();
                showWallpaperChooser(path);
            }
        } else {
            ToastUtil.showShort("图片路径为空3");
        }
    }

    private void setLockScreenWallpaper(String path) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showShort("锁屏图片路径为空");
        } else {
            try {
                WallpaperManager wallpaperManager = (WallpaperManager) MyApp.getInstance()
                        .getSystemService(Context.WALLPAPER_SERVICE);
                Bitmap decodeFile = BitmapFactory.decodeFile(path);
                Bitmap compatBitmap = Bitmap.createScaledBitmap(decodeFile,
                        MyApp.screenWidth, MyApp.screenHeight, true);
                // setBitmap with a flag needs API 24. FLAG_LOCK changes only the lock screen, the
                // null crop hint uses the whole bitmap, and true allows backup. Older versions go
                // to the system chooser instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wallpaperManager.setBitmap(compatBitmap, null, true,
                            WallpaperManager.FLAG_LOCK);
                } else {
                    showWallpaperChooser(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showWallpaperChooser(path);
            }
        }
    }

    /**
     * Asks whether the video wallpaper plays with sound, stores the answer under "volume" in
     * MmkvStore, and then passes the file to VideoWallpaper.
     */
    private void setVideoWallpaper(String path) {
        final VideoWallpaper videoWallpaper = new VideoWallpaper();
        new XPopup.Builder(getActivity())
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .hasStatusBar(false).shadowBgColor(0)
                .dismissOnTouchOutside(false).dismissOnTouchOutside(false).isDestroyOnDismiss(true)
                .asConfirm("声音设置", "请设置视频壁纸的声音：有声或静音",
                        "有声", "静音", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The confirm button is the mute choice, so it stores false; the
                                // cancel button is the sound choice and stores true.
                                MmkvStore.putBoolean("volume", false);
                                videoWallpaper.changeWallpaper(getContext(), path);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                MmkvStore.putBoolean("volume", true);
                                videoWallpaper.changeWallpaper(getContext(), path);
                            }
                        }, false, R.layout.dialog_volume).show();
    }

    private void addToRandomList(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Paths are kept in a string set, so adding a path that is already there leaves the
            // set unchanged. A null result is replaced by an empty set.
            Set<String> set = MmkvStore.getStringSet("KEY_IMAGE_RANDOM",
                    new HashSet<>());
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(path);
            // The updated set is written back under the same key.
            MmkvStore.putStringSet("KEY_IMAGE_RANDOM", set);
            ToastUtil.showShort("已加入随机列表");
        } else {
            ToastUtil.showShort("图片路径为空2");
        }
    }

    /**
     * Fallback when the wallpaper cannot be set directly: an ACTION_ATTACH_DATA chooser lets the
     * user pick an app to set the image. When file2Uri returns null, nothing is shown.
     */
    private void showWallpaperChooser(String path) {
        try {
            Uri uri = UriUtils.file2Uri(new File(path));
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/jpg");
                intent.putExtra("mimeType", "image/jpg");
                startActivity(Intent.createChooser(intent, "设置为"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("设置壁纸失败！");
        }
    }


    /**
     * Handles the results of the crops started in applyImageAction. On RESULT_OK the cropped file
     * is found from UCrop's output uri; when that yields no file, the action runs on imagePath,
     * the uncropped download. A cancelled crop matches neither branch and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            File file = null;
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                file = UriUtils.uri2File(resultUri);
            }
            // Request codes match those set in applyImageAction, and any other code is ignored.
            switch (requestCode) {
                case 203:
                    if (file == null) {
                        setDesktopWallpaper(imagePath);
                    } else {
                        setDesktopWallpaper(file.getAbsolutePath());
                    }
                    break;
                case 204:
                    if (file == null) {
                        setLockScreenWallpaper(imagePath);
                    } else {
                        setLockScreenWallpaper(file.getAbsolutePath());
                    }
                    break;
                case 201:
                    if (file == null) {
                        openDefineRule(imagePath, false);
                    } else {
                        openDefineRule(file.getAbsolutePath(), false);
                    }
                    break;
                case 202:
                    if (file == null) {
                        addToRandomList(imagePath);
                    } else {
                        addToRandomList(file.getAbsolutePath());
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop's error is reported to the crash reporter and its message is shown.
            Throwable cropError = UCrop.getError(data);
            CrashReport.postCatchedException(cropError);
            ToastUtil.showShort(cropError.getMessage());
        }
    }
}
