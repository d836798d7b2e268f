/*
 * Tests the icon-style config editor, opened from the config list's second entry, and the editing
 * of an existing icon-style row. pickColor and saveAs are shared steps. pickColor opens the colour
 * menu, finds an entry by its text in the newest decor child, and sets an ARGB value through the
 * picker's hex mode. saveAs names the config and requires the editor to finish. As in the bubble
 * test, setUp routes computation work to the shared clock, and tearDown closes every opened
 * screen.
 */
package com.velrimex.barrage.ui.activity;

import static com.velrimex.barrage.ui.activity.AddConfigActivityTest.bar;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.addConfig;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.click;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.clock;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.configList;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.next;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.popupView;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.row;
import static com.velrimex.barrage.ui.activity.BarrageConfigActivityTest.ruleEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.BarrageConfig;

import accessibility.BarrageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class AddIconStyleActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        BarrageConfigActivityTest.closeAll();
    }

    /**
     * Depth-first search for the first TextView whose text equals the label; it returns null when
     * none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colour menu's entry, then the picker's custom mode with a hex value. */
    static void pickColor(Activity editor, String entry, String hex) {
        click(editor.findViewById(R.id.bt_color));
        // The colour menu is the last child added to the decor view, so the entry is searched for
        // only there.
        ViewGroup decor = (ViewGroup) editor.getWindow().getDecorView();
        click(withText(decor.getChildAt(decor.getChildCount() - 1), entry));
        click(popupView(editor, R.id.tvModeSwitch));
        ((EditText) popupView(editor, R.id.etHexColor)).setText(hex);
        click(popupView(editor, R.id.tvConfirm));
    }

    static void saveAs(Activity editor, String name) {
        click(editor.findViewById(R.id.bt_save));
        ((EditText) popupView(editor, R.id.inputField)).setText(name);
        click(popupView(editor, R.id.confirmButton));
        // The editor finishes only once a name has been confirmed.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void addsAnIconStyleConfig() {
        AddIconStyleActivity editor = addConfig(configList(ruleEditor()), 1, AddIconStyleActivity.class);
        // Icon size 80 and padding 6 are stored as iconScale and iconPadding.
        bar(editor, R.id.sb_icon_size, 80);
        bar(editor, R.id.sb_icon_padding, 6);
        // Three menu entries set the text, background and icon colours; each hex string becomes
        // the matching ARGB int.
        pickColor(editor, "文字颜色", "FF112233");
        pickColor(editor, "背景颜色", "FF445566");
        pickColor(editor, "图标颜色", "FF778899");
        saveAs(editor, "图标配置");

        BarrageConfig saved = MyApp.getDatabase().barrageDao().getAllConfigs().get(0);
        assertEquals("图标配置", saved.getName());
        assertEquals(1, (int) saved.getStyleType());
        assertEquals(80, (int) saved.getIconScale());
        assertEquals(6, (int) saved.getIconPadding());
        assertEquals(0xFF112233, saved.getColor());
        assertEquals(0xFF445566, (int) saved.getBgColor());
        assertEquals(0xFF778899, (int) saved.getIconColor());
    }

    @Test
    public void resetThenSaveUpdatesTheEditedStyle() {
        // An icon-style row with text size 30 is inserted before the list opens, so it is row 0
        // both in the list and in getAllConfigs.
        BarrageConfig extra = BarrageHelper.defaultStyle1BarrageConfig();
        extra.setName("图标一");
        extra.setTextSize(30);
        MyApp.getDatabase().barrageDao().insertConfig(extra);
        BarrageConfigActivity list = configList(ruleEditor());
        // The edit icon on row 0 opens that existing row in the editor instead of a blank one.
        click(row(list.findViewById(R.id.rv_config), 0).findViewById(R.id.iv_edit));
        AddIconStyleActivity editor = next(list, AddIconStyleActivity.class);
        // Reset returns the form to its defaults, so the saved text size is 12 rather than the 30
        // stored earlier.
        click(editor.findViewById(R.id.bt_reset));
        // Saving an edited row asks for no name and finishes directly.
        click(editor.findViewById(R.id.bt_save));

        assertTrue(editor.isFinishing());
        List<BarrageConfig> saved = MyApp.getDatabase().barrageDao().getAllConfigs();
        // The count and the kept name show the existing row was updated rather than a new one
        // added.
        assertEquals(2, saved.size());
        assertEquals("图标一", saved.get(0).getName());
        assertEquals(12, saved.get(0).getTextSize());
    }
}
