/*
 * Drives the personal-center screen. onCreateView binds the header views and a three-column menu
 * grid, and each menu tap is routed by its title string to a dialog, a network request or a system
 * intent. Membership is kept in MmkvStore under "vip" as an expiry time in milliseconds, and
 * refreshVipInfo re-reads it on a MainViewModel change, on resume, and after activation or logout.
 * The vipEnabled flag comes from a server lookup and decides whether the two activation-code
 * entries appear, so the menu list is rebuilt through getMenuItems after that lookup. A new avatar
 * passes through a storage permission check, the Matisse picker, UCrop, an OSS upload and
 * updateAvatar, which stores the value the server returns.
 */
package com.velrimex.barrage.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.UriUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.enums.PopupAnimation;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.AvatarAdapter;
import com.velrimex.barrage.adapter.PersonalAdapter;
import com.velrimex.barrage.bean.AppPayInfo;
import com.velrimex.barrage.bean.AppUpdate;
import com.velrimex.barrage.bean.Lookup;
import com.velrimex.barrage.bean.PersonalBean;
import com.velrimex.barrage.ui.activity.MainViewModel;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.velrimex.barrage.utils.other.OSSManager;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.bugly.crashreport.CrashReport;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.MimeType;

import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.OnCancelListener;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import accessibility.BarrageHelper;
import accessibility.CacheUtil;
import accessibility.ClipboardHelper;
import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.AccessibilityHelper;

import app.barrage.data.ApiService;
import app.barrage.data.ServerSetting;
import app.barrage.data.BaseDataObserver;

import com.lxj.xpopup.XPopup;

import http.ApiClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.RxTransformers;

import loading.RxLifecycleUtils;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PersonalFragment extends Fragment {


    @BindView(R.id.iv_avatar)
    AppCompatImageView iv_avatar;
    @BindView(R.id.tv_name)
    AppCompatTextView tv_name;
    @BindView(R.id.tv_comment)
    AppCompatTextView tv_comment;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    /**
     * Member banner container; its click is handled by onClickVip2, which is annotated with the
     * same numeric id.
     */
    @BindView(2131296392)
    ConstraintLayout cl_vip;
    @BindView(2131296953)
    AppCompatTextView tv_vip_title;
    @BindView(2131296951)
    AppCompatTextView tv_vip_content;
    @BindView(2131296952)
    AppCompatTextView tv_vip_recharge;

    /**
     * Menu grid adapter; its list is replaced through setList or setNewInstance whenever the item
     * set or the cache-size title changes.
     */
    private PersonalAdapter adapter;
    private Context context;
    private MainViewModel viewModel;
    /**
     * Starts false, so the first menu built in initMenu leaves out both activation-code entries
     * until fetchVipSwitch receives "1".
     */
    private boolean vipEnabled = false;

    /**
     * Picks one of three header states from the stored expiry, read with 0 as the fallback. An
     * expiry earlier than the current time gives the unlock offer. An expiry above the fixed
     * threshold gives the permanent title and hides the recharge button. Anything in between shows
     * the expiry date formatted as yyyy-MM-dd with a renew label.
     */
    private void refreshVipInfo() {
        long vip = MmkvStore.getLong("vip", 0L);
        // A missing value read back as 0 is always earlier than the current time, so accounts with
        // no stored expiry land in the unlock branch.
        if (vip < System.currentTimeMillis()) {
            tv_vip_title.setText("开通会员");
            tv_vip_content.setText("限时3折，即将下架");
            tv_vip_recharge.setText("立即解锁");
        } else if (vip > 4121066417000L) {
            tv_vip_title.setText("永久会员");
            tv_vip_content.setText("感谢您对软件的支持!");
            tv_vip_recharge.setVisibility(View.GONE);
        } else {
            tv_vip_title.setText("尊贵会员");
            tv_vip_content.setText("到期：" + TimeUtils.millis2String(vip, "yyyy-MM-dd"));
            tv_vip_recharge.setText("立即续费");
        }
    }

    /**
     * Dark centered list with two entries. Position 0 opens the agreement page, and every other
     * position opens the privacy page. Both addresses go through ServerSetting.url before
     * BarrageHelper.openUrl receives them.
     */
    private void showAboutDialog() {
        new XPopup.Builder(getContext())
                .hasShadowBg(false)
                .isDarkTheme(true)
                .asCenterList("关于软件", new String[]{"用户协议", "隐私政策"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if (position == 0) {
                            BarrageHelper.openUrl(ServerSetting.url("https://app.example/#/UserAgreement"));
                        } else {
                            BarrageHelper.openUrl(ServerSetting.url("https://app.example/#/PrivacyPolicy"));
                        }
                    }
                }).show();
    }

    /**
     * Fills the grid from getMenuItems and dispatches taps by comparing the tapped item's title
     * with fixed strings. A title edited in getMenuItems must be edited here as well, or taps on
     * that item fall into the default branch and clear the cache.
     */
    private void initMenu() {
        adapter = new PersonalAdapter();
        adapter.setList(getMenuItems());
        recyclerview.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerview.setAdapter(adapter);
        adapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                // The item is cast to PersonalBean because the listener's adapter type is a
                // wildcard; every element comes from getMenuItems.
                String title = ((PersonalBean) baseQuickAdapter.getItem(i)).getTitle();
                switch (title) {
                    case "支持作者":
                        showDonateDialog();
                        break;
                    case "建议反馈":
                        showFeedbackDialog();
                        break;
                    case "五星好评":
                        openMarket(context.getPackageName(), "com.coolapk.market");
                        break;
                    case "关于软件":
                        showAboutDialog();
                        break;
                    case "软件更新":
                        checkUpdate();
                        break;
                    case "客服微信":
                        downloadQrWithPermission("barrage_kefu");
                        break;
                    case "微信公众号":
                        downloadQrWithPermission("barrage_gongzhonghao");
                        break;
                    case "使用激活码":
                        showActivateDialog();
                        break;
                    case "查询激活码":
                        fetchPayInfo();
                        break;
                    case "分享软件":
                        shareApp();
                        break;
                    case "重新登录":
                        logout();
                        break;
                    // The cache entry's title starts with a size string computed at build time, so
                    // no constant case can match it; it is reached only through this default
                    // branch.
                    default:
                        clearCache();
                        break;
                }
            }
        });

    }

    /**
     * Clears the cache and then rebuilds the menu, so the cache entry's title shows the new size
     * instead of the size from before clearing.
     */
    private void clearCache() {
        CacheUtil.clearCache(MyApp.getInstance());
        adapter.setList(getMenuItems());
        ToastUtil.showShort("清除缓存成功!");
    }

    /**
     * Builds a fresh list on every call. With vipEnabled false it holds ten entries, starting with
     * update, share and cache and ending with the logout entry. With vipEnabled true it holds
     * twelve: the activate entry comes first and the query entry comes fourth, after update and
     * share. Both lengths fill four rows of the three-column grid.
     */
    private List<PersonalBean> getMenuItems() {
        List<PersonalBean> list = new ArrayList<>();
        if (vipEnabled) {
            PersonalBean activate = new PersonalBean();
            activate.setTitle("使用激活码");
            activate.setIcon(R.drawable.ic_vip_activate);
            list.add(activate);
        }


        PersonalBean update = new PersonalBean();
        update.setTitle("软件更新");
        update.setIcon(R.drawable.ic_peronsl_update);
        list.add(update);

        PersonalBean share = new PersonalBean();
        share.setTitle("分享软件");
        share.setIcon(R.drawable.ic_share);
        list.add(share);

        if (vipEnabled) {
            PersonalBean query = new PersonalBean();
            query.setTitle("查询激活码");
            query.setIcon(R.drawable.ic_query_code);
            list.add(query);
        }

        PersonalBean cache = new PersonalBean();
        // The title is the size text from CacheUtil followed by the cache label, so it changes
        // with cache contents and is matched only by the default case in initMenu.
        cache.setTitle(CacheUtil.getCacheSize(MyApp.getInstance()) + "缓存");
        cache.setIcon(R.drawable.ic_cache_clear);
        list.add(cache);

        PersonalBean imageRate = new PersonalBean();
        imageRate.setTitle("五星好评");
        imageRate.setIcon(R.drawable.ic_position_rate);
        list.add(imageRate);

        PersonalBean feedback = new PersonalBean();
        feedback.setTitle("建议反馈");
        feedback.setIcon(R.drawable.ic_feedback);
        list.add(feedback);

        PersonalBean about = new PersonalBean();
        about.setTitle("关于软件");
        about.setIcon(R.drawable.ic_about);
        list.add(about);

        PersonalBean kefu = new PersonalBean();
        kefu.setTitle("客服微信");
        kefu.setIcon(R.drawable.ic_kefuweixin);
        list.add(kefu);

        PersonalBean gong = new PersonalBean();
        gong.setTitle("微信公众号");
        gong.setIcon(R.drawable.ic_gongzhonghao);
        list.add(gong);

        PersonalBean donate = new PersonalBean();
        donate.setTitle("支持作者");
        donate.setIcon(R.drawable.ic_zhifu_pay);
        list.add(donate);

        PersonalBean logout = new PersonalBean();
        logout.setTitle("重新登录");
        logout.setIcon(R.drawable.ic_logout);
        list.add(logout);
        return list;
    }

    /**
     * Copies the stored profile into the header. An empty nickname or email leaves whatever text
     * the view already holds. Called from onCreateView and again on every resume.
     */
    private void loadUserInfo() {
        String name = MmkvStore.getString("nickname", "");
        if (!TextUtils.isEmpty(name)) {
            tv_name.setText(name);
        }
        String bindEmail = MmkvStore.getString("bindEmail", "");
        if (!TextUtils.isEmpty(bindEmail)) {
            tv_comment.setText("账号：" + bindEmail);
        }

        // An empty avatar value makes loadAvatar do nothing, so the layout's default image stays.
        loadAvatar(MmkvStore.getString("avatar", ""));
    }

    /**
     * Accepts two forms of avatar value. Names starting with "avatar_", such as "avatar_chaoren"
     * from getAvatarNames, are resolved to bundled drawables by BarrageHelper.getDrawableResId.
     * Any other non-empty string is handed to Glide as a path or address. Both forms are
     * circle-cropped into the header image.
     */
    private void loadAvatar(String avatar) {
        if (!TextUtils.isEmpty(avatar)) {
            if (avatar.startsWith("avatar_")) {
                int avatarResId = BarrageHelper.getDrawableResId(avatar);
                Glide.with(context)
                        .load(avatarResId)
                        .transform(new CircleCrop())
                        .into(iv_avatar);
            } else {
                new StringBuilder().append("avatarPath ").append(avatar);
                Glide.with(context)
                        .load(avatar)
                        .transform(new CircleCrop())
                        .into(iv_avatar);
            }
        }
    }

    private void observeViewModel() {
        // Scoped to the host activity, so this fragment shares the MainViewModel instance that the
        // activity and its other fragments obtain the same way.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        // Observed with the fragment as lifecycle owner, so the callback stops when the fragment
        // is destroyed.
        viewModel.getVipExpire().observe(this, this::onVipChanged);
    }

    /**
     * The emitted value is ignored; refreshVipInfo reads the expiry from MmkvStore instead, so the
     * store must already hold the new value when the LiveData fires.
     */
    private void onVipChanged(Long aLong) {
        refreshVipInfo();
    }

    /**
     * The lookup key travels through the permission request unchanged and is used only once the
     * permission is granted.
     */
    private void onQrPermissionResult(String qr, Boolean b) throws Exception {
        if (b) {
            downloadQrCode(qr);
        } else {
            ToastUtil.showShort("下载二维码需要读取存储权限！");
        }
    }

    /**
     * Blocking work that saveQrImage runs on the io scheduler. Glide's submit().get() waits for
     * the download and must not run on the main thread. On Android Q and later the file is written
     * through MediaStore into DCIM/barrage as a JPEG, and the inserted content Uri string becomes
     * the result. Earlier versions copy the file into DCIM/barrage under external storage and
     * trigger a media scan. The method always emits exactly one value and then completes.
     */
    private void saveImageToGallery(String url, String imageName, ObservableEmitter<String> subscriber) throws Exception {
        String path = null;
        File file = Glide.with(this).downloadOnly().load(url).submit().get();

        // Q and later use scoped storage, so the image is inserted through the ContentResolver
        // rather than written to a raw file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            //filename
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            //存储路径
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/barrage");
            //图片文件类型
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            ContentResolver contentResolver = MyApp.getInstance().getContentResolver();
            //insertUri表示你即将插入的数据要放的资源的位置
            Uri insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            InputStream is = new FileInputStream(file);
            OutputStream os = null;
            try {
                os = MyApp.getInstance().getContentResolver().openOutputStream(insertUri);
                // Copies in 512 KiB chunks (1024 × 512 = 524288 bytes) until read returns -1.
                byte[] buffer = new byte[1024 * 512];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {//说明文件流被读取到了末尾
                    os.write(buffer, 0, len);//向文件保存路径中写入读取到的文件块
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If the insert failed, path stays null, and the emission below turns it into an empty
            // string.
            if (insertUri != null) {
                path = insertUri.toString();
            }
        } else {

            File targetFile = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/DCIM/barrage/" + imageName);
            // The name carries the current milliseconds, so an existing file means the same name
            // was produced earlier; that file's path is reused without copying or rescanning.
            if (!targetFile.exists()) {
                boolean isCopy = FileUtils.copy(file, targetFile);
                if (isCopy) {
                    path = targetFile.getAbsolutePath();
                    // 最后通知图库更新, 会插入手机图库
                    MyApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + targetFile.getAbsolutePath())));
                }
            } else {
                path = targetFile.getAbsolutePath();
            }
        }
        // RxJava 2 rejects null items, so a missing path is sent as "", which onNext in
        // saveQrImage treats as nothing saved.
        subscriber.onNext(path == null ? "" : path);
        subscriber.onComplete();
    }


    /**
     * Opens the picker only after the storage permission is granted; a refusal shows the
     * permission toast instead.
     */
    private void onAvatarPermissionResult(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            openImagePicker();
        } else {
            ToastUtil.showShort("选择头像需要读取存储权限！");
        }
    }

    private void openMarket(String pkg, String marketPkg) {
        try {
            String url = "market://details?id=" + pkg;
            Uri uri = Uri.parse(url);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                marketIntent.setPackage(marketPkg);
            }
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("请先下载安装酷安，再对本软件评分支持！");
        }
    }

    /**
     * Non-cancelable input dialog. The positive button dismisses the dialog even when the input is
     * empty, so an empty code shows the toast and closes the dialog without sending a request.
     */
    private void showActivateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_common_input, null);
        AppCompatEditText input = view.findViewById(R.id.input);
        input.setHint("请输入购买的激活码");
        builder.setTitle("激活VIP");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton("激活", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = input.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtil.showShort("激活码不能为空");
                    return;
                }
                activateVip(nickname);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * Posts the code together with the fixed app code "barrage". On success the server returns the
     * new expiry in milliseconds, which is stored under "vip" before the header is refreshed. A
     * null result is treated as failure and changes nothing.
     */
    private void activateVip(String activeCode) {
        Map<String, String> params = new HashMap<>();
        params.put("appCode", "barrage");
        params.put("activeCode", activeCode);
        ApiClient.create(ApiService.class)
                .activateVip(params)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Long>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(Long aLong) {
                        if (aLong != null) {
                            // Stored before refreshVipInfo runs, because that method reads only
                            // from MmkvStore.
                            MmkvStore.putLong("vip", aLong);
                            ToastUtil.showShort("开通VIP成功!");
                            // The clipboard is cleared after a successful activation.
                            ClipboardHelper.clearClipboard();
                            refreshVipInfo();
                        } else {
                            ToastUtil.showShort("激活VIP失败");
                        }
                    }
                });
    }


    /**
     * Index 0, "avatar_select", is not a picture: clickAvatar treats position 0 as the request to
     * pick a photo. Every other name is sent as is to updateAvatar and later resolved as a
     * drawable by loadAvatar, so the "avatar_" prefix must be kept.
     */
    private List<String> getAvatarNames() {
        List<String> list = new ArrayList<>();
        list.add("avatar_select");
        list.add("avatar_zhizhuxia");
        list.add("avatar_bianfuxia");
        list.add("avatar_chaoren");
        list.add("avatar_gangtiexia");
        list.add("avatar_leishen");
        list.add("avatar_meiguoduizhang");
        list.add("avatar_lvjuren");
        list.add("avatar_yuanzixia");
        list.add("avatar_touxiang_1");
        list.add("avatar_touxiang_2");
        list.add("avatar_touxiang_4");
        list.add("avatar_touxiang_3");
        list.add("avatar_touxiang_5");
        list.add("avatar_touxiang_6");
        list.add("avatar_touxiang_7");
        list.add("avatar_touxiang_8");
        list.add("avatar_touxiang_9");
        list.add("avatar_touxiang_10");
        list.add("avatar_touxiang_11");
        return list;
    }


    /**
     * Takes the first Uri from the Matisse result, which holds at most one because the picker
     * limits selection to one. The crop is written to a file named from the current time in the
     * pattern yyyy-MM-dd_HH-mm-ss.jpg, fixed to a 1:1 ratio and capped at 3000 × 3000 pixels.
     * Because it starts with this fragment, the result returns to onActivityResult with
     * UCrop.REQUEST_CROP.
     */
    private void startCrop(Intent data) {
        List<Uri> uriList = Matisse.obtainResult(data);
        if (uriList != null && uriList.size() > 0) {
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(0xFF494D57);
            options.setCropGridColor(0xFFE64A19);
            options.setCropFrameColor(0xFFE64A19);
            String date = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss");
            String path = date + ".jpg";
            Uri destinationUri = BarrageHelper.getFileUri("全局制图", path);
            // Stops before UCrop starts if BarrageHelper cannot supply a destination Uri.
            if (destinationUri == null) {
                ToastUtil.showShort("获取图片路径为空，请重试！");
                return;
            }
            new StringBuilder().append("uri ").append(uriList.get(0).toString());

            UCrop.of(uriList.get(0), destinationUri)
                    .withAspectRatio(1, 1)   //设置裁剪框比例
                    .withMaxResultSize(3000, 3000)//设置最大大小
                    .withOptions(options)//进一步配置的相关属性
                    .start(context, this);

        }
    }

    /**
     * Asks for the pay info of app code "barrage" and opens the order URL it carries; a null
     * result does nothing.
     */
    private void fetchPayInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("code", "barrage");
        ApiClient.create(ApiService.class)
                .getAppPayInfo(params)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<AppPayInfo>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(AppPayInfo appPayInfo) {
                        if (appPayInfo != null) {
                            BarrageHelper.openUrl(appPayInfo.getOrderUrl());
                        }
                    }
                });
    }

    /**
     * The key, for example "barrage_kefu", names a server lookup whose content is the image
     * address. The saved file name is the key followed by the current milliseconds and ".jpg". An
     * empty content skips the save.
     */
    private void downloadQrCode(String path) {
        ApiClient.create(ApiService.class)
                .getLookup(path)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Lookup>() {
                    @Override
                    protected void onSuccess(Lookup modifyInfo) {
                        if (modifyInfo != null && !TextUtils.isEmpty(modifyInfo.getContent())) {
                            //下载二维码
                            saveQrImage(path + System.currentTimeMillis() + ".jpg", modifyInfo.getContent());
                        }
                    }

                    @Override
                    protected void onFailure(String message) {

                    }
                });
    }

    /**
     * Runs once from onCreateView and passes null to applySchedulers, where the other requests
     * pass the activity-bound RxLifecycleUtils object. Only the content "1" shows the member
     * banner and turns the activation-code entries on. Any other non-empty content turns them off
     * but leaves the banner's visibility as it is. A null or empty lookup changes nothing.
     */
    private void fetchVipSwitch() {
        ApiClient.create(ApiService.class)
                .getLookup("barrage_vip")
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Lookup>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(Lookup vip) {
                        if (vip != null && !TextUtils.isEmpty(vip.getContent())) {
                            if (vip.getContent().equals("1")) {
                                cl_vip.setVisibility(View.VISIBLE);
                                vipEnabled = true;
                                // Needs the adapter created in initMenu, which is why onCreateView
                                // calls initMenu before this request.
                                adapter.setNewInstance(getMenuItems());
                            } else {
                                vipEnabled = false;
                                adapter.setNewInstance(getMenuItems());
                            }
                        }
                    }
                });
    }

    /**
     * The version sent is the literal "8.1.9" in this method, not a value read from the installed
     * package. A null result counts as already up to date, and any object received opens the
     * update dialog.
     */
    private void checkUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("appCode", "barrage");
        params.put("appVersion", "8.1.9");
        ApiClient.create(ApiService.class)
                .checkUpdate(params)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<AppUpdate>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);
                    }

                    @Override
                    protected void onSuccess(AppUpdate appUpdate) {
                        if (appUpdate != null) {
                            showUpdateDialog(appUpdate);
                        } else {
                            ToastUtil.showShort("已经是最新版本！");
                        }
                    }
                });
    }

    /**
     * Non-cancelable. When isForceUpdate is true, the cancel button is left out, so the only way
     * to close the dialog is the update button. That button opens the APK address with ACTION_VIEW
     * and, for a forced update, finishes the host activity.
     */
    private void showUpdateDialog(AppUpdate update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("软件更新");
        builder.setMessage(update.getUpdateContent());
        builder.setCancelable(false);
        if (!update.isForceUpdate()) {
            builder.setNegativeButton("取消", null);
        }
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse(update.getApkUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                if (update.isForceUpdate()) {
                    getActivity().finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Confirm-style popup that cannot be dismissed by back press or an outside touch. Confirming
     * copies the support account id named in the message to the clipboard. The dialog uses the
     * same custom layout as the donate popup.
     */
    private void showFeedbackDialog() {

        new XPopup.Builder(getActivity())
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .dismissOnBackPressed(false)
                .maxWidth(0)
                .dismissOnTouchOutside(false).asConfirm("建议反馈",
                        "对软件有什么建议或者使用有什么问题的可以加微信客服：wx_support01",
                        "取消", "复制微信号", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                ClipboardHelper.setClipboardText("wx_support01");
                                ToastUtil.showShort("微信号已复制！");
                            }
                        }, null, false, R.layout.layout_grzx_xckj_dialog).show();
    }

    private void updateAvatar(String img32) {
        new StringBuilder().append("updateAvatar  ").append(img32);
        ApiClient.create(ApiService.class)
                .updateAvatar(img32)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<String>() {

                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort("设置头像失败");
                    }

                    @Override
                    protected void onSuccess(String data) {
                        new StringBuilder().append("onSuccess ").append(data);
                        // A successful response with empty data is still reported as a failure.
                        if (TextUtils.isEmpty(data)) {
                            ToastUtil.showShort("设置头像失败");
                        } else {
                            ToastUtil.showShort("设置头像成功");
                            MmkvStore.putString("avatar", data);
                            loadAvatar(data);
                        }
                    }
                });
    }

    /**
     * Delays the response by 500 ms before delivering it on the configured schedulers. On success
     * the locally typed nickname is stored, not the server's data, and it is then read back into
     * the header with "12" as the fallback.
     */
    private void updateNickname(String nickname) {
        ApiClient.create(ApiService.class)
                .updateNickname(nickname)
                .delay(500, TimeUnit.MILLISECONDS)
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort("修改失败：" + message);
                    }

                    @Override
                    protected void onSuccess(String data) {
                        ToastUtil.showShort("修改成功");
                        MmkvStore.putString("nickname", nickname);
                        tv_name.setText(MmkvStore.getString("nickname", "12"));
                    }
                });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps that follow depend on this order. Binding comes first because every later step
        // touches bound views. The context field is set before initMenu and loadAvatar use it.
        // initMenu must come before fetchVipSwitch, whose callback rebuilds the adapter's list.
        View root = inflater.inflate(R.layout.fragment_personal, container, false);
        ButterKnife.bind(this, root);
        this.context = getActivity();
        loadUserInfo();
        initMenu();
        observeViewModel();
        refreshVipInfo();
        fetchVipSwitch();
        return root;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and hands the granted flag, together with the lookup key, to
     * onQrPermissionResult.
     */
    private void downloadQrWithPermission(String path) {
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(aBoolean -> onQrPermissionResult(path, aBoolean));
    }

    /**
     * Bound to both the name text and the edit icon. The new nickname must be non-empty and at
     * most 8 chars by String.length: a 9-character entry is rejected, and 8 Chinese characters
     * pass.
     */
    @OnClick({R.id.tv_name, R.id.iv_edit})
    public void clickEditName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_common_input, null);
        AppCompatEditText input = view.findViewById(R.id.input);
        input.setHint("请输入昵称");
        builder.setTitle("修改昵称");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = input.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtil.showShort("昵称不能为空");
                    return;
                }
                if (nickname.length() > 8) {
                    ToastUtil.showShort("昵称长度不能大于8！");
                    return;
                }
                updateNickname(nickname);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * Shows the avatar choices in a four-column grid. The local adapter shadows the menu adapter
     * field, so only this dialog's list is affected. Position 0 starts the photo flow, and any
     * other position sends that drawable name to updateAvatar. The dialog is dismissed either way.
     */
    @OnClick(R.id.iv_avatar)
    public void clickAvatar() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请设置头像");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_avatar, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        AvatarAdapter adapter = new AvatarAdapter();
        adapter.setList(getAvatarNames());
        recyclerView.setAdapter(adapter);
        builder.setView(view);
        // builder.show() returns the dialog, which the item listener below uses to dismiss it.
        AlertDialog dialog = builder.show();

        adapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                if (i == 0) {
                    pickAvatarWithPermission();
                } else {
                    updateAvatar((String) baseQuickAdapter.getItem(i));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Same storage permission request as the QR download; the result goes to
     * onAvatarPermissionResult.
     */
    private void pickAvatarWithPermission() {
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(aBoolean -> onAvatarPermissionResult(aBoolean));
    }

    /**
     * Opens the image-only picker with one selectable image. Request code 100 must match the check
     * in onActivityResult, or the picked image is never cropped.
     */
    private void openImagePicker() {
        Matisse.from(PersonalFragment.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(100);
    }


    /**
     * Non-dismissable popup with two payment buttons. The confirm button runs copyAlipayAccount.
     * The cancel listener downloads the "barrage_weixin_pay" QR image, so the cancel button also
     * triggers an action rather than only closing the popup.
     */
    private void showDonateDialog() {
        int lay = R.layout.layout_grzx_xckj_dialog;

        new XPopup.Builder(getActivity())
                .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .dismissOnBackPressed(false)
                .maxWidth(0)
                .dismissOnTouchOutside(false).asConfirm("支持作者",
                        "感谢支持！如果后续软件采取会员机制，您可凭现在的捐赠获取会员特权！",
                        "微信", "支付宝", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                copyAlipayAccount();
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                downloadQrWithPermission("barrage_weixin_pay");
                            }
                        }, false, lay).show();
    }


    /**
     * Fetches the "barrage_zhifubao" lookup and, only when AccessibilityHelper.isAvailable is
     * true, passes its content to AccessibilityHelper.open. Nothing is written to the clipboard
     * here, and an empty lookup or an unavailable helper does nothing.
     */
    private void copyAlipayAccount() {
        ApiClient.create(ApiService.class)
                .getLookup("barrage_zhifubao")
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Lookup>() {
                    @Override
                    protected void onSuccess(Lookup alipay) {
                        if (alipay != null && !TextUtils.isEmpty(alipay.getContent())) {
                            boolean enable = AccessibilityHelper.isAvailable(getActivity());
                            if (enable) {
                                AccessibilityHelper.open(getActivity(), alipay.getContent());
                            }
                        }
                    }

                    @Override
                    protected void onFailure(String message) {

                    }
                });
    }

    /**
     * Dismisses the RxLifecycleUtils object that the requests in this fragment were handed, and
     * that saveQrImage shows explicitly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RxLifecycleUtils.dismiss();
    }

    /**
     * 保存二维码图片
     */
    private void saveQrImage(String qrName, String url) {

        // Shows the loader first. The save then runs on the io scheduler behind a 500 ms delay,
        // and results arrive on the main thread. The loader is dismissed in onNext, onError and
        // onComplete, so it is closed whichever way the stream ends.
        RxLifecycleUtils.create(getActivity()).show();
        Observable.<String>create(emitter ->
                saveImageToGallery(url, qrName, emitter)
        ).delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // A non-empty path means the image was saved, and the scanner shortcut is
                        // opened so the user can pick that image.
                        if (!TextUtils.isEmpty(s)) {
                            openWeChatScanner(getActivity());
                        }
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Save failures are reported to Bugly as caught exceptions rather than
                        // shown to the user.
                        CrashReport.postCatchedException(e);
                        RxLifecycleUtils.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        RxLifecycleUtils.dismiss();
                    }
                });
    }


    /**
     * Static helper that launches a shortcut action on a fixed package, with the scanner-shortcut
     * extra and FLAG_ACTIVITY_NEW_TASK set. If no activity handles the action, startActivity
     * throws, and the catch shows the not-installed toast.
     */
    private static void openWeChatScanner(@NonNull Activity context) {
        Intent intent = new Intent("com.tencent.mm.action.BIZSHORTCUT");
        intent.setPackage("com.tencent.mm");
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            ToastUtil.showShort("点击右下角选择二维码");
        } catch (Exception e) {
            ToastUtil.showShort("你好像没有安装微信");
        }
    }


    /**
     * Fetches the "SHARE_BARRAGE" lookup, copies its content to the clipboard, and then opens a
     * plain-text share chooser with the same content. An empty lookup shows the no-data toast and
     * starts nothing. Uses the context field, so it must run after onCreateView.
     */
    private void shareApp() {


        ApiClient.create(ApiService.class)
                .getLookup("SHARE_BARRAGE")
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<Lookup>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort(message);

                    }

                    @Override
                    protected void onSuccess(Lookup shareUrl) {
                        if (shareUrl != null && !TextUtils.isEmpty(shareUrl.getContent())) {
                            ClipboardManager mClipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            //创建ClipData对象
                            ClipData clipData = ClipData.newPlainText("images", shareUrl.getContent());
                            //添加ClipData对象到剪切板中
                            mClipBoard.setPrimaryClip(clipData);
                            ToastUtil.showShort("已复制到剪切板！");

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "全局制图");
                            intent.putExtra(Intent.EXTRA_TEXT, shareUrl.getContent());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(intent, "软件分享"));
                        } else {
                            ToastUtil.showShort("查询数据为空！");
                        }
                    }
                });

    }


    private void uploadAvatar(String objectKey, String imagePath) {
        ToastUtil.showShort("正在上传头像...");
        PutObjectRequest put = new PutObjectRequest("example-bucket", objectKey, imagePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                new StringBuilder().append("currentSize: ").append(currentSize).append(" totalSize: ").append(totalSize);
            }
        });
        OSSManager.INSTANCE.getOssClient().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAvatar("oss://" + objectKey);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                ToastUtil.showShort("上传头像失败！");
            }
        });
    }

    /**
     * Handles three cases. Request 100 with RESULT_OK is the picker result, which moves on to
     * cropping. UCrop.REQUEST_CROP with RESULT_OK is the cropped file, which gets uploaded.
     * UCrop.RESULT_ERROR shows the crop error message. A cancelled picker or crop matches none of
     * these and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("resultCode ").append(resultCode).append(" requestCode ").append(requestCode);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            startCrop(data);
        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            new StringBuilder().append("--------------------------------- ").append(requestCode);
            // UCrop.getOutput reads the output Uri from the result intent, and UriUtils.uri2File
            // turns it into a file for the upload.
            Uri resultUri = UCrop.getOutput(data);
            resultUri.getPath();
            File outputImageFile = UriUtils.uri2File(resultUri);
            String imgPath = outputImageFile.getPath();
            // The key is "avatar/", then the current milliseconds, a dash and a random number from
            // 0 to 99999, such as "avatar/<millis>-42731". The random part separates two uploads
            // made in the same millisecond.
            String objectKey = "avatar/" + System.currentTimeMillis() + "-" + new Random().nextInt(100000);
            uploadAvatar(objectKey, outputImageFile.getAbsolutePath());

        } else if (resultCode == UCrop.RESULT_ERROR) {
            ToastUtil.showShort(UCrop.getError(data).getMessage());
        }
    }

    /**
     * Bound by the same numeric id as cl_vip, so tapping the member banner opens VipActivity.
     */
    @OnClick(2131296392)
    public void onClickVip2() {
        startActivity(new Intent(getContext(), VipActivity.class));
    }

    /**
     * Calls the logout endpoint. Only after it succeeds are the tokens, nickname, email and expiry
     * removed from MmkvStore. The header is then refreshed, which shows the unlock state because
     * the expiry is gone. Finally status 201 is published on the shared MainViewModel, which
     * observeViewModel set up in onCreateView.
     */
    public void logout() {
        ApiClient.create(ApiService.class)
                .logout()
                .compose(RxTransformers.applySchedulers(RxLifecycleUtils.create(getActivity())))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BaseDataObserver<String>() {
                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.showShort("注销失败：" + message);
                    }

                    @Override
                    protected void onSuccess(String data) {
                        ToastUtil.showShort("注销成功");
                        MmkvStore.remove("REFRESH_TOKEN");
                        MmkvStore.remove("nickname");
                        MmkvStore.remove("bindEmail");
                        MmkvStore.remove("token");
                        MmkvStore.remove("vip");
                        refreshVipInfo();

                        // viewModel is non-null here because observeViewModel assigns it during
                        // onCreateView, before any menu tap can reach logout.
                        viewModel.setStatus(201);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored profile and expiry, so values saved while another screen was in
        // front show up when this fragment returns.
        loadUserInfo();
        refreshVipInfo();
    }
}
