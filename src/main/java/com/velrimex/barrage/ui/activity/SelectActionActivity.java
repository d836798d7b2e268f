/*
 * Lets the user pick one action from a list and hands the chosen action code back over EventBus.
 * The intent extra "actionType" picks which hard-coded list fills the ActionAdapter: 1 gives
 * buildTapActions, 2 gives buildPresetActions, and any other value gives buildDefaultActions.
 * Tapping a row selects its action code and enables the confirm button, except the code-3 row,
 * which first needs DND access. Confirming posts a MsgEvent with what 106 carrying the selected
 * code, then closes, while a sticky MsgEvent with what 107 can preselect a code. initActions runs
 * before the EventBus registration because a sticky 107 event delivered at registration touches
 * actionAdapter and bt_select.
 */
package com.velrimex.barrage.ui.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.ActionAdapter;
import com.velrimex.barrage.bean.ActionBean;
import com.velrimex.barrage.bean.MsgEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import accessibility.AudioModeUtils;
import accessibility.ToastUtil;

public class SelectActionActivity extends AppCompatActivity {

    @BindView(R.id.rv_actions)
    @SuppressLint("NonConstantResourceId")
    RecyclerView rv_actions;
    @BindView(R.id.bt_select)
    @SuppressLint("NonConstantResourceId")
    MaterialButton bt_select;

    /**
     * Created in initActions. The selected action code it holds is what selectAction posts.
     */
    private ActionAdapter actionAdapter;

    /**
     * List used for actionType 1. Each ActionBean pairs an icon, title and description with the
     * integer code that is later posted, so rows are identified by that code and not by list
     * position. Codes 17, 14 and 13 appear here with the same texts as in the other two builders.
     */
    private Collection<? extends ActionBean> buildTapActions() {
        List<ActionBean> actions = new ArrayList<>();
        ActionBean actionTap = new ActionBean();
        actionTap.setIcon(R.drawable.ic_action_tap);
        actionTap.setTitle("点击操作");
        actionTap.setAction(8);
        actionTap.setContent("执行模拟点击操作，可以根据控件文本、控件ID、坐标进行点击！");
        actions.add(actionTap);
        ActionBean actionPointer = new ActionBean();
        actionPointer.setIcon(R.drawable.ic_action_pointer);
        actionPointer.setTitle("显示指尖特效");
        actionPointer.setAction(12);
        actionPointer.setContent("每次点击界面都展示设置的指尖特效");
        actions.add(actionPointer);
        ActionBean shockNotification = new ActionBean();
        shockNotification.setIcon(R.drawable.ic_action_vibrate);
        shockNotification.setTitle("震动");
        shockNotification.setAction(17);
        shockNotification.setContent("收到指定通知发出自定义震动");
        actions.add(shockNotification);
        ActionBean setWallpaperV2 = new ActionBean();
        setWallpaperV2.setIcon(R.drawable.ic_action_wallpaper);
        setWallpaperV2.setTitle("显示全局透明壁纸");
        setWallpaperV2.setAction(14);
        setWallpaperV2.setContent("采用的配置为上一次执行过的全局透明壁纸配置");
        actions.add(setWallpaperV2);
        ActionBean resetWallpaper = new ActionBean();
        resetWallpaper.setIcon(R.drawable.ic_action_hide);
        resetWallpaper.setTitle("隐藏全局透明壁纸");
        resetWallpaper.setAction(13);
        resetWallpaper.setContent("可在低电量、横屏状态或锁屏事件设置隐藏全局透明壁纸");
        actions.add(resetWallpaper);
        ActionBean shockNotification_show = new ActionBean();
        shockNotification_show.setIcon(R.drawable.ic_action_show);
        shockNotification_show.setTitle("显示弹幕通知");
        shockNotification_show.setAction(15);
        shockNotification_show.setContent("恢复显示弹幕通知");
        actions.add(shockNotification_show);
        ActionBean shockNotification_hide = new ActionBean();
        shockNotification_hide.setIcon(R.drawable.ic_action_hide);
        shockNotification_hide.setTitle("隐藏弹幕通知");
        shockNotification_hide.setAction(16);
        shockNotification_hide.setContent("隐藏弹幕，可在MIUI12小窗或者应用安装等需检测叠加层的场景使用");
        actions.add(shockNotification_hide);
        return actions;
    }

    /**
     * List used for actionType 0, for any value other than 1 or 2, and when there is no intent. It
     * has ten entries, or eleven on Android O and above.
     */
    private List<ActionBean> buildDefaultActions() {
        List<ActionBean> actions = new ArrayList<>();
        ActionBean actionFloat = new ActionBean();
        actionFloat.setIcon(R.drawable.ic_action_barrage);
        actionFloat.setTitle("发出弹幕通知");
        actionFloat.setAction(1);
        actionFloat.setContent("通知消息将以弹幕通知的形式展现，建议聊天软件执行此动作！");
        actions.add(actionFloat);
        ActionBean actionCopy = new ActionBean();
        actionCopy.setIcon(R.drawable.ic_action_copy);
        actionCopy.setTitle("复制文本");
        actionCopy.setAction(5);
        actionCopy.setContent("复制收到符合条件的通知内容，如果内容符合设置的正则表达式则提取并复制，适用于邮箱、短信的验证码通知！");
        actions.add(actionCopy);
        ActionBean actionSound = new ActionBean();
        actionSound.setIcon(R.drawable.ic_action_sound);
        actionSound.setTitle("播放提示音");
        actionSound.setAction(9);
        actionSound.setContent("当接收到指定的消息后，播放特定的提示音，适用于重要通知！");
        actions.add(actionSound);
        ActionBean actionVoice = new ActionBean();
        actionVoice.setIcon(R.drawable.ic_action_voice);
        actionVoice.setTitle("语音播报");
        actionVoice.setAction(7);
        actionVoice.setContent("语音播放通知内容");
        actions.add(actionVoice);
        ActionBean actionWeb = new ActionBean();
        actionWeb.setIcon(R.drawable.ic_action_jump);
        actionWeb.setTitle("自动跳转");
        actionWeb.setAction(4);
        actionWeb.setContent("收到通知将自动跳转到软件，建议重要通知执行此动作!");
        actions.add(actionWeb);
        ActionBean shockNotification = new ActionBean();
        shockNotification.setIcon(R.drawable.ic_action_vibrate);
        shockNotification.setTitle("震动");
        shockNotification.setAction(17);
        shockNotification.setContent("收到指定通知发出自定义震动");
        actions.add(shockNotification);
        // The code-18 row is added only from API 26 on, so on older devices that code cannot be
        // selected from this list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActionBean actionRemind = new ActionBean();
            actionRemind.setIcon(R.drawable.ic_action_remind);
            actionRemind.setTitle("反复提醒");
            actionRemind.setAction(18);
            actionRemind.setContent("收到指定通知后反复提醒直到你打开或移除此消息");
            actions.add(actionRemind);
        }
        ActionBean actionRemove = new ActionBean();
        actionRemove.setIcon(R.drawable.ic_action_remove);
        actionRemove.setTitle("自动移除");
        actionRemove.setAction(2);
        actionRemove.setContent("自动移除通知消息，不在通知栏显示，但还是会触发弹幕通知，建议垃圾通知执行此动作！");
        actions.add(actionRemove);
        ActionBean actionSilent = new ActionBean();
        actionSilent.setIcon(R.drawable.ic_action_mute);
        actionSilent.setTitle("静音");
        actionSilent.setAction(3);
        actionSilent.setContent("此通知将消息静音处理，建议垃圾通知执行此动作！");
        actions.add(actionSilent);
        ActionBean setWallpaperV2 = new ActionBean();
        setWallpaperV2.setIcon(R.drawable.ic_action_wallpaper);
        setWallpaperV2.setTitle("显示全局透明壁纸");
        setWallpaperV2.setAction(14);
        setWallpaperV2.setContent("采用的配置为上一次执行过的全局透明壁纸配置");
        actions.add(setWallpaperV2);
        ActionBean resetWallpaper = new ActionBean();
        resetWallpaper.setIcon(R.drawable.ic_action_hide);
        resetWallpaper.setTitle("隐藏全局透明壁纸");
        resetWallpaper.setAction(13);
        resetWallpaper.setContent("可在低电量、横屏状态或锁屏事件设置隐藏全局透明壁纸");
        actions.add(resetWallpaper);
        return actions;
    }

    /**
     * List used for actionType 2: four entries reused from the other builders, with the sound
     * entry given a different description.
     */
    private Collection<? extends ActionBean> buildPresetActions() {
        List<ActionBean> actions = new ArrayList<>();
        ActionBean actionSound = new ActionBean();
        actionSound.setIcon(R.drawable.ic_action_sound);
        actionSound.setTitle("播放提示音");
        actionSound.setAction(9);
        actionSound.setContent("播放设置的提示音，实现充电提示音等功能");
        actions.add(actionSound);
        ActionBean shockNotification = new ActionBean();
        shockNotification.setIcon(R.drawable.ic_action_vibrate);
        shockNotification.setTitle("震动");
        shockNotification.setAction(17);
        shockNotification.setContent("收到指定通知发出自定义震动");
        actions.add(shockNotification);
        ActionBean setWallpaperV2 = new ActionBean();
        setWallpaperV2.setIcon(R.drawable.ic_action_wallpaper);
        setWallpaperV2.setTitle("显示全局透明壁纸");
        setWallpaperV2.setAction(14);
        setWallpaperV2.setContent("采用的配置为上一次执行过的全局透明壁纸配置");
        actions.add(setWallpaperV2);
        ActionBean resetWallpaper = new ActionBean();
        resetWallpaper.setIcon(R.drawable.ic_action_hide);
        resetWallpaper.setTitle("隐藏全局透明壁纸");
        resetWallpaper.setAction(13);
        resetWallpaper.setContent("可在低电量、横屏状态或锁屏事件设置隐藏全局透明壁纸");
        actions.add(resetWallpaper);
        return actions;
    }

    private void initActions() {
        actionAdapter = new ActionAdapter();
        // Confirm stays disabled until a row is tapped or a 107 event preselects a code.
        bt_select.setEnabled(false);
        if (getIntent() == null) {
            actionAdapter.setList(buildDefaultActions());
        } else {
            // "actionType" picks which group of actions is offered
            int actionType = getIntent().getIntExtra("actionType", 0);
            switch (actionType) {
                case 1:
                    actionAdapter.setList(buildTapActions());
                    break;
                case 2:
                    actionAdapter.setList(buildPresetActions());
                    break;
                default:
                    actionAdapter.setList(buildDefaultActions());
            }
        }
        rv_actions.setAdapter(actionAdapter);
        rv_actions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Row taps go through onActionClick so that the code-3 access check applies.
        actionAdapter.setOnItemClickListener((adapter, view, position) -> onActionClick((BaseQuickAdapter) adapter, view, position));
    }

    /**
     * Selection is by action code: selectAction receives the code read from the tapped ActionBean,
     * not the position.
     */
    private void onActionClick(BaseQuickAdapter adapter, View view, int position) {
        // The silent action requires access to volume control first
        if (((ActionBean) adapter.getItem(position)).getAction() == 3) {
            // Without DND access the tap only shows a toast. Nothing is selected, and the button
            // keeps whatever enabled state it already had.
            if (AudioModeUtils.checkDndAccess(this)) {
                bt_select.setEnabled(true);
                actionAdapter.selectAction(((ActionBean) adapter.getItem(position)).getAction());
            } else {
                ToastUtil.showShort("请允许音量控制");
            }
        } else {
            bt_select.setEnabled(true);
            actionAdapter.selectAction(((ActionBean) adapter.getItem(position)).getAction());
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
        setContentView(R.layout.activity_select_action);
        ButterKnife.bind(this);
        initActions();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so a destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this);
    }

    @OnClick(R.id.bt_select)
    @SuppressLint("NonConstantResourceId")
    public void selectAction() {
        // With no selection the tap is ignored and the screen stays open.
        if (actionAdapter.getSelected() != null) {
            EventBus.getDefault().post(new MsgEvent(106, actionAdapter.getSelected()));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MsgEvent event) {
        if (event.getWhat() == 107) {
            // Only codes above 0 preselect a row. A 107 event carrying 0 or less still has its
            // sticky copy removed.
            if ((int) event.getMsg() > 0) {
                actionAdapter.selectAction((int) event.getMsg());
                bt_select.setEnabled(true);
            }
            // Removing the sticky event keeps it from being delivered again to the next subscriber
            // that registers.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

}
