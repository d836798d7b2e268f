/*
 * Binds each VibrateBean to an item_vibrate row that has two discrete seek bars and two image
 * buttons, and these controls edit the bean in place. The bean keeps its time in milliseconds, but
 * the time bar counts in 10 ms steps. So every path divides by 10 to set the bar and multiplies by
 * 10 to write back, and the label divides by 1000 to show seconds. Drags and taps change the same
 * bean object and rewrite the row's labels straight through the captured holder, so the list data
 * and the screen stay in step without another convert call.
 */
package com.velrimex.barrage.adapter;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.VibrateBean;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class VibrateAdapter extends BaseQuickAdapter<VibrateBean, BaseViewHolder> {

    /**
     * Every row inflates the same layout, so the adapter has a single item type.
     */
    public VibrateAdapter() {
        super(R.layout.item_vibrate);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final VibrateBean item) {
        final DiscreteSeekBar timeSeekBar = helper.getView(R.id.timeSeekBar);
        final  DiscreteSeekBar amplitudeSeekBar = helper.getView(R.id.amplitudeSeekBar);
        ImageView decreaseButton = helper.getView(R.id.decreaseButton);
        ImageView increaseButton = helper.getView(R.id.increaseButton);
        // The label shows seconds with a fraction, because the float division happens before the
        // string join: a time of 1500 prints as 1.5s.
        helper.setText(R.id.timeInfo,"震动时间："+item.getTime() / 1000f + "s");
        // The amplitude text and bar are shown only on API 26 and above. Both branches set
        // visibility explicitly because a recycled holder may still have the other state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            helper.setGone(R.id.amplitudeInfo,false);
            helper.setGone(R.id.amplitudeSeekBar,false);
        } else {
            helper.setGone(R.id.amplitudeInfo,true);
            helper.setGone(R.id.amplitudeSeekBar,true);
        }
        // Odd positions get the purple palette and darkModeText, and even positions get black and
        // grey, so rows alternate. Each branch sets every colour so that a recycled row never
        // keeps the previous scheme. A position of -1 gives -1 from the modulo, so it takes the
        // even branch.
        if(helper.getAdapterPosition() %2 == 1){
            helper.setTextColorRes(R.id.timeInfo,R.color.darkModeText);
            helper.setTextColorRes(R.id.amplitudeInfo,R.color.darkModeText);
            timeSeekBar.setScrubberColor(0xFF9946FA);
            timeSeekBar.setTrackColor(0xFFD3B5F6);
            amplitudeSeekBar.setScrubberColor(0xFF9946FA);
            amplitudeSeekBar.setTrackColor(0xFFD3B5F6);
            decreaseButton.setColorFilter(0xFF9946FA);
            increaseButton.setColorFilter(0xFF9946FA);
        } else {
            helper.setTextColor(R.id.timeInfo, Color.BLACK);
            helper.setTextColor(R.id.amplitudeInfo,Color.BLACK);
            timeSeekBar.setScrubberColor(0xFF333333);
            timeSeekBar.setTrackColor(0xFFAAAAAA);
            amplitudeSeekBar.setScrubberColor(0xFF333333);
            amplitudeSeekBar.setTrackColor(0xFFAAAAAA);
            decreaseButton.setColorFilter(Color.BLACK);
            increaseButton.setColorFilter(Color.BLACK);
        }

        // 256 is shown as the system strength and 0 as no vibration, and any other value prints as
        // a number. The drag listener repeats this three-way choice, so the two must be changed
        // together.
        if(item.getAmplitudes() == 256){
            helper.setText(R.id.amplitudeInfo,"震动强度：系统强度");
        } else if(item.getAmplitudes() == 0) {
            helper.setText(R.id.amplitudeInfo,"震动强度：不震动");
        } else {
            helper.setText(R.id.amplitudeInfo,"震动强度："+item.getAmplitudes());
        }

        // The amplitude bar takes the stored value unscaled, while the time bar takes milliseconds
        // divided by 10. For example, 1500 ms sets progress 150, and the int cast drops any
        // remainder, so 1505 also gives 150.
        amplitudeSeekBar.setProgress(item.getAmplitudes());
        timeSeekBar.setProgress((int) (item.getTime()/10));
        // A new listener is set on each bind, so a recycled bar writes only to the bean that is
        // bound to it now.
        timeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only user drags write back. Progress set from code, as in convert or the
                // buttons, reports fromUser as false and is ignored here, so it cannot write over
                // the bean a second time.
                if (fromUser) {
                    // Progress 150 becomes 1500 ms, which reverses the division by 10 used when
                    // binding.
                    item.setTime(value * 10);
                    helper.setText(R.id.timeInfo,"震动时间："+item.getTime() / 1000f + "s");
                }
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        amplitudeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    // The dragged value is stored as it is, so the bar's own range decides which
                    // values, including 0 and 256, the bean can hold.
                    item.setAmplitudes(value);
                    if(item.getAmplitudes() == 256){
                        helper.setText(R.id.amplitudeInfo,"震动强度：系统强度");
                    } else if(item.getAmplitudes() == 0){
                        helper.setText(R.id.amplitudeInfo,"震动强度：不震动");
                    } else {
                        helper.setText(R.id.amplitudeInfo,"震动强度："+item.getAmplitudes());
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // Each lambda captures the bean, bar and holder from this bind, so a tap edits the row
        // that was bound when the listener was set.
        increaseButton.setOnClickListener(view -> increaseVibrateTime(item,timeSeekBar,helper,view));
        decreaseButton.setOnClickListener(view -> decreaseVibrateTime(item,timeSeekBar,helper,view));
    }

    /**
     * Adds one 10 ms step, then sets the bar and the label from the new value. Because setProgress
     * here is not from the user, the time listener does not write to the bean again.
     */
    private static void increaseVibrateTime(VibrateBean item,DiscreteSeekBar timeSeekBar,final BaseViewHolder helper,View view)   {
        item.setTime(item.getTime() + 10);
        timeSeekBar.setProgress((int) (item.getTime()/10));
        helper.setText(R.id.timeInfo,"震动时间："+item.getTime() / 1000f + "s");
    }

    /**
     * Subtracts one 10 ms step but stops at 0, so a tap at 5 ms gives 0 rather than -5. The bar
     * and label are then synced the same way as when increasing.
     */
    private static void decreaseVibrateTime(VibrateBean item,DiscreteSeekBar timeSeekBar,final BaseViewHolder helper,View view)   {
        item.setTime(Math.max(0, item.getTime() - 10));
        timeSeekBar.setProgress((int) (item.getTime()/10));
        helper.setText(R.id.timeInfo,"震动时间："+item.getTime() / 1000f + "s");
    }

}
