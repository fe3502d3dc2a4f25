/*
 * Runs the camera view as a loop of worker threads that report to mHandler on the main thread.
 * onCreate starts the service, a heartbeat sender and a heartbeat listener; the ports that
 * listeners report are passed into the sender, and a heartbeat from the camera starts a data
 * listener. A failed image or a data timeout starts a new heartbeat listener, so the view waits
 * for the camera again. A password result builds a command that a TWC thread sends once connected,
 * and the settings are stored only when the camera's answer arrives.
 */
package com.ixroria.wirelessbackupcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera view and the app's launcher. From onCreate to onDestroy it heartbeats with the camera
 * at the IPADDR setting, shows the frames the camera streams, and waits for the camera again when
 * they stop. A PASSWORD result from the menu is sent to the camera over the command channel.
 */
public class MainActivity extends Activity {
    private final String TAG = this.getClass().getName();
    public static final String DEFAULT_IP = "192.168.0.1";
    /**
     * The request code for the menu. onActivityResult does not check it and filters on the result
     * code and the RESULT extra instead.
     */
    public static final int REQUEST_MENU = 0;

    ImageView mImageView;
    RearCamSendHBThread mSendHBThread;
    RearCamListenHBThread mListenHBThread;
    RearCamListenDataThread mListenDataThread;
    RearCamTWCCMDThread mTWCThread;
    /**
     * Both are set in onActivityResult and read later, when the TWC thread reports; a new password
     * result that arrives before the answer replaces them.
     */
    byte[] mTWCCmd;
    Intent mSetupData;

    /**
     * Built on the main thread, so this Handler is bound to the main looper and every worker
     * message is handled there, in order.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A thread may still report after the screen has gone; nothing may be restarted then.
            if (isDestroyed())
                return;
            switch (msg.what) {
                case RearCamMSG.MSG_SEND_VIDEO_PROT:
                    // Each listener reports the local port it bound, and the sender writes these
                    // ports into its heartbeat packets.
                    mSendHBThread.setVideoPort(msg.getData().getInt("port"));
                    break;
                case RearCamMSG.MSG_SEND_TXWAKEUP_PROT:
                    mSendHBThread.setTxWakeupPort(msg.getData().getInt("port"));
                    break;
                case RearCamMSG.MSG_SEND_CMD1_PROT:
                    mSendHBThread.setCmd1Port(msg.getData().getInt("port"));
                    break;
                case RearCamMSG.MSG_GET_HEART_BIT:
                    // A heartbeat from the camera starts a data listener. A new one is created for
                    // each such message, because a started Thread cannot be restarted.
                    mListenDataThread = new RearCamListenDataThread(mHandler);
                    mListenDataThread.setAppHandler(mHandler);
                    mListenDataThread.setRunning(true);
                    mListenDataThread.start();
                    break;
                case RearCamMSG.MSG_GET_IMAGE_FAIL:
                case RearCamMSG.MSG_GET_DATA_TIMEOUT:
                    // Losing the images sends the app back to waiting for a heartbeat, and that
                    // heartbeat in turn starts a fresh data listener.
                    startListenHB();
                    break;
                case RearCamMSG.MSG_GET_IMAGE_BUFFER:
                    byte[] jpeg = msg.getData().getByteArray("JPEGBuffer");
                    // decodeByteArray returns null for bytes it cannot decode; the previous frame
                    // then stays on screen.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bitmap != null)
                        mImageView.setImageBitmap(bitmap);
                    break;
                case RearCamMSG.MSG_GET_SNAPSHOT_BUFFER:
                    saveSnapshot(msg.getData().getByteArray("SnapshotBuffer"));
                    break;
                case RearCamMSG.MSG_TWC_CONNECT_SUCCESS:
                    // Android forbids network on the main thread.
                    final RearCamTWCCMDThread twc = mTWCThread;
                    final byte[] cmd = mTWCCmd;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            twc.writeTWCCmd(cmd);
                        }
                    }).start();
                    break;
                case RearCamMSG.MSG_GET_TWC_DATA:
                    // Stores the values of the result that started the command, and only once the
                    // camera answers; ENTYPE falls back to 1 when the extra is absent.
                    getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0).edit()
                            .putString(RearCamMSG.REARCAM_SETUP_SSID, mSetupData.getStringExtra("SSID"))
                            .putString(RearCamMSG.REARCAM_SETUP_PASSWORD, mSetupData.getStringExtra("PASSWORD"))
                            .putInt(RearCamMSG.REARCAM_SETUP_ENTYPE, mSetupData.getIntExtra("ENTYPE", 1))
                            .apply();
                    Log.d(TAG, "Camera took the new SSID " + mSetupData.getStringExtra("SSID"));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mImageView = (ImageView) findViewById(R.id.cameraImageView);
        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, MenuActivity.class), REQUEST_MENU);
            }
        });
        startService(new Intent(this, WBCService.class));

        mSendHBThread = new RearCamSendHBThread(mHandler, false, cameraIP(this));
        mSendHBThread.setRunning(true);
        mSendHBThread.start();
        startListenHB();
    }

    /** The camera's address as SettingsActivity stores it, read for each thread that is started. */
    static String cameraIP(Context context) {
        // Mode 0 is MODE_PRIVATE. DEFAULT_IP is used until an address has been saved.
        return context.getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0).getString(RearCamMSG.REARCAM_STATIC_IP, DEFAULT_IP);
    }

    private void startListenHB() {
        mListenHBThread = new RearCamListenHBThread(mHandler);
        mListenHBThread.setRunning(true);
        mListenHBThread.start();
    }

    private void saveSnapshot(byte[] jpeg) {
        // The current time in milliseconds keeps the names apart, so snapshots taken in different
        // milliseconds do not overwrite each other.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "snapshot_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.d(TAG, "Snapshot not saved: " + e);
        }
    }

    /**
     * The menu returns result code 1 with RESULT=PASSWORD, SSID, PASSWORD and ENTYPE. They go to the
     * camera as one command of "KEY=value" lines, and are stored once the camera answers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is checked, not RESULT_OK, which is -1; cancels and CHANNEL results are
        // ignored here.
        if (resultCode == 1 && data != null
                && "PASSWORD".equals(data.getStringExtra(RearCamMSG.REARCAM_SETUP_RESULT))) {
            mSetupData = data;
            // For SSID Cam1, password secret12 and ENTYPE 3, the bytes are three KEY=value lines,
            // with the keys taken from RearCamMSG, ending in =Cam1, =secret12 and =3, and no
            // newline after the last line.
            mTWCCmd = (RearCamMSG.REARCAM_SETUP_SSID + "=" + data.getStringExtra("SSID") + "\n"
                    + RearCamMSG.REARCAM_SETUP_PASSWORD + "=" + data.getStringExtra("PASSWORD") + "\n"
                    + RearCamMSG.REARCAM_SETUP_ENTYPE + "=" + data.getIntExtra("ENTYPE", 1)).getBytes();
            mTWCThread = new RearCamTWCCMDThread(mHandler);
            // The host is set before start so that the thread connects to the address stored at
            // this moment.
            mTWCThread.mstrHostName = cameraIP(this);
            mTWCThread.setRunning(true);
            mTWCThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mListenHBThread is never null here because onCreate starts one; the data and TWC threads
        // exist only after their events, hence the null checks.
        mSendHBThread.setRunning(false);
        mListenHBThread.setRunning(false);
        if (mListenDataThread != null)
            mListenDataThread.setRunning(false);
        if (mTWCThread != null)
            mTWCThread.setRunning(false);
    }
}
