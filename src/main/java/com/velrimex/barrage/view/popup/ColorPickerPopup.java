/*
 * Centered popup that lets the user pick a color in one of two modes and reports it as an int
 * through ColorSelectListener. In grid mode, a four-column RecyclerView first shows base colors,
 * plus an optional random tile. Tapping a base color swaps in its ten shades behind a back tile,
 * and pickerLevel, customColor and presetColor track where the user is. In the other mode, alpha,
 * red, green and blue DiscreteSeekBars and a hex field edit the shared currentHex string: dragging
 * a bar rewrites the field, and typing in the field moves the bars through applyHexColor without
 * rewriting the text, so neither feeds the other in a loop. toggleMode flips which panel is
 * visible and re-derives whether confirm is enabled, and confirmColor then sends either currentHex
 * or the color picked in the grid.
 */
package com.velrimex.barrage.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lxj.xpopup.core.CenterPopupView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.ColorsAdapter;

import accessibility.BarrageHelper;
import accessibility.ToastUtil;
import drawable.PreviewDrawable;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ColorPickerPopup extends CenterPopupView implements
        DiscreteSeekBar.OnProgressChangeListener, View.OnClickListener {
    /**
     * When false, getColorList leaves out the random tile, so the base grid has 19 entries instead
     * of 20.
     */
    private boolean allowRandom;
    private RecyclerView colorRecyclerView;
    private ConstraintLayout presetPanel;
    /**
     * Replaced in onCreate by getRedList's 190 shades; the shade grid takes ten of them at a time,
     * chosen by the tapped base color's position.
     */
    private List<String> presetColors = new ArrayList<>();
    private DiscreteSeekBar redSeekBar;
    private DiscreteSeekBar greenSeekBar;
    private DiscreteSeekBar blueSeekBar;
    private DiscreteSeekBar alphaSeekBar;
    private AppCompatTextView redValueText;
    private AppCompatTextView greenValueText;
    private AppCompatTextView blueValueText;
    private AppCompatTextView alphaValueText;
    private AppCompatEditText hexEditText;
    private AppCompatTextView modeSwitchText;
    private TextView confirmButton;
    private ColorsAdapter colorsAdapter;
    private View colorPreview;
    /**
     * 0 while the grid shows base colors, 1 while it shows one base color's shades; the item-click
     * handler branches on this value.
     */
    private int pickerLevel;
    /**
     * True while the slider panel is visible and the grid hidden; confirmColor sends currentHex in
     * that state and a grid color otherwise.
     */
    private boolean presetMode;
    private ColorSelectListener listener;
    /**
     * Last base color tapped in the grid; it is kept while its shades are browsed so it can be
     * highlighted again after back.
     */
    private String customColor;
    /**
     * Shade picked at level 1, or empty after back; confirmColor prefers it over customColor.
     */
    private String presetColor;
    private ImageView previewImage;
    /**
     * Color string with a '#' prefix shared by the sliders, the hex field and the preview; the
     * text watcher assigns it even when the typed text fails to parse.
     */
    private String currentHex = "#FF9946FA";

    /**
     * Passes allowRandom true, so the base grid ends with the random tile.
     */
    public ColorPickerPopup(@NonNull Context context, ColorSelectListener colorSelectListener) {
        this(context, colorSelectListener, true);
    }


    public ColorPickerPopup(@NonNull Context context, ColorSelectListener colorSelectListener, boolean allowRandom) {
        super(context);
        this.listener = colorSelectListener;
        this.allowRandom = allowRandom;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.layout_color_picker_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Must be filled before any grid click, because the shade branch takes subLists of
        // presetColors by position.
        presetColors = getRedList();
        previewImage = findViewById(R.id.previewImage);
        previewImage.setImageDrawable(new PreviewDrawable(SizeUtils.dp2px(5.0F)));
        presetPanel = findViewById(R.id.presetPanel);
        colorRecyclerView = findViewById(R.id.rvColors);
        confirmButton = findViewById(R.id.tvConfirm);
        hexEditText = findViewById(R.id.etHexColor);
        colorPreview = findViewById(R.id.colorPreview);
        modeSwitchText = findViewById(R.id.tvModeSwitch);
        alphaSeekBar = findViewById(R.id.sbAlpha);
        redSeekBar = findViewById(R.id.sbRed);
        greenSeekBar = findViewById(R.id.sbGreen);
        blueSeekBar = findViewById(R.id.sbBlue);
        alphaValueText = findViewById(R.id.tvAlphaValue);
        redValueText = findViewById(R.id.tvRedValue);
        greenValueText = findViewById(R.id.tvGreenValue);
        blueValueText = findViewById(R.id.tvBlueValue);

        // All four bars share onProgressChanged, which tells them apart by view id.
        alphaSeekBar.setOnProgressChangeListener(this);
        redSeekBar.setOnProgressChangeListener(this);
        greenSeekBar.setOnProgressChangeListener(this);
        blueSeekBar.setOnProgressChangeListener(this);
        confirmButton.setOnClickListener(this);
        modeSwitchText.setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);

        hexEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The field holds only the hex digits, so '#' is added back here; for example,
                    // typing 80FF0000 makes currentHex #80FF0000, which parses as red with alpha
                    // 128.
                    currentHex = "#" + s.toString();
                    // Color.parseColor throws IllegalArgumentException unless six or eight hex
                    // digits follow '#'; the catch then disables confirm and greys its text.
                    int color = Color.parseColor(currentHex);
                    colorPreview.setBackgroundColor(color);
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(0xFF9946FA);
                    // Passing false moves the bars only and skips setText, so this watcher is not
                    // triggered again by its own work.
                    applyHexColor(currentHex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(Color.LTGRAY);
                }
            }
        });

        colorsAdapter = new ColorsAdapter();
        colorsAdapter.setList(getColorList());
        // Four columns, so the 19- or 20-entry base list fills five rows.
        colorRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        colorRecyclerView.setAdapter(colorsAdapter);
        colorsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Any tap on a grid item enables confirm before the level-specific handling below.
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(0xFF9946FA);
                if (pickerLevel == 0) {
                    customColor = (String) adapter.getItem(position);
                    // The random tile exists only when allowRandom is true; tapping it closes the
                    // popup at once, even with a null listener, and never opens a shade level.
                    if (customColor.equals("random")) {
                        if (ColorPickerPopup.this.listener != null) {
                            // 1000000 stands for "random color"
                            ColorPickerPopup.this.listener.onColorPicked(1000000);
                            ToastUtil.showShort("已设置随机颜色！");
                        }
                        ColorPickerPopup.this.dismiss();
                    } else {
                        // Loads the base color into the bars and the hex field, so switching to
                        // the slider panel starts from it.
                        applyHexColor(customColor, true);
                        // The next tap now goes to the else branch below. The slice on the
                        // following line ends before its second index, so base position 2
                        // (#9c27b0) takes shades 20 to 29, #f3e5f5 through #4a148c. The random
                        // tile sits after all 19 base colors, so it never reaches the slice.
                        pickerLevel = 1;
                        // each base color opens its ten shades from the preset list
                        colorsAdapter.setList(presetColors.subList(position * 10, position * 10 + 10));
                        // Back goes in at index 0, which pushes the ten shades to positions 1 to
                        // 10.
                        colorsAdapter.addData(0, "back");
                        colorsAdapter.setSelectedColor(customColor);
                    }
                } else {
                    // getItem returns Object, so equals needs no cast here.
                    if (adapter.getItem(position).equals("back")) {
                        // An empty presetColor makes confirmColor fall back to customColor, and
                        // makes toggleMode disable confirm when the grid is shown again.
                        presetColor = "";
                        pickerLevel = 0;
                        // Rebuilds the full base list, so the back tile and the shades are gone.
                        colorsAdapter.setNewInstance(getColorList());
                        colorsAdapter.setSelectedColor(customColor);
                    } else {
                        // A shade tap stores, highlights and loads the shade, and the grid stays
                        // at level 1 so other shades can be tried.
                        presetColor = (String) adapter.getItem(position);
                        colorsAdapter.setSelectedColor(presetColor);
                        applyHexColor(presetColor, true);
                    }
                }
            }
        });
    }

    /**
     * Each panel has its own test for a complete choice, so confirm's enabled state is recomputed
     * on every flip.
     */
    private void toggleMode() {
        presetMode = !presetMode;
        if (presetMode) {
            modeSwitchText.setText("预置颜色");
            colorRecyclerView.setVisibility(View.GONE);
            presetPanel.setVisibility(View.VISIBLE);

            // In the slider panel, confirm is enabled exactly when currentHex parses, the same
            // rule the text watcher applies.
            try {
                Color.parseColor(currentHex);
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(0xFF9946FA);
            } catch (Exception e) {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(Color.LTGRAY);
            }
        } else {
            modeSwitchText.setText("自定义");
            presetPanel.setVisibility(View.GONE);
            colorRecyclerView.setVisibility(View.VISIBLE);

            // In grid mode, both a base color and a shade must be set; after back presetColor is
            // empty, so confirm stays off until a shade is tapped again.
            if (!TextUtils.isEmpty(customColor) && !TextUtils.isEmpty(presetColor)) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(0xFF9946FA);
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Accepts '#RRGGBB' or '#AARRGGBB', with or without the '#'. Any other length leaves the bars
     * where they are.
     */
    private void applyHexColor(String hexColor, boolean updateHex) {
        hexColor = hexColor.replace("#", "");
        // Six digits get an opaque alpha: #e91e63 becomes FFe91e63, which sets alpha 255, red 233,
        // green 30 and blue 99.
        if (hexColor.length() == 6) {
            hexColor = "FF" + hexColor;
        }
        if (hexColor.length() == 8) {
            int alpha = Integer.parseInt(hexColor.substring(0, 2), 16);
            alphaSeekBar.setProgress(alpha);
            int red = Integer.parseInt(hexColor.substring(2, 4), 16);
            redSeekBar.setProgress(red);
            int green = Integer.parseInt(hexColor.substring(4, 6), 16);
            greenSeekBar.setProgress(green);
            int blue = Integer.parseInt(hexColor.substring(6, 8), 16);
            blueSeekBar.setProgress(blue);
        }

        // currentHex is rebuilt from the bars rather than copied from the input. The setText below
        // fires the text watcher, which calls back here with updateHex false and sets the bars to
        // the values they already hold.
        if (updateHex) {
            currentHex = ColorUtils.int2RgbString(Color.rgb(redSeekBar.getProgress(),
                    greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            currentHex = BarrageHelper.toColorHex(alphaSeekBar.getProgress(), currentHex);
            hexEditText.setText(currentHex.replace("#", ""));
            colorPreview.setBackgroundColor(Color.parseColor(currentHex));
        }
    }

    /**
     * Sends the color shown by the current mode. If parsing fails, a toast is shown and dismiss() is not
     * called.
     */
    private void confirmColor() {
        try {
            // currentHex is parsed here, so a malformed value falls into the catch and the popup
            // stays open.
            if (presetMode) {
                if (listener != null) {
                    listener.onColorPicked(Color.parseColor(currentHex));
                }
            } else {
                // A picked shade takes precedence over the base color; after sending it, dismiss
                // and return so the base color is not sent as well.
                if (!TextUtils.isEmpty(presetColor)) {
                    if (listener != null) {
                        listener.onColorPicked(Color.parseColor(presetColor));
                        dismiss();
                        return;
                    }
                }
                // With a null listener, nothing is sent, but dismiss() is still reached.
                if (!TextUtils.isEmpty(customColor)) {
                    if (listener != null) {
                        listener.onColorPicked(Color.parseColor(customColor));
                    }
                }
            }
            dismiss();
        } catch (Exception e) {
            ToastUtil.showShort("请设置正确的颜色值！");
        }
    }

    /**
     * Base colors in the same order as getRedList's groups of ten: index i here maps to shades 10i
     * to 10i+9. The random tile, when added, is last at index 19.
     */
    private List<String> getColorList() {
        ArrayList<String> colorsList = new ArrayList<>();
        colorsList.add("#F44336");
        colorsList.add("#e91e63");
        colorsList.add("#9c27b0");
        colorsList.add("#673ab7");
        colorsList.add("#3f51b5");
        colorsList.add("#2196f3");
        colorsList.add("#03a9f4");
        colorsList.add("#00bcd4");
        colorsList.add("#009688");
        colorsList.add("#4caf50");
        colorsList.add("#8bc34a");
        colorsList.add("#cddc39");
        colorsList.add("#ffeb3b");
        colorsList.add("#ffc107");
        colorsList.add("#ff9800");
        colorsList.add("#ff5722");
        colorsList.add("#795548");
        colorsList.add("#9e9e9e");
        colorsList.add("#607d8b");
        if (allowRandom) {
            colorsList.add("random");
        }
        return colorsList;
    }

    /**
     * 190 shades in 19 groups of ten. The group order must stay in step with getColorList, because
     * the click handler slices this list by base-color position.
     */
    private List<String> getRedList() {
        ArrayList<String> colorsList = new ArrayList<>();
        colorsList.add("#ffebee");
        colorsList.add("#ffcdd2");
        colorsList.add("#ef9a9a");
        colorsList.add("#e57373");
        colorsList.add("#ef5350");
        colorsList.add("#f44336");
        colorsList.add("#e53935");
        colorsList.add("#d32f2f");
        colorsList.add("#c62828");
        colorsList.add("#b71c1c");
        colorsList.add("#fce4ec");
        colorsList.add("#f8bbd0");
        colorsList.add("#f48fb1");
        colorsList.add("#f06292");
        colorsList.add("#ec407a");
        colorsList.add("#e91e63");
        colorsList.add("#d81b60");
        colorsList.add("#c2185b");
        colorsList.add("#ad1457");
        colorsList.add("#880e4f");
        colorsList.add("#f3e5f5");
        colorsList.add("#e1bee7");
        colorsList.add("#ce93d8");
        colorsList.add("#ba68c8");
        colorsList.add("#ab47bc");
        colorsList.add("#9c27b0");
        colorsList.add("#8e24aa");
        colorsList.add("#7b1fa2");
        colorsList.add("#6a1b9a");
        colorsList.add("#4a148c");
        colorsList.add("#ede7f6");
        colorsList.add("#d1c4e9");
        colorsList.add("#b39ddb");
        colorsList.add("#9575cd");
        colorsList.add("#7e57c2");
        colorsList.add("#673ab7");
        colorsList.add("#5e35b1");
        colorsList.add("#9946FA");
        colorsList.add("#4527a0");
        colorsList.add("#311b92");
        colorsList.add("#e8eaf6");
        colorsList.add("#c5cae9");
        colorsList.add("#9fa8da");
        colorsList.add("#7986cb");
        colorsList.add("#5c6bc0");
        colorsList.add("#3f51b5");
        colorsList.add("#3949ab");
        colorsList.add("#303f9f");
        colorsList.add("#283593");
        colorsList.add("#1a237e");
        colorsList.add("#e3f2fd");
        colorsList.add("#bbdefb");
        colorsList.add("#90caf9");
        colorsList.add("#64b5f6");
        colorsList.add("#42a5f5");
        colorsList.add("#2196f3");
        colorsList.add("#1e88e5");
        colorsList.add("#1976d2");
        colorsList.add("#1565c0");
        colorsList.add("#0d47a1");
        colorsList.add("#e1f5fe");
        colorsList.add("#b3e5fc");
        colorsList.add("#81d4fa");
        colorsList.add("#4fc3f7");
        colorsList.add("#29b6f6");
        colorsList.add("#03a9f4");
        colorsList.add("#039be5");
        colorsList.add("#0288d1");
        colorsList.add("#0277bd");
        colorsList.add("#01579b");
        colorsList.add("#e0f7fa");
        colorsList.add("#b2ebf2");
        colorsList.add("#80deea");
        colorsList.add("#4dd0e1");
        colorsList.add("#26c6da");
        colorsList.add("#00bcd4");
        colorsList.add("#00acc1");
        colorsList.add("#0097a7");
        colorsList.add("#00838f");
        colorsList.add("#006064");
        colorsList.add("#e0f2f1");
        colorsList.add("#b2dfdb");
        colorsList.add("#80cbc4");
        colorsList.add("#4db6ac");
        colorsList.add("#26a69a");
        colorsList.add("#009688");
        colorsList.add("#00897b");
        colorsList.add("#00796b");
        colorsList.add("#00695c");
        colorsList.add("#004d40");
        colorsList.add("#e8f5e9");
        colorsList.add("#c8e6c9");
        colorsList.add("#a5d6a7");
        colorsList.add("#81c784");
        colorsList.add("#66bb6a");
        colorsList.add("#4caf50");
        colorsList.add("#43a047");
        colorsList.add("#388e3c");
        colorsList.add("#2e7d32");
        colorsList.add("#1b5e20");
        colorsList.add("#f1f8e9");
        colorsList.add("#dcedc8");
        colorsList.add("#c5e1a5");
        colorsList.add("#aed581");
        colorsList.add("#9ccc65");
        colorsList.add("#8bc34a");
        colorsList.add("#7cb342");
        colorsList.add("#689f38");
        colorsList.add("#558b2f");
        colorsList.add("#33691e");
        colorsList.add("#f9fbe7");
        colorsList.add("#f0f4c3");
        colorsList.add("#e6ee9c");
        colorsList.add("#dce775");
        colorsList.add("#d4e157");
        colorsList.add("#cddc39");
        colorsList.add("#c0ca33");
        colorsList.add("#afb42b");
        colorsList.add("#9e9d24");
        colorsList.add("#827717");
        colorsList.add("#fffde7");
        colorsList.add("#fff9c4");
        colorsList.add("#fff59d");
        colorsList.add("#fff176");
        colorsList.add("#ffee58");
        colorsList.add("#ffeb3b");
        colorsList.add("#fdd835");
        colorsList.add("#fbc02d");
        colorsList.add("#f9a825");
        colorsList.add("#f57f17");
        colorsList.add("#fff8e1");
        colorsList.add("#ffecb3");
        colorsList.add("#ffe082");
        colorsList.add("#ffd54f");
        colorsList.add("#ffca28");
        colorsList.add("#ffc107");
        colorsList.add("#ffb300");
        colorsList.add("#ffa000");
        colorsList.add("#ff8f00");
        colorsList.add("#ff6f00");
        colorsList.add("#fff3e0");
        colorsList.add("#ffe0b2");
        colorsList.add("#ffcc80");
        colorsList.add("#ffb74d");
        colorsList.add("#ffa726");
        colorsList.add("#ff9800");
        colorsList.add("#fb8c00");
        colorsList.add("#f57c00");
        colorsList.add("#ef6c00");
        colorsList.add("#e65100");
        colorsList.add("#fbe9e7");
        colorsList.add("#ffccbc");
        colorsList.add("#ffab91");
        colorsList.add("#ff8a65");
        colorsList.add("#ff7043");
        colorsList.add("#ff5722");
        colorsList.add("#f4511e");
        colorsList.add("#e64a19");
        colorsList.add("#d84315");
        colorsList.add("#bf360c");
        colorsList.add("#efebe9");
        colorsList.add("#d7ccc8");
        colorsList.add("#bcaaa4");
        colorsList.add("#a1887f");
        colorsList.add("#8d6e63");
        colorsList.add("#795548");
        colorsList.add("#6d4c41");
        colorsList.add("#5d4037");
        colorsList.add("#4e342e");
        colorsList.add("#3e2723");
        colorsList.add("#fafafa");
        colorsList.add("#f5f5f5");
        colorsList.add("#eeeeee");
        colorsList.add("#e0e0e0");
        colorsList.add("#bdbdbd");
        colorsList.add("#9e9e9e");
        colorsList.add("#757575");
        colorsList.add("#616161");
        colorsList.add("#424242");
        colorsList.add("#212121");
        colorsList.add("#eceff1");
        colorsList.add("#cfd8dc");
        colorsList.add("#b0bec5");
        colorsList.add("#90a4ae");
        colorsList.add("#78909c");
        colorsList.add("#607d8b");
        colorsList.add("#546e7a");
        colorsList.add("#455a64");
        colorsList.add("#37474f");
        colorsList.add("#263238");
        return colorsList;
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

    }

    /**
     * The label of whichever bar changed is updated on every call. Only changes flagged fromUser
     * rebuild currentHex and the field.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
        switch (discreteSeekBar.getId()) {
            case R.id.sbAlpha:
                alphaValueText.setText(String.valueOf(value));
                break;
            case R.id.sbRed:
                redValueText.setText(String.valueOf(value));
                break;
            case R.id.sbGreen:
                greenValueText.setText(String.valueOf(value));
                break;
            case R.id.sbBlue:
                blueValueText.setText(String.valueOf(value));
                break;
        }

        // Changes made by applyHexColor's setProgress calls are not flagged fromUser, so text
        // being typed in the hex field is not rewritten mid-edit.
        if (fromUser) {
            currentHex = ColorUtils.int2RgbString(Color.rgb(redSeekBar.getProgress(),
                    greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            currentHex = BarrageHelper.toColorHex(alphaSeekBar.getProgress(), currentHex);
            // setText fires the text watcher, which parses the new text and calls applyHexColor
            // with updateHex false, so no further rewrite follows.
            hexEditText.setText(currentHex.replace("#", ""));
            colorPreview.setBackgroundColor(Color.parseColor(currentHex));
        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

    }

    /**
     * Dispatches the three buttons registered in onCreate by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvConfirm:
                confirmColor();
                break;
            case R.id.tvCancel:
                dismiss();
                break;
            case R.id.tvModeSwitch:
                toggleMode();
                break;
        }
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    /**
     * Receives a packed ARGB int from Color.parseColor, or the fixed marker value sent by the
     * random tile.
     */
    public interface ColorSelectListener {
        void onColorPicked(int color);
    }

}
