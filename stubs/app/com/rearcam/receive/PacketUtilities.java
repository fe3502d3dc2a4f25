/*
 * Stand-in for the camera maker's frame library (com.rearcam.receive), which cannot be had here:
 * a small working replacement that puts the camera's JPEG frames back together from their packets.
 *
 * Packet layout (the whole datagram, at most 2048 bytes); the app's data thread reads bytes 7..10
 * as the resolution and byte 18 as the kind (0 stream, 1 snapshot), so the frame fields sit elsewhere:
 *   0..1  00 0F        4..5  datagram length, low byte first   6  0x40
 *   2     sequence     7..10 width, height (two bytes each, low byte first)
 *   11..12 frame number, low byte first
 *   13    packet index within the frame, from 0
 *   14    packet count of the frame
 *   18    kind
 *   20..  a piece of the JPEG
 */
package com.rearcam.receive;

import java.io.ByteArrayOutputStream;

public class PacketUtilities {
    public static final int HEADER_LENGTH = 20;
    public static final int FRAME_NUMBER = 11;
    public static final int PACKET_INDEX = 13;
    public static final int PACKET_COUNT = 14;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameNumber = -1;
    private int nextIndex = -1;

    /**
     * Takes one packet; returns the whole JPEG when this was the frame's last packet, else null.
     * A frame that lost a packet is dropped, and the next frame starts afresh at its packet 0.
     */
    public byte[] setPacket(byte[] data, int length) {
        if (length < HEADER_LENGTH)
            return null;
        int number = (data[FRAME_NUMBER] & 0xff) | (data[FRAME_NUMBER + 1] & 0xff) << 8;
        int index = data[PACKET_INDEX] & 0xff;
        int count = data[PACKET_COUNT] & 0xff;
        if (index == 0) {
            frame.reset();
            frameNumber = number;
            nextIndex = 0;
        }
        if (number != frameNumber || index != nextIndex || index >= count) {
            nextIndex = -1;
            return null;
        }
        frame.write(data, HEADER_LENGTH, length - HEADER_LENGTH);
        nextIndex++;
        if (nextIndex < count)
            return null;
        nextIndex = -1;
        return frame.toByteArray();
    }
}
