/*
 * Shows a fixed list of three barrage display styles and reports the tapped one to the rest of the
 * app. Tapping a row posts event code 129 with that style's type number over EventBus and closes
 * the screen, leaving any subscriber to that code to apply the style.
 */
package com.velrimex.barrage.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.StyleAdapter;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.StyleBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.chad.library.adapter.base.listener.OnItemClickListener;

/**
 * 弹幕样式
 */

public class SelectStyleActivity extends AppCompatActivity {

    @BindView(R.id.rv_style)
    RecyclerView rv_style;

    private StyleAdapter styleAdapter;

    /**
     * Marked as needing API level 26 (Android O) or higher.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.statusBarColor)
                .navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_select_style);
        ButterKnife.bind(this);
        setupStyleList();
    }

    private void setupStyleList() {
        styleAdapter = new StyleAdapter();
        styleAdapter.setList(buildStyleList());
        // Rows play a scale-in animation each time they appear, not only on first display, because
        // first-only is switched off.
        styleAdapter.setAnimationEnable(true);
        styleAdapter.setAnimationFirstOnly(false);
        styleAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn);
        rv_style.setAdapter(styleAdapter);
        rv_style.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        styleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The event carries the style's type number, not its title or row position.
                StyleBean bean = (StyleBean) adapter.getItem(position);
                EventBus.getDefault().post(new MsgEvent(129, bean.getType()));
                finish();
            }
        });
    }

    /**
     * Types 0, 1 and 2 are the values sent in the event; all three rows use the same icon
     * resource.
     */
    private List<StyleBean> buildStyleList() {
        List<StyleBean> list = new ArrayList<>();
        StyleBean style1 = new StyleBean();
        style1.setRes(R.drawable.ic_action_remove);
        style1.setTitle("气泡弹幕样式");
        style1.setType(0);
        list.add(style1);

        StyleBean style2 = new StyleBean();
        style2.setRes(R.drawable.ic_action_remove);
        style2.setTitle("图标弹幕样式");
        style2.setType(1);
        list.add(style2);

        StyleBean style3 = new StyleBean();
        style3.setRes(R.drawable.ic_action_remove);
        style3.setTitle("无气泡文字描边样式");
        style3.setType(2);
        list.add(style3);
        return list;
    }
}
