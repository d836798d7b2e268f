/*
 * Opens the VIP page and checks that its prices and text come from the server that StandInRule
 * starts. Each buy tap must open a pay page under that server's url, chosen by the selected plan
 * card. Opening the pay link must not set the local vip value.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private static String text(VipActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersPricesAndPayingOpensThePayLinkWhileVipStaysOff() {
        // every VIP prompt starts it with a plain intent
        VipActivity activity = Robolectric.buildActivity(VipActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VipActivity.class)).setup().get();
        // Flushes the main looper so the server's answer is bound to the views before they are
        // read.
        idle();
        assertEquals("¥30.0 / 永久", text(activity, R.id.tv_max));
        assertEquals("¥12.0 / 年", text(activity, R.id.tv_year));
        assertEquals("¥3.0 / 月", text(activity, R.id.tv_month));
        assertEquals("原价:100", text(activity, R.id.tv_original));
        assertEquals("会员可使用全部模板、气泡、壁纸和提示音。", text(activity, R.id.tv_content));

        // With no card tapped, the permanent plan is the selection, so the first buy opens
        // pages/pay-max.
        activity.findViewById(R.id.btn_buy).performClick();
        idle();
        assertEquals(standIn.server.url() + "pages/pay-max",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Tapping the month card changes the plan the next buy uses, hence pages/pay-month.
        activity.findViewById(R.id.cv_month).performClick();
        idle();
        activity.findViewById(R.id.btn_buy).performClick();
        idle();
        assertEquals(standIn.server.url() + "pages/pay-month",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // vip stays at the default 0 in MmkvStore: opening the pay link alone grants nothing.
        assertEquals(0L, MmkvStore.getLong("vip", 0L));
    }
}
