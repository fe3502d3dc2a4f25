/*
 * Stand-in for the wireless rear camera, a device that cannot be had here: a plain Java program
 * that speaks the camera's side of the app's UDP protocol on this machine.
 * - UDP 50025 takes the app's heartbeat and its port table (video [11..12], tx wakeup [17..18],
 *   cmd1 [21..22], low byte first). While heartbeats keep coming it sends its own 12-byte heartbeat
 *   to the tx wakeup port and streams JPEG frames that it draws itself to the video port, about ten
 *   a second, every tenth one as a snapshot, in packets laid out as PacketUtilities reads them.
 *   It stops streaming when heartbeats stop for a second.
 * - UDP 50035 takes a channel packet (type 0x31) or a command (type 0x33, "KEY=value" lines),
 *   prints what it was told, and answers a command with a TWC packet to the cmd1 port.
 * Run (after a build): java -cp target/classes:target/test-classes com.rearcam.standin.CameraStandIn [address]
 */
package com.rearcam.standin;

import com.rearcam.receive.PacketUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class CameraStandIn {
    public static final int HEARTBEAT_PORT = 50025;
    public static final int COMMAND_PORT = 50035;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    static final int MAX_PACKET = 2048;
    static final int SNAPSHOT_EVERY = 10;
    static final byte TYPE_HEARTBEAT = 0x30;
    static final byte TYPE_CHANNEL = 0x31;
    static final byte TYPE_COMMAND = 0x33;

    private final DatagramSocket heartbeatSocket;
    private final DatagramSocket commandSocket;
    private volatile boolean running = true;
    private InetAddress appAddress;
    private int videoPort, txWakeupPort;
    private volatile int cmd1Port;
    private long lastHeartbeat;
    private int sequence, frameNumber;

    public CameraStandIn(String address) throws IOException {
        InetAddress bindAddress = InetAddress.getByName(address);
        heartbeatSocket = new DatagramSocket(new InetSocketAddress(bindAddress, HEARTBEAT_PORT));
        heartbeatSocket.setSoTimeout(100);
        commandSocket = new DatagramSocket(new InetSocketAddress(bindAddress, COMMAND_PORT));
    }

    private final Thread[] threads = {
            new Thread(new Runnable() {
                public void run() {
                    serveHeartbeats();
                }
            }, "camera-heartbeat"),
            new Thread(new Runnable() {
                public void run() {
                    serveCommands();
                }
            }, "camera-command")};

    public void start() {
        for (Thread thread : threads)
            thread.start();
    }

    /** Returns once both ports are free again. */
    public void close() throws InterruptedException {
        running = false;
        heartbeatSocket.close();
        commandSocket.close();
        for (Thread thread : threads)
            thread.join();
    }

    static int port(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private byte[] header(int length, byte type) {
        byte[] packet = new byte[length];
        packet[1] = 0x0F;
        packet[2] = (byte) sequence++;
        packet[4] = (byte) length;
        packet[5] = (byte) (length >> 8);
        packet[6] = 0x40;
        packet[7] = type;
        return packet;
    }

    private void serveHeartbeats() {
        byte[] buffer = new byte[MAX_PACKET];
        long lastSend = 0;
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    heartbeatSocket.receive(packet);
                    takeHeartbeat(packet);
                } catch (SocketTimeoutException e) {
                    // no heartbeat in this tick
                }
                long now = System.currentTimeMillis();
                if (now - lastHeartbeat < 1000 && now - lastSend >= 100) {
                    lastSend = now;
                    byte[] heartbeat = header(12, TYPE_HEARTBEAT);
                    heartbeat[9] = 0x55;
                    heartbeat[10] = (byte) 0xAA;
                    heartbeatSocket.send(new DatagramPacket(heartbeat, 12, appAddress, txWakeupPort));
                    sendFrame(++frameNumber % SNAPSHOT_EVERY == 0);
                }
            }
        } catch (IOException e) {
            if (running)
                e.printStackTrace();
        }
    }

    private void takeHeartbeat(DatagramPacket packet) {
        byte[] b = packet.getData();
        if (packet.getLength() < 25 || b[1] != 0x0F || b[6] != 0x40 || b[7] != TYPE_HEARTBEAT)
            return;
        if (System.currentTimeMillis() - lastHeartbeat >= 1000 || port(b, 11) != videoPort
                || port(b, 17) != txWakeupPort || port(b, 21) != cmd1Port)
            System.out.println("heartbeat from " + packet.getAddress().getHostAddress() + ": video port "
                    + port(b, 11) + ", tx wakeup port " + port(b, 17) + ", cmd1 port " + port(b, 21));
        appAddress = packet.getAddress();
        videoPort = port(b, 11);
        txWakeupPort = port(b, 17);
        cmd1Port = port(b, 21);
        lastHeartbeat = System.currentTimeMillis();
    }

    private void sendFrame(boolean snapshot) throws IOException {
        byte[] jpeg = drawFrame(frameNumber);
        int piece = MAX_PACKET - PacketUtilities.HEADER_LENGTH;
        int count = (jpeg.length + piece - 1) / piece;
        for (int index = 0; index < count; index++) {
            int length = Math.min(piece, jpeg.length - index * piece);
            byte[] packet = header(PacketUtilities.HEADER_LENGTH + length, (byte) 0);
            packet[7] = (byte) WIDTH;
            packet[8] = (byte) (WIDTH >> 8);
            packet[9] = (byte) HEIGHT;
            packet[10] = (byte) (HEIGHT >> 8);
            packet[PacketUtilities.FRAME_NUMBER] = (byte) frameNumber;
            packet[PacketUtilities.FRAME_NUMBER + 1] = (byte) (frameNumber >> 8);
            packet[PacketUtilities.PACKET_INDEX] = (byte) index;
            packet[PacketUtilities.PACKET_COUNT] = (byte) count;
            packet[18] = (byte) (snapshot ? 1 : 0);
            System.arraycopy(jpeg, index * piece, packet, PacketUtilities.HEADER_LENGTH, length);
            heartbeatSocket.send(new DatagramPacket(packet, packet.length, appAddress, videoPort));
        }
    }

    static byte[] drawFrame(int number) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 60, 100));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.YELLOW);
        g.fillRect(number * 8 % WIDTH, HEIGHT - 30, 20, 20);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString("Frame " + number, 30, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void serveCommands() {
        byte[] buffer = new byte[MAX_PACKET];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                commandSocket.receive(packet);
                if (packet.getLength() < 8 || buffer[1] != 0x0F || buffer[6] != 0x40)
                    continue;
                String payload = new String(buffer, 8, packet.getLength() - 8, StandardCharsets.UTF_8);
                if (buffer[7] == TYPE_CHANNEL) {
                    System.out.println("new channel: " + payload);
                } else if (buffer[7] == TYPE_COMMAND && packet.getPort() != COMMAND_PORT) {
                    // (A command from COMMAND_PORT is this stand-in's own answer, sent to the
                    // default cmd1 port before the app's heartbeat named its real one.)
                    System.out.println("new settings: " + payload.replace('\n', ' '));
                    byte[] answer = header(10, TYPE_COMMAND);
                    answer[8] = 'O';
                    answer[9] = 'K';
                    commandSocket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), cmd1Port));
                }
            }
        } catch (IOException e) {
            if (running)
                e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        new CameraStandIn(address).start();
        System.out.println("camera stand-in on " + address + ", UDP " + HEARTBEAT_PORT + " and " + COMMAND_PORT);
    }
}
