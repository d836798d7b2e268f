/*
 * Keeps a stored set of absolute file paths under the "KEY_IMAGE_RANDOM" key in MmkvStore and
 * shows it as a two-column staggered grid of RandomImage items. The image and video buttons open a
 * Matisse picker. A picked image goes through a UCrop crop step when a crop destination URI can be
 * made, and the final URI is turned into a file path that is added to the stored set and to the
 * adapter. Tapping an item toggles its check flag, and the delete button removes the checked paths
 * from storage and reloads the grid. initRecyclerView must run before loadImages, because loading
 * writes into the adapter it creates.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.UriUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.RandomImageAdapter;
import com.velrimex.barrage.bean.RandomImage;
import com.velrimex.barrage.utils.StaggeredSpaceItemDecoration;
import com.tencent.bugly.crashreport.CrashReport;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.MimeType;

import com.zhihu.matisse.engine.impl.GlideEngine;

import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.chad.library.adapter.base.listener.OnItemClickListener;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import accessibility.BarrageHelper;

public class RandomListActivity extends AppCompatActivity {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.bt_delete)
    MaterialButton bt_delete;

    /**
     * Created in initRecyclerView. Its item list is the in-memory copy of the stored paths, and
     * clickDelete and updateDeleteButton read check flags from it.
     */
    private RandomImageAdapter imageAdapter;

    @OnClick(R.id.fab_back)
    public void clickBack() {
        finish();
    }

    @OnClick(R.id.bt_delete)
    public void clickDelete() {
        // Checked items are matched against the stored set by path. After saving, loadImages
        // rebuilds every item as a new RandomImage from storage, and the button is then recounted
        // against that fresh list.
        if (imageAdapter.getData() != null) {
            Set<String> strings = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
            for (RandomImage i : imageAdapter.getData()) {
                if (i.isCheck()) {
                    strings.remove(i.getPath());
                }
            }
            MmkvStore.putStringSet("KEY_IMAGE_RANDOM", strings);
            loadImages();
            updateDeleteButton();
        }
    }

    @OnClick(R.id.bt_image)
    public void clickImage() {
        // Single-image picker whose result comes back to onActivityResult with request code 100,
        // which sends it on to the crop step.
        Matisse.from(this)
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

    @OnClick(R.id.bt_video)
    public void clickVideo() {
        // Same picker limited to videos. Request code 101 stores the chosen video's path directly,
        // with no cropping.
        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showSingleMediaType(true)
                .forResult(101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three request codes are handled only on RESULT_OK, so a cancelled pick or crop
        // changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 102 is the UCrop result, so the cropped output URI is what gets stored, not the
                // originally picked image.
                case 102:
                    addImage(UCrop.getOutput(data));
                    break;
                case 100:
                    List<Uri> pathsImg = Matisse.obtainResult(data);
                    if (pathsImg != null && pathsImg.size() > 0) {
                        // If no crop destination can be created, the picked image is stored
                        // uncropped instead.
                        Uri uriCrop = BarrageHelper.createCropImageUri();
                        if (uriCrop != null) {
                            UCrop.Options options = new UCrop.Options();
                            options.setFreeStyleCropEnabled(true);
                            options.setStatusBarColor(0xff494d57);
                            options.setCropGridColor(0xffe64a19);
                            options.setCropFrameColor(0xffe64a19);
                            // withAspectRatio is called after useSourceImageAspectRatio and sets
                            // the starting frame to the screen's width:height from MyApp.
                            // Free-style cropping still lets the user change it, and the result
                            // returns here with request code 102.
                            UCrop.of(pathsImg.get(0), uriCrop)
                                    .useSourceImageAspectRatio()
                                    .withAspectRatio(MyApp.screenWidth, MyApp.screenHeight)
                                    .withOptions(options)
                                    .start(this, 102);
                        } else {
                            addImage(pathsImg.get(0));
                        }
                    }
                    break;
                case 101:
                    List<Uri> pathsVideo = Matisse.obtainResult(data);
                    if (pathsVideo != null && pathsVideo.size() > 0) {
                        addImage(pathsVideo.get(0));
                    }
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(data);
            CrashReport.postCatchedException(cropError);
            ToastUtil.showShort(cropError.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#ffffffff")
                .init();
        // The layout must be set before ButterKnife.bind, which looks up recyclerView and
        // bt_delete in it. initRecyclerView then uses both.
        setContentView(R.layout.activity_random_list);
        ButterKnife.bind(this);
        initRecyclerView();
        loadImages();
    }

    /**
     * A null URI, or one that UriUtils cannot map to a file, only shows a toast. Because storage
     * is a set, adding a path that is already stored leaves storage unchanged, but addData still
     * appends a second item for it until the next loadImages.
     */
    private void addImage(Uri uri) {
        if (uri != null) {
            File file = UriUtils.uri2File(uri);
            if (file == null) {
                ToastUtil.showShort("添加失败file");
            } else {
                Set<String> strings = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
                if (strings == null) {
                    strings = new HashSet<>();
                }
                strings.add(file.getAbsolutePath());
                MmkvStore.putStringSet("KEY_IMAGE_RANDOM", strings);
                imageAdapter.addData(new RandomImage(file.getAbsolutePath()));
            }
        } else {
            ToastUtil.showShort("添加失败uri");
        }
    }

    /**
     * Replaces the adapter's whole list with one item per stored path, in the returned set's
     * iteration order. That order need not match the order in which paths were added.
     */
    private void loadImages() {
        Set<String> strings = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
        if (strings != null) {
            List<RandomImage> images = new ArrayList<>();
            for (String path : strings) {
                images.add(new RandomImage(path));
            }
            imageAdapter.setList(images);
        }
    }

    /**
     * The adapter shows this view whenever its list is empty, for example on first launch or after
     * every item has been deleted.
     */
    private View createEmptyView() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_no_data, null);
        AppCompatTextView textView = view.findViewById(R.id.tv_empty);
        textView.setText("请先添加图片或者视频");
        return view;
    }

    private void initRecyclerView() {
        imageAdapter = new RandomImageAdapter();
        // Two vertical columns, with 5dp of spacing converted to pixels by the decoration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new StaggeredSpaceItemDecoration(SizeUtils.dp2px(5)));
        // Tapping an item toggles its selection for removal
        imageAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                RandomImage item = (RandomImage) adapter.getItem(position);
                if (item.isCheck()) {
                    item.setCheck(false);
                } else {
                    item.setCheck(true);
                }
                // Only the tapped cell is redrawn. The delete button label is then recounted over
                // the whole list.
                imageAdapter.notifyItemChanged(position);
                updateDeleteButton();
            }
        });
        imageAdapter.setEmptyView(createEmptyView());
        imageAdapter.setAnimationEnable(true);
        // Animation runs on every bind, not just the first, so items slide in from the left again
        // when scrolled back into view.
        imageAdapter.setAnimationFirstOnly(false);
        imageAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInLeft);
        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * Enables the button only when at least one item is checked and puts the count in the label,
     * so three checked items give "移除 3 张壁纸". An empty list, or one with no checks, disables the
     * button and shows the hint text.
     */
    private void updateDeleteButton() {
        List<RandomImage> datas = imageAdapter.getData();
        if (datas != null && datas.size() > 0) {
            int checkCount = 0;
            for (RandomImage image : datas) {
                if (image.isCheck()) {
                    checkCount++;
                }
            }
            if (checkCount > 0) {
                bt_delete.setEnabled(true);
                bt_delete.setText("移除 " + checkCount + " 张壁纸");
            } else {
                bt_delete.setEnabled(false);
                bt_delete.setText("点击图片可移除");
            }
        } else {
            bt_delete.setEnabled(false);
            bt_delete.setText("点击图片可移除");
        }
    }

}
