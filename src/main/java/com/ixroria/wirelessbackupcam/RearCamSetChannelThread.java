/*
 * Sends one caller-supplied command datagram of up to 17 bytes from a broadcast-enabled socket to
 * mstrHostName port 50035 and reports the outcome once to the Handler. Connect opens the socket
 * and posts its local port as MSG_SEND_CMD1_PROT; run then retries the send every 100 ms until it
 * succeeds or fails seven times. The code posted is MSG_WIFI_SET_CHANNEL_OK or
 * MSG_WIFI_SET_CHANNEL_FAIL, or MSG_OK if setRunning(false) stops the loop first.
 */
package com.ixroria.wirelessbackupcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RearCamSetChannelThread extends Thread {
	private final String TAG = this.getClass().getName();

	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;

	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;

	public boolean bRunning = false;

	Handler mHandler = null;
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	
	
	DatagramSocket datagramSocket;
    DatagramPacket packet;
    
    String mstrHostName= null;
    /**
     * Fixed 17-byte capacity; byte 2 of whatever the caller supplies is overwritten with the
     * packet index before sending.
     */
    byte[] buffer = new byte[17];
    
    boolean mbBroadcast = false;
    int i =0;
    int mSendLen = 0;
    int mErrorCode = 0;
    int packet_index = 0;
    int miTryCount = 0;
    /**
     * -1 asks Connect for an ephemeral port; after a bind it holds the bound port.
     */
    int port = -1;
    
	RearCamSetChannelThread(Handler h , boolean bBroadcast, String strHostName , byte[] SendBuffer ,int Len) {
		
		this.mHandler = h;
		this.mstrHostName = strHostName;
		this.mbBroadcast = bBroadcast; 
        
		// Len must not exceed 17 or SendBuffer.length, or the copy throws
		// ArrayIndexOutOfBoundsException.
		this.mSendLen = Len;
		for (i=0; i< this.mSendLen; i++)
		{
			buffer[i] = SendBuffer[i];
		}
		
	}
    
    public void PostMessage(int iErrorCode) {
		Log.d(TAG, "SetChannel :" +iErrorCode);
		if (mHandler != null) {
			// Post back
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}

	}
    public void PostPortMessage(int port) {
		if (mHandler != null) {

			Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);
			
			Bundle b = new Bundle();
		    b.putInt("port",port);
		    
		    msg.setData(b);
			// Post back
			mHandler.sendMessage(msg);
		}

	}

	public void setRunning(boolean bRun)
	{
		this.bRunning = bRun;
	}
	public int getSocketPort() {
		if (datagramSocket == null)
			return -1;
		return datagramSocket.getLocalPort();
	}
	
	
	/**
	 * Up to three attempts 50 ms apart; returns true as soon as a socket is bound, and false at
	 * once if bRunning is false, so setRunning(true) must precede start.
	 */
	public boolean Connect() 
	{	
		int iTryCount = 0;
		boolean bConnect = false;
		while (iTryCount < 3 && bRunning)
		{   
			
			try {
				mReceiverAddress = InetAddress
						.getByName(this.mstrHostName);
				
			} catch (UnknownHostException e) {
				
				e.printStackTrace();
				iTryCount++;
				try {
					sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				continue;
			}
			try {   
					if (port == -1)
						datagramSocket = new DatagramSocket();
					else
						datagramSocket = new DatagramSocket(port);
					datagramSocket.setSoTimeout(500);
					bConnect = true;
					datagramSocket.setBroadcast(true);
					this.PostPortMessage(datagramSocket.getLocalPort());
					port = datagramSocket.getLocalPort();
				return bConnect;
				 
				  
			} catch (SocketException e1) {
				iTryCount++;
				e1.printStackTrace();
				
				try {
					sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			
			
		}    
		return bConnect;    
		
		
	}
	 
	
@Override
    public void run() {   
        
	int sendTryCount = 0;
	mErrorCode = RearCamMSG.MSG_OK;
	boolean bConnect = Connect();
	if (bConnect)
		
	{
		while(bRunning) {
			// Send broadCast
        	buffer[2] = (byte)packet_index;
            packet_index++;
            if (packet_index == 256)
            	packet_index = 0; 

         if (mErrorCode == RearCamMSG.MSG_OK)
         {
        	packet = new DatagramPacket(buffer, mSendLen,
        				mReceiverAddress, TARGET_UDP_PORT);
        	if (packet != null)
        	{	
        		try {
        			Log.d(TAG, "Set Channel : send packet" + sendTryCount);
        			
        			datagramSocket.send(packet);
        			
				   // The first successful send ends the loop; no acknowledgement is read.
				   mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_OK;
				   break;
					
				} catch (IOException e) {
					e.printStackTrace();
					miTryCount ++;
					// The seventh consecutive IOException gives up with the fail code.
					if (miTryCount > 6)
					{
						mErrorCode = RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL;
						break;
					}
				} 
        	}
         }
        	try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        }
		// Posted even when bRunning was cleared before any send succeeded, in which case
		// mErrorCode is still MSG_OK.
		Log.d(TAG, "FragementDeviceSetup : PostErrorEmssage" + mErrorCode);
		this.PostMessage(mErrorCode);

		if (this.datagramSocket != null)
        	this.datagramSocket.close();
        
		return;
		}
		
	// Reached only when Connect failed, so no socket was opened that needs closing.
	this.PostMessage(RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL);
}
}
