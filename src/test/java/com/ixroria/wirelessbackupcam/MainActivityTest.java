/*
 * Runs MainActivity and its threads against a CameraStandIn on the loopback address, pumping the
 * main looper with Looping.until so that worker messages reach the activity. The tests cover the
 * live picture and its return after the camera restarts, snapshot files, the layout of the
 * outgoing heartbeat, and which incoming packets count as the camera's heartbeat. @After tears
 * down whatever a test started.
 */
package com.ixroria.wirelessbackupcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.rearcam.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CameraStandIn camera;
    private ActivityController<MainActivity> controller;

    @After
    public void stop() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (camera != null)
            camera.close();
    }

    private void startCameraView() throws Exception {
        // The address is stored before the activity is built, because onCreate reads it when it
        // starts the heartbeat sender.
        RuntimeEnvironment.getApplication().getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0).edit()
                .putString(RearCamMSG.REARCAM_STATIC_IP, "127.0.0.1").commit();
        camera = new CameraStandIn("127.0.0.1");
        camera.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private Drawable picture() {
        return ((ImageView) controller.get().findViewById(R.id.cameraImageView)).getDrawable();
    }

    @Test
    public void showsTheLiveFramesAndWaitsForTheCameraAgain() throws Exception {
        startCameraView();
        assertEquals(WBCService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue("first frame", Looping.until(() -> picture() != null, 10000));
        Drawable first = picture();
        assertEquals(CameraStandIn.WIDTH, ((BitmapDrawable) first).getBitmap().getWidth());
        // A different drawable object means a new frame was set, which shows that frames keep
        // coming.
        assertTrue("next frame", Looping.until(() -> picture() != first, 3000));

        camera.close();
        // Only pumps the looper for 2 s, letting the activity handle the missing frames.
        Looping.until(() -> false, 2000);
        Drawable stopped = picture();
        camera = new CameraStandIn("127.0.0.1");
        camera.start();
        // A new picture here means the activity went back to waiting for a heartbeat and picked up
        // the new CameraStandIn.
        assertTrue("frames after the camera came back", Looping.until(() -> picture() != stopped, 10000));
    }

    @Test
    public void keepsASnapshotAsAJpegFile() throws Exception {
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        startCameraView();
        assertTrue(Looping.until(() -> pictures.listFiles((dir, name) -> name.endsWith(".jpg")).length > 0, 10000));
        byte[] jpeg = java.nio.file.Files.readAllBytes(pictures.listFiles()[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds the raw JPEG bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    private static int port(byte[] packet, int at) {
        // Reads two bytes, low byte first: 0x55 then 0xC3 gives 0x55 | 0xC3 << 8 = 50005.
        return (packet[at] & 0xff) | (packet[at + 1] & 0xff) << 8;
    }

    @Test
    public void heartbeatCarriesThePortTableLowByteFirst() throws Exception {
        // Binds port 50025 on loopback in place of the camera to catch the first heartbeat; the
        // sender gets no handler because only its output is checked.
        try (DatagramSocket cameraSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50025))) {
            cameraSocket.setSoTimeout(3000);
            RearCamSendHBThread send = new RearCamSendHBThread(null, false, "127.0.0.1");
            send.setRunning(true);
            send.start();
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            try {
                cameraSocket.receive(packet);
                byte[] b = packet.getData();
                assertEquals(25, packet.getLength());
                assertEquals(0x0F, b[1]);
                assertEquals(0x30, b[7]);
                assertEquals(50005, port(b, 11));
                assertEquals(50015, port(b, 17));
                // Offset 19 carries the port that the heartbeat itself was sent from.
                assertEquals(packet.getPort(), port(b, 19));
                assertEquals(50035, port(b, 21));
            } finally {
                send.setRunning(false);
            }
        }
    }

    @Test
    public void takesOnlyA0x0FAtByte1And0x40AtByte6AsTheCamerasHeartbeat() throws Exception {
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
                // The listener's wake-up port report is recorded as two entries, the message code
                // and then the port, which is why the wait is for two entries.
                if (msg.what == RearCamMSG.MSG_SEND_TXWAKEUP_PROT)
                    messages.add(msg.getData().getInt("port"));
            }
        };
        RearCamListenHBThread listen = new RearCamListenHBThread(handler);
        listen.setRunning(true);
        listen.start();
        assertTrue(Looping.until(() -> messages.size() == 2, 3000));
        int port = messages.get(1);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The first packet has 0x41 at byte 6 and the second has 0 at byte 1; each breaks one
            // of the two bytes that are checked.
            byte[][] notHeartbeats = {
                    {0x0F, 0x0F, 0, 0, 12, 0, 0x41, 0x30, 0, 0, 0, 0},
                    {0x0F, 0, 0, 0, 12, 0, 0x40, 0x30, 0, 0, 0, 0}};
            for (byte[] packet : notHeartbeats)
                socket.send(new DatagramPacket(packet, 12, InetAddress.getLoopbackAddress(), port));
            // Pumps for 300 ms so that any message these packets caused would have been delivered
            // before the count is checked.
            Looping.until(() -> false, 300);
            assertEquals(2, messages.size());
            // Byte 0 is 0 here yet the packet is accepted, so byte 0 is not what the listener
            // tests.
            byte[] heartbeat = {0, 0x0F, 1, 0, 12, 0, 0x40, 0x30, 0, 0x55, (byte) 0xAA, 0};
            socket.send(new DatagramPacket(heartbeat, 12, InetAddress.getLoopbackAddress(), port));
            assertTrue(Looping.until(() -> messages.contains(RearCamMSG.MSG_GET_HEART_BIT), 3000));
        } finally {
            listen.setRunning(false);
        }
    }
}
