/*
 * Tests FeedbackBackupUtils against the StandInServer that the class rule starts. One test sends
 * feedback and reads back what the server recorded. The other stores both tokens before the main
 * screen starts, then checks that a backup call leaves both keys empty and shows the login-failure
 * toast. Each test calls the utility and then idles the main looper, so posted results and toasts
 * have run before the assertions.
 */
package app.barrage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import accessibility.LoginHelperTest;
import accessibility.MmkvStore;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Feedback and the rule backup against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackBackupUtilsTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void delaysRunInPlace() {
        // Rx work on the computation scheduler, which timing operators such as delay use by
        // default, now runs on the test thread; StandInRule.after resets every Rx handler, this
        // one included.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @Test
    public void feedbackReachesTheServerWithTheErrorsStackTrace() {
        MainActivity main = LoginHelperTest.startMain();
        // One server object lives for the whole class, so it may already hold feedback from
        // earlier tests; the new entry is expected at index before.
        int before = standIn.server.getFeedback().size();

        FeedbackBackupUtils.sendFeedbackFromActivity("下载失败", "Throwable ", new IllegalStateException("磁盘已满"), main);
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> feedback = standIn.server.getFeedback();
        assertEquals(before + 1, feedback.size());
        JSONObject sent = feedback.get(before);
        assertEquals("下载失败", sent.getString("email"));
        assertTrue(sent.getString("content").startsWith("Throwable   Exception  java.lang.IllegalStateException: 磁盘已满"));
        // The exception is built inside this method, so its stack trace holds a frame of this test
        // class.
        assertTrue(sent.getString("content").contains("at app.barrage.data.FeedbackBackupUtilsTest"));
    }

    @Test
    public void anExpiredLoginAnswer2100ClearsBothTokens() {
        // Stored before startMain, so the main screen starts with both tokens already saved.
        MmkvStore.putString("token", "expired-access-token");
        MmkvStore.putString("REFRESH_TOKEN", "expired-refresh-token");
        MainActivity main = LoginHelperTest.startMain();

        FeedbackBackupUtils.backupRules(main, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", MmkvStore.getString("token", ""));
        assertEquals("", MmkvStore.getString("REFRESH_TOKEN", ""));
        assertEquals("授权失败，请在我的页面重新登录！", ShadowToast.getTextOfLatestToast());
    }
}
