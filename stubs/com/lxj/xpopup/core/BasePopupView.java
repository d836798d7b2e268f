// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView: a full-size overlay on the host activity.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lxj.xpopup.enums.PopupAnimation;

/**
 * The popup is this full-size view, added to the host activity's decor view (or its content view in
 * view mode) over the screen. Its implementation layout, getImplLayoutId(), is inflated into it on
 * the first show, then onCreate() runs once; onShow() runs after each show and onDismiss() after
 * each dismiss.
 */
public class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private View contentView;
    private boolean isShow;

    public BasePopupView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (popupInfo.isDismissOnTouchOutside) {
                dismiss();
            }
        });
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Places the inflated layout in the overlay; subclasses set their own position. */
    protected void placeContent(FrameLayout.LayoutParams params) {
        params.gravity = Gravity.CENTER;
    }

    protected int getMaxWidth() {
        return popupInfo.maxWidth;
    }

    public View getPopupContentView() {
        return contentView;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    public boolean isShow() {
        return isShow;
    }

    public BasePopupView show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return this;
        }
        if (isShow) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalArgumentException("XPopup needs an Activity context");
        }
        ViewGroup host = popupInfo.isViewMode
                ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        // hasBlurBg only sets a fixed background color in this stub, while XPopup blurs whatever
        // lies behind the popup.
        setBackgroundColor(popupInfo.hasBlurBg ? 0x99FFFFFF
                : popupInfo.hasShadowBg ? popupInfo.shadowBgColor : 0);
        setOnApplyWindowInsetsListener((v, insets) -> {
            setPadding(0, popupInfo.hasStatusBar ? insets.getSystemWindowInsetTop() : 0, 0,
                    popupInfo.moveUpToKeyboard ? insets.getSystemWindowInsetBottom() : 0);
            return insets;
        });
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        requestApplyInsets();
        isShow = true;
        if (contentView == null && getImplLayoutId() != 0) {
            contentView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
            contentView.setClickable(true);
            placeContent((FrameLayout.LayoutParams) contentView.getLayoutParams());
            addView(contentView);
            onCreate();
        }
        if (contentView != null) {
            contentView.setTranslationY(0);
            // Only ScaleAlphaFromCenter animates in here, and a popup with no animation set just
            // appears, whereas XPopup falls back to a default animation suited to each popup type.
            if (popupInfo.popupAnimation == PopupAnimation.ScaleAlphaFromCenter) {
                contentView.setAlpha(0f);
                contentView.setScaleX(0.8f);
                contentView.setScaleY(0.8f);
                contentView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
            }
        }
        if (popupInfo.isRequestFocus) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
        EditText editText = popupInfo.autoFocusEditText ? findEditText(contentView) : null;
        if (editText != null) {
            editText.requestFocus();
            if (popupInfo.autoOpenSoftInput) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        onShow();
        return this;
    }

    public void dismiss() {
        if (!isShow) {
            return;
        }
        // The popup is removed at once with no exit animation, unlike XPopup, which animates the
        // popup out before removing it.
        isShow = false;
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDismiss();
        if (popupInfo.isDestroyOnDismiss) {
            removeAllViews();
            contentView = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isShow && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.isDismissOnBackPressed) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = getMaxWidth();
        if (contentView != null && maxWidth > 0 && contentView.getMeasuredWidth() > maxWidth) {
            contentView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                            MeasureSpec.AT_MOST));
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
