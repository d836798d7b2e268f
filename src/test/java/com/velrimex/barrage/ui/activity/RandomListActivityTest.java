/*
 * Exercises the random-wallpaper list: it is reached from ImageListActivity's random entry, filled
 * through the platform file picker and the uCrop screen, and emptied through selection and the
 * delete button. The activity field is set by open and every other helper reads it, so open must
 * run first in each test. Added paths are kept in MmkvStore under KEY_IMAGE_RANDOM, and the tests
 * check that this set and the adapter's data stay in step.
 */
package com.velrimex.barrage.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.adapter.RandomImageAdapter;
import com.yalantis.ucrop.UCropActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import accessibility.MmkvStore;

@RunWith(RobolectricTestRunner.class)
public class RandomListActivityTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    /**
     * Set by open and null until then; pick, crop, list and tapItem all depend on it.
     */
    private RandomListActivity activity;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The random list as the wallpaper screen's "随机壁纸" opens it. */
    private RandomListActivity open() {
        // Granted up front so the image screen does not stop to ask for storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        idle();
        images.findViewById(R.id.layout_random).performClick();
        idle();
        // The list is built from the intent ImageListActivity really started, so it gets the same
        // extras as in the app.
        Intent intent = shadowOf(images).getNextStartedActivity();
        activity = Robolectric.buildActivity(RandomListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the picker the app opened with one file, as the platform picker returns it. */
    private void pick(File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Asserts that the app asked for GET_CONTENT before the file is handed back as a file Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void crop() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), request.intent.getComponent().getClassName());
        // The crop screen is only created, never resumed; its result code and data are relayed to
        // the list as the answer to its request.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    private RandomImageAdapter list() {
        // The cast fails if the grid uses another adapter.
        return (RandomImageAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    private void tapItem(int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Fails with a NullPointerException if the position has no bound view holder.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Adds a cropped image and a video through the pickers. */
    private void addImageAndVideo() throws Exception {
        activity.findViewById(R.id.bt_image).performClick();
        pick(ImageListActivityTest.png("picked.png", Color.RED));
        crop();
        // A few bytes under an .mp4 name in the app's files folder are enough for the video picker
        // path.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        activity.findViewById(R.id.bt_video).performClick();
        pick(video);
    }

    @Test
    public void addAnImageAndAVideoThenRemoveTheSelected() throws Exception {
        open();
        addImageAndVideo();
        Set<String> stored = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
        assertEquals(2, stored.size());
        // The cropped image is stored under DCIM/barrage/crop/, not at the picked file's own path.
        assertTrue(stored.toString(), stored.stream().anyMatch(p -> p.contains("DCIM/barrage/crop/")));
        assertTrue(stored.toString(), stored.stream().anyMatch(p -> p.endsWith("clip.mp4")));
        assertEquals(2, list().getData().size());

        MaterialButton delete = activity.findViewById(R.id.bt_delete);
        tapItem(0);
        // Tapping an item selects it for removal, which enables the button and puts the count in
        // its label.
        assertTrue(delete.isEnabled());
        assertEquals("移除 1 张壁纸", delete.getText().toString());
        // Read before deleting, to check that exactly this path leaves the stored set.
        String removed = list().getItem(0).getPath();
        delete.performClick();
        idle();

        stored = MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>());
        assertEquals(1, stored.size());
        assertFalse(stored.contains(removed));
        assertEquals(1, list().getData().size());
        // With nothing selected the button turns off and shows its hint text again.
        assertFalse(delete.isEnabled());
        assertEquals("点击图片可移除", delete.getText().toString());
    }

    @Test
    public void removingEveryWallpaperEmptiesTheList() throws Exception {
        open();
        addImageAndVideo();
        tapItem(0);
        // Both items are selected, so one press removes them together.
        tapItem(1);
        activity.findViewById(R.id.bt_delete).performClick();
        idle();

        // After removing every path, both the stored set and the adapter end empty and the button
        // is off.
        assertTrue(MmkvStore.getStringSet("KEY_IMAGE_RANDOM", new HashSet<>()).isEmpty());
        assertTrue(list().getData().isEmpty());
        assertFalse(activity.findViewById(R.id.bt_delete).isEnabled());
    }
}
