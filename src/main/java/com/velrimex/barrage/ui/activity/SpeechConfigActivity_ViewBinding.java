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

public class SpeechConfigActivity_ViewBinding implements Unbinder {
  @UiThread
  public SpeechConfigActivity_ViewBinding(final SpeechConfigActivity target, View source) {
    View view;
    // The click listener set below is what routes bt_select taps to selectAction, matching its
    // @OnClick ID.
    view = Utils.findRequiredView(source, 2131296357, "field 'bt_select' and method 'selectAction'");
    target.bt_select = Utils.castView(view, 2131296357, "field 'bt_select'", MaterialButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectAction();
      }
    });
    // Each ID must equal the one in the matching @BindView. onProgressChanged and onCheckedChanged
    // compare against these same IDs, so changing one means changing all three places.
    target.tv_speed = Utils.findRequiredViewAsType(source, 2131296926, "field 'tv_speed'", AppCompatTextView.class);
    target.tv_intonation = Utils.findRequiredViewAsType(source, 2131296891, "field 'tv_intonation'", AppCompatTextView.class);
    target.sb_speed = Utils.findRequiredViewAsType(source, 2131296717, "field 'sb_speed'", DiscreteSeekBar.class);
    target.sb_intonation = Utils.findRequiredViewAsType(source, 2131296709, "field 'sb_intonation'", DiscreteSeekBar.class);
    target.rg_audio = Utils.findRequiredViewAsType(source, 2131296663, "field 'rg_audio'", RadioGroup.class);
    target.rg_voicer = Utils.findRequiredViewAsType(source, 2131296668, "field 'rg_voicer'", RadioGroup.class);
    target.rg_content = Utils.findRequiredViewAsType(source, 2131296665, "field 'rg_content'", RadioGroup.class);
    target.rb_define = Utils.findRequiredViewAsType(source, 2131296648, "field 'rb_define'", RadioButton.class);
  }

  @Override
  public void unbind() {
  }
}
