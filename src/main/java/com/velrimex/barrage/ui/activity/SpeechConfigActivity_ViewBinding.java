/*
 * ButterKnife binding for SpeechConfigActivity: the constructor finds each bound view in the given
 * root and assigns it to the matching activity field, throwing if an id is missing or the view has
 * another type. bt_select is looked up as a plain View first so the same view can be cast into the
 * field and also given a click listener that calls selectAction. unbind is empty, so the fields
 * and the listener stay in place after it is called.
 */
package com.velrimex.barrage.ui.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import com.velrimex.barrage.R;

public class SpeechConfigActivity_ViewBinding implements Unbinder {
  @UiThread
  public SpeechConfigActivity_ViewBinding(final SpeechConfigActivity target, View source) {
    View view;
    view = Utils.findRequiredView(source, R.id.bt_select, "field 'bt_select' and method 'selectAction'");
    target.bt_select = Utils.castView(view, R.id.bt_select, "field 'bt_select'", MaterialButton.class);
    // DebouncingOnClickListener drops a click that arrives before the previous click's re-enable
    // has run on the main thread, so a quick double tap calls selectAction once and posts one
    // event.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectAction();
      }
    });
    target.tv_speed = Utils.findRequiredViewAsType(source, R.id.tv_speed, "field 'tv_speed'", AppCompatTextView.class);
    target.tv_intonation = Utils.findRequiredViewAsType(source, R.id.tv_intonation, "field 'tv_intonation'", AppCompatTextView.class);
    target.sb_speed = Utils.findRequiredViewAsType(source, R.id.sb_speed, "field 'sb_speed'", DiscreteSeekBar.class);
    target.sb_intonation = Utils.findRequiredViewAsType(source, R.id.sb_intonation, "field 'sb_intonation'", DiscreteSeekBar.class);
    target.rg_audio = Utils.findRequiredViewAsType(source, R.id.rg_audio, "field 'rg_audio'", RadioGroup.class);
    target.rg_voicer = Utils.findRequiredViewAsType(source, R.id.rg_voicer, "field 'rg_voicer'", RadioGroup.class);
    target.rg_content = Utils.findRequiredViewAsType(source, R.id.rg_content, "field 'rg_content'", RadioGroup.class);
    target.rb_define = Utils.findRequiredViewAsType(source, R.id.rb_define, "field 'rb_define'", RadioButton.class);
  }

  @Override
  public void unbind() {
  }
}
