/*
 * A bottom-sheet dialog that opens already expanded to full height. After super.show() builds the
 * sheet, design_bottom_sheet's height is set to MATCH_PARENT and its behavior is forced to
 * STATE_EXPANDED, which skips the collapsed peek state.
 */
package com.velrimex.barrage.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import com.google.android.material.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class FullScreenBottomDialog extends BottomSheetDialog {
    public FullScreenBottomDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        // Without this the sheet is only as tall as its content, so expanding would not fill the
        // screen.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        bottomSheet.setLayoutParams(layoutParams);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
