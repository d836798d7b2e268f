/*
 * Finds the launcher activity that the manifest declares and grants the settings a user would
 * grant. It then brings that activity through its lifecycle until it is visible, draws its decor
 * view into a bitmap and saves the bitmap as a PNG. Along the way it prints the server address,
 * the application class and the output path. The class rule sets the server property before
 * Robolectric creates the application, so the app started here uses StandInServer.
 */
package com.velrimex.barrage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (mvn -Pstart test): starts the stand-in server, lets Robolectric start the app as
 * Android does (MyApp, then the launcher activity from the manifest) and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + standIn.server.url());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving ACTION_MAIN with the launcher category, limited to the app's own package,
        // gives the activity the home screen would start; an empty result makes get(0) throw.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            // Loaded by name, so this class compiles whether or not that activity exists; when the
            // activity is absent, the test prints a note and passes instead of failing.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("launcher " + name + " is not built yet");
            return;
        }
        // Granted before the activity is built, so its creation already sees overlays,
        // notification access and storage allowed.
        grantWhatAUserGrants();
        // visible attaches the window so the decor view is measured and laid out; without that its
        // width and height would be 0 and createBitmap would throw.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher activity: " + name + "; screenshot: " + png.getAbsolutePath()
                + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** A user grants these in the system settings before the rules can work: the overlay, notification access, storage. */
    private static void grantWhatAUserGrants() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // This secure setting holds the flattened component names of enabled notification
        // listeners; NotifyService is entered as package name plus class name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app.getPackageName(), "com.velrimex.barrage.utils.NotifyService").flattenToString());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
