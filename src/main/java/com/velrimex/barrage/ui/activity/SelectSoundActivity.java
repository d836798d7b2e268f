/*
 * Lets the user pick a notification sound for the barrage feature from a server list, downloading
 * each chosen sound from OSS into Download/barrage on external storage and reusing the file
 * already there on later taps. A row tap downloads and selects a sound, or for the first row opens
 * the system audio picker, and a tap on a row's download icon downloads and plays the sound. The
 * select button posts the selected sound over EventBus and closes the screen. A picked local file
 * is uploaded to OSS under a generated key, looked up through the API and written into the first
 * row, then downloaded and selected like any other sound. Rows without a URL show a membership
 * prompt instead.
 */
package com.velrimex.barrage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.UriUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.SoundAdapter;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.SoundSource;
import com.velrimex.barrage.utils.AudioPlayerUtils;
import com.velrimex.barrage.utils.other.OSSManager;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import app.barrage.data.FeedbackBackupUtils;

import http.ApiClient;

import loading.RxLifecycleUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import rx.RxTransformers;

import io.reactivex.schedulers.Schedulers;

import accessibility.BarrageHelper;
import accessibility.LoginHelper;
import accessibility.ToastUtil;

import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;

/**
 * 自定义提示音列表
 */
public class SelectSoundActivity extends AppCompatActivity {

    /**
     * Assigned by ButterKnife.bind in onCreate; these fields are not private because the generated
     * binding class sets them directly.
     */
    @BindView(R.id.rv_sound)
    RecyclerView rv_sound;
    /**
     * Disabled until a downloaded sound has been selected, so selectAction normally finds a
     * selection.
     */
    @BindView(R.id.bt_select)
    MaterialButton bt_select;
    /**
     * Drives pull-to-refresh; loadSoundList stops its spinner on both success and failure.
     */
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the server sound list and the current selection that selectAction posts.
     */
    private SoundAdapter soundAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f).navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_select_sound);
        ButterKnife.bind(this);
        // The adapter has to exist before loadSoundList delivers results into it, so setup runs
        // first.
        setupSoundList();
        // Runs the login check before the first load; the empty view built in setupSoundList
        // offers the same check on tap.
        LoginHelper.checkLogin(this);
        // true makes this first request show the blocking loading dialog; refreshes pass false.
        loadSoundList(true);
        //注册事件
        EventBus.getDefault().register(this);
    }

    /**
     * Wires the list, its empty view and both tap handlers; the button starts disabled because
     * nothing is selected yet.
     */
    private void setupSoundList() {
        bt_select.setEnabled(false);
        soundAdapter = new SoundAdapter();
        soundAdapter.setEmptyView(createLoginHeaderView());
        rv_sound.setAdapter(soundAdapter);
        rv_sound.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Registers the row's iv_down view so taps on it go to the child click listener instead of
        // the row listener.
        soundAdapter.addChildClickViewIds(R.id.iv_down);
        soundAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                SoundSource sound = (SoundSource) adapter.getItem(position);
                // A sound with no URL is treated as locked and shows the membership dialog instead
                // of downloading.
                if (TextUtils.isEmpty(sound.getSoundUrl())) {
                    showVipDialog();
                    return;
                }
                // Storage permission is requested on every tap; AutoDispose drops the result if
                // the activity is destroyed first.
                new RxPermissions(SelectSoundActivity.this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SelectSoundActivity.this, Lifecycle.Event.ON_DESTROY)))
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                // The first row, or any row whose content is the custom-sound
                                // label, opens the picker instead; position 0 always goes to
                                // openAudioPicker whatever its label.
                                if (!sound.getContent().equals("【选择】自定义提示音") && position != 0) {
                                    // false means download if needed and then select, not play.
                                    ensureSoundFile(sound, false);
                                } else {
                                    openAudioPicker();
                                }
                            } else {
                                ToastUtil.showLongText("下载提示音需要授予软件存储权限！");
                            }
                        });
            }
        });
        soundAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                SoundSource sound = (SoundSource) adapter.getItem(position);
                if (TextUtils.isEmpty(sound.getSoundUrl())) {
                    showVipDialog();
                    return;
                }
                new RxPermissions(SelectSoundActivity.this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SelectSoundActivity.this, Lifecycle.Event.ON_DESTROY)))
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                // true plays the sound once it is on disk and leaves the current
                                // selection unchanged.
                                ensureSoundFile(sound, true);
                            } else {
                                ToastUtil.showLongText("下载提示音需要授予软件存储权限！");
                            }
                        });
            }
        });
        //下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this::refreshListener);
    }

    /**
     * Pull-to-refresh reloads without the loading dialog because the swipe spinner already shows
     * progress.
     */
    private void refreshListener() {
        loadSoundList(false);
    }

    /**
     * Builds the view the adapter shows while the list is empty: a two-line hint in purple and
     * grey whose tap reruns the login check.
     */
    private View createLoginHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_no_login, null);
        AppCompatTextView tv_login_tips = headerView.findViewById(R.id.tv_login_tips);
        tv_login_tips.setAlpha(1.0f);
        SpanUtils.with(tv_login_tips)
                .append("请先点击登录").setForegroundColor(0xFF9946FA).setFontSize(16, true)
                .append("\n如果已登录，请下拉刷新").setForegroundColor(0xFFAAAAAA).setFontSize(13, true)
                .create();
        headerView.findViewById(R.id.tv_login_tips).setOnClickListener(view -> LoginHelper.checkLogin(this));
        return headerView;
    }

    /**
     * Fetches the "normal" sound list and replaces the adapter's rows; a null list keeps the old
     * rows and shows a toast.
     */
    private void loadSoundList(boolean isFirst) {
        ApiService apiService = ApiClient.create(ApiService.class);
        // Only the first load hands a loading dialog to the scheduler transformer; refreshes pass
        // null.
        apiService.getSoundList("normal")
                .compose(RxTransformers.applySchedulers(isFirst ? RxLifecycleUtils.create(this) : null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new BaseDataObserver<List<SoundSource>>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    protected void onSuccess(List<SoundSource> list) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (list != null) {
                            soundAdapter.setList(list);
                        } else {
                            ToastUtil.showShort("未查询到！");
                        }
                    }
                });
    }

    /**
     * Event code 201 posted elsewhere triggers a reload; the spinner is switched on here because
     * no swipe started it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event) {
        if (event.getWhat() == 201) {
            swipeRefreshLayout.setRefreshing(true);
            loadSoundList(false);
        }
    }

    /**
     * Makes sure the sound's file exists as Download/barrage/<sound name>, then either plays it
     * when isPlay is true or stores its path on the sound, marks it selected and enables the
     * select button. An existing file skips the network; otherwise the download runs on the io
     * scheduler behind a loading dialog and its result is handled on the main thread.
     */
    private void ensureSoundFile(SoundSource sound, boolean  isPlay) {
        String soundFileName = sound.getName();
        File local = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/barrage/" + soundFileName);
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/barrage");
        // Rejects names that resolve outside the folder, such as "../x.mp3", before any file
        // access.
        if (!isInsideFolder(folder, local)) {
            ToastUtil.showShort("下载音频失败！");
            return;
        }
        if (local.exists()) {
            //已经本地下载过
            if (isPlay) {
                AudioPlayerUtils.play(BarrageHelper.defaultSoundBean(), local.getAbsolutePath());
            } else {
                sound.setFilePath(local.getAbsolutePath());
                soundAdapter.setSelected(sound);
                bt_select.setEnabled(true);
            }
            return;
        }
        RxLifecycleUtils.create(this).show();
        // The emitter is handed to downloadSound, whose OSS callback pushes the path or an error
        // later; the path reaches onNext at least 500 ms after it is emitted.
        Observable.create((ObservableOnSubscribe<String>) emitter -> downloadSound(sound, soundFileName, emitter))
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(String string) {
                        // An empty path counts as failure; downloadSound itself only emits an
                        // absolute path.
                        if (TextUtils.isEmpty(string)) {
                            ToastUtil.showShort("下载音频失败！");
                        } else {
                            if (isPlay) {
                                // Plays from local, the same path downloadSound writes to.
                                AudioPlayerUtils.play(BarrageHelper.defaultSoundBean(), local.getAbsolutePath());
                            } else {
                                sound.setFilePath(string);
                                soundAdapter.setSelected(sound);
                                bt_select.setEnabled(true);
                            }
                            ToastUtil.showShort("下载音频成功！");
                        }
                        // The dialog is also dismissed in onError and onComplete, so whichever
                        // terminal event arrives closes it.
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        ToastUtil.showShort("下载音频失败，等待软件更新");
                        FeedbackBackupUtils.sendFeedbackFromActivity("下载失败", "Throwable ", e, SelectSoundActivity.this);
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        RxLifecycleUtils.dismiss();
                    }
                });
    }

    /**
     * Starts an asynchronous OSS get that uses the sound's URL as the object key. The callback
     * reads the whole body into memory, writes it to Download/barrage/<name>, creating the folder
     * on first use, and emits the absolute path. Each failure branch emits onError instead.
     */
    private void downloadSound(SoundSource sound, String soundFileName, ObservableEmitter<String> observableEmitter) throws Exception {
        GetObjectRequest get = new GetObjectRequest("example-bucket", sound.getSoundUrl());
        OSSManager.INSTANCE.getOssClient().asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                long length = result.getContentLength();
                // The buffer is sized from the reported content length, so the whole object is
                // held in memory before it is written.
                byte[] buffer = new byte[(int) length];
                int readCount = 0;
                // read may return fewer bytes than asked, so the loop keeps reading at the current
                // offset; a 3000-byte object read as 2048 and then 952 bytes ends with readCount
                // at 3000.
                while (readCount < length) {
                    try {
                        int n = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                        // A negative count means the stream ended before length bytes arrived,
                        // which is turned into an error.
                        if (n < 0) {
                            throw new IOException("下载失败");
                        }
                        readCount += n;
                    } catch (Exception e) {
                        OSSLog.logInfo(e.toString());
                        observableEmitter.onError(e);
                        observableEmitter.onComplete();
                        return;
                    }
                }
                try {
                    File parentFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/barrage");
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    File file = new File(parentFile, soundFileName);
                    // Repeats the containment check from ensureSoundFile at the point where the
                    // file is actually written.
                    if (!isInsideFolder(parentFile, file)) {
                        observableEmitter.onError(new Exception("下载失败"));
                        observableEmitter.onComplete();
                        return;
                    }
                    FileOutputStream fout = new FileOutputStream(file);
                    fout.write(buffer);
                    fout.close();
                    String path = file.getAbsolutePath();
                    observableEmitter.onNext(path);
                    observableEmitter.onComplete();
                } catch (Exception e) {
                    OSSLog.logInfo(e.toString());
                    observableEmitter.onError(e);
                    observableEmitter.onComplete();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Uses the client exception first, then the service exception, and falls back to a
                // generic one so onError always gets a non-null throwable.
                Exception exception = clientException != null ? clientException : (
                        serviceException != null ? serviceException : new Exception("下载失败"));
                observableEmitter.onError(exception);
                observableEmitter.onComplete();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the separator added to the
     * folder path stops a sibling such as barrage2 from matching barrage. Any IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts event code 132 carrying the selected sound and closes; does nothing while no sound is
     * selected.
     */
    @OnClick(R.id.bt_select)
    public void selectAction() {
        if (soundAdapter.getSelected() != null) {
            EventBus.getDefault().post(new MsgEvent(132, soundAdapter.getSelected()));
            finish();
        }
    }

    private void openAudioPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        // setDataAndType replaces the URI passed to the constructor and sets the MIME type in one
        // call; setType alone would clear the data.
        intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
        // Starting the picker can fail when no activity handles the intent; the error is reported
        // to Bugly and the user gets a toast.
        try {
            startActivityForResult(intent, 23);
        } catch (Exception e) {
            CrashReport.postCatchedException(e.getCause());
            ToastUtil.showLong("系统问题，无法选择音频文件，联系微信客服：kefu_example");
        }
    }

    /**
     * Shows a confirm popup that only its buttons can close; confirming opens VipActivity and
     * cancelling does nothing.
     */
    private void showVipDialog() {
        new XPopup.Builder(this)
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .dismissOnTouchOutside(false)
                .maxWidth(0)
                .dismissOnBackPressed(false)
                .asConfirm("开通会员", "此提示音需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！",
                        "取消", "确定", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(SelectSoundActivity.this, VipActivity.class));
                            }
                        }, null, false, 2131493033)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled; a cancelled pick or a missing URI is ignored
        // without a message.
        if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    try {
                        // The content URI is turned into a file because the upload takes a file
                        // path; a null file is ignored.
                        File file = UriUtils.uri2File(data.getData());
                        if (file != null) {
                            uploadAudioFile(file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e);
                        ToastUtil.showLong("出现错误，请联系微信客服：kefu_example");
                    }
                }
            }
        }
    }

    /**
     * Uploads the picked file on the io scheduler behind a loading dialog and, when it gets a
     * non-empty object key back, asks the server about the uploaded sound.
     */
    private void uploadAudioFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // Integer division in decimal megabytes: 10,999,999 bytes gives 10 and passes,
            // 11,000,000 gives 11 and is rejected.
            if (file.length()/1000/1000 > 10) {
                ToastUtil.showShort("上传文件不能大于10M!");
                return;
            }
            RxLifecycleUtils.create(this).show();
            Observable.create((ObservableOnSubscribe<String>) emitter -> uploadToOss(path, emitter))
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SelectSoundActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(String string) {
                            if (TextUtils.isEmpty(string)) {
                                ToastUtil.showShort("上传音频失败！");
                            } else {
                                querySound(string);
                            }
                            RxLifecycleUtils.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            ToastUtil.showShort("上传音频失败！");
                            FeedbackBackupUtils.sendFeedbackFromActivity("上传音频失败", "Throwable ", e, SelectSoundActivity.this);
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

    /**
     * Uploads the file synchronously to the bucket under the key DefineSound/<current
     * millis>-<random int>, so different picks get different keys, and emits that key. The call
     * blocks, so it must run off the main thread, which uploadAudioFile arranges with
     * Schedulers.io().
     */
    private static void uploadToOss(String path, ObservableEmitter<String> emitter) throws Exception {
        StringBuilder soundName = new StringBuilder();
        soundName.append("DefineSound/");
        soundName.append(System.currentTimeMillis());
        soundName.append("-");
        soundName.append(new Random().nextInt());
        PutObjectRequest putSound = new PutObjectRequest("example-bucket", soundName.toString(), path);
        try {
            PutObjectResult putResult = OSSManager.INSTANCE.getOssClient().putObject(putSound);
            putResult.getETag();
            putResult.getRequestId();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e.getCause());
            emitter.onComplete();
        }
        emitter.onNext(soundName.toString());
        emitter.onComplete();
    }

    /**
     * Asks the server for the sound stored under the uploaded key, copies its name and URL into
     * the first row, the one whose tap opens the picker, and downloads and selects it through
     * ensureSoundFile. The list must hold at least one row.
     */
    private void querySound(String name) {
        ApiService apiService = ApiClient.create(ApiService.class);
        apiService.getSound(name)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(this)))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new BaseDataObserver<SoundSource>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(SoundSource o) {
                        if (o != null) {
                            SoundSource sound = soundAdapter.getItem(0);
                            sound.setName(o.getName());
                            sound.setSoundUrl(o.getSoundUrl());
                            ensureSoundFile(sound, false);
                        } else {
                            ToastUtil.showShort("未查询到！");
                        }
                    }
                });
    }

    /**
     * Closes any loading dialog still showing and unregisters from EventBus, pairing the register
     * call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxLifecycleUtils.dismiss();
        EventBus.getDefault().unregister(this);
    }
}
