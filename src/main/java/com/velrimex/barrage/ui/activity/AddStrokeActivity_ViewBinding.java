/*
 * Connects AddStrokeActivity to its inflated layout. Every required view is looked up by id,
 * type-checked and stored in the activity's fields, including the stroke style and width controls
 * and a switch bound as sw_icon_show. Five views get debounced click listeners that call activity
 * methods. Binding stops with an exception at the first missing id or mismatched type, so the
 * layout must define each id below. unbind does nothing, so the bindings last as long as the
 * activity object.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AddStrokeActivity_ViewBinding implements Unbinder {
  @UiThread
  public AddStrokeActivity_ViewBinding(final AddStrokeActivity target, View source) {
    // Field and id names differ here: the field mDanmakuView is filled from danmaku_view. The
    // quoted text only feeds the exception message.
    target.mDanmakuView = Utils.findRequiredViewAsType(source, R.id.danmaku_view, "field 'mDanmakuView'", DanmakuView.class);
    target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", AppCompatImageView.class);
    target.tv_alpha = Utils.findRequiredViewAsType(source, R.id.tv_alpha, "field 'tv_alpha'", AppCompatTextView.class);
    target.tv_text_size = Utils.findRequiredViewAsType(source, R.id.tv_text_size, "field 'tv_text_size'", AppCompatTextView.class);
    target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", AppCompatTextView.class);
    target.tv_compose_type = Utils.findRequiredViewAsType(source, R.id.tv_compose_type, "field 'tv_compose_type'", AppCompatTextView.class);
    target.tv_area_top = Utils.findRequiredViewAsType(source, R.id.tv_area_top, "field 'tv_area_top'", AppCompatTextView.class);
    target.tv_area_bottom = Utils.findRequiredViewAsType(source, R.id.tv_area_bottom, "field 'tv_area_bottom'", AppCompatTextView.class);
    target.tv_max_length = Utils.findRequiredViewAsType(source, R.id.tv_max_length, "field 'tv_max_length'", AppCompatTextView.class);
    target.tv_max_lines = Utils.findRequiredViewAsType(source, R.id.tv_max_lines, "field 'tv_max_lines'", AppCompatTextView.class);
    // Requires the app's own NewWaveTextView, or a subclass, at waveView; a plain TextView would
    // fail the type check.
    target.waveView = Utils.findRequiredViewAsType(source, R.id.waveView, "field 'waveView'", NewWaveTextView.class);
    target.tv_left_padding = Utils.findRequiredViewAsType(source, R.id.tv_left_padding, "field 'tv_left_padding'", AppCompatTextView.class);
    target.tv_right_padding = Utils.findRequiredViewAsType(source, R.id.tv_right_padding, "field 'tv_right_padding'", AppCompatTextView.class);
    target.tv_top_padding = Utils.findRequiredViewAsType(source, R.id.tv_top_padding, "field 'tv_top_padding'", AppCompatTextView.class);
    target.tv_bottom_padding = Utils.findRequiredViewAsType(source, R.id.tv_bottom_padding, "field 'tv_bottom_padding'", AppCompatTextView.class);
    target.tv_stroke_style = Utils.findRequiredViewAsType(source, R.id.tv_stroke_style, "field 'tv_stroke_style'", AppCompatTextView.class);
    target.tv_stroke_width = Utils.findRequiredViewAsType(source, R.id.tv_stroke_width, "field 'tv_stroke_width'", AppCompatTextView.class);
    // Stroke style and width each have a seek bar and a text view, and both halves are required
    // ids.
    target.sb_stroke_style = Utils.findRequiredViewAsType(source, R.id.sb_stroke_style, "field 'sb_stroke_style'", DiscreteSeekBar.class);
    target.sb_stroke_width = Utils.findRequiredViewAsType(source, R.id.sb_stroke_width, "field 'sb_stroke_width'", DiscreteSeekBar.class);
    target.tv_icon_size = Utils.findRequiredViewAsType(source, R.id.tv_icon_size, "field 'tv_icon_size'", AppCompatTextView.class);
    target.sb_top_padding = Utils.findRequiredViewAsType(source, R.id.sb_top_padding, "field 'sb_top_padding'", DiscreteSeekBar.class);
    target.sb_left_padding = Utils.findRequiredViewAsType(source, R.id.sb_left_padding, "field 'sb_left_padding'", DiscreteSeekBar.class);
    target.sb_right_padding = Utils.findRequiredViewAsType(source, R.id.sb_right_padding, "field 'sb_right_padding'", DiscreteSeekBar.class);
    target.sb_bottom_padding = Utils.findRequiredViewAsType(source, R.id.sb_bottom_padding, "field 'sb_bottom_padding'", DiscreteSeekBar.class);
    // sw_touch is bound between the padding and alpha seek bars. The order has no effect, because
    // each lookup is independent of the others.
    target.sw_touch = Utils.findRequiredViewAsType(source, R.id.sw_touch, "field 'sw_touch'", SwitchMaterial.class);
    target.sb_alpha = Utils.findRequiredViewAsType(source, R.id.sb_alpha, "field 'sb_alpha'", DiscreteSeekBar.class);
    target.sb_text_size = Utils.findRequiredViewAsType(source, R.id.sb_text_size, "field 'sb_text_size'", DiscreteSeekBar.class);
    target.sb_compose_type = Utils.findRequiredViewAsType(source, R.id.sb_compose_type, "field 'sb_compose_type'", DiscreteSeekBar.class);
    target.sb_duration = Utils.findRequiredViewAsType(source, R.id.sb_duration, "field 'sb_duration'", DiscreteSeekBar.class);
    target.sb_area_top = Utils.findRequiredViewAsType(source, R.id.sb_area_top, "field 'sb_area_top'", DiscreteSeekBar.class);
    target.sb_area_bottom = Utils.findRequiredViewAsType(source, R.id.sb_area_bottom, "field 'sb_area_bottom'", DiscreteSeekBar.class);
    target.sb_icon_size = Utils.findRequiredViewAsType(source, R.id.sb_icon_size, "field 'sb_icon_size'", DiscreteSeekBar.class);
    target.sb_max_length = Utils.findRequiredViewAsType(source, R.id.sb_max_length, "field 'sb_max_length'", DiscreteSeekBar.class);
    target.sb_max_lines = Utils.findRequiredViewAsType(source, R.id.sb_max_lines, "field 'sb_max_lines'", DiscreteSeekBar.class);
    // sw_icon_show has to be a SwitchMaterial; a plain SwitchCompat would fail the cast check.
    target.sw_icon_show = Utils.findRequiredViewAsType(source, R.id.sw_icon_show, "field 'sw_icon_show'", SwitchMaterial.class);
    target.sw_direction = Utils.findRequiredViewAsType(source, R.id.sw_direction, "field 'sw_direction'", SwitchMaterial.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.ll_more_settings = Utils.findRequiredViewAsType(source, R.id.ll_more_settings, "field 'll_more_settings'", LinearLayoutCompat.class);
    target.sw_random = Utils.findRequiredViewAsType(source, R.id.sw_random, "field 'sw_random'", SwitchMaterial.class);
    target.tv_text_style = Utils.findRequiredViewAsType(source, R.id.tv_text_style, "field 'tv_text_style'", AppCompatTextView.class);
    target.sb_text_style = Utils.findRequiredViewAsType(source, R.id.sb_text_style, "field 'sb_text_style'", DiscreteSeekBar.class);
    // The same local View is reused for each click target; only bt_color is also kept on the
    // activity.
    View view;
    // The description names both the field and the method, so a failure message points at both
    // uses of bt_color.
    view = Utils.findRequiredView(source, R.id.bt_color, "field 'bt_color' and method 'clickColor'");
    // castView reports the field description if bt_color is not a MaterialButton.
    target.bt_color = Utils.castView(view, R.id.bt_color, "field 'bt_color'", MaterialButton.class);
    // Debounced: after one click on any debounced view, further clicks are dropped until the
    // listener's re-enable runnable has run on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickColor();
      }
    });
    // bt_save is required only as a click target; its click runs saveBarrage on the activity.
    view = Utils.findRequiredView(source, R.id.bt_save, "method 'saveBarrage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveBarrage();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_reset, "method 'clickReset'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickReset();
      }
    });
    // bt_reset_common is a separate required id from bt_reset, and it calls clickResetCommon
    // rather than clickReset.
    view = Utils.findRequiredView(source, R.id.bt_reset_common, "method 'clickResetCommon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickResetCommon();
      }
    });
    // layout_more may be any View type, since no cast is made; tapping it calls clickMore.
    view = Utils.findRequiredView(source, R.id.layout_more, "method 'clickMore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickMore();
      }
    });
  }

  /**
   * Empty, so calling it clears no fields and detaches no listeners.
   */
  @Override
  public void unbind() {
  }
}
