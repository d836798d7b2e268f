/*
 * Connects an AddConfigActivity to its layout with ButterKnife. The constructor first assigns
 * every required view, among them a danmaku preview, text labels, DiscreteSeekBars, switches, a
 * scroll view and a collapsible settings container, to the activity's fields. It then attaches
 * debounced click listeners to six buttons that call the activity's save, reset, more, bubble and
 * colour methods. Because every field is set before any listener exists, a handler can rely on all
 * of them being non-null. A missing id or a view of the wrong type raises an error naming the
 * field or method given in the description string.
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

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velrimex.barrage.R;
import com.velrimex.barrage.view.NewWaveTextView;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AddConfigActivity_ViewBinding implements Unbinder {

	@UiThread
	public AddConfigActivity_ViewBinding(final AddConfigActivity target, View source) {


		// The DanmakuView is typed as the library's widget, so the layout's view with this id must
		// be that class or a subclass.
		target.mDanmakuView = Utils.findRequiredViewAsType(source, R.id.danmaku_view, "field 'mDanmakuView'", DanmakuView.class);

		target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", AppCompatImageView.class);

		// The text fields bound from here share suffixes such as alpha, text_size, duration and
		// max_lines with the DiscreteSeekBar fields bound further down.
		target.tv_alpha = Utils.findRequiredViewAsType(source, R.id.tv_alpha, "field 'tv_alpha'", AppCompatTextView.class);

		target.tv_text_size = Utils.findRequiredViewAsType(source, R.id.tv_text_size, "field 'tv_text_size'", AppCompatTextView.class);

		target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", AppCompatTextView.class);

		target.tv_compose_type = Utils.findRequiredViewAsType(source, R.id.tv_compose_type, "field 'tv_compose_type'", AppCompatTextView.class);

		target.tv_area_top = Utils.findRequiredViewAsType(source, R.id.tv_area_top, "field 'tv_area_top'", AppCompatTextView.class);

		target.tv_area_bottom = Utils.findRequiredViewAsType(source, R.id.tv_area_bottom, "field 'tv_area_bottom'", AppCompatTextView.class);

		target.tv_max_length = Utils.findRequiredViewAsType(source, R.id.tv_max_length, "field 'tv_max_length'", AppCompatTextView.class);

		target.tv_max_lines = Utils.findRequiredViewAsType(source, R.id.tv_max_lines, "field 'tv_max_lines'", AppCompatTextView.class);

		// waveView uses the app's NewWaveTextView, so the layout must declare that exact view type
		// for the cast to succeed.
		target.waveView = Utils.findRequiredViewAsType(source, R.id.waveView, "field 'waveView'", NewWaveTextView.class);

		target.tv_left_padding = Utils.findRequiredViewAsType(source, R.id.tv_left_padding, "field 'tv_left_padding'", AppCompatTextView.class);

		target.tv_right_padding = Utils.findRequiredViewAsType(source, R.id.tv_right_padding, "field 'tv_right_padding'", AppCompatTextView.class);

		target.tv_top_padding = Utils.findRequiredViewAsType(source, R.id.tv_top_padding, "field 'tv_top_padding'", AppCompatTextView.class);

		target.tv_bottom_padding = Utils.findRequiredViewAsType(source, R.id.tv_bottom_padding, "field 'tv_bottom_padding'", AppCompatTextView.class);

		target.tv_text_style = Utils.findRequiredViewAsType(source, R.id.tv_text_style, "field 'tv_text_style'", AppCompatTextView.class);

		// The DiscreteSeekBar fields are bound only here; their listeners and ranges are not set
		// by this binding.
		target.sb_text_style = Utils.findRequiredViewAsType(source, R.id.sb_text_style, "field 'sb_text_style'", DiscreteSeekBar.class);

		target.sb_top_padding = Utils.findRequiredViewAsType(source, R.id.sb_top_padding, "field 'sb_top_padding'", DiscreteSeekBar.class);

		target.sb_left_padding = Utils.findRequiredViewAsType(source, R.id.sb_left_padding, "field 'sb_left_padding'", DiscreteSeekBar.class);

		target.sb_right_padding = Utils.findRequiredViewAsType(source, R.id.sb_right_padding, "field 'sb_right_padding'", DiscreteSeekBar.class);

		target.sb_bottom_padding = Utils.findRequiredViewAsType(source, R.id.sb_bottom_padding, "field 'sb_bottom_padding'", DiscreteSeekBar.class);

		target.sb_alpha = Utils.findRequiredViewAsType(source, R.id.sb_alpha, "field 'sb_alpha'", DiscreteSeekBar.class);

		target.sb_text_size = Utils.findRequiredViewAsType(source, R.id.sb_text_size, "field 'sb_text_size'", DiscreteSeekBar.class);

		target.sb_compose_type = Utils.findRequiredViewAsType(source, R.id.sb_compose_type, "field 'sb_compose_type'", DiscreteSeekBar.class);

		target.sb_duration = Utils.findRequiredViewAsType(source, R.id.sb_duration, "field 'sb_duration'", DiscreteSeekBar.class);

		target.sb_area_top = Utils.findRequiredViewAsType(source, R.id.sb_area_top, "field 'sb_area_top'", DiscreteSeekBar.class);

		target.sb_area_bottom = Utils.findRequiredViewAsType(source, R.id.sb_area_bottom, "field 'sb_area_bottom'", DiscreteSeekBar.class);

		target.sb_max_length = Utils.findRequiredViewAsType(source, R.id.sb_max_length, "field 'sb_max_length'", DiscreteSeekBar.class);

		target.sb_max_lines = Utils.findRequiredViewAsType(source, R.id.sb_max_lines, "field 'sb_max_lines'", DiscreteSeekBar.class);

		// The three switches are bound as SwitchMaterial; no check listener is attached here.
		target.sw_touch = Utils.findRequiredViewAsType(source, R.id.sw_touch, "field 'sw_touch'", SwitchMaterial.class);

		target.sw_direction = Utils.findRequiredViewAsType(source, R.id.sw_direction, "field 'sw_direction'", SwitchMaterial.class);

		target.sw_random = Utils.findRequiredViewAsType(source, R.id.sw_random, "field 'sw_random'", SwitchMaterial.class);

		// scrollView and ll_more_settings are bound as fields so the activity can scroll and reach
		// the extra settings container, whose contents it controls.
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);

		target.ll_more_settings = Utils.findRequiredViewAsType(source, R.id.ll_more_settings, "field 'll_more_settings'", LinearLayoutCompat.class);

		// None of the six buttons is stored in a field; each view is looked up only to attach its
		// click listener.
		View view = Utils.findRequiredView(source, R.id.btn_save, "method 'saveBarrage'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.saveBarrage();
			}
		});

		// btn_reset calls clickReset, while btn_reset_2 below calls the separate clickResetCommon.
		view = Utils.findRequiredView(source, R.id.btn_reset, "method 'clickReset'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickReset();
			}
		});

		view = Utils.findRequiredView(source, R.id.btn_reset_2, "method 'clickResetCommon'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickResetCommon();
			}
		});

		// btn_show_more calls clickMore, which the activity handles on its own side, such as for
		// the ll_more_settings container bound above.
		view = Utils.findRequiredView(source, R.id.btn_show_more, "method 'clickMore'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickMore();
			}
		});

		view = Utils.findRequiredView(source, R.id.btn_change_bubble, "method 'clickBubble'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickBubble();
			}
		});

		// As with every button here, the debouncing listener ignores a second tap that arrives
		// before the first is handled, so clickColor runs once per quick double tap.
		view = Utils.findRequiredView(source, R.id.btn_change_color, "method 'clickColor'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickColor();
			}
		});


	}

	/**
	 * Nothing is released here: the activity keeps every bound view and each click listener stays
	 * attached.
	 */
	@Override
	public void unbind() {

	}
}
