/*
 * Shows a grid of bubble images from the server, saves the chosen one into DCIM/barrage storage,
 * and hands the saved location back over the event bus. An item click takes one of three paths.
 * The first slot opens an image picker, uploads the picked file to OSS and has the server fill
 * that slot. VIP items are first cleared with the server, and all other items download directly.
 * Every path ends in downloadBubble, which marks the item selected so clickSelect can post its
 * path and close.
 */
package com.velrimex.barrage.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.UriUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.BubbleAdapter;
import com.velrimex.barrage.bean.BubbleBean;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.utils.GridItemDecoration;
import com.velrimex.barrage.utils.other.OSSManager;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.zhihu.matisse.MimeType;

import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import app.barrage.data.FeedbackBackupUtils;

import accessibility.LoginHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;

import http.ApiClient;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import loading.RxLifecycleUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.zhihu.matisse.Matisse;
import com.lxj.xpopup.XPopup;
import rx.RxTransformers;
import io.reactivex.schedulers.Schedulers;
import com.chad.library.adapter.base.listener.OnItemClickListener;

public class BubbleListActivity extends AppCompatActivity {

    @BindView(R.id.rv_bubbles)
    RecyclerView rv_bubbles;
    @BindView(R.id.bt_select)
    MaterialButton bt_select;
    @BindView(R.id.rl_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Item 0 of this adapter is treated as the custom-bubble slot. The adapter also tracks the
     * selected bubble that clickSelect reads.
     */
    private BubbleAdapter bubbleAdapter;

    @OnClick(R.id.bt_select)
    public void clickSelect() {
        // Nothing is selected until a download succeeds and downloadBubble calls selectById, so an
        // earlier tap does nothing. On success, event 108 carries the saved absolute path or
        // content URI string.
        if (bubbleAdapter.getSelected() != null) {
            EventBus.getDefault().post(new MsgEvent(108, bubbleAdapter.getSelected().getUriPath()));
            finish();
        }
    }

    /**
     * Limits the picker to one image. Request code 120 must match the check in onActivityResult,
     * or the pick is ignored.
     */
    private void showImagePicker() {
        Matisse.from(this)
                .choose(MimeType.ofImage()) // Choose only images.
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(120);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 120 && resultCode == RESULT_OK) {
            // Only the first URI is used because maxSelectable is 1. A null File from UriUtils
            // silently ends the flow.
            List<Uri> mSelected = Matisse.obtainResult(data);
            if (mSelected != null && mSelected.size() > 0) {
                File file = UriUtils.uri2File(mSelected.get(0));
                if (file != null) {
                    uploadBubbleFile(file.getAbsolutePath());
                }
            }
        }
    }

    private void uploadBubbleFile(final String path) {
        File file = new File(path);
        if (file.exists()) {
            final long fileSize = file.length();
            // Integer division truncates, so the check trips only from 2,000,000 bytes. For
            // example, 1,999,999 / 1000 / 1000 is 1 and passes, while 2,000,000 gives 2 and is
            // rejected.
            if (fileSize / 1000 / 1000 > 1) {
                ToastUtil.showShort("上传文件不能大于1M!");
                return;
            }
            // The loading dialog shown here is dismissed in onNext, onError or onComplete below.
            RxLifecycleUtils.create(BubbleListActivity.this).show();
            // putObject blocks, so the upload runs on the io scheduler. The emitted value is the
            // object key, which loadBubbleInfo passes to the server. AutoDispose disposes the
            // subscription at the lifecycle event matching the current one.
            Observable.<String>create(emitter -> uploadToOss(path, emitter))
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(BubbleListActivity.this))).subscribe(new Observer<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(String bubbleFile) {
                    // An empty key means nothing usable came back from the upload.
                    if (TextUtils.isEmpty(bubbleFile)) {
                        ToastUtil.showShort("上传气泡失败！");
                    } else {
                        loadBubbleInfo(bubbleFile);
                    }
                    RxLifecycleUtils.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    ToastUtil.showShort("上传气泡失败！");
                    // The failure is also reported through FeedbackBackupUtils with the throwable
                    // attached.
                    FeedbackBackupUtils.sendFeedbackFromActivity("上传气泡失败", "Throwable ", e, BubbleListActivity.this);
                    RxLifecycleUtils.dismiss();
                }

                @Override
                public void onComplete() {
                    RxLifecycleUtils.dismiss();
                }
            });
        } else {
            ToastUtil.showShort("文件不存在!");
        }
    }

    private void loadBubbleInfo(final String bubbleFile) {
        // Asks the server to resolve the uploaded key into a bubble record. ON_DESTROY is given
        // explicitly, so the call is kept alive through pause and stop.
        ApiClient.create(ApiService.class).getCustomBubble(bubbleFile)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new BaseDataObserver<BubbleBean>() {
                    @Override
                    protected void onFailure(String msg) {
                        ToastUtil.showShort(msg);
                    }

                    @Override
                    protected void onSuccess(BubbleBean bubble) {
                        if (bubble != null) {
                            // The returned image and file overwrite the custom slot at position 0
                            // in place, then that slot is downloaded. This requires the adapter to
                            // hold at least one item.
                            BubbleBean customBubble = bubbleAdapter.getItem(0);
                            customBubble.setBubbleImg(bubble.getBubbleImg());
                            customBubble.setBubbleFile(bubble.getBubbleFile());
                            downloadBubble(customBubble);
                        } else {
                            ToastUtil.showShort("未查询到！");
                        }
                    }
                });
    }

    /**
     * Builds the empty-state view shown when the adapter has no items. Tapping the two-line styled
     * prompt runs LoginHelper.checkLogin, and after logging in the user pulls to refresh.
     */
    private View createFooterView() {
        View nologinView = LayoutInflater.from(this).inflate(R.layout.lb_error_nologin, null);
        AppCompatTextView tv_login = nologinView.findViewById(R.id.tv_login);
        tv_login.setAlpha(1f);
        SpanUtils.with(tv_login)
                .append("请先点击登录").setForegroundColor(0xff9946fa).setFontSize(16, true)
                .append("\n如果已登录，请下拉刷新").setForegroundColor(0xffaaaaaa).setFontSize(13, true)
                .create();
        nologinView.findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.checkLogin(BubbleListActivity.this);
            }
        });
        return nologinView;
    }

    private void initRecyclerView() {
        bubbleAdapter = new BubbleAdapter();

        rv_bubbles.setAdapter(bubbleAdapter);
        bubbleAdapter.setEmptyView(createFooterView());
        // Two columns, with 10 dp converted to pixels as the spacing for GridItemDecoration.
        rv_bubbles.setLayoutManager(new GridLayoutManager(this, 2));
        rv_bubbles.addItemDecoration(new GridItemDecoration(2, com.blankj.utilcode.util.SizeUtils.dp2px(10.0f)));
        bubbleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                BubbleBean bubbleBean = (BubbleBean) adapter.getItem(position);
                // Either the title text or position 0 routes to the picker, so position 0 opens it
                // even if its title differs.
                if (bubbleBean.getTitle().equals("自定义气泡") || position == 0) { //0位置为自定义气泡
                    showImagePicker();
                } else {
                    // An isVip of 1 means the server must supply the bubble file first. Any other
                    // value downloads at once, using the file already in the bean.
                    if (bubbleBean.getIsVip() == 1) {
                        checkVipAndDownload(bubbleBean);
                    } else {
                        downloadBubble(bubbleBean);
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false so only the swipe spinner, not the loading dialog, shows progress.
                loadBubbles(false);
            }
        });
    }

    /**
     * Runs inside Observable.create on the io scheduler, which keeps the blocking Glide get off
     * the main thread. Unless it throws, it emits one string and completes. The string is the
     * saved path or content URI, or empty when the copy failed. Exceptions thrown here reach
     * onError.
     */
    private void saveBubbleFile(BubbleBean bubbleBean, String fileName, ObservableEmitter<String> o) throws Exception {
        // downloadOnly fetches the image into Glide's cache and returns that cached File.
        File originFile = Glide.with(BubbleListActivity.this)
                .downloadOnly()
                .load(bubbleBean.getBubbleImg())
                .submit()
                .get();

        String resultUriStr = null;
        // On Android 10 and later, the MMKV flag "useFile" picks between writing straight to the
        // DCIM/barrage path and inserting through MediaStore. Below Android 10, the direct path is
        // always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean userFile = MmkvStore.getBoolean("useFile", false);
            if (userFile) {
                File destFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/barrage/" + fileName);
                // An existing file with the same name is reused without copying, so downloading
                // the same bubble again returns the earlier copy.
                if (!destFile.exists()) {
                    boolean result = FileUtils.copy(originFile, destFile);
                    if (result) {
                        resultUriStr = destFile.getAbsolutePath();
                    }
                } else {
                    resultUriStr = destFile.getAbsolutePath();
                }
            } else {
                // Creates a MediaStore entry under DCIM/barrage with the given display name and
                // the image/png type. The content URI string of that entry becomes the result.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/barrage");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                Uri uri = MyApp.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                InputStream is = new FileInputStream(originFile);
                OutputStream os = null;
                try {
                    os = MyApp.getInstance().getContentResolver().openOutputStream(uri);
                    // Copies in 512 KiB chunks. Errors during the copy are only printed, so the
                    // URI is emitted even if the write stopped partway.
                    byte[] buffer = new byte[1024 * 512];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (os != null) os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                resultUriStr = uri.toString();
            }
        } else {
            File destFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/barrage/" + fileName);
            if (!destFile.exists()) {
                boolean result = FileUtils.copy(originFile, destFile);
                if (result) {
                    resultUriStr = destFile.getAbsolutePath();
                }
            } else {
                resultUriStr = destFile.getAbsolutePath();
            }
        }

        // A null result becomes empty so onNext always receives a string, which downloadBubble
        // then treats as failure.
        if (resultUriStr == null) {
            resultUriStr = "";
        }

        o.onNext(resultUriStr);
        o.onComplete();
    }

    /**
     * The object key is "DefineBubble/" followed by the current millis, a dash and a random int.
     * That key is what the subscriber receives.
     */
    private static void uploadToOss(String filePath, ObservableEmitter e) throws Exception {
        String fileName = "DefineBubble/" + System.currentTimeMillis() + "-" + new Random().nextInt();
        try {
            PutObjectRequest put = new PutObjectRequest("example-bucket", fileName, filePath);
            OSSManager.INSTANCE.getOssClient().putObject(put);
        } catch (Exception e1) {
            e1.printStackTrace();
            e.onError(e1.getCause());
            e.onComplete();
        }
        e.onNext(fileName);
        e.onComplete();
    }

    /**
     * Asks the server for the VIP bubble's file. A failure is shown as a membership prompt that
     * can open VipActivity. Success copies the file into the clicked bean and downloads it.
     */
    private void checkVipAndDownload(BubbleBean bubbleBean) {
        ApiClient.create(ApiService.class).getVipBubble(bubbleBean.getId())
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<BubbleBean>() {
                    @Override
                    protected void onFailure(String msg) {
                        XPopup.Builder builder = new XPopup.Builder(BubbleListActivity.this)
                                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                                .hasShadowBg(false)
                                .maxWidth(0)
                                .hasBlurBg(false);
                        builder.asConfirm("开通会员", "此气泡需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！", "取消", "确定", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(BubbleListActivity.this, VipActivity.class));
                            }
                        }, null, false, R.layout.dialog_confirm)
                                .show();
                    }

                    @Override
                    protected void onSuccess(BubbleBean bean) {
                        if (bean != null) {
                            bubbleBean.setBubbleFile(bean.getBubbleFile());
                            downloadBubble(bubbleBean);
                        }
                    }
                });
    }

    private void downloadBubble(final BubbleBean bubbleBean) {
        // The saved name is the last path segment of bubbleFile plus ".bubble", e.g.
        // DefineBubble/123-45 gives 123-45.bubble. A value without a slash is used whole, because
        // lastIndexOf returns -1 and the substring starts at 0.
        String fileName = bubbleBean.getBubbleFile().substring(bubbleBean.getBubbleFile().lastIndexOf("/") + 1) + ".bubble";
        RxLifecycleUtils.create(BubbleListActivity.this).show();
        Observable.<String>create(emitter -> saveBubbleFile(bubbleBean, fileName, emitter))
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(BubbleListActivity.this)))
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String uriPath) {
                        // An empty result from saveBubbleFile means the copy failed.
                        if (TextUtils.isEmpty(uriPath)) {
                            ToastUtil.showShort("下载气泡失败！");
                        } else {
                            // Storing the path on the bean and selecting it by id is what lets
                            // clickSelect post it. The select button is enabled at this point.
                            bubbleBean.setUriPath(uriPath);
                            ToastUtil.showShort("下载气泡成功！");
                            bubbleAdapter.selectById(bubbleBean.getId());
                            bt_select.setEnabled(true);
                        }
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        ToastUtil.showShort("下载气泡失败！");
                        FeedbackBackupUtils.sendFeedbackFromActivity("下载气泡失败", "Throwable ", e, BubbleListActivity.this);
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.immersionbar_dark_view)
                .statusBarColor(R.color.immersionbar_white_btn)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        setContentView(R.layout.activity_bubble_list);
        ButterKnife.bind(this);

        // initRecyclerView must run before loadBubbles, because the load callbacks use
        // bubbleAdapter and swipeRefreshLayout.
        initRecyclerView();
        loadBubbles(true);
        // Registration is what lets onMessageEvent receive event 201. onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    /**
     * With isLifeBinding true, the transformer gets the loading dialog. Refresh callers pass null
     * so only the swipe spinner shows. Both outcomes stop the spinner.
     */
    public void loadBubbles(boolean isLifeBinding) {
        ApiClient.create(ApiService.class).getBubbleList()
                .compose(RxTransformers.applySchedulers(isLifeBinding ? RxLifecycleUtils.create(this) : null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<List<BubbleBean>>() {
                    @Override
                    protected void onFailure(String msg) {
                        ToastUtil.showShort(msg);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    protected void onSuccess(List<BubbleBean> bubbleList) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Replaces the whole list with fresh server beans. Values set earlier by
                        // loadBubbleInfo or by downloads on the old beans are dropped.
                        bubbleAdapter.setList(bubbleList);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still showing, since a disposed subscription never reaches
        // its own dismiss call.
        RxLifecycleUtils.dismiss();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        // Event 201 reloads the list and turns the spinner on by hand, since no swipe started it.
        if (event.getWhat() == 201) {
            swipeRefreshLayout.setRefreshing(true);
            loadBubbles(false);
        }
    }
}
