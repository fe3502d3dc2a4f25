/*
 * Checks MenuActivity from outside through Robolectric: which options finish it or start other
 * screens, how it forwards a setup result to the camera view, the kill broadcast, and its
 * behaviour across a screen turn. JUnit creates a new instance of the class for each test method,
 * so each test gets a fresh menu.
 */
package com.ixroria.wirelessbackupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
    private final MenuActivity menu = controller.get();

    private void click(int id) {
        // performClick runs the view's click listener synchronously, so its effects can be checked
        // at once.
        menu.findViewById(id).performClick();
    }

    @Test
    public void cameraAndCloseFinishTheMenu() {
        click(R.id.cameraOption);
        assertTrue(menu.isFinishing());
        // The first menu is already finishing, so a fresh one is built to test the close row.
        MenuActivity other = Robolectric.buildActivity(MenuActivity.class).setup().get();
        other.findViewById(R.id.closeMenuLinearLayout).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingsOpensSettingsActivity() {
        click(R.id.settingsOption);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void passwordSetupResultGoesBackToTheCameraView() {
        click(R.id.connectionOption);
        ShadowActivity.IntentForResult setup = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(1, setup.requestCode);
        assertEquals(2, setup.intent.getIntExtra("type", 0));

        // No data: a cancel, the menu stays; a CHANNEL result leaves it open too.
        shadowOf(menu).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        shadowOf(menu).receiveResult(setup.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", "CHANNEL").putExtra("CHANNEL", "6"));
        assertFalse(menu.isFinishing());

        // Only a PASSWORD result ends the menu; it passes the extras on with result code 1, the
        // code that MainActivity's onActivityResult checks.
        shadowOf(menu).receiveResult(setup.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "PASSWORD")
                .putExtra("SSID", "IxroRia-Cam").putExtra("PASSWORD", "secret12").putExtra("ENTYPE", 3));
        assertTrue(menu.isFinishing());
        assertEquals(1, shadowOf(menu).getResultCode());
        Intent result = shadowOf(menu).getResultIntent();
        assertEquals("PASSWORD", result.getStringExtra("RESULT"));
        assertEquals("IxroRia-Cam", result.getStringExtra("SSID"));
        assertEquals("secret12", result.getStringExtra("PASSWORD"));
        assertEquals(3, result.getIntExtra("ENTYPE", 0));
    }

    @Test
    public void missingEntypeDefaultsToOne() {
        click(R.id.connectionOption);
        // The result has no ENTYPE extra, and the forwarded one must be 1, the same default that
        // MainActivity uses.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", "PASSWORD").putExtra("SSID", "IxroRia-Cam").putExtra("PASSWORD", "secret12"));
        assertEquals(1, shadowOf(menu).getResultIntent().getIntExtra("ENTYPE", 0));
    }

    @Test
    public void killActivitiesBroadcastClosesTheMenu() {
        menu.sendBroadcast(new Intent(MenuActivity.KILL_ACTIVITIES));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void turnOfTheScreenKeepsTheOptionsWorking() {
        Configuration portrait = new Configuration(menu.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Simulates turning the device; the check after it makes sure the turn itself started no
        // other screen.
        controller.configurationChange(portrait);
        assertNull(shadowOf(menu).getNextStartedActivity());
        click(R.id.settingsOption);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        click(R.id.cameraOption);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void turnOfTheScreenStaysLandscapeOnAnInCarUnit() {
        // Sets Build.MODEL to a name that Utilites.isOverDryve accepts, so the menu is expected to
        // request landscape even after a portrait change.
        ShadowBuild.setModel("OD7");
        Configuration portrait = new Configuration(menu.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.getRequestedOrientation());
    }
}
