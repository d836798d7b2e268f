/*
 * Lists saved barrage configs from the app database and lets the user delete one, edit one, start
 * a new one, or pick one and return it. onCreate binds views, builds the adapter, loads the list
 * and registers on EventBus. Editing and creating open one of three editor activities chosen by an
 * int style type of 0, 1 or 2. Other screens are reached through MsgEvent codes: a sticky 128
 * carries the config into the editor, 120 carries the selection out, and on receipt 129 opens an
 * editor while 109 reloads the list.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.BarrageConfigAdapter;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.MsgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import accessibility.ToastUtil;

public class BarrageConfigActivity extends AppCompatActivity
{
    @BindView(R.id.rv_config)
    RecyclerView rv_config;
    @BindView(R.id.bt_select)
    MaterialButton bt_select;
    private BarrageConfigAdapter adapter;

    /**
     * Must run before loadConfigs, which fills the adapter created here.
     */
    private void initAdapter()
    {
        adapter = new BarrageConfigAdapter();
        rv_config.setAdapter(adapter);
        rv_config.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Only iv_del and iv_edit are registered as child click views, so the listener's else
        // branch handles iv_edit.
        adapter.addChildClickViewIds(R.id.iv_del, R.id.iv_edit);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener()
        {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, final int position)
            {
                final BarrageConfig config = (BarrageConfig) baseQuickAdapter.getItem(position);
                if (view.getId() == R.id.iv_del)
                {
                    // The config is deleted only after the user confirms; cancelling does nothing
                    // because the cancel listener is null.
                    new XPopup.Builder(BarrageConfigActivity.this)
                            .popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                            .hasShadowBg(false)
                            .maxWidth(0)
                            .asConfirm("删除提示", "确定删除该弹幕配置吗？", "取消", "删除", new OnConfirmListener()
                            {
                                @Override
                                public void onConfirm()
                                {
                                    // After deleting, the whole list is re-read from the database
                                    // rather than removing the row from the adapter.
                                    MyApp.getDatabase().barrageDao().deleteConfigs(config);
                                    loadConfigs();
                                    ToastUtil.showShort("删除成功！");
                                }
                            }, null, false, R.layout.dialog_confirm_compat)
                            .show();
                } else
                {
                    // A style type outside 0, 1 and 2 matches no case, so the edit tap does
                    // nothing.
                    switch (config.getStyleType())
                    {
                        case 0:
                            // Posted as sticky, so EventBus retains it and can deliver it to the
                            // editor after that activity starts and registers.
                            EventBus.getDefault().postSticky(new MsgEvent(128, config));
                            startActivity(new Intent(BarrageConfigActivity.this, AddConfigActivity.class));
                            break;
                        case 1:
                            EventBus.getDefault().postSticky(new MsgEvent(128, config));
                            startActivity(new Intent(BarrageConfigActivity.this, AddIconStyleActivity.class));
                            break;
                        case 2:
                            EventBus.getDefault().postSticky(new MsgEvent(128, config));
                            startActivity(new Intent(BarrageConfigActivity.this, AddStrokeActivity.class));
                            break;
                    }
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position)
            {
                // Tapping a row only selects it and enables bt_select; the config is returned only
                // from clickSelect.
                bt_select.setEnabled(true);
                adapter.setSelected((BarrageConfig) baseQuickAdapter.getItem(position));
            }
        });
    }

    private void loadConfigs()
    {
        adapter.setList(MyApp.getDatabase().barrageDao().getAllConfigs());
    }

    @OnClick(R.id.iv_add)
    public void clickAddConfig()
    {
        startActivity(new Intent(this, SelectStyleActivity.class));
    }

    @OnClick(R.id.bt_select)
    public void clickSelect()
    {
        // Does nothing if no row is selected. The config is posted as a plain, non-sticky event
        // before finish, so only subscribers registered at this moment receive it.
        if (adapter.getSelected() != null)
        {
            EventBus.getDefault().post(new MsgEvent(120, adapter.getSelected()));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets a white status bar with dark icons and an opaque white navigation bar.
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.white).statusBarDarkFont(true, 0.5f).navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_barrage_config);
        // Must follow setContentView, since the generated binder looks up rv_config and bt_select
        // in the content view.
        ButterKnife.bind(this);
        initAdapter();
        loadConfigs();
        // Registration lasts until onDestroy, so events that arrive while an editor is on top
        // still reach this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent event)
    {
        switch (event.getWhat())
        {
            case 129:
                // The message is unboxed to int, so this case expects an Integer payload; a
                // different type throws ClassCastException.
                int styleType = (int) event.getMsg();
                switch (styleType)
                {
                    case 0:
                        startActivity(new Intent(this, AddConfigActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(this, AddIconStyleActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(this, AddStrokeActivity.class));
                        break;
                }
                break;
            case 109:
                // Re-reads all configs from the database into the adapter.
                loadConfigs();
                break;
        }
    }
}
