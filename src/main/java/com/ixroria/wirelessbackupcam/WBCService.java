/*
 * Background service that, once a camera SSID other than the default has been saved, watches for
 * that camera's wifi network and starts MainActivity when a scan finds it. A handler poll runs
 * every 2000 ms and starts a wifi scan while the device is connected to a network whose SSID
 * contains Constant.WIFI_PREFIX. WifiReceiver then checks the scan results against the saved SSID.
 * The poll and its receiver are set up after a fixed delay, either at start on the OD7c model or
 * on each car dock event, and undocking unregisters the receiver. On OD7c a full-screen overlay
 * asking for location stays up while both the GPS and network providers are off, and a partial
 * wake lock is held from start until onDestroy.
 */
package com.ixroria.wirelessbackupcam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class WBCService extends Service {
    private final String TAG = this.getClass().getName();
    /**
     * Set true in onCreate even when onCreate then calls stopSelf, and set false again in
     * onDestroy; it is public and static so it can be read without a reference to the service.
     */
    public static Boolean serviceRunning = false;
    /**
     * registerHandler carries the delayed receiver setup and scanHandler the repeating scan poll;
     * both are built on the thread creating the service, so their runnables run on the main
     * thread.
     */
    Handler registerHandler = new Handler();
    Handler scanHandler = new Handler();
    SharedPreferences settings;
    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    /**
     * Wait in ms before a car dock event sets up scanning; delayOD7c is the wait before the OD7c
     * start-up setup.
     */
    int delay = 3500;
    int delayOD7c = 5500;

    /**
     * Replaced in onCreate by the saved SSID; keeping this default value means no camera is set up
     * and the service stops.
     */
    String StrTargetSSID = "iRearCamAP";
    private PowerManager.WakeLock mWakeLock;
    /**
     * Holds the location overlay while it is on screen, at most one view since showLocationDialog
     * adds only to an empty list; it is created only on the OD7c path and stays null elsewhere.
     */
    private ArrayList<View> listOfViews;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off so the poll and scan results
     * keep coming; the null check prevents a second lock, and the lock has no timeout, so it is
     * held until releaseWakeLock.
     */
    private void acquireWakeLock() {

        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName()
            );
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Clearing the field lets a later acquireWakeLock create a fresh lock.
            mWakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");
        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0);
        serviceRunning = true;
        // With nothing saved this returns the default, which leads to stopSelf below;
        // equalsIgnoreCase means a saved "IREARCAMAP" also counts as the default.
        StrTargetSSID = settings.getString(RearCamMSG.REARCAM_SETUP_SSID, "iRearCamAP");

        // Nothing to do while the target SSID is still the default one
        if (!StrTargetSSID.equalsIgnoreCase("iRearCamAP")) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            acquireWakeLock();

// Find the right unit
            switch (Build.MODEL) {
                case "OD7c":
// Wifi needs a delay
                    registerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Kept in the field so onDestroy and the dock receiver can unregister
                            // it later.
                            receiverWifi = new WifiReceiver();
                            IntentFilter mFilter = new IntentFilter();
                            mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                            registerReceiver(receiverWifi, mFilter);
                            Log.d(TAG, "Registered for wifi");
                            scanHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                                    WifiInfo currentWifi = wm.getConnectionInfo();
                                    String curSSID = currentWifi.getSSID();
                                    // A scan is requested only while wifi is connected to a
                                    // network whose SSID contains the prefix; otherwise this tick
                                    // does nothing but reschedule.
                                    if (curSSID != null && curSSID.contains(Constant.WIFI_PREFIX) && mWifi != null && mWifi.isConnected()) {
                                        Log.d(TAG, "Connected to a IxroRia SSID, scan");
                                        scan();
                                    }
                                    // This runnable reschedules itself every 2000 ms and never
                                    // stops on its own. It ends only when the scan handler is
                                    // cleared in onDestroy, in WifiReceiver after a match, or by a
                                    // car dock event's own poll.
                                    scanHandler.postDelayed(this,2000);
                                }
                            },500);
                        }
                    }, delayOD7c);
                    /*
                    Location stuff for OD7c
                     */
                    listOfViews = new ArrayList<View>();
                    // Registered before checkForLocation so any later provider change can show or
                    // remove the overlay.
                    IntentFilter locationChangeFilter = new IntentFilter();
                    locationChangeFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                    registerReceiver(locationChangeReceiver, locationChangeFilter);
                    Log.d(TAG, "Intent.ACTION_PROVIDER_CHANGED receiver registered");
                    // Shows the overlay at once if both location providers are already off.
                    checkForLocation();
                    break;
                default:
                    break;
            }
            // Registered on every model. ACTION_DOCK_EVENT is a sticky broadcast, so the receiver
            // gets the current dock state right away and a device already in a car dock starts its
            // scan chain.
            IntentFilter dockFilter = new IntentFilter();
            dockFilter.addAction(Intent.ACTION_DOCK_EVENT);
            registerReceiver(dockReceiver, dockFilter);
            Log.d(TAG, "Intent.ACTION_DOCK_EVENT receiver registered");
            IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
            // With a null receiver nothing is registered; the call only returns the current sticky
            // dock intent.
            registerReceiver(null, filter);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            } else {
                if (receiverWifi != null) {
                    try {
                        unregisterReceiver(receiverWifi);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        } else {
            // onDestroy still runs after this, so each teardown step there must cope with
            // receivers and the overlay list never having been set up.
            stopSelf();
        }
    }

    /*
    Check for Location
     */
    private void checkForLocation() {
        // Each provider check has its own try, so a provider that throws counts as disabled
        // without hiding the other's result.
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "gps_enabled " + gps_enabled);
        } catch (Exception ex) {
            Log.d(TAG, "Cannot access GPS for location");
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "network_enabled " + network_enabled);
        } catch (Exception ex) {
            Log.d(TAG, "Cannot access WiFi for location");
        }
        // The overlay is shown only when both are off; for example GPS off with network on takes
        // the else branch and removes any shown overlay.
        if (!gps_enabled && !network_enabled) {
            Log.d(TAG, "Location service status: not enabled");
            showLocationDialog();
        } else {
            WindowManager wm = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
            // Errors are ignored because a view may already have been removed from the window.
            for (View currentView : listOfViews) {
                try {
                    wm.removeView(currentView);
                } catch (Exception ex) {
                }
            }
            listOfViews.clear();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service stopped");
        Log.d(TAG, "Unregister Wifi");
        releaseWakeLock();
        if (receiverWifi != null) {
            try {
                unregisterReceiver(receiverWifi);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Removing every pending callback stops both a register runnable not yet run and the
        // self-rescheduling poll; otherwise the poll would keep posting after the service is gone.
        registerHandler.removeCallbacksAndMessages(null);
        registerHandler.removeCallbacksAndMessages(this);
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(this);
        serviceRunning = false;
// Find the right unit
        switch(Build.MODEL) {
            // Only OD7c set up the location receiver and overlay in onCreate, so these models and
            // the default case need no extra teardown.
            case "OD7RV":
            case "OD7Pro":
            case "OD8Pro":
            case "OD7":
            case "OD7CLE":
                break;
            case "OD7c":
                if (locationChangeReceiver != null) {
                    try {
                        unregisterReceiver(locationChangeReceiver);
                        Log.d(TAG, "Unregistered for locationChangeReceiver");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A location overlay still showing goes with the service
                if (listOfViews != null) {
                    WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
                    for (View currentView : listOfViews) {
                        // Not wrapped in a try; this relies on the list holding only attached
                        // views, which each removal path keeps by clearing it.
                        wm.removeView(currentView);
                    }
                    listOfViews.clear();
                }
                break;
        }
        // The dock receiver is not registered when onCreate stopped early
        try {
            unregisterReceiver(dockReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service; it is only logged here.
        Log.i(TAG, "onStartCommand Received start id " + startId + " : " + intent);
// We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    private void scan() {
        // Only requests a scan; the results arrive later through WifiReceiver via
        // SCAN_RESULTS_AVAILABLE_ACTION.
        wifiManager.startScan();
    }

    /**
     * Case-sensitive substring match: with saved SSID "CamA", a result "CamA-2" passes and "cama"
     * does not; empty SSIDs are rejected.
     */
    protected boolean isValidUID(String ssid) {
        return ssid.length() != 0 && ssid.contains(StrTargetSSID);
    }

    /**
     * Reports on the active network of any type, not only wifi.
     */
    private boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi.isConnected();
    }

    /*
    BroadcastReceivers
     */
    private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "intent: " + intent);
            checkForLocation();
                   }
    };

    private BroadcastReceiver dockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                // A missing extra counts as undocked.
                int dockMode = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
                switch(dockMode) {
                    case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                        Log.d(TAG, "EXTRA_DOCK_STATE_UNDOCKED");
                        // Undocking stops scan results from being matched by unregistering the
                        // receiver.
                        if (receiverWifi != null) {
                            try {
                                unregisterReceiver(receiverWifi);
                                Log.d(TAG, "Unregistered for wifi");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case Intent.EXTRA_DOCK_STATE_CAR:
                        Log.d(TAG, "EXTRA_DOCK_STATE_CAR");
                        // Each car dock event posts its own register-and-poll chain. When it runs,
                        // it replaces the receiver and the poll left by an earlier one.
                        registerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (receiverWifi != null) {
                                    try {
                                        unregisterReceiver(receiverWifi);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Clearing every pending poll before posting a new one keeps a
                                // single poll chain running.
                                scanHandler.removeCallbacksAndMessages(null);
                                receiverWifi = new WifiReceiver();
                                IntentFilter mFilter = new IntentFilter();
                                mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                                registerReceiver(receiverWifi, mFilter);
                                Log.d(TAG, "Registered for wifi");
                                scanHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                                        WifiInfo currentWifi = wm.getConnectionInfo();
                                        String curSSID = currentWifi.getSSID();
                                        // Unlike the OD7c poll, this one also requires the active
                                        // network to be of wifi type.
                                        if((curSSID != null) && (mWifi != null) && (mWifi.getType() == ConnectivityManager.TYPE_WIFI)) {
                                            if (curSSID.contains(Constant.WIFI_PREFIX) && mWifi.isConnected()) {
                                                Log.d(TAG, "Connected to a IxroRia SSID, scan");
                                                scan();
                                            }
                                        }
                                        scanHandler.postDelayed(this,2000);
                                    }
                                },500);
                            }
                        },delay);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /*
    Let's get a Location
     */
    private void showLocationDialog() {
        Log.d(TAG, "showLocationDialog()");
        // Full-screen translucent system alert window drawn over other apps; the flags also let it
        // show over the lock screen and turn the screen on.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,      //above the entire screen
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);  //transparent overlay
        final WindowManager wm = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent since it is handed straight to the window manager.
        final View myView = layoutInflater.inflate(R.layout.location_dialog, null);

        Log.d(TAG, "listOfViews size: " + listOfViews.size());

        Button dialogSettingsButton = (Button) myView.findViewById(R.id.location_dialog_settings_button);
        dialogSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                Intent viewIntent =
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
// hide the location dialog window
                wm.removeView(myView);
                // Emptying the list lets the next provider check show the overlay again.
                listOfViews.remove(myView);
                listOfViews.clear();
            }
        });
        Button dialogCancelButton = (Button) myView.findViewById(R.id.location_dialog_cancel_button);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                wm.removeView(myView);
                listOfViews.remove(myView);
                listOfViews.clear();
            }
        });

        // Keeps a single overlay: repeated provider changes while both stay off do not stack
        // views, and the newly inflated view is just dropped.
        if (listOfViews.size() == 0) {
            wm.addView(myView, params);
            listOfViews.add(myView);
        }
    }

/*
Handle wireless ssid scan results
 */
    class WifiReceiver extends BroadcastReceiver {

        /**
         * Runs for every completed scan, including scans started by other apps.
         */
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.d(TAG, "===> Got Wifi Scan Result ...");

                List<ScanResult> scanResults = wifiManager.getScanResults();
                Log.d(TAG, "Number of scanResults: " + scanResults.size());
                for (ScanResult scanResult : scanResults) {
                    if (isValidUID(scanResult.SSID)) {
                        Log.d(TAG, "Found it: " + scanResult.SSID);
                        // On the first matching SSID, other activities are told to close through
                        // the KILL_ACTIVITIES broadcast and MainActivity is started in a new task
                        // with activities above it cleared.
                        Intent killActivities = new Intent(MenuActivity.KILL_ACTIVITIES);
                        sendBroadcast(killActivities);
                        Intent startMainActivityIntent = new Intent(WBCService.this, MainActivity.class);
                        startMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMainActivityIntent);
///no need to scan more
                        scanHandler.removeCallbacksAndMessages(null);
                        scanHandler.removeCallbacksAndMessages(this);
                        unregisterReceiver(this);
                        // Later matches in the same result list are ignored.
                        break;
                    }
                }
            }
        }
    }
}
