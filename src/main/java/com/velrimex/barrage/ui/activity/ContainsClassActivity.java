/*
 * Edits a list of ContainBean conditions, each tagged as regex or plain text, along with a match
 * mode of any-one or all. Initial data arrives as sticky event 135 holding EventClass JSON. Saving
 * serializes the list and mode into event 136 and finishes. Items are added or edited through
 * AddClassPopup, the title acts as a clickable mode switch, and the back key asks whether to save.
 */
package com.velrimex.barrage.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.ContainAdapter;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.EventClass;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.AddClassPopup;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.listener.OnItemClickListener;

public class ContainsClassActivity extends AppCompatActivity {

    @BindView(R.id.rv_contains)
    RecyclerView rv_contains;
    @BindView(R.id.tv_title)
    NewWaveTextView tv_title;
    /**
     * Anchored to the title, so the mode menu drops down from it.
     */
    private XPopup.Builder popupBuilder;

    /**
     * The values match the positions in the mode menu. The adapter and title are updated from this
     * field whenever it changes.
     */
    private int matchMode; // 0为满足任意一个  1为全部满足
    private ContainAdapter containAdapter;
    /**
     * The rows actually shown come from onMessageEvent via setNewInstance, or from items the user
     * adds.
     */
    private List<ContainBean> containList;

    @OnClick(R.id.bt_add_reg)
    public void addReg() {
        showAddPopup(true);
    }

    @OnClick(R.id.bt_add_text)
    public void addText() {
        showAddPopup(false);
    }

    @OnClick(R.id.bt_save)
    public void clickSave() {
        sendResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .flymeOSStatusBarFontColor(R.color.immersionbar_dark_view)
                .statusBarColor(R.color.immersionbar_white_btn)
                .statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#FFF4EBFF")
                .init();
        // Pan mode shifts the window so a focused popup input stays above the keyboard, instead of
        // resizing the list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_contains_class);
        ButterKnife.bind(this);

        // initView runs before register, so containAdapter already exists when the sticky event is
        // delivered at registration.
        initView();
        EventBus.getDefault().register(this);
    }

    private void initView() {
        updateTitle();

        popupBuilder = new XPopup.Builder(this)
                .atView(tv_title);

        containAdapter = new ContainAdapter();
        containAdapter.setLogicType(matchMode);
        containAdapter.setList(containList);
        rv_contains.setAdapter(containAdapter);
        rv_contains.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        containAdapter.setAnimationEnable(true);
        containAdapter.setAnimationFirstOnly(false);
        containAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        // Opens AddClassPopup on the tapped bean itself. The save callback only redraws that row,
        // relying on the popup having changed the bean.
        containAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                ContainBean bean = (ContainBean) adapter.getItem(position);

                new XPopup.Builder(ContainsClassActivity.this)
                        .autoOpenSoftInput(true)
                        .isViewMode(false)
                        .isRequestFocus(false)
                        .asCustom(new AddClassPopup(ContainsClassActivity.this, bean, new AddClassPopup.OnContainSaveListener() {
                            @Override
                            public void onContainSave(ContainBean containBean) {
                                containAdapter.notifyItemChanged(position);
                            }
                        }))
                        .show();
            }
        });
    }

    private void showMatchModeDialog(View v) {
        popupBuilder
                .asAttachList(new String[]{"满足任意一个", "满足所有条件"}, null, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String item) {
                        // Position 0 or 1 of the two-entry menu becomes the mode directly.
                        matchMode = position;
                        containAdapter.setLogicType(matchMode);
                        updateTitle();
                    }
                })
                .show();
    }

    private void sendResult() {
        EventClass eventClass = new EventClass();
        // Any nonzero mode is saved as all-contains.
        eventClass.setAllContains(matchMode != 0);
        eventClass.setClassList(containAdapter.getData());
        // The result goes out as event 136, carrying the EventClass serialized to JSON text.
        EventBus.getDefault().post(new MsgEvent(136, JSON.toJSONString(eventClass)));

        finish();
    }

    /**
     * Passing no bean asks the popup for a new condition. A returned bean is tagged with isReg,
     * which records the add button used, and appended.
     */
    private void showAddPopup(final boolean isReg) {
        new XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .isViewMode(false)
                .isRequestFocus(false)
                .asCustom(new AddClassPopup(this, null, new AddClassPopup.OnContainSaveListener() {
                    @Override
                    public void onContainSave(ContainBean containBean) {
                        if (containBean != null) {
                            containBean.setReg(isReg);
                            containAdapter.addData(containBean);
                        }
                    }
                }))
                .show();
    }

    private void updateTitle() {
        // The title is a fixed label followed by the mode name. The click span covers the mode
        // name and opens the mode menu.
        SpanUtils.with(tv_title)
                .append(StringUtils.toSBC("界面类名 ")).append(matchMode != 1 ? "满足任意一个" : "满足所有条件")
                .setClickSpan(0xff9946fa, false, this::showMatchModeDialog)
                .create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always intercepted here. "保存" ends through sendResult and "不保存" finishes
        // directly, while dismissing the dialog keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //创建弹出对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("保存提醒");   //设置标题
            builder.setMessage("确定退出该设置页面并且不保存您刚才所更改的设置吗？");   //设置内容

            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {//创建事件
                    sendResult();
                }
            });
            builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });

            builder.show();  //显示对话框
            return true;
        } else {
            return super.onKeyDown(keyCode, event);  //默认返回按钮事件
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MsgEvent event) {
        if (event.getWhat() == 135) {
            try {
                // Removed so that later registrations do not receive the same data again.
                EventBus.getDefault().removeStickyEvent(event);
                EventClass eventClass = JSON.parseObject((String) event.getMsg(), EventClass.class);
                // allContains true maps to mode 1 and false to mode 0, the reverse of the mapping
                // in sendResult.
                if (eventClass.isAllContains()) {
                    matchMode = 1;
                } else {
                    matchMode = 0;
                }
                if (containAdapter != null) {
                    containAdapter.setLogicType(matchMode);
                    containAdapter.setNewInstance(eventClass.getClassList());
                }
                updateTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
