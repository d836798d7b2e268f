/*
 * Centered popup that asks for a piece of text, optionally prefilled, and returns it through
 * TextInputListener. onCreate resolves two colors for the confirm button and attaches a watcher
 * that enables confirm only while the field is non-empty. It then applies the title, the hint and
 * the initial text. Confirm passes the field's text to the listener and dismisses, and the
 * overridden dismiss detaches the watcher.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;

public class EditTextPopup extends CenterPopupView {

    private String title;
    private String hint;
    private String initialText;
    private TextInputListener listener;
    private AppCompatEditText inputField;
    private AppCompatTextView confirmButton;
    private AppCompatTextView titleView;
    private TextWatcher textWatcher;

    /**
     * title, hint and initialText are each applied in onCreate only when non-empty; otherwise the
     * layout's own values remain.
     */
    public EditTextPopup(@NonNull Context context, String title, String hint, String initialText, TextInputListener listener) {
        super(context);
        this.title = title;
        this.hint = hint;
        this.initialText = initialText;
        this.listener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.layout_edit_text_popup;
    }

    /**
     * With a null listener, the tap is ignored and dismiss() is not called.
     */
    private void onConfirmClicked(View view) {
        if (this.listener != null) {
            this.listener.onTextEntered(inputField.getText().toString());
            this.dismiss();
        }
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Both colors are resolved once here and captured by the watcher, which switches confirm
        // between them.
        final int disabledColor = ContextCompat.getColor(getContext(), R.color.color_eeeeee);
        final int enabledColor = ContextCompat.getColor(getContext(), R.color.color_face3a);
        this.textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty checks only for zero length, so text made of spaces still
                // enables confirm.
                if (s != null && !TextUtils.isEmpty(s.toString())) {
                    confirmButton.setTextColor(enabledColor);
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setTextColor(disabledColor);
                    confirmButton.setEnabled(false);
                }
            }
        };
        this.inputField = findViewById(R.id.inputField);
        this.inputField.addTextChangedListener(this.textWatcher);
        // Must run before the setText below, because setText fires the watcher, which writes to
        // confirmButton.
        this.confirmButton = findViewById(R.id.confirmButton);
        this.titleView = findViewById(R.id.titleView);
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView.setText(title);
        }
        if (!TextUtils.isEmpty(this.hint)) {
            this.inputField.setHint(this.hint);
        }
        // With no initial text the watcher does not run here, so confirm starts in whatever state
        // the layout gives it.
        if (!TextUtils.isEmpty(this.initialText)) {
            this.inputField.setText(this.initialText);
            // Places the cursor after the prefilled text.
            this.inputField.setSelection(this.initialText.length());
        }
        this.confirmButton.setOnClickListener(this::onConfirmClicked);
        findViewById(R.id.cancelButton).setOnClickListener(this::onCancelClicked);
    }

    /**
     * The null checks cover a dismiss() call made before onCreate() has assigned the field and the watcher.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.inputField != null && textWatcher != null) {
            this.inputField.removeTextChangedListener(this.textWatcher);
        }
    }

    /**
     * Receives the field's full text as typed, including any surrounding spaces.
     */
    public interface TextInputListener {
        void onTextEntered(String text);
    }
}
