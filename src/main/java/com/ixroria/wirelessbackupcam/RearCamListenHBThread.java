/*
 * Runs a UDP listen loop that waits for one heartbeat packet. Connect binds a socket, posts its
 * local port to mHandler as MSG_SEND_TXWAKEUP_PROT and keeps that port, so rebinding reuses it.
 * run reads 12-byte datagrams and checks two marker bytes in each. After ten receive failures it
 * posts MSG_GET_HB_FAIL, closes the socket and calls Connect again. It does the same after a
 * failed Connect, so the loop lasts until a heartbeat arrives or setRunning(false) is called.
 */
package com.ixroria.wirelessbackupcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Waits for one heartbeat from the camera on its own UDP socket. It sends MSG_GET_HEART_BIT to
 * mHandler on success and MSG_GET_HB_FAIL after 10 receive failures in a row, then stops after the
 * first heartbeat.
 */
public class RearCamListenHBThread extends Thread {
	//FPS
	public static  long    FPS_MAX_INTERVAL=1000000000; //1000ms
	DatagramSocket 	datagramSocket;
	String  		DeviceIP;
	DatagramPacket 	packet;
	int 		packetSize;
	DatagramPacket send_packet;
	long			now;
	long 			start;
	public int SOURCE_UDP_PORT 		=50015;
	public final int TARGET_UDP_PORT 		=30864;
	public final int UDP_MODE_SEND 			=0x80;
	public final int UDP_MODE_ACK 			=0x81;
	public final int UDP_MODE_IMAGE 		=0x40;
	public final int UDP_MODE_MESSAGE 		=0x41;
	public final int UDP_MODE_RESPONSE 		=0x42;
	/**
	 * Read by both Connect and run; it must be true before start() or the thread exits at once.
	 */
	public volatile boolean bRunning 				=false;
	Handler mHandler = null;
	Handler mServiceHandler = null;
	String strResult 						=null;
	public int mDeviceCount					=0;
	int i=0;
	byte mSendbuffer[] 						=new byte[17];
	int mSendLen 							=17;
	int 	mErrorCode 						=0;
	int 	mSendErrorCode 					=0;
	boolean mbSending   					=false;
	int 	mbFirstBring  				=0;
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
	int mTimeout     					=0;

	boolean bmServiceFindDevice=false;
	int packet_index=0;
	/**
	 * Counts receive failures since run started or since the last reset at ten. A packet that is
	 * not a heartbeat does not reset it.
	 */
	int miErrorCount=0;
	boolean mbGetHB=false;
	/**
	 * mHandler must be non-null by the time run sees a heartbeat or ten failures, because those
	 * paths use it without a null check.
	 */
	RearCamListenHBThread(Handler h)
	{

		mHandler=h;
	}
	public void setHandler(Handler h) {
		mHandler = h;
	}
	public void PostPortMessage(int port)
	{
		Message msg;
		Bundle b;
		if(mHandler!=null) {
			// heartbeat port message
			msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_TXWAKEUP_PROT);
			b = new Bundle();
			b.putInt("port", port);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	public void ResetCount(){
		mbFirstBring=0;
		ImageCount=0;
	}
	/**
	 * Only stores the flag; neither run nor Connect reads it.
	 */
	public void setDeviceState(boolean bFound){
		bmServiceFindDevice=bFound;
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
	 * Only updates SOURCE_UDP_PORT. Connect binds using the port field.
	 */
	public void setPort(int port){
		SOURCE_UDP_PORT = port;
	}
	/**
	 * -1 binds any free port; after the first bind, every reconnect reuses the same port.
	 */
	int port = -1;
    /**
     * Makes up to three bind attempts 50 ms apart while bRunning holds. It posts nothing on
     * failure; run calls it again on its next pass.
     */
    public boolean Connect()
    {
    	boolean bConnected=false;
    	// The shared field i serves as the retry counter.
    	i=0;
    	while((i<3)&&bRunning)
    	{
    		try {
    			if(port == -1)
    				datagramSocket = new DatagramSocket();
    			else
    				datagramSocket = new DatagramSocket(port);
    			datagramSocket.setSoTimeout(500);
    			bConnected=true;
				Log.d("SendHB","+++++ RearCamListenHBThread Connect Successful !!");

				PostPortMessage(datagramSocket.getLocalPort());
                port = datagramSocket.getLocalPort();
    			break;
    		} catch (SocketException e1) {
				Log.d("SendHB","--------------- RearCamListenHBThread Connect Exception !!");
    			e1.printStackTrace();
    		}
    		try {
    			sleep(50);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		i++;
    	}
    	Log.d("SendHB","===================== RearCamListenHBThread Connect is BBBBBBBBBBB :"+bConnected);
    	if(bConnected==false){
			Log.d("SendHB","Connection is fail fail fail fail fail!! BBBBBBBBBBB");
		}


    	return bConnected;
    }
	public void run()
	{
		// Twelve bytes hold a whole heartbeat, and any longer datagram is cut off at that size.
		byte[] buffer=new byte[12];
		miErrorCount=0;
		mbGetHB=false;
		boolean mbConnected=Connect();

			while (bRunning) {

				if(mbConnected==false) {
					// Closing the old socket frees its port before Connect binds it again.
					if(datagramSocket!=null)
						datagramSocket.close();
					mbConnected=Connect();
				}
				else {
					Log.d("SendHB","+++++ RearCamListenHBThread Receive Loop !!");

					packet = new DatagramPacket(buffer,buffer.length);
					if (packet != null) {
						try {
							datagramSocket.receive(packet);
							Log.d("SendHB","+++++ RearCamListenHBThread Receive !!");
						} catch (IOException e1) {
							e1.printStackTrace();
							Log.d("SendHB","--------------- RearCamListenHBThread Exception !!");
							miErrorCount++;
							// At the 500 ms timeout, ten timeouts with no packets in between are
							// about 5 s of silence before the failure message and the rebind.
							if(miErrorCount>=10&&bRunning){
								mbConnected=false;
								miErrorCount=0;
								Message msg;
								// heartbeat lost
								msg = mHandler.obtainMessage(RearCamMSG.MSG_GET_HB_FAIL);
								mHandler.sendMessage(msg);
							}
							// Skips parsing, because the buffer may still hold an earlier packet's
							// bytes.
							continue;
						}
					}
					byte buff[];
					buff=packet.getData();
					// Only a byte of 0x0F at index 1 together with 0x40 at index 6 counts as a
					// heartbeat. Any other packet is ignored.
					if (buff!=null&&buff.length==12){
						Log.d("SendHB","+++++ RearCamListenHBThread Parse Get HB !!");
						if (buff[1]==0x0F) {
							if (buff[6]==UDP_MODE_IMAGE){
								Log.d("SendHB","+++++ RearCamListenHBThread Get HB Tag !!");
								mbGetHB=true;
							}
						}
					}
				}

				if(mbGetHB){
					Message connectmsg;
					// Clears bRunning before posting MSG_GET_HEART_BIT, so nothing else stops the
					// thread. Listening ends after the first heartbeat.
					bRunning = false;

					// heartbeat received
					connectmsg = mHandler.obtainMessage(RearCamMSG.MSG_GET_HEART_BIT);
					mHandler.sendMessage(connectmsg);

					Log.d("Message","Get Device HB IP Addr="+DeviceIP);
					Log.d("SendHB","+++++ RearCamListenHBThread Get HB Successful !!");
					break;
				}
			} // end while
		// Reached on both exits: a heartbeat, or bRunning cleared.
		if (datagramSocket != null)
			datagramSocket.close();
		}
	}
