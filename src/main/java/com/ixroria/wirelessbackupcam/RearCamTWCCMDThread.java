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

public class RearCamTWCCMDThread extends Thread {
	private final String TAG = this.getClass().getName();

	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;

	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41; // use for message

	public volatile boolean bRunning = false;

	Handler mHandler = null;
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;

	DatagramSocket datagramSocket;
	DatagramPacket packet;

	String mstrHostName = "192.168.0.1";

	boolean mbBroadcast = false;
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	int miTryCount = 0;
	/**
	 * Starts at 50035 so the first bind tries the fixed port; Connect overwrites it with whatever
	 * port was actually bound.
	 */
	int port = SOURCE_UDP_PORT;
	/**
	 * Packet index for outgoing commands, separate from packet_index; wraps from 255 to 0.
	 */
	int mPacketIndex = 0;
	int miErrorCount =0;
	
	/**
	 * Receive buffer; receive truncates datagrams longer than 2048 bytes.
	 */
	byte[] buffer = new byte [2048];
		

	RearCamTWCCMDThread(Handler h) {
		this.mHandler = h;
		mPacketIndex = 0;
	}

	public void PostMessage(int msg) {
		if (mHandler != null) {
			// Post back
			Message m = mHandler.obtainMessage(msg);
			mHandler.sendMessage(m);
		}

	}

	public void PostPortMessage(int port) {
		if (mHandler != null) {

			Message msg = mHandler
					.obtainMessage(RearCamMSG.MSG_SEND_CMD1_PROT);

			Bundle b = new Bundle();
			b.putInt("port", port);

			msg.setData(b);
			// Post back
			mHandler.sendMessage(msg);
		}

	}
    /**
     * Posts a freshly copied payload under "TWCData", so the receive buffer can be reused.
     */
    public void PostDataToAPP(byte[] data) {
    	
    	if (mHandler != null) {

			Message msg = mHandler
					.obtainMessage(RearCamMSG.MSG_GET_TWC_DATA);

			Bundle b = new Bundle();
			b.putByteArray("TWCData", data);

			msg.setData(b);
			// Post back
			mHandler.sendMessage(msg);
		}
    	
    }
	public void setRunning(boolean bRun) {
		this.bRunning = bRun;
	}

	public int getSocketPort() {
		if (datagramSocket == null)
			return -1;
		return datagramSocket.getLocalPort();
	}
	
	public void setbuffer(byte[] save)
	{
	}
	
    /**
     * Frames cmd behind an 8-byte header. The length field is one byte, so the total is capped at
     * 255; a longer cmd returns false without sending anything. Example: a 10-byte cmd gives
     * length 18.
     */
    public boolean writeTWCCmd( byte[] cmd)
    {
   	 
   	// The index advances only after a successful send, so after a failed send the next command
   	// reuses the same index.
   	int iPackIndex = mPacketIndex;
   	boolean bRet = false;
   	byte[] buff;
   	int TotalLen = 8 + cmd.length;
   	
   	if (TotalLen <= 255)
   	{
   		buff = new byte[8 + cmd.length];  	
   	 	buff[0] = 0x00;
           buff[1] = 0x0F;
           buff[2] = (byte) iPackIndex;
           buff[3] = 0x00;
           buff[4] = (byte) TotalLen;
           buff[5] = 0x00;
           // Bytes 6 and 7 (0x40, 0x33) are the same tag run checks on incoming packets.
           buff[6] = UDP_MODE_IMAGE;
           buff[7] = 0x33;
           System.arraycopy(cmd, 0, buff, 8, cmd.length);
           // Needs Connect to have set mReceiverAddress; before that the socket is null and nothing
           // is sent.
           DatagramPacket pac = new DatagramPacket(buff, buff.length, mReceiverAddress, TARGET_UDP_PORT); 
           if(datagramSocket != null && pac != null){
           	
           	try {
           		 
				datagramSocket.send(pac);
				mPacketIndex++;
				if(mPacketIndex == 256){
					mPacketIndex = 0;
				}
				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
           }
   	}
   	return bRet;
   }


	/**
	 * Up to three attempts 50 ms apart. If binding the fixed port fails, the scan below ends the
	 * loop on the first free port, with a 1000 ms timeout instead of 500. If the scan finds none,
	 * the next attempt retries the fixed port. Each successful bind posts MSG_SEND_CMD1_PROT with
	 * the port.
	 */
	public boolean Connect() {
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
					this.PostPortMessage(datagramSocket.getLocalPort());
					port = datagramSocket.getLocalPort();
				break;
				 
				  
			} catch (SocketException e1) {
				iTryCount++;
				e1.printStackTrace();
				
				try {
					sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				
				// Fall back to the first free local port
				boolean Create_ok = false;
				for(int i=10000; i<65000 ;i++){
            		 try {
     						datagramSocket = new DatagramSocket(i);
     						datagramSocket.setSoTimeout(1000);
     						bConnect = true;
     						Create_ok = true;
     						this.PostPortMessage(datagramSocket.getLocalPort());
     						port = datagramSocket.getLocalPort();
     						break;
     					} catch (SocketException et) {
     						et.printStackTrace();
     					}
            	 }
            	 if(Create_ok){
            		 break;
            	 }
			}
			
			
		}   
		if (bConnect == false)
		{
			Log.d(TAG, "TWCCmd Connection is fail!");
		}
		return bConnect;    
		
	}

	@Override
    public void run() {
		// bRunning must already be true, or Connect returns false and MSG_CONNECT_FAIL is posted.
		boolean bConnect = Connect();
		if (bConnect)
		{   

			PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
			miErrorCount = 0;
			while(bRunning)
			{
				
				Log.d(TAG, "TWC Thread ..." );
				packet = new DatagramPacket(buffer, buffer.length);
	        	
	        	if (packet == null)
	        	{
	        		continue;
	        	}

	        	try {
	        		// Blocks up to the socket timeout; a timeout is an IOException, so each quiet
	        		// interval reposts MSG_TWC_CONNECT_SUCCESS and waits again.
	        		datagramSocket.receive(packet);
	        		Log.d(TAG, "Receive TWC data ..." );
					
	        	} catch (IOException e1) {
	        		PostMessage(RearCamMSG.MSG_TWC_CONNECT_SUCCESS);
					e1.printStackTrace();
					Log.d(TAG, "MSG io exception");
					continue;
					
				} 
	        	// getData returns the whole 2048-byte buffer, so the payload length must come from
	        	// getLength, not buff.length.
	        	byte[] buff = packet.getData();
	    		if (buff == null || buff.length > 2048 ) 
	    			break;
	    		
	        	if (buff.length <= 0) 
	        	{
	        		break;
	        	}
	        	else
	        	{
					// Example: an 18-byte datagram with the tag yields a 10-byte payload copied
					// from offset 8; datagrams shorter than 8 bytes count as wrong data.
					if (packet.getLength() >= 8 && buff[6] == UDP_MODE_IMAGE && buff[7] == 0x33) {
		        		  int packetSize = packet.getLength()-8;
		        		  byte[] data = new byte[packetSize];
		        		  System.arraycopy(buff, 8, data, 0, packetSize);
		        		  PostDataToAPP(data);
					}else{
						PostMessage(RearCamMSG.MSG_GET_TWC_WRONG_DATA);
					}
	        	
	        	}
	        	// Stop after the first received packet
	        	break;
			}

	        if (this.datagramSocket != null)
	        	this.datagramSocket.close();
			
		}
		else
			PostMessage(RearCamMSG.MSG_CONNECT_FAIL);
		
    }
}
