// Stand-in for XPopup's com.lxj.xpopup.impl.CenterListPopupView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lxj.xpopup.R;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/** A titled list in the middle of the screen; a tapped row reports its position and text, then dismisses. */
public class CenterListPopupView extends CenterPopupView {
    private final CharSequence title;
    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;

    public CenterListPopupView(Context context, CharSequence title, String[] data, int[] iconIds,
                               OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = selectListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout._xpopup_center_impl_list;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        fillList(this, findViewById(R.id.xpopup_list), data, iconIds, selectListener);
        if (popupInfo.isDarkTheme) {
            applyDarkTheme(getPopupContentView());
        }
    }

    /** Adds one row per item to list; a tap calls listener with the row's position and text and dismisses popup. */
    static void fillList(BasePopupView popup, ViewGroup list, String[] data, int[] iconIds,
                         OnSelectListener listener) {
        for (int i = 0; i < data.length; i++) {
            TextView row = (TextView) LayoutInflater.from(popup.getContext())
                    .inflate(R.layout._xpopup_adapter_text, list, false);
            row.setText(data[i]);
            if (iconIds != null && i < iconIds.length) {
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconIds[i], 0, 0, 0);
            }
            final int position = i;
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect(position, data[position]);
                }
                popup.dismiss();
            });
            list.addView(row);
        }
    }

    /** Dark card with light text, for isDarkTheme on the built-in layouts. */
    static void applyDarkTheme(View content) {
        content.setBackgroundResource(R.drawable._xpopup_card_dark);
        whiten(content);
    }

    private static void whiten(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.WHITE);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                whiten(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
