/*
 * Repeatedly sends a fixed 25-byte UDP heartbeat from an ephemeral local port to mstrHostName port
 * 50025, about every 100 ms, until setRunning(false) is called. The packet holds an 8-byte header
 * whose byte 2 is a rolling 0-255 index, followed by seven 16-bit port slots stored low byte first
 * at bytes 11 to 24. The constructor fills default ports, the set*Port methods overwrite slots so
 * the next send carries them, and Connect writes the socket's own port into the rx-wakeup slot.
 * Setup failure posts MSG_CONNECT_FAIL and repeated send failures post MSG_SEND_HEART_BIT_FAIL.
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

public class RearCamSendHBThread extends Thread {

	private final String TAG = this.getClass().getName();

	public final int SOURCE_UDP_PORT = 50025;
	public final int TARGET_UDP_PORT = 50025;

	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41; // use for message

	/**
	 * Must be set true before start: Connect and the send loop both exit at once when it is false.
	 */
	public volatile boolean bRunning = false;

	Handler mHandler = null;
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	
	
	DatagramSocket datagramSocket;
    DatagramPacket packet;
    
    String mstrHostName= null;
    /**
     * Byte 4 (0x19 = 25) equals the array length, and byte 6 is UDP_MODE_IMAGE; byte 2 is
     * overwritten with the packet index on each send.
     */
    byte[] buffer = new byte [] {
    		0x00,
    		0x0f,
    		0x00,
    		0x00,
    		0x19,
    		0x00,
    		0x40,
    		0x30,
    		
    		
    		0x00, 0x55, (byte)0xAA, 0x00,
    		0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00,
    		0x00
    		
    };
    
    boolean mbBroadcast = false;
    int i =0;
    int mSendLen = 0;
    int mErrorCode = 0;
    /**
     * Rolling index written into buffer[2]; wraps from 255 back to 0.
     */
    int packet_index = 0;
    /**
     * Counts consecutive send failures; any successful send resets it to 0.
     */
    int miTryCount = 0;
    

	RearCamSendHBThread(Handler h ,  boolean bBroadcast, String strHostName) {
		
		this.mHandler = h;
		this.mstrHostName = strHostName;
		this.mbBroadcast = bBroadcast;

		this.mSendLen = buffer.length;
		// Default ports, stored low byte first
		buffer[12] = (byte) 0xc3;
		buffer[11] = 0x55;
		
		// Worked value: the slot above reads 0xc3 0x55, i.e. 195*256+85 = 50005; the seven
		// defaults run 50005, 50006, 50007, 50015, 50025, 50035, 50036.
		buffer[14] = (byte) 0xc3;
		buffer[13] = 0x56;
		
		buffer[16] = (byte) 0xc3;
		buffer[15] = 0x57;
		
		buffer[18] = (byte) 0xc3;
		buffer[17] = 0x5f;
		
		// Rx-wakeup slot defaults to 50025, but Connect overwrites it with the socket's real local
		// port.
		buffer[20] = (byte) 0xc3;
		buffer[19] = 0x69;
		
		buffer[22] = (byte) 0xc3;
		buffer[21] = 0x73;
		
		buffer[24] = (byte) 0xc3;
		buffer[23] = 0x74;

	}
    
    public void PostMessage(int iErrorCode) {
		Log.d(TAG, "SendHB :" +iErrorCode);
		if (mHandler != null) {
			// Post back
			Message msg = mHandler.obtainMessage(iErrorCode);
			mHandler.sendMessage(msg);
		}

	}
    /**
     * Posts MSG_SEND_RXWAKEUP_PROT with the port in a Bundle under "port"; neither run nor Connect
     * calls it.
     */
    public void PostPortMessage(int port) {
		if (mHandler != null) {

			Message msg = mHandler.obtainMessage(RearCamMSG.MSG_SEND_RXWAKEUP_PROT);
			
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
	 * Each set*Port method splits a port into low then high byte; e.g. 50025 (0xc369) stores 0x69
	 * at [11] and 0xc3 at [12]. Bits above 16 are dropped.
	 */
	public void setVideoPort(int port) {
		buffer[12] = (byte) (port >> 8 & 0xff);
		buffer[11] = (byte) (port & 0xff);
	}

	public void setAudio1Port(int port) {
		
		buffer[14] = (byte) (port >> 8 & 0xff);
		buffer[13] = (byte) (port & 0xff);
	}

	public void setAudio2Port(int port) {
		buffer[16] = (byte) (port >> 8 & 0xff);
		buffer[15] = (byte) (port & 0xff);

	}
	public void setTxWakeupPort(int port) {
		buffer[18] = (byte) (port >> 8 & 0xff);
		buffer[17] = (byte) (port & 0xff);
	}
	
	public void setRxWakeupPort(int port) {
		buffer[20] = (byte) (port >> 8 & 0xff);
		buffer[19] = (byte) (port & 0xff);
	}
	public void setCmd1Port(int port) {
		buffer[22] = (byte) (port >> 8 & 0xff);
		buffer[21] = (byte) (port & 0xff);
	}

	public void setCmd2Port(int port) {
		buffer[24] = (byte) (port >> 8 & 0xff);
		buffer[23] = (byte) (port & 0xff);
	}
	
	/**
	 * Tries up to three times, 50 ms apart, to resolve the host and open a socket on an ephemeral
	 * port; a resolve failure skips socket creation for that attempt. On success the local port
	 * goes into the rx-wakeup slot before the first heartbeat is sent.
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
				
				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(500);
				bConnect = true;
				setRxWakeupPort(datagramSocket.getLocalPort());
				break;
				 
				  
			} catch (SocketException e1) {
				iTryCount++;
				e1.printStackTrace();
				Log.d(TAG, "SendHB Create DatagramSocket Fail " );
				try {
					sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			
		}   
		Log.d(TAG, "SendHB ===================== RearCamSendHBThread Connect is CCCCCCCCC :" + bConnect);
		if (bConnect == false)
		{
			Log.d(TAG, "SendHB Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
		}
		return bConnect;    
	}
	 
	
@Override
    public void run() {
 
		// Nothing in this class changes mErrorCode, so the send branch below runs on every pass.
		mErrorCode = RearCamMSG.MSG_OK;
		boolean bConnect = Connect();
		if (bConnect == false)
		{
			this.PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
			return;
		}
		
       while (bRunning) {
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
        			datagramSocket.send(packet);
					miTryCount = 0;
					
				} catch (IOException e) {
					e.printStackTrace();
					miTryCount ++;
					// Fires only after 22 consecutive failures; from then on each further failure
					// posts the message again until a send succeeds.
					if (miTryCount > 21)
					{
						PostMessage(RearCamMSG.MSG_SEND_HEART_BIT_FAIL);
						Log.d(TAG, "SendHB Post MSG_SEND_HEART_BIT_FAIL !! ");
					}
				} 
        	}
        }
        	try {
				// Sets the heartbeat period to roughly 100 ms plus send time.
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        }
       Log.d(TAG, "SendHB RearCamSendHBThread ===> Stop !! ");
        // The socket is closed only here, after setRunning(false) ends the loop.
        if (this.datagramSocket != null)
        	this.datagramSocket.close();
    }
}
