package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.ui.activity.MainActivity;
import com.velrimex.barrage.view.FullScreenBottomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Sign-in against the stand-in server: MainActivity checks the login on start (LoginHelper.checkLogin). */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();
    /**
     * Codes from MsgEvent.getWhat, in arrival order; registration before each test and removal
     * after it keep one test's listener out of the next.
     */
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MsgEvent event) {
        events.add(event.getWhat());
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void passwordLoginStoresTheTokensAndVipExpiryAndAWrongPasswordIsRefused() {
        // One day ahead (86,400,000 ms), so the stored vip value can be compared exactly.
        long vip = System.currentTimeMillis() + 86_400_000L;
        standIn.server.setVipTime("demo_user", vip);
        Dialog sheet = startAndFindLoginSheet();

        // A refused password stores no token, leaves the sheet open and posts no event.
        logIn(sheet, "demo_user", "wrong_pass");
        assertEquals("", MmkvStore.getString("token", ""));
        assertTrue(sheet.isShowing());
        assertTrue(events.isEmpty());

        logIn(sheet, "demo_user", "demo_pass");
        assertNotEquals("", MmkvStore.getString("token", ""));
        assertNotEquals("", MmkvStore.getString("REFRESH_TOKEN", ""));
        assertEquals(vip, MmkvStore.getLong("vip", 0L));
        assertEquals("演示用户", MmkvStore.getString("nickname", ""));
        assertFalse(sheet.isShowing());
        // 201 is the event this test expects after a successful login.
        assertTrue(events.contains(201));
    }

    @Test
    public void aStoredRefreshTokenLogsInSilentlyAndAStaleOneOpensTheLoginSheet() {
        logIn(startAndFindLoginSheet(), "demo_user", "demo_pass");
        String refresh = MmkvStore.getString("REFRESH_TOKEN", "");
        String token = MmkvStore.getString("token", "");
        // Only the access token is removed, so the next start must use the refresh token.
        MmkvStore.remove("token");
        events.clear();

        startMain();
        assertNotEquals("", MmkvStore.getString("token", ""));
        assertNotEquals(token, MmkvStore.getString("token", ""));
        // A silent login replaces both tokens, so the old refresh token is now spent.
        assertNotEquals(refresh, MmkvStore.getString("REFRESH_TOKEN", ""));
        assertTrue(events.contains(201));
        assertEquals(null, findLoginSheet());

        // the old refresh token was spent: the server answers 2200, the tokens go, the sheet opens
        MmkvStore.remove("token");
        // Putting the spent token back makes the next start try it again.
        MmkvStore.putString("REFRESH_TOKEN", refresh);
        startMain();
        assertEquals("", MmkvStore.getString("REFRESH_TOKEN", ""));
        assertTrue(findLoginSheet().isShowing());
    }

    private static Dialog startAndFindLoginSheet() {
        startMain();
        return findLoginSheet();
    }

    /** Starts the app's main screen, which opens the login sheet when no one is logged in. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted work, including server replies delivered on the main thread,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Dialog findLoginSheet() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last FullScreenBottomDialog that is still showing wins; the method returns null
            // when none is open.
            if (dialog instanceof FullScreenBottomDialog && dialog.isShowing()) found = dialog;
        }
        return found;
    }

    public static void logIn(Dialog sheet, String account, String password) {
        ((EditText) sheet.findViewById(R.id.account_input)).setText(account);
        ((EditText) sheet.findViewById(R.id.pwd_input)).setText(password);
        ((CheckBox) sheet.findViewById(R.id.agree_check_box)).setChecked(true);
        sheet.findViewById(R.id.login_btn).performClick();
        // Idling lets the login reply arrive before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
