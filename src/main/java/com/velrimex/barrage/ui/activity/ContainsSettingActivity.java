/*
 * Edits a list of ContainBean filter entries and a match mode, then hands both back over EventBus.
 * The starting list and mode arrive as a sticky MsgEvent: code 104 sets mode 1 and code 105 sets
 * mode 0. Add and edit popups change the rows, and the clickable mode text in the title opens a
 * chooser. Saving posts MsgEvent 102 when the mode is 1 and 103 otherwise, then finishes.
 * `onCreate` builds the adapter before registering with EventBus, so the sticky event, which is
 * delivered during registration, finds the adapter already in place.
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

import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.ContainAdapter;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.view.NewWaveTextView;
import com.velrimex.barrage.view.popup.AddContainsPopup;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.listener.OnItemClickListener;

public class ContainsSettingActivity extends AppCompatActivity {
    @BindView(R.id.rv_contains)
    RecyclerView rv_contains;
    @BindView(R.id.tv_title)
    NewWaveTextView tv_title;

    private ContainAdapter adapter;
    private List<ContainBean> beans;
    /**
     * Anchored to the title, so the mode chooser list opens next to the clickable mode text.
     */
    private XPopup.Builder dialogBuilder;
    /**
     * 1 means every condition must match and any other value means one match is enough. This same
     * encoding is used by the adapter's logic type, the title and the event code chosen on save.
     */
    private int filterMode;

    /**
     * Opens the add popup with `isReg` true. `addText` below opens it with `isReg` false.
     */
    @OnClick({R.id.bt_add_reg})
    public void addReg() {
        showAddPopup(true);
    }

    @OnClick({R.id.bt_add_text})
    public void addText() {
        showAddPopup(false);
    }

    @OnClick({R.id.bt_save})
    public void clickSave() {
        saveAndExit();
    }

    /**
     * Views must be bound before `initView` uses them. The adapter must exist before `register`,
     * because registering delivers any pending sticky event immediately.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black)
                .statusBarColor(R.color.white).statusBarDarkFont(true, 0.5f)
                .navigationBarColor("#FFF4EBFF").init();
        // `SOFT_INPUT_ADJUST_PAN` pans the window when the keyboard opens instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_contain_setting);
        ButterKnife.bind(this);
        initView();
        EventBus.getDefault().register(this);
    }

    @Override

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching an activity that has been destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys keep their default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back never closes the screen directly. The dialog's "保存" (save) button posts the list
        // through `saveAndExit`, and "不保存" (don't save) finishes without posting anything.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("保存提醒");
        builder.setMessage("确定退出该设置页面并且不保存您刚才所更改的设置吗？");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndExit();
            }
        });
        builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
        // Returning true consumes the back key, so the activity stays open while the dialog is
        // shown.
        return true;
    }

    /**
     * Because the subscription is sticky, a list posted before this activity started is still
     * delivered when it registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent msgEvent) {
        switch (msgEvent.getWhat()) {
            case 104:
                this.filterMode = 1;
                if (this.adapter != null) {
                    this.adapter.setLogicType(1);
                    // `setNewInstance` makes the posted list the adapter's data. The raw cast
                    // assumes the message holds ContainBean items.
                    this.adapter.setNewInstance((List) msgEvent.getMsg());
                }
                refreshTitle();
                // Removing the consumed event stops it from being delivered again to a later
                // instance of this screen. Codes other than 104 and 105 are left in place.
                EventBus.getDefault().removeStickyEvent(msgEvent);
                return;
            case 105:
                this.filterMode = 0;
                if (this.adapter != null) {
                    this.adapter.setLogicType(0);
                    this.adapter.setNewInstance((List) msgEvent.getMsg());
                }
                refreshTitle();
                EventBus.getDefault().removeStickyEvent(msgEvent);
                return;
            default:
        }
    }

    private void initView() {
        // Draws the title with the current `filterMode`, which is 0 ("any") until an event or the
        // chooser changes it.
        refreshTitle();
        this.dialogBuilder = new XPopup.Builder(this).atView(this.tv_title);
        this.adapter = new ContainAdapter();
        this.adapter.setLogicType(this.filterMode);
        this.adapter.setList(this.beans);
        this.rv_contains.setAdapter(this.adapter);
        this.rv_contains.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        this.adapter.setAnimationEnable(true);
        this.adapter.setAnimationFirstOnly(false);
        this.adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        this.adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, final int position) {
                ContainBean item = (ContainBean) adapter.getItem(position);
                // Opens the same popup as for adding, but pre-filled with the tapped item. For
                // entries that are not regex the keyboard opens automatically, while regex entries
                // only move the popup above the keyboard. A tap outside cannot dismiss it.
                new XPopup.Builder(ContainsSettingActivity.this).autoOpenSoftInput(!item.isReg()).moveUpToKeyboard(item.isReg()).dismissOnTouchOutside(false).asCustom(new AddContainsPopup(ContainsSettingActivity.this, item, item.isReg(), bean -> refreshItem(position, bean))).show();
            }

            // The bean passed back is not written into the list; only the row at `position` is
            // redrawn from the item already held there.
            private void refreshItem(int position, ContainBean bean) {
                ContainsSettingActivity.this.adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * A null bean adds nothing. Otherwise the entry is flagged with the popup's mode and appended
     * as the last row.
     */
    private void updateItemReg(boolean isReg, ContainBean addBean) {
        if (addBean != null) {
            addBean.setReg(isReg);
            this.adapter.addData(addBean);
        }
    }

    private void showFilterModeDialog(View view) {
        // The chosen index becomes the mode directly: index 0 is "满足任意一个" (any one) and index 1 is
        // "满足所有条件" (all conditions), matching the values `refreshTitle` and `saveAndExit` test.
        this.dialogBuilder.asAttachList(new String[]{"满足任意一个", "满足所有条件"}, null, new OnSelectListener() {
            @Override
            public void onSelect(int position, String item) {
                ContainsSettingActivity.this.filterMode = position;
                ContainsSettingActivity.this.adapter.setLogicType(position);
                refreshTitle();
            }
        }).show();
    }

    private void saveAndExit() {
        if (this.filterMode == 1) {
            // The current adapter list is posted as an ordinary event, so only subscribers already
            // registered receive it.
            EventBus.getDefault().post(new MsgEvent(102, this.adapter.getData()));
        } else {
            EventBus.getDefault().post(new MsgEvent(103, this.adapter.getData()));
        }
        finish();
    }

    private void showAddPopup(final boolean isReg) {
        // Starts the popup with no existing item. Its callback appends the result through
        // `updateItemReg`.
        new XPopup.Builder(this).autoOpenSoftInput(!isReg).moveUpToKeyboard(isReg).dismissOnTouchOutside(false).asCustom(new AddContainsPopup(this, null, isReg, bean -> updateItemReg(isReg, bean))).show();
    }

    private void refreshTitle() {
        // Builds the title as a full-width label followed by the current mode text. The mode text
        // is a click span that opens the mode chooser.
        SpanUtils.with(this.tv_title).append(StringUtils.toSBC("通知消息 ")).append(this.filterMode != 1 ? "满足任意一个" : "满足所有条件").setClickSpan(-6732038, false, v -> showFilterModeDialog(v)).create();
    }
}
