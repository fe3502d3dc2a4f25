/*
 * Walks the setup chain by hand under Robolectric, from camera view to menu to device list: each
 * screen is built from the intent the previous one started, and each result is fed back with
 * receiveResult. It checks that a chosen network's password reaches the camera and is stored after
 * a reply, that a channel is sent as a UDP packet and passed back to the menu, and that a wrong
 * reply stores nothing. @Before points the app at the loopback address and empties the scan list.
 */
package com.ixroria.wirelessbackupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.rearcam.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0);
    private final WifiManager wifi =
            (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    private ActivityController<MainActivity> main;
    private CameraStandIn camera;

    @Before
    public void pointAtThisMachine() {
        settings.edit().putString(RearCamMSG.REARCAM_STATIC_IP, "127.0.0.1").commit();
        // An empty scan list keeps DeviceListActivity's list empty unless a test sets networks.
        shadowOf(wifi).setScanResults(Collections.emptyList());
    }

    @After
    public void stop() throws Exception {
        if (main != null)
            main.pause().stop().destroy();
        if (camera != null)
            camera.close();
    }

    /**
     * Only the SSID is set, and that is all DeviceListActivity reads.
     */
    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /** Opens the menu from the camera view, and setup from the menu. */
    private ShadowActivity.IntentForResult openSetup(Activity menu) {
        menu.findViewById(R.id.connectionOption).performClick();
        return shadowOf(menu).getNextStartedActivityForResult();
    }

    private ShadowActivity.IntentForResult openMenu() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.menuButton).performClick();
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    @Test
    public void passwordReachesTheCameraAndIsStoredOnItsAnswer() throws Exception {
        camera = new CameraStandIn("127.0.0.1");
        camera.start();
        // Only one of these SSIDs passes the prefix filter, as the count of 1 below checks.
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet"), network("IxroRia-Cam")));

        ShadowActivity.IntentForResult toMenu = openMenu();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu.intent).setup().get();
        ShadowActivity.IntentForResult toSetup = openSetup(menu);
        DeviceListActivity setup = Robolectric.buildActivity(DeviceListActivity.class, toSetup.intent).setup().get();
        ListView list = (ListView) setup.findViewById(R.id.deviceListView);
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) setup.findViewById(R.id.passwordEditText)).setText("secret12");
        // Clicks the first row, the one filtered network; the result is then read from the shadow
        // instead of being delivered.
        list.performItemClick(null, 0, 0);
        assertTrue(setup.isFinishing());

        // Results are carried back by hand: setup's result to the menu, then the menu's result to
        // the camera view, which starts the command thread.
        shadowOf(menu).receiveResult(toSetup.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        shadowOf(main.get()).receiveResult(toMenu.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(Looping.until(() -> settings.contains(RearCamMSG.REARCAM_SETUP_SSID), 10000));
        assertEquals("IxroRia-Cam", settings.getString(RearCamMSG.REARCAM_SETUP_SSID, null));
        assertEquals("secret12", settings.getString(RearCamMSG.REARCAM_SETUP_PASSWORD, null));
        // DeviceListActivity sends no ENTYPE, so the stored 1 is the menu's default.
        assertEquals(1, settings.getInt(RearCamMSG.REARCAM_SETUP_ENTYPE, 0));
    }

    @Test
    public void channelIsSentAndReturnedToTheMenu() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ShadowActivity.IntentForResult toSetup = openSetup(menu);
        DeviceListActivity setup = Robolectric.buildActivity(DeviceListActivity.class, toSetup.intent).setup().get();
        // The test binds the camera's UDP port itself before the click, so the channel packet has
        // a receiver and can be read.
        try (DatagramSocket camera = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50035))) {
            camera.setSoTimeout(5000);
            ((EditText) setup.findViewById(R.id.channelEditText)).setText("11");
            setup.findViewById(R.id.setChannelButton).performClick();
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            camera.receive(packet);
            // The 8 header bytes plus the two characters of "11".
            assertEquals(10, packet.getLength());
            assertEquals(0x40, packet.getData()[6]);
            assertEquals(DeviceListActivity.UDP_TYPE_CHANNEL, packet.getData()[7]);
            assertEquals("11", new String(packet.getData(), 8, 2));
        }
        // The activity finishes only after the thread's OK message, so the looper is pumped until
        // then.
        assertTrue(Looping.until(setup::isFinishing, 5000));
        shadowOf(menu).receiveResult(toSetup.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        // StrTargetChannel is taken from the CHANNEL extra, and the menu stays open after a
        // CHANNEL result.
        assertEquals("11", menu.StrTargetChannel);
        assertFalse(menu.isFinishing());
    }

    @Test
    public void aWrongAnswerStoresNothing() throws Exception {
        // The socket is bound first, so the command sent after the PASSWORD result lands here.
        try (DatagramSocket camera = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50035))) {
            camera.setSoTimeout(5000);
            ShadowActivity.IntentForResult toMenu = openMenu();
            shadowOf(main.get()).receiveResult(toMenu.intent, 1, new Intent().putExtra("RESULT", "PASSWORD")
                    .putExtra("SSID", "IxroRia-Cam").putExtra("PASSWORD", "secret12").putExtra("ENTYPE", 1));
            DatagramPacket command = new DatagramPacket(new byte[256], 256);
            Thread receiver = new Thread(() -> {
                try {
                    camera.receive(command);
                    // A reply with 0x30 at byte 7 and the payload NO, sent back to the address the
                    // command came from.
                    byte[] wrong = {0, 0x0F, 0, 0, 10, 0, 0x40, 0x30, 'N', 'O'};
                    camera.send(new DatagramPacket(wrong, wrong.length, command.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            receiver.start();
            // Waits for both the fake camera and the command thread to finish, so the reply has
            // been handled.
            assertTrue(Looping.until(() -> !receiver.isAlive() && !main.get().mTWCThread.isAlive(), 8000));
            // 0x33 at byte 7 shows that the datagram caught was the setup command.
            assertEquals(0x33, command.getData()[7]);
            // An extra 100 ms of pumping lets any message the thread posted reach the handler
            // before the check.
            Looping.until(() -> false, 100);
            assertNull(settings.getString(RearCamMSG.REARCAM_SETUP_SSID, null));
        }
    }
}
