package com.velrimex.barrage.ui.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import b.b_2;
import b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SpeechConfigActivity_ViewBinding implements Unbinder {
  @UiThread
  public SpeechConfigActivity_ViewBinding(final SpeechConfigActivity target, View source) {
    View view;
    // The click listener set below is what routes bt_select taps to selectAction, matching its
    // @OnClick ID.
    view = c_2.b(source, 2131296357, "field 'bt_select' and method 'selectAction'");
    target.bt_select = c_2.a(view, 2131296357, "field 'bt_select'", MaterialButton.class);
    view.setOnClickListener(new b_2() {
      @Override
      public void b(View clicked) {
        target.selectAction();
      }
    });
    // Each ID must equal the one in the matching @BindView. onProgressChanged and onCheckedChanged
    // compare against these same IDs, so changing one means changing all three places.
    target.tv_speed = c_2.c(source, 2131296926, "field 'tv_speed'", AppCompatTextView.class);
    target.tv_intonation = c_2.c(source, 2131296891, "field 'tv_intonation'", AppCompatTextView.class);
    target.sb_speed = c_2.c(source, 2131296717, "field 'sb_speed'", DiscreteSeekBar.class);
    target.sb_intonation = c_2.c(source, 2131296709, "field 'sb_intonation'", DiscreteSeekBar.class);
    target.rg_audio = c_2.c(source, 2131296663, "field 'rg_audio'", RadioGroup.class);
    target.rg_voicer = c_2.c(source, 2131296668, "field 'rg_voicer'", RadioGroup.class);
    target.rg_content = c_2.c(source, 2131296665, "field 'rg_content'", RadioGroup.class);
    target.rb_define = c_2.c(source, 2131296648, "field 'rb_define'", RadioButton.class);
  }
}
