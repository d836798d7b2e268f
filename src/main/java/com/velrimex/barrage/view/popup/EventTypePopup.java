/*
 * Shows a centred dialog where the user picks one of four event sources and then confirms or
 * cancels. onCreate wires the four option rows and the two buttons to one onClick, and fills four
 * feature text views with styled spans. Tapping a row highlights it, clears the other three
 * backgrounds and records its index, 0 to 3, in selectedType. Confirm passes that index to the
 * listener and cancel passes -1. Confirm with nothing picked shows a toast and leaves the dialog
 * open.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

import accessibility.ToastUtil;

/**
 * 事件来源弹窗
 */
public class EventTypePopup extends CenterPopupView implements View.OnClickListener {

    /**
     * Receives the chosen index or -1. It may be null, in which case confirm and cancel only
     * dismiss.
     */
    private EventTypeListener listener;

    private ConstraintLayout layoutOption1;
    private ConstraintLayout layoutOption2;
    /**
     * Bound to R.id.cl_notify rather than to a layout_option id; it is the row for index 0.
     */
    private ConstraintLayout layoutOption0;
    private ConstraintLayout layoutOption3;

    private AppCompatTextView textFeatureDanmaku;
    private AppCompatTextView textFeatureSkipAd;
    private AppCompatTextView textFeatureCharge;
    private AppCompatTextView textFeatureWallpaper;

    /**
     * Index of the highlighted row, 0 to 3, or -1 while nothing is chosen, which is the case
     * confirm guards against. Nothing resets it, so tapping the same row again keeps it selected.
     */
    private int selectedType = -1;

    public EventTypePopup(@NonNull Context context, EventTypeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The lookups come after super.onCreate, which inflates the layout from getImplLayoutId.
        // onClick needs all four rows to be non-null.
        layoutOption1 = findViewById(R.id.layout_option1);
        layoutOption2 = findViewById(R.id.layout_option2);
        layoutOption0 = findViewById(R.id.cl_notify);
        layoutOption3 = findViewById(R.id.layout_option3);
        layoutOption1.setOnClickListener(this);
        layoutOption0.setOnClickListener(this);
        layoutOption2.setOnClickListener(this);
        layoutOption3.setOnClickListener(this);
        textFeatureDanmaku = findViewById(R.id.text_feature_danmaku);
        textFeatureSkipAd = findViewById(R.id.text_feature_skip_ad);
        textFeatureCharge = findViewById(R.id.text_feature_charge);
        textFeatureWallpaper = findViewById(R.id.text_feature_wallpaper);
        findViewById(R.id.text_cancel).setOnClickListener(this);
        findViewById(R.id.text_confirm).setOnClickListener(this);
        // Each feature line is built in three pieces: a plain lead-in, a bold black 15sp middle
        // part, and a plain ending. SpanUtils applies style calls to the piece appended just
        // before them, so only the middle part is styled.
        SpanUtils.with(textFeatureDanmaku)
                .append("实现").append("弹幕通知、智能语音、智能回复、自动跳转")
                .setForegroundColor(Color.BLACK).setFontSize(15, true)
                .setBold()
                .append("等功能").create();
        // The style calls come in a different order here, but they still apply to the same middle
        // segment, so the result matches the other lines.
        SpanUtils.with(textFeatureSkipAd)
                .append("实现").append("跳过广告、屏幕特效、自动点击").setForegroundColor(Color.BLACK).setBold().setFontSize(15, true)
                .append("等功能").create();
        SpanUtils.with(textFeatureCharge)
                .append("实现").append("充电提示音、解锁提示音").setForegroundColor(Color.BLACK).setBold()
                .setFontSize(15, true)
                .append("等功能").create();
        SpanUtils.with(textFeatureWallpaper)
                .append("实现").append("全局透明壁纸、连点器").setForegroundColor(Color.BLACK).setFontSize(15, true)
                .setBold()
                .append("等功能").create();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_confirm:
                // Confirm with no selection keeps the dialog open and asks the user to pick a
                // source first. The listener is not called.
                if (selectedType == -1) {
                    ToastUtil.showShort("先选择一个事件来源！");
                    return;
                }
                if (listener != null) {
                    listener.onTypeSelected(selectedType);
                }
                dismiss();
                break;
            // Cancel still reports to the listener, using -1 so callers can tell it apart from a
            // real choice of 0 to 3.
            case R.id.text_cancel:
                if (listener != null) {
                    listener.onTypeSelected(-1);
                }
                dismiss();
                break;
            // Selecting a row paints it with s_line_bg and sets the other three to no background,
            // so at most one row is shaded. For example, tapping layout_option2 and then cl_notify
            // leaves only row 0 shaded, with selectedType 0.
            case R.id.cl_notify:
                layoutOption0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.s_line_bg));
                layoutOption1.setBackground(null);
                layoutOption2.setBackground(null);
                layoutOption3.setBackground(null);
                selectedType = 0;
                break;
            case R.id.layout_option1:
                layoutOption1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.s_line_bg));
                layoutOption0.setBackground(null);
                layoutOption2.setBackground(null);
                layoutOption3.setBackground(null);
                selectedType = 1;
                break;
            case R.id.layout_option2:
                layoutOption2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.s_line_bg));
                layoutOption0.setBackground(null);
                layoutOption1.setBackground(null);
                layoutOption3.setBackground(null);
                selectedType = 2;
                break;
            case R.id.layout_option3:
                layoutOption3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.s_line_bg));
                layoutOption0.setBackground(null);
                layoutOption1.setBackground(null);
                layoutOption2.setBackground(null);
                selectedType = 3;
                break;
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_event_item;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Result callback: an index from 0 to 3 from confirm, or -1 from cancel.
     */
    public interface EventTypeListener {
        void onTypeSelected(int eventType);
    }
}
