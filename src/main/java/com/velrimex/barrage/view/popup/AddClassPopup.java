/*
 * Centered popup that edits one ContainBean. It fills a text field and a two-way match-type radio
 * group from the bean, and writes radio changes straight back into the bean. On save it stores the
 * typed text, sets position to -1 and hands the bean to the listener. onCreate must run before
 * either button works, because it looks up the views and attaches every handler.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ContainBean;

public class AddClassPopup extends CenterPopupView {

    private ContainBean containBean;
    private RadioGroup matchTypeGroup;
    private OnContainSaveListener saveListener;
    private AppCompatEditText textInput;

    public AddClassPopup(@NonNull Context context, ContainBean bean, OnContainSaveListener listener) {
        super(context);
        // A null bean is replaced by a fresh ContainBean, so later code never null-checks it. A
        // bean passed in is edited in place, so radio changes stay on it even if the user then
        // cancels.
        if (bean == null) this.containBean = new ContainBean();
        else this.containBean = bean;
        this.saveListener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_add_text;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        textInput = findViewById(R.id.editText);
        if (!TextUtils.isEmpty(containBean.getText())) {
            textInput.setText(containBean.getText());
        }
        matchTypeGroup = this.findViewById(R.id.rg_type);
        if (containBean.isNotContains()) matchTypeGroup.check(R.id.rbNotStartWith);
        else matchTypeGroup.check(R.id.rbStartWith);
        matchTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStartWith) {
                    containBean.setNotContains(false);
                } else {
                    containBean.setNotContains(true);
                }
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text skips the update and the listener, but the popup is still dismissed
                // below.
                if (!TextUtils.isEmpty(textInput.getText().toString())) {
                    containBean.setText(textInput.getText().toString());
                    // Position -1 is neither 1 nor 2, so AddContainsPopup's position switch would
                    // send it to its default branch and check rbAll.
                    containBean.setPosition(-1);
                    if (saveListener != null) saveListener.onContainSave(containBean);
                }
                dismiss();
            }
        });
    }


    public interface OnContainSaveListener {
        void onContainSave(ContainBean bean);
    }

}
