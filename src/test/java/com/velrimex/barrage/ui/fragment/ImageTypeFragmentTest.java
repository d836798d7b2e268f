/*
 * Drives the wallpaper screen end to end under Robolectric. Each test opens a category tab of
 * ImageListActivity, taps a grid image and then the viewer's action button, picks an action from
 * the popup, and checks where the result lands. The helpers run in a fixed order: open,
 * openActions, tap, then await until the app has started a crop or another activity. crop then
 * runs the uCrop screen and hands its result back. Bitmaps the app passes to WallpaperManager are
 * captured in the shadow's static map, which setUp clears. open moves io work to new threads once
 * the screen is built, and tearDown puts trampoline schedulers back.
 */
package com.velrimex.barrage.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.velrimex.barrage.utils.MusicNotificationHandlerTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.GifEffect;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.service.VideoWallpaper;
import com.velrimex.barrage.ui.activity.AddAccessRuleActivity;
import com.velrimex.barrage.ui.activity.AddDefineRuleActivity;
import com.velrimex.barrage.ui.activity.ImageListActivity;
import com.velrimex.barrage.ui.activity.VipActivity;
import com.yalantis.ucrop.UCropActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import accessibility.MmkvStore;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageTypeFragmentTest.WallpaperService.class)
public class ImageTypeFragmentTest {
    /**
     * JUnit applies a class rule once around the whole class, before any test's setUp runs.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Set by open and read by the helpers that tap, crop and peek at started activities, so each
     * test must call open first.
     */
    private ImageListActivity activity;

    /**
     * The system's wallpaper service, as WallpaperManager reaches it: it keeps the bitmap set for the
     * home and lock screens. (Robolectric's own shadow can't load on SDK 35: it names an SDK 36 class.)
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Keyed by the flag the bitmap was set for, so one call with both flags stores the same
         * bitmap under two keys. It is static so tests can read it without holding the shadow
         * instance.
         */
        static final Map<Integer, Bitmap> set = new HashMap<>();

        /**
         * Left empty: the tests check only which bitmaps were set, not any size hint.
         */
        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
        }

        /**
         * Matches the four-argument setBitmap; the crop hint and the backup flag are ignored.
         */
        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // Each flag is tested on its own. FLAG_SYSTEM | FLAG_LOCK stores the bitmap under both
            // keys, while FLAG_LOCK alone leaves the home entry untouched, which the first test
            // relies on.
            for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & flag) != 0) set.put(flag, bitmap);
            }
            // Returns how many screens hold a bitmap: 0 while no flag has matched, at most 2.
            return set.size();
        }
    }

    @Before
    public void setUp() {
        // The map is static, so without this a bitmap from an earlier test would satisfy the next
        // test's lookups.
        WallpaperService.set.clear();
    }

    @After
    public void tearDown() {
        // open swaps the io scheduler for new threads; putting trampoline back keeps later tests
        // synchronous. Both handlers are reset even when a test never called open.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so clicks and posted callbacks take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the wallpaper screen on a category tab and returns that tab's fragment. */
    private ImageTypeFragment open(int tab) {
        // setup drives create, start, resume and a visible window; the popups need that window to
        // attach to its decor view.
        activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        idle();
        androidx.viewpager2.widget.ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Passing false jumps straight to the tab without scrolling, so the following idle is
        // enough to create its fragment.
        pager.setCurrentItem(tab, false);
        idle();
        // From here the download runs off the main thread (Glide refuses to block it), as on a device.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.newThread());
        // reset drops the main-thread handler, so results are posted to the real main looper,
        // which idle and await drain.
        RxAndroidPlugins.reset();
        // FragmentStateAdapter tags each fragment "f" plus its item id, which here equals the
        // position: tab 2 is found as "f2".
        return (ImageTypeFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
    }

    /** Taps an image of the grid, then the viewer's action button. */
    private void openActions(ImageTypeFragment fragment, int position) {
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, and the
        // chain then throws, so position must be on screen.
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivPoster).performClick();
        idle();
        // The viewer's button comes from the XPopup library's layout and sits in the activity's
        // decor view, not in the fragment's view.
        activity.getWindow().getDecorView().findViewById(com.lxj.xpopup.R.id.tv_save).performClick();
        idle();
    }

    /** Taps the popup text shown over the activity. */
    public static void tap(Activity activity, String text) {
        // Searching from the decor view finds popups added to the window as well as the activity's
        // own layout.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        // The matching text may sit on a view without its own listener, such as a label inside a
        // clickable row, so the loop climbs parents until one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Depth-first search, visiting the last child first. When two views share a text, the one
     * added later, such as a popup over the layout, is found first. contentEquals compares any
     * CharSequence, styled or not, by its characters.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the crop screen the app started for a result and hands its result back. */
    private void crop() {
        // Removes the request from the activity's queue, so a second crop in the same test sees
        // only the newer request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), request.intent.getComponent().getClassName());
        // The crop screen is only created. The result code and intent it holds at that point are
        // delivered to the app as the answer to the original request.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    /** Picks an action for an image of a category tab and waits until the download has been handled. */
    private void apply(int tab, int position, String action) throws InterruptedException {
        openActions(open(tab), position);
        tap(activity, action);
        // The download runs on another thread, so the test polls until the app has started either
        // the crop screen or, for actions without cropping, a plain activity. Peeking leaves the
        // intent for the caller to take.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void desktopAndLockScreenWallpapersGetTheCroppedImage() throws Exception {
        // Tab 0, image 0, with the home-screen action. After cropping, the home bitmap must match
        // the screen size in MyApp.
        apply(0, 0, "设置桌面壁纸");
        crop();
        Bitmap home = WallpaperService.set.get(WallpaperManager.FLAG_SYSTEM);
        assertEquals(MyApp.screenWidth, home.getWidth());
        assertEquals(MyApp.screenHeight, home.getHeight());

        // The fragment is looked up again instead of reopened, so the same activity and the
        // wallpapers already recorded stay in place.
        openActions((ImageTypeFragment) activity.getSupportFragmentManager().findFragmentByTag("f0"), 1);
        tap(activity, "设置锁屏壁纸");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        crop();
        // The lock screen gets the second image; the home screen keeps the first.
        assertNotSame(home, WallpaperService.set.get(WallpaperManager.FLAG_LOCK));
        assertSame(home, WallpaperService.set.get(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void globalTransparentWallpaperOpensTheDefineRuleEditorWithTheCroppedFile() throws Exception {
        apply(0, 0, "设置为全局透明壁纸");
        crop();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDefineRuleActivity.class.getName(), editor.getComponent().getClassName());
        String path = editor.getStringExtra("filePath");
        // The path must lie in the crop output folder, and the length check shows the crop
        // actually wrote bytes.
        assertTrue(path, path.contains("DCIM/barrage/crop/"));
        assertTrue(new File(path).length() > 0);
        // The default true makes a missing extra fail the test; only an explicit false passes.
        assertFalse(editor.getBooleanExtra("isVideo", true));
    }

    @Test
    public void addToRandomListKeepsTheCroppedFile() throws Exception {
        apply(0, 1, "加入随机列表");
        crop();
        // The random list is read straight from MmkvStore under this key. Exactly one entry shows
        // the cropped file was added once.
        Set<String> random = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
        assertEquals(1, random.size());
        assertTrue(random.iterator().next().contains("DCIM/barrage/crop/"));
        assertEquals("已加入随机列表", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheDownloadedImage() throws Exception {
        // Sharing has no crop step, so apply's wait ends on the plain started activity.
        apply(0, 0, "分享好友");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Accepts the share intent whether sent directly or wrapped in a chooser, unwrapping
        // EXTRA_INTENT in the second case.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must name the downloaded image of tab 0, position 0.
        assertTrue(image.toString(), image.toString().endsWith("wall-blue.png"));
    }

    @Test
    public void aVideoBecomesTheLiveWallpaperWithTheChosenSound() throws Exception {
        // Sound is switched on first so the test can see the mute choice turn it off.
        MmkvStore.putBoolean("volume", true);
        // Tab 2 holds videos. apply is not used because this path asks about sound before starting
        // any activity, so the test waits for the mute option instead.
        openActions(open(2), 0);
        tap(activity, "设置桌面壁纸");
        await(() -> find(activity.getWindow().getDecorView(), "静音") != null);
        tap(activity, "静音");
        // Choosing mute starts the system's live wallpaper chooser, preset with VideoWallpaper.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(VideoWallpaper.class.getName(), wallpaper.getClassName());
        assertFalse(MmkvStore.getBoolean("volume", true));
        // The chosen video is left in VideoWallpaper's static wallpaperPath, read here by
        // reflection.
        assertTrue(((String) ReflectionHelpers.getStaticField(VideoWallpaper.class, "wallpaperPath")).endsWith("video-waves.mp4"));
    }

    @Test
    public void aVipImageWhileUnpaidShowsThePromptAndDownloadsNothing() throws Exception {
        // Image 2 of tab 0 needs VIP and the user has not paid. The viewer shows the prompt, and
        // the missing action entry shows no download was offered.
        openActions(open(0), 2);
        assertNotNull(find(activity.getWindow().getDecorView(), "该资源需要开通VIP才可使用，您可以开通VIP保存该资源，或者尝试使用其他资源。"));
        assertNull(find(activity.getWindow().getDecorView(), "设置桌面壁纸"));
        tap(activity, "立即开通");
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGifBecomesAFingertipEffectRuleInTheAccessRuleEditor() throws Exception {
        // Tab 1 holds GIFs. This action skips cropping and hands the rule to the editor as a
        // sticky EventBus event.
        apply(1, 0, "设置为GIF指尖特效");
        assertEquals(AddAccessRuleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // removeStickyEvent both returns and clears the event, so it cannot leak into later tests.
        MsgEvent handed = EventBus.getDefault().removeStickyEvent(MsgEvent.class);
        // The what and action codes are compared as exact values, so changing either in the app
        // breaks this test.
        assertEquals(122, handed.getWhat());
        RuleConfig rule = (RuleConfig) handed.getMsg();
        assertEquals(12, rule.getAction());
        assertEquals("GIF特效", rule.getExtra());
        // The effect travels as JSON in eventExtra and is parsed back with fastjson. The file must
        // exist on disk, not just be named.
        GifEffect effect = JSON.parseObject(rule.getEventExtra(), GifEffect.class);
        assertTrue(effect.getGifPath(), effect.getGifPath().endsWith("gif-green.gif"));
        assertTrue(new File(effect.getGifPath()).exists());
    }
}

