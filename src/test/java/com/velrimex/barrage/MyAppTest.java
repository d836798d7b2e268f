/*
 * Checks that starting the application seeds exactly one barrage config and one active rule. It
 * also checks that calling onCreate again on the same application adds no rows, so the seeding
 * depends on what the tables already hold.
 */
package com.velrimex.barrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrimex.barrage.bean.RuleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void firstStartSeedsTheDefaultsOnceAndASecondStartAddsNone() {
        // Robolectric has started the app: MyApp.onCreate opened the "barrage" database on empty tables.
        assertEquals(1, MyApp.getDatabase().barrageDao().countConfigs());
        assertEquals("默认配置", MyApp.getDatabase().barrageDao().getAllConfigs().get(0).getName());
        RuleConfig rule = MyApp.getDatabase().ruleDao().getAllRules().get(0);
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());
        assertEquals(1, rule.getAction());
        assertTrue(rule.isActive());

        // A second onCreate on the already started application; both counts must stay at 1.
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals(1, MyApp.getDatabase().barrageDao().countConfigs());
        assertEquals(1, MyApp.getDatabase().ruleDao().countRules());
    }
}
