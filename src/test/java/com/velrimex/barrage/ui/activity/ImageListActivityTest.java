/*
 * Covers ImageListActivity. Its category tabs are backed by ImageTypeFragment pages whose grids
 * load more items when scrolled. The tests also check that its close button removes a wallpaper
 * overlay shown by MyService, and that transparent videos raise the membership prompt for a user
 * without membership. fromMould is the shared way into the app's screens: it starts MainActivity,
 * switches to the Mould tab, clicks a header button and returns the intent that click started,
 * then destroys MainActivity. png and overlays are used by other test classes for image files and
 * for the views added through the WindowManager.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.adapter.ImageTypeAdapter;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.utils.MyService;
import com.velrimex.barrage.view.wallpaper.MyImageView;
import com.velrimex.barrage.ui.fragment.ImageTypeFragment;
import com.velrimex.barrage.ui.fragment.ImageTypeFragmentTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import accessibility.MmkvStore;
import accessibility.WallpaperWindow;

@RunWith(RobolectricTestRunner.class)
public class ImageListActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, opens the Mould tab and taps one of its header shortcuts; returns what it started. */
    public static Intent fromMould(int button) {
        // Storage write access is granted before MainActivity starts, so any check it makes at
        // start already sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_templet);
        idle();
        main.findViewById(button).performClick();
        idle();
        // Only recorded on MainActivity's shadow; nothing is built here. Callers build the
        // activity they expect from this intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        // The app's screens listen on the app-wide EventBus: close them for the tests that follow.
        controller.pause().stop().destroy();
        return started;
    }

    /** The category fragment the pager shows at a position. */
    static ImageTypeFragment page(ImageListActivity activity, int position) {
        // Relies on the "f" + id tag that ViewPager2's FragmentStateAdapter gives its fragments,
        // with item ids equal to positions. The result is null until the pager has created that
        // page.
        return (ImageTypeFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    static RecyclerView grid(Fragment fragment) {
        // getView is null until the fragment's view exists, so this is only called after the
        // activity is set up and idled.
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void categoriesBecomeTabsAndACategoryPagesOn() {
        // A non-empty token is stored before the app starts, so the whole flow runs with it
        // present.
        MmkvStore.putString("token", "signed-in");
        Intent intent = fromMould(R.id.layout_btn2);
        assertEquals(ImageListActivity.class.getName(), intent.getComponent().getClassName());
        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
        idle();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Three categories come back from the server and become three tabs. Each tab has a custom
        // TextView label, the first one "壁纸".
        assertEquals(3, tabs.getTabCount());
        assertEquals("壁纸", ((android.widget.TextView) tabs.getTabAt(0).getCustomView()).getText());
        ImageTypeFragment first = page(activity, 0);
        RecyclerView grid = grid(first);
        // The first page loads 10 items. Scrolling to the last item triggers the next request, and
        // with 12 images on the server the next page adds 2, giving 12.
        assertEquals(10, ((ImageTypeAdapter) grid.getAdapter()).getData().size());
        // Scrolled to its end, the grid asks for the next page: the server holds 12 static images.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        idle();
        assertEquals(12, ((ImageTypeAdapter) grid.getAdapter()).getData().size());
    }

    /** A PNG of one colour in the app's files, standing for a picked or downloaded image. */
    public static File png(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A 90 by 160 ARGB bitmap filled with one colour. PNG is lossless, so the quality argument
        // of 100 does not affect it.
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void closeRemovesTheWallpaperOverlay() throws Exception {
        // WallpaperWindow keeps a static instance. Clearing it means the overlay checked below is
        // the one this test's service creates.
        ReflectionHelpers.setStaticField(WallpaperWindow.class, "instance", null);
        RuleConfig rule = new RuleConfig();
        rule.setAction(14);
        // The rule carries the image's absolute path in eventClass. The service receives the whole
        // rule as JSON under the extra "config".
        rule.setEventClass(png("wall.png", Color.BLUE).getAbsolutePath());
        // A wallpaper rule shows its image through MyService, as the rule engine starts it.
        Robolectric.buildService(MyService.class, new Intent().putExtra("config", JSON.toJSONString(rule)))
                .create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The MyImageView overlay must be present before the close button is tried, otherwise the
        // assertion after the click would prove nothing.
        assertTrue(overlays(windowManager).stream().anyMatch(v -> v instanceof MyImageView));

        // Built without an intent, unlike the first test, so close is exercised with no category
        // data passed in.
        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.layout_close).performClick();
        idle();
        // Close removes the overlay but leaves the activity open.
        assertFalse(overlays(windowManager).stream().anyMatch(v -> v instanceof MyImageView));
        assertFalse(activity.isFinishing());
    }

    static List<View> overlays(WindowManager windowManager) {
        // ShadowWindowManagerImpl keeps the views added through addView and not yet removed, in
        // the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void transparentImagesAndVideosWhileUnpaidShowTheMembershipPrompt() {
        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.layout_video).performClick();
        idle();
        // The prompt's text is searched for in the decor view, because the dialog is drawn over
        // the activity's own window.
        assertTrue(ImageTypeFragmentTest.find(activity.getWindow().getDecorView(),
                "透明视频壁纸需要开通会员才可以使用，开通会员还有其他更多特权，点击确定查看会员详情！") != null);
        ImageTypeFragmentTest.tap(activity, "确定");
        // Confirming the prompt starts VipActivity.
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The test also requires that no sticky MsgEvent is left on the default EventBus after the
        // prompt is confirmed.
        assertTrue(EventBus.getDefault().getStickyEvent(MsgEvent.class) == null);
    }
}
