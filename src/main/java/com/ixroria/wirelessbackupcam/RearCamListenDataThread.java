/*
 * Runs a UDP receive loop on a background thread. Connect binds a socket, reports its port to
 * mHandler and keeps that port, so later runs bind the same one. run then reads packets into one
 * 2048-byte buffer and hands each one of 19 bytes or more to PacketUtilities.setPacket; any JPEG
 * it returns goes to mAppHandler. The loop ends when bRunning is cleared or after two failed
 * receives in a row. setRunning(true) must come before start(), or Connect makes no attempt and
 * the thread ends at once.
 */
package com.ixroria.wirelessbackupcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rearcam.receive.PacketUtilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives the camera's UDP frames on one socket and forwards finished JPEGs to mAppHandler.
 * Status codes go to mHandler: MSG_CONNECT_INIT on connecting, MSG_CONNECT_FAIL when the socket
 * failed, MSG_GET_IMAGE_FAIL when lost after data, MSG_GET_DATA_TIMEOUT when no data ever came,
 * MSG_GET_RESOLUTION at the first image.
 */
public class RearCamListenDataThread extends Thread {
	private final String TAG = this.getClass().getName();
	public static  long    FPS_MAX_INTERVAL=1000000000; //1000ms
	DatagramSocket 	datagramSocket;
	String  		DeviceIP;
	DatagramPacket 	packet;
	int 		packetSize;
	long			now;
	long 			start;
	DatagramPacket send_packet;
	public int SOURCE_UDP_PORT 		=50005;
	public final int TARGET_UDP_PORT 		=30864;
	public final int UDP_MODE_SEND 			=0x80;
	public final int UDP_MODE_ACK 			=0x81;
	public final int UDP_MODE_IMAGE 		=0x40;
	public final int UDP_MODE_MESSAGE 		=0x41;
	public final int UDP_MODE_RESPONSE 		=0x42;
	/**
	 * Volatile so that a setRunning(false) from another thread is seen by the loop, at the latest
	 * after one 500 ms receive timeout.
	 */
	public volatile boolean bRunning 				=false;
	/**
	 * mHandler gets the status codes and the port message, while mAppHandler gets images,
	 * snapshots and the resolution.
	 */
	Handler mHandler = null;
	Handler mAppHandler = null;
	String strResult 						=null;
	public int mDeviceCount					=0;
	int i=0;
	byte mSendbuffer[] 						=new byte[17];
	int mSendLen 							=17;
	int 	mErrorCode 						=0;
	int 	mSendErrorCode 					=0;
	boolean mbSending   					=false;
	boolean mbGetFirstPacket  				=false;
	int     ImageCount                      =0;
	int     packetIndex 					=0;
	int 		tmp_packetIndex				=0;
	boolean fail_tag						=false;

	byte[] mPayloadData 					=new byte[512*1024]; //512kbyte JPEG image
	int mPayloadOffset 						=0;
	int mJpegHeaderLength 					=589;
	int mLastWidth  						=0;
	int mLastHeight 						=0;
	int mLastQP     						=0;
	/**
	 * Counts empty or failed receives in a row; any packet that carries data resets it to 0.
	 */
	int miErrorCount=0;

	boolean bmServiceFindDevice=false;
	int packet_index=0;
	long PostFirstImageTime=0;
	long StartListenTime=0;

	/**
	 * Four bytes copied from offset 7 of the latest stream packet and posted with the first image.
	 */
	byte[] v_resolution = new byte[4];
	/**
	 * mAppHandler stays null until setAppHandler is called, and until then images, snapshots and
	 * the resolution are dropped with only a log line.
	 */
	RearCamListenDataThread(Handler h)
	{

		mHandler=h;
	}
	public void setAppHandler(Handler h){
		mAppHandler = h;
	}
	/**
	 * Sends a bare status code; does nothing when mHandler is null.
	 */
	public void PostMessage(int iErrorCode)
	{
		Message msg;
		if(mHandler!=null) {
			msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * MSG_SEND_VIDEO_PROT carries the local data port, so the receiver can tell the camera where to
	 * send frames.
	 */
	public void PostPortMessage(int port)
	{
		Message msg;
		Bundle b;
		if(mHandler!=null) {
			// data port message
			msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_VIDEO_PROT);
			b = new Bundle();
			b.putInt("port", port);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

/**
 * Sends a bare code to mAppHandler and logs it; does nothing if mAppHandler is null.
 */
public void PostMessageToAPP(int iErrorCode)
	{
		Message msg;
		if(mAppHandler!=null) {
			Log.d(TAG,"Message Listen Data:" + iErrorCode);
			msg = mAppHandler.obtainMessage(iErrorCode);
			mAppHandler.sendMessage(msg);
		}
	}
	/**
	 * The image is dropped, not queued, when no app handler is set yet.
	 */
	public void PostImageToAPP(byte[] jpegBuffer)
	{
		Message msg;
		Bundle b;

		if(mAppHandler == null){
			Log.d(TAG,"Message Listen Data: Waiting ...");
			return;
		}
		else {
			// image message
			msg = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_IMAGE_BUFFER);
			b = new Bundle();
			b.putByteArray("JPEGBuffer", jpegBuffer);
			msg.setData(b);
			mAppHandler.sendMessage(msg);
		}
	}

	/**
	 * Needs at least four bytes, since indexes 0 to 3 are read for logging.
	 */
	public void PostResolutionToAPP(byte[] resolution)
	{
		Message msg;
		Bundle b;

		if(mAppHandler == null){
			Log.d(TAG,"Message Listen Data: Waiting ...");
			return;
		}
		else {
			Log.d(TAG,"resolution[0] = " + resolution[0]);
			Log.d(TAG,"resolution[1] = " + resolution[1]);
			Log.d(TAG,"resolution[2] = " + resolution[2]);
			Log.d(TAG,"resolution[3] = " + resolution[3]);
			// resolution message
			msg = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_RESOLUTION);
			b = new Bundle();
			b.putByteArray("Resolution", resolution);
			msg.setData(b);
			mAppHandler.sendMessage(msg);
		}
	}

	/**
	 * Works like PostImageToAPP but uses MSG_GET_SNAPSHOT_BUFFER and the key SnapshotBuffer.
	 */
	public void PostSnapshotToAPP(byte[] jpegBuffer)
	{
		Message msg;
		Bundle b;

		if(mAppHandler == null){
			Log.d(TAG,"Listen Data: Waiting ...");
			return;
		}
		else {
			// snapshot message
			msg = mAppHandler.obtainMessage(RearCamMSG.MSG_GET_SNAPSHOT_BUFFER);
			b = new Bundle();
			b.putByteArray("SnapshotBuffer", jpegBuffer);
			msg.setData(b);
			mAppHandler.sendMessage(msg);
		}
	}

	public void setRunning(boolean bRun)
	{
		bRunning=bRun;
	}
	public int getSocketPort(){
		if (datagramSocket == null)
			return -1;
		return datagramSocket.getLocalPort();
	}
	/**
	 * -1 binds any free port. After the first successful Connect this holds that port, and later
	 * Connects rebind it.
	 */
	int port = -1;
    /**
     * Makes up to three bind attempts while bRunning holds, sleeping 50 ms after each failure.
     * Example: three SocketExceptions give counts 0, 1 and 2, three sleeps of about 150 ms in all,
     * then MSG_CONNECT_FAIL.
     */
    public boolean Connect()
    {
    	int intRetry;
    	boolean bConnected=false;
    	// establish start
    	mErrorCode=RearCamMSG.MSG_CONNECT_INIT;
    	PostMessage(mErrorCode);
    	intRetry=0;
    	while((intRetry<3)&&bRunning)
    	{
    		try {
    			if(port == -1)
    				datagramSocket = new DatagramSocket();
    			else
    				datagramSocket = new DatagramSocket(port);
    			// With a 500 ms timeout, receive throws SocketTimeoutException, which is an
    			// IOException, instead of blocking. This lets the loop see bRunning cleared and
    			// count silent periods.
    			datagramSocket.setSoTimeout(500);
    			bConnected=true;

				PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
    			break;
    		} catch (SocketException e1) {
    			e1.printStackTrace();
    		}
    		try {
    			sleep(50);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		intRetry++;
    	}
    	if(bConnected==false)
    	{
    		// establish fail
    		PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
    	}
        Log.d(TAG," SendHB ===================== RearCamListenDataThread Connect is ZZZZZZZZZZZZZZZZZ :"+bConnected);
        if(bConnected==false)
            Log.d(TAG,"SendHB Connection is fail fail fail fail fail!! ZZZZZZZZZZZZZZZZZ");
    	return bConnected;
    }
	public void run()
	{
		byte buff[];
		byte[] jpegData;
		byte[] snapshotjpegData;

		byte[] buffer=new byte[2048];

		PacketUtilities packetUtilities=new PacketUtilities();
		mPayloadOffset=0;
		ImageCount=0;
		mbGetFirstPacket=false;
		jpegData=null;
		snapshotjpegData=null;

			// On failure bRunning is cleared, so anyone polling it can see the thread has ended.
			if (Connect()) {

				while (bRunning) {
					// Each receive reuses the same 2048-byte buffer, so it overwrites the previous
					// data; a longer datagram is cut off at 2048 bytes.
					packet = new DatagramPacket(buffer,buffer.length);

					if (packet != null) {
						try {
							datagramSocket.receive(packet);
							if (packet.getLength() > 0){
								miErrorCount=0;
							}
							else if (packet.getLength() == 0){
								Log.d(TAG,"Time Get Dat Timeout!");
								miErrorCount++;
								// Two in a row is about 1 s of silence at the 500 ms timeout.
								if(miErrorCount>=2&&bRunning){
									if(mbGetFirstPacket){
										// connection lost
										PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL);
									}
									else {
										// connection failed
										PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT);
									}
									bRunning = false;
									break;
								}
							}
							// The first packet, even an empty one, marks the link as having
							// delivered, so later losses report MSG_GET_IMAGE_FAIL instead of
							// MSG_GET_DATA_TIMEOUT.
							if(mbGetFirstPacket==false){
								DeviceIP=packet.getAddress().toString();
								mbGetFirstPacket=true;
							}

						} catch (IOException e1) {
							e1.printStackTrace();
							miErrorCount++;

							// Timeouts count toward the same limit of two. For example, two
							// timeouts in a row after a packet arrived post MSG_GET_IMAGE_FAIL and
							// stop the loop.
							if(miErrorCount>=2&&bRunning){
								if(mbGetFirstPacket){
									PostMessage(RearCamMSG.MSG_GET_IMAGE_FAIL);
								}
								else {
									PostMessage(RearCamMSG.MSG_GET_DATA_TIMEOUT);
								}
								bRunning = false;
								break;
							}
							// After a single failure the loop skips parsing and receives again.
							continue;
						}
					}
					buff=null;
					snapshotjpegData = null;
					if (packet != null && packet.getLength() >= 19){
						buff = packet.getData();

						// Byte 18 tells a stream frame (0x00) from a snapshot (0x01). Shorter
						// packets are skipped, so no old value left in the reused buffer is read.
						if (buff[18] == 0x00){
							// Bytes 7 to 10 are kept as the resolution to send with the first
							// image.
							System.arraycopy(buff,7,v_resolution,0,4);
							jpegData = packetUtilities.setPacket(packet.getData(),packet.getLength());
							// A null return means there is no JPEG to post for this packet, and
							// only non-null results are counted.
							if (jpegData != null){
								ImageCount++;
								PostImageToAPP(jpegData);
								// ImageCount also counts snapshots, so the resolution goes out
								// only if the first JPEG finished in this run is a stream image.
								if(ImageCount==1){
									PostMessage(RearCamMSG.MSG_GET_RESOLUTION);
									PostResolutionToAPP(v_resolution);
								}
							}
						}
						else if(buff[18] == 0x01){
							snapshotjpegData = packetUtilities.setPacket(packet.getData(),packet.getLength());
							if (snapshotjpegData != null){
								ImageCount++;
								PostSnapshotToAPP(snapshotjpegData);
							}
						}

					}
					packet = null;
				}
				Log.d(TAG, "packet length is ===> thread stop !!");
				// Closing frees the saved port so the next Connect can bind it again.
				if (datagramSocket != null) {
					datagramSocket.close();
				}
			} else
				bRunning=false;
	}
}
