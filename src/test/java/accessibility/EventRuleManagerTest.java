/*
 * Saves event rules (rule type 2) whose wallpaper config carries the rule's name, starts
 * NotifyService, and sends system broadcasts. It then reads MyService start intents back to see
 * which rules fired. broadcast waits for the receiver's task on the cached pool, and fired drains
 * the started-service queue, so each assertion sees only what the latest broadcasts caused. setUp
 * resets shared singletons and clears the rule table so that rules from one test never fire in
 * another.
 */
package accessibility;

import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.await;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.rule;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.save;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.startedService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ThreadUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.utils.MusicNotificationHandlerTest;
import com.velrimex.barrage.utils.NotifyService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * System-event rules: NotifyService loads them, registers the receiver when asked, and each
 * broadcast runs the matching rules. Every rule here shows a wallpaper whose path names the rule,
 * so the MyService starts tell which rules fired.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRuleManagerTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        MusicNotificationHandlerTest.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        MyApp.getDatabase().ruleDao().deleteRules(MyApp.getDatabase().ruleDao().getAllRules());
    }

    @Test
    public void eachSystemEventFiresItsRuleOnce() throws Exception {
        // Portrait and landscape share one action and differ only in eventExtra: null or "2".
        eventRule("power", Intent.ACTION_POWER_CONNECTED, null);
        eventRule("battery", Intent.ACTION_BATTERY_CHANGED, "{\"value\":50,\"charge\":false}");
        eventRule("on", Intent.ACTION_SCREEN_ON, null);
        eventRule("off", Intent.ACTION_SCREEN_OFF, null);
        eventRule("present", Intent.ACTION_USER_PRESENT, null);
        eventRule("portrait", Intent.ACTION_CONFIGURATION_CHANGED, null);
        eventRule("landscape", Intent.ACTION_CONFIGURATION_CHANGED, "2");
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        // Starting the service with startedService's intent is what gets the receiver registered.
        // No broadcast before this line would reach a rule.
        service.onStartCommand(startedService(NotifyService.class), 0, 1);

        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        broadcast(battery(50));
        // The second battery(50) and the drop to 49 must not fire again, so "battery" appears only
        // once.
        broadcast(battery(50));
        broadcast(battery(49));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Portrait does not appear because no configuration-change broadcast has been sent yet.
        assertEquals(Arrays.asList("power", "battery", "on", "off", "present"), fired());

        // Switches the emulated screen to landscape before the configuration broadcast, so only
        // the landscape rule matches.
        RuntimeEnvironment.setQualifiers("+land");
        ThreadPoolExecutor io = (ThreadPoolExecutor) ThreadUtils.getIoPool();
        long done = io.getCompletedTaskCount();
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The configuration path also finishes work on the io pool, so the test waits for two more
        // completed tasks there before reading the starts.
        await(() -> io.getCompletedTaskCount() >= done + 2);
        assertEquals(Arrays.asList("landscape"), fired());
    }

    @Test
    public void pluggingInLetsABatteryRuleFireAgainAtTheSameLevel() throws Exception {
        eventRule("battery", Intent.ACTION_BATTERY_CHANGED, "{\"value\":30,\"charge\":false}");
        eventRule("power", Intent.ACTION_POWER_DISCONNECTED, null);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        service.onStartCommand(startedService(NotifyService.class), 0, 1);

        broadcast(battery(30));
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        broadcast(battery(30));
        // The second battery(30) fires after the power event, though the level did not change; in
        // the first test, a repeat at the same level fired nothing.
        assertEquals(Arrays.asList("battery", "power", "battery"), fired());
    }

    private static void eventRule(String name, String action, String eventExtra) {
        RuleConfig wallpaper = new RuleConfig();
        wallpaper.setEventClass(name);
        // The wallpaper config is serialised into the rule, and its eventClass holds the name that
        // fired() reads back.
        RuleConfig rule = rule(14, JSON.toJSONString(wallpaper));
        rule.setRuleType(2);
        rule.setEventClass(action);
        rule.setEventExtra(eventExtra);
        save(rule);
    }

    private static Intent battery(int level) {
        // With scale 100, level is a percentage; the discharging status matches rules whose charge
        // is false.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** Sends the broadcast and waits for the receiver's background task. */
    private void broadcast(Intent intent) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadUtils.getCachedPool();
        long done = pool.getCompletedTaskCount();
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver, which hands its work to the cached pool; the
        // wait then needs at least one more completed task there.
        ShadowLooper.idleMainLooper();
        await(() -> pool.getCompletedTaskCount() > done);
    }

    /** The rules that have asked MyService for their wallpaper since the last call. */
    private List<String> fired() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the next call starts empty.
        // Intents without a config extra are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra("config")) {
                names.add(JSON.parseObject(intent.getStringExtra("config"), RuleConfig.class).getEventClass());
            }
        }
        return names;
    }
}
