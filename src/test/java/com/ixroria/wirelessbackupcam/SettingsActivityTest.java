/*
 * Saves an address through SettingsActivity, then shows that a MainActivity built afterwards gets
 * frames from a CameraStandIn listening at that address.
 */
package com.ixroria.wirelessbackupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import com.rearcam.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void theSavedAddressIsTheOneTheCameraViewTalksTo() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText address = (EditText) settings.findViewById(R.id.ipAddressEditText);
        // With nothing stored, the field shows MainActivity's default address.
        assertEquals(MainActivity.DEFAULT_IP, address.getText().toString());
        address.setText("127.0.0.1");
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(settings.isFinishing());

        CameraStandIn camera = new CameraStandIn("127.0.0.1");
        camera.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ImageView picture = (ImageView) main.get().findViewById(R.id.cameraImageView);
            // A shown frame proves that the threads talked to the saved address.
            assertTrue(Looping.until(() -> picture.getDrawable() != null, 10000));
        } finally {
            // Torn down in finally so that the activity's threads and the CameraStandIn stop even
            // when the wait fails.
            main.pause().stop().destroy();
            camera.close();
        }
    }
}
