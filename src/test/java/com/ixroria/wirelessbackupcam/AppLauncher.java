/*
 * Launches the app's entry screen, found through the manifest, and watches its ImageView and its
 * snapshot folder while pumping the main looper.
 */
package com.ixroria.wirelessbackupcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start, not a test: does Android's part under Robolectric and no more. It sets IPADDR to the
 * address given, launches the manifest's launcher activity, runs its main looper for the seconds
 * given and prints once a second what the screen shows. Run it with
 *   mvn test -Dtest=AppLauncher -Dip=127.0.0.1 -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        String ip = System.getProperty("ip", "127.0.0.1");
        // Integer.getInteger reads the system property and gives 30 when it is absent or not a
        // number.
        int seconds = Integer.getInteger("seconds", 30);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0).edit()
                .putString(RearCamMSG.REARCAM_STATIC_IP, ip).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity's lifecycle up to resumed, which calls onCreate and so starts
        // its threads.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launch).setup();
        ImageView picture = (ImageView) controller.get().findViewById(R.id.cameraImageView);
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        System.out.println("started " + start.getSimpleName() + " with the camera at " + ip + ", snapshots in " + pictures);
        Drawable shown = null;
        int frames = 0;
        long now = System.currentTimeMillis();
        long end = now + seconds * 1000L;
        for (long print = now + 1000; now < end; now = System.currentTimeMillis()) {
            // Worker threads only post messages; idle runs them on the main looper, and that is
            // where frames reach the view.
            shadowOf(Looper.getMainLooper()).idle();
            // Compared by identity: each bitmap set on the view gives it a new drawable, so each
            // change counts as one frame.
            if (picture.getDrawable() != shown) {
                shown = picture.getDrawable();
                frames++;
            }
            if (now >= print) {
                // Advancing by 1000 instead of from now keeps the reports on whole seconds after
                // the start, even when a pass runs late.
                print += 1000;
                // listFiles gives null when the folder does not exist; that case is counted as 0.
                File[] snapshots = pictures.listFiles();
                System.out.println("frames shown: " + frames + ", picture: "
                        + (shown == null ? "none" : shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight())
                        + ", snapshot files: " + (snapshots == null ? 0 : snapshots.length));
            }
            Thread.sleep(10);
        }
        // Destroying the activity runs onDestroy, which tells its threads to stop.
        controller.pause().stop().destroy();
    }
}
