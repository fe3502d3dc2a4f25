/*
 * Robolectric tests for WBCService's behaviour on a paired phone. With no camera SSID saved the
 * service stops itself. When paired and docked in a car, it waits for Wi-Fi scans; once the saved
 * SSID appears it opens MainActivity and finishes MenuActivity, and after undocking scans are
 * ignored. On model OD7c with location off it shows a window overlay prompt. Before every test the
 * shadow Wi-Fi reports an active, connected network named as the camera.
 */
package com.ixroria.wirelessbackupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WBCServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void connectToTheCamerasWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("IxroRia-Cam");
        // The connection info and the active network are both set, so the phone counts as already
        // joined to the camera's SSID.
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The Build model picks the device path: OD7c gets the location prompt, OD7 does not. The
     * saved SSID must be committed before create() so the service sees a pairing.
     */
    private WBCService startPaired(String model) {
        ShadowBuild.setModel(model);
        app.getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0).edit()
                .putString(RearCamMSG.REARCAM_SETUP_SSID, "IxroRia-Cam").commit();
        return Robolectric.buildService(WBCService.class).create().startCommand(0, 1).get();
    }

    private void scanFinds(String... ssids) {
        ScanResult[] results = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = ssids[i];
        }
        // No SCAN_RESULTS_AVAILABLE_ACTION is sent here. The results only take effect through
        // whatever the service has scheduled within the 2000 ms the looper is advanced.
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private void dock(int state) {
        // Advancing 4000 ms lets any delayed work started by the dock event run before the test
        // goes on.
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
    }

    @Test
    public void stopsItselfWithNothingPaired() {
        // Only create() is called and no SSID is saved, so the service has no pairing to act on.
        WBCService service = Robolectric.buildService(WBCService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void opensTheCameraViewWhenDockedInRangeOfThePairedCamera() {
        // The menu is built first so the test can check that launching the camera view finishes
        // it.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        WBCService service = startPaired("OD7");
        assertFalse(shadowOf(service).isStoppedBySelf());
        dock(Intent.EXTRA_DOCK_STATE_CAR);

        // An unrelated network and an empty SSID must not count as the camera.
        scanFinds("HomeNet", "");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(menu.isFinishing());

        // The camera SSID is listed twice, yet the check below the later broadcast proves only one
        // activity was started.
        scanFinds("HomeNet", "IxroRia-Cam", "IxroRia-Cam");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Exactly these two flags are expected, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(menu.isFinishing());
        // opened once, and a later scan broadcast opens nothing more
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void undockingStopsListeningForScans() {
        startPaired("OD7");
        dock(Intent.EXTRA_DOCK_STATE_CAR);
        // Docking twice before one undock checks that a repeated dock event leaves nothing still
        // listening.
        dock(Intent.EXTRA_DOCK_STATE_CAR);
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        scanFinds("IxroRia-Cam");
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Each view added to the service's WindowManager is one prompt on screen, so the list size
     * counts open prompts.
     */
    private static List<View> overlays(WBCService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void locationPromptOnOD7cWhileLocationIsOff() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WBCService service = startPaired("OD7c");
        assertEquals(1, overlays(service).size());

        // The settings button opens the location settings and also removes the overlay.
        overlays(service).get(0).findViewById(R.id.location_dialog_settings_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, overlays(service).size());

        // A provider change while location is still off brings the prompt back.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays(service).size());
        overlays(service).get(0).findViewById(R.id.location_dialog_cancel_button).performClick();
        assertEquals(0, overlays(service).size());

        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Whether or not the change after cancel showed the prompt again, turning GPS on must
        // leave no overlay.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlays(service).size());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // GPS is off again, so a prompt may be showing; onDestroy must remove it.
        service.onDestroy();
        assertEquals(0, overlays(service).size());
    }
}
