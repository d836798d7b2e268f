/*
 * Centered popup that edits a ContainBean either as a plain contains rule or as a
 * regular-expression rule, chosen by the regexMode flag passed to the constructor. onCreate loads
 * the bean's text, match type and position into the views, relabels the radio buttons, and shows
 * the test area only in regex mode. It also attaches listeners that write radio changes directly
 * into the bean. The test button checks the pattern against sample text without saving anything.
 * The save button validates the pattern in regex mode, then passes the bean to
 * OnContainSaveListener.
 */
package com.velrimex.barrage.view.popup;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ContainBean;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import accessibility.RegexUtils;
import accessibility.ToastUtil;

/**
 * 包含文字弹窗
 */
public class AddContainsPopup extends CenterPopupView implements View.OnClickListener {

    /**
     * Fixed at construction. It decides the radio labels, whether the test area and cancel button
     * are visible, and whether save compiles the pattern first.
     */
    private boolean regexMode;
    private AppCompatEditText patternInput;
    private ContainBean containBean;
    private OnContainSaveListener saveListener;
    private RadioGroup positionGroup;
    private RadioGroup matchTypeGroup;
    private AppCompatEditText targetTextInput;
    private AppCompatTextView resultText;

    public AddContainsPopup(@NonNull Context context, ContainBean containBean, boolean regexMode, OnContainSaveListener listener) {
        super(context);
        // A null bean becomes a new ContainBean. A bean passed in is edited in place by the radio
        // listeners, even if the popup is later closed without saving.
        if (containBean == null) this.containBean = new ContainBean();
        else this.containBean = containBean;
        this.regexMode = regexMode;
        this.saveListener = listener;
    }

    /**
     * ArgbEvaluator blends each ARGB channel separately, and every intermediate color is pushed to
     * the view over 200 ms. Callers pass the view's current color as the start, so repeated tests
     * fade from whatever color the previous result left.
     */
    private void animateTextColor(final int colorStart, final int colorEnd, AppCompatTextView textView) {
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int color = (int) animator.getAnimatedValue();
                textView.setTextColor(color);
            }
        });
        colorAnimator.setDuration(200);
        colorAnimator.start();
    }

    /**
     * Moves the view along translationX out to SizeUtils.dp2px(10), holds it there, then returns it to 0,
     * all within 200 ms.
     */
    private void shakeView(View view) {
        ObjectAnimator shakeAnimator = ObjectAnimator.ofFloat(view, "translationX", 0, SizeUtils.dp2px(10), SizeUtils.dp2px(10), 0);
        shakeAnimator.setDuration(200);
        shakeAnimator.start();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_add_view;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayoutCompat matchLayout = findViewById(R.id.match);
        patternInput = findViewById(R.id.editText);
        targetTextInput = findViewById(R.id.et_match_text);
        resultText = findViewById(R.id.tv_match_result);
        if (!TextUtils.isEmpty(containBean.getText())) {
            patternInput.setText(containBean.getText());
        }
        positionGroup = this.findViewById(R.id.rg_matchPosition);
        matchTypeGroup = this.findViewById(R.id.rg_type);
        if (containBean.isNotContains()) matchTypeGroup.check(R.id.rbNotStartWith);
        else matchTypeGroup.check(R.id.rbStartWith);
        MaterialRadioButton rbStartWith = findViewById(R.id.rbStartWith);
        MaterialRadioButton rbNotStartWith = findViewById(R.id.rbNotStartWith);
        MaterialButton btnCancel = findViewById(R.id.btnCancel);
        // Regex mode shows the match/test layout, renames the two radio buttons to match/not
        // match, and hides cancel, leaving save as the only button that closes the popup.
        if (regexMode) {
            matchLayout.setVisibility(VISIBLE);
            rbStartWith.setText("匹配");
            rbNotStartWith.setText("不匹配");
            btnCancel.setVisibility(GONE);
        } else {
            btnCancel.setVisibility(VISIBLE);
            rbStartWith.setText("包含");
            rbNotStartWith.setText("不包含");
            matchLayout.setVisibility(GONE);
        }
        // Position codes: 1 checks rbTitle, 2 checks rbSubTitle, and every other value (including
        // 0 and the -1 set by AddClassPopup) checks rbAll.
        switch (containBean.getPosition()) {
            default: {
                positionGroup.check(R.id.rbAll);
                break;
            }
            case 1: {
                positionGroup.check(R.id.rbTitle);
                break;
            }
            case 2: {
                positionGroup.check(R.id.rbSubTitle);
                break;
            }
        }

        // Reverse mapping: rbAll writes 0, rbTitle 1, rbSubTitle 2. This listener is registered
        // after the initial check calls, so restoring the bean's state does not fire it or rewrite
        // the bean.
        positionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbAll: {
                        containBean.setPosition(0);
                        break;
                    }
                    case R.id.rbSubTitle: {
                        containBean.setPosition(2);
                        break;
                    }
                    case R.id.rbTitle: {
                        containBean.setPosition(1);
                        break;
                    }
                }
            }
        });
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

        btnCancel.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnTest).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in order: non-empty pattern, pattern compiles, non-empty sample text. The
            // first failure shakes the offending view and stops, so RegexUtils.containsPattern
            // only receives a compilable, non-empty pattern and non-empty text.
            case R.id.btnTest: {
                String string = patternInput.getText().toString();
                if (TextUtils.isEmpty(string)) {
                    ToastUtil.showShort("请先输入正则表达式");
                    shakeView(patternInput);
                    break;
                }
                try {
                    // Compiled only to validate. A PatternSyntaxException ends the test with the
                    // invalid-pattern message.
                    Pattern.compile(string);
                } catch (PatternSyntaxException e) {
                    resultText.setText("匹配结果：正则表达式不合法！");
                    animateTextColor(resultText.getCurrentTextColor(), 0xffe51c1c, resultText);
                    shakeView(resultText);
                    break;
                }
                String text = targetTextInput.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showShort("请先输入待匹配文本");
                    shakeView(targetTextInput);
                    break;
                }
                boolean matches = RegexUtils.containsPattern(string, text);
                if (matches) {
                    resultText.setText("匹配结果：匹配成功！");
                    shakeView(resultText);
                    animateTextColor(resultText.getCurrentTextColor(), 0xff03bd61, resultText);
                } else {
                    shakeView(resultText);
                    resultText.setText("匹配结果：未匹配！");
                    animateTextColor(resultText.getCurrentTextColor(), 0xffe51c1c, resultText);
                }
                break;
            }
            case R.id.btnCancel: {
                dismiss();
                break;
            }
            // In regex mode an uncompilable pattern shows a toast and returns before dismiss, so
            // the popup stays open for correction. Plain mode accepts any non-empty text
            // unchecked. Empty input skips the listener but still closes.
            case R.id.btnSave: {
                String content = patternInput.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    if (regexMode) {
                        try {
                            Pattern.compile(content);
                        } catch (PatternSyntaxException e) {
                            ToastUtil.showLong("正则表达式不合法！");
                            return;
                        }
                    }
                    containBean.setText(patternInput.getText().toString());
                    if (saveListener != null) saveListener.onContainSave(containBean);
                }
                dismiss();
                break;
            }
        }
    }


    public interface OnContainSaveListener {
        void onContainSave(ContainBean bean);
    }
}
