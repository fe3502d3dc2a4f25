/*
 * Lists the Wi-Fi networks from the last scan whose SSID contains Constant.WIFI_PREFIX, and
 * reports a choice back to the activity that started it. A tap on a network finishes at once with
 * that SSID and the password field's text. The channel button builds a UDP packet from the channel
 * field and hands it to a RearCamSetChannelThread, which reports back through mHandler on the main
 * thread. Only its OK message finishes the activity; a failure is logged and leaves the screen
 * open for another try.
 */
package com.ixroria.wirelessbackupcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Camera setup. Picking a camera network returns RESULT=PASSWORD with its SSID and the password
 * typed; setting the channel sends it to the camera and returns RESULT=CHANNEL once it is sent.
 * Leaving with nothing chosen returns no data.
 */
public class DeviceListActivity extends Activity {
    private final String TAG = this.getClass().getName();
    /** Type byte of the channel packet: 00 0F seq 00 len 00 40 type, then the channel. */
    public static final byte UDP_TYPE_CHANNEL = 0x31;

    EditText mPasswordEditText;
    EditText mChannelEditText;
    /**
     * Filled once in onCreate and also backs the list adapter, so a clicked position indexes the
     * same SSID that was shown.
     */
    ArrayList<String> mSSIDs = new ArrayList<String>();
    RearCamSetChannelThread mSetChannelThread;

    /**
     * Created on the main thread, so the channel thread's reports run here, where setting a result
     * and finishing can be done directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RearCamMSG.MSG_WIFI_SET_CHANNEL_OK:
                    Intent intent = new Intent();
                    intent.putExtra(RearCamMSG.REARCAM_SETUP_RESULT, "CHANNEL");
                    // The channel returned is read from the field when the OK message arrives.
                    intent.putExtra(RearCamMSG.REARCAM_SETUP_CHANNEL, mChannelEditText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case RearCamMSG.MSG_WIFI_SET_CHANNEL_FAIL:
                    Log.d(TAG, "Set channel failed");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mChannelEditText = (EditText) findViewById(R.id.channelEditText);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // No scan is started here, so the list holds whatever results the WifiManager already has;
        // no matching results gives an empty list.
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            if (scanResult.SSID.contains(Constant.WIFI_PREFIX))
                mSSIDs.add(scanResult.SSID);
        }
        ListView deviceListView = (ListView) findViewById(R.id.deviceListView);
        deviceListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSSIDs));
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(RearCamMSG.REARCAM_SETUP_RESULT, "PASSWORD");
                intent.putExtra(RearCamMSG.REARCAM_SETUP_SSID, mSSIDs.get(position));
                intent.putExtra(RearCamMSG.REARCAM_SETUP_PASSWORD, mPasswordEditText.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.setChannelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChannel(mChannelEditText.getText().toString().getBytes());
            }
        });
    }

    /** The channel field holds at most 9 characters, so the packet fits the thread's 17 bytes. */
    private void sendChannel(byte[] channel) {
        // An 8-byte header plus the channel text; bytes not set stay 0. For "11" the packet is 10
        // bytes: byte 1 = 0x0F, byte 4 = 10, byte 6 = 0x40, byte 7 = 0x31, and bytes 8 and 9 are
        // '1' and '1'.
        byte[] packet = new byte[8 + channel.length];
        packet[1] = 0x0F;
        packet[4] = (byte) packet.length;
        packet[6] = 0x40;
        packet[7] = UDP_TYPE_CHANNEL;
        System.arraycopy(channel, 0, packet, 8, channel.length);
        // Each click builds and starts a new thread, since a Java Thread can be started only once;
        // the camera address is read again from settings at every click.
        mSetChannelThread = new RearCamSetChannelThread(mHandler, false, MainActivity.cameraIP(this), packet, packet.length);
        mSetChannelThread.setRunning(true);
        mSetChannelThread.start();
    }
}
