/*
 * Shows a centred dialog with title and content fields and posts a notification through
 * NotificationHelper once both are filled. Both cursors start at the end of any text the layout
 * prefills. Send checks the title first, then the content, and dismisses only after the
 * notification call.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

import accessibility.NotificationHelper;
import accessibility.ToastUtil;

/**
 * 发布通知
 */

public class SendNotifyPopup extends CenterPopupView {

    private AppCompatEditText editTitle;
    private AppCompatEditText editContent;

    public SendNotifyPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        editTitle = findViewById(R.id.edit_title);
        // Places the cursor after any text already in the field.
        editTitle.setSelection(editTitle.getText().length());
        editContent = findViewById(R.id.edit_content);
        editContent.setSelection(editContent.getText().length());
        findViewById(R.id.text_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editTitle.getText().toString();
                // Either empty field stops with a toast and keeps the dialog open.
                // TextUtils.isEmpty checks only for null or zero length, so text made of spaces
                // passes.
                if (TextUtils.isEmpty(title)) {
                    ToastUtil.showShort("请输入通知标题！");
                    return;
                }
                String content = editContent.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showShort("请输入通知内容！");
                    return;
                }
                NotificationHelper.showNotification(getContext(), title, content);
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_notify_item;
    }

}
