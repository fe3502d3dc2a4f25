/*
 * Shows a menu screen with four options: two of them just close it, one opens DeviceListActivity
 * for a result, and one starts SettingsActivity. When the device list returns a PASSWORD result,
 * the activity copies the SSID, password and encryption type into its own result with code 1 and
 * finishes. A KILL_ACTIVITIES broadcast also finishes it. The receiver for it is registered in
 * onCreate and unregistered in onDestroy. The immersive full-screen flags are set in onCreate and
 * again on every resume.
 */
package com.ixroria.wirelessbackupcam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class MenuActivity extends Activity {
    /**
     * Broadcasting this action finishes the activity through killActivitiesReceiver.
     */
    public static final String KILL_ACTIVITIES = "com.ixroria.wirelessbackupcam.KILL_ACTIVITIES";
    /**
     * Assigned in registerKillActivitiesBroadcastReceiver; onDestroy unregisters it, so it must be
     * set before the activity is destroyed.
     */
    BroadcastReceiver killActivitiesReceiver;

    private final String TAG = this.getClass().getName();
    /**
     * Request code sent with startActivityForResult and compared in onActivityResult.
     */
    public final int ACTIVITY_TYPE_SETUP = 1;
    /**
     * Values for miAPPState; this class itself only assigns START_NORMAL (at start), BEGIN_SETUP
     * and AFTER_SETUP.
     */
    public final int APP_START_NORMAL = 0;
    public final int APP_BEGIN_SETUP = 1;
    public final int APP_AFTER_SETUP = 2;
    public final int APP_STOP_BY_DEVICE = 3;
    public final int APP_STOP_BY_MANUAL = 4;

    boolean mbGetFirstImage=false;
    public int miAPPState=APP_START_NORMAL;
    private boolean isbgFlag = false;
    /**
     * Defaults that stay in place until onActivityResult overwrites them with values returned by
     * the device list.
     */
    String StrTargetSSID = "iRearCamAP";
    String StrTargetPWD = "iRearCamAPPWD";
    String StrTargetChannel = "1";
    int intTargetEntype = 0;
    boolean mbCheckConnection=false;

    /**
     * Builds a receiver that calls finish() on any KILL_ACTIVITIES broadcast and registers it with
     * this activity.
     */
    private void registerKillActivitiesBroadcastReceiver() {
        IntentFilter killActivitiesIntentFilter = new IntentFilter();
        killActivitiesIntentFilter.addAction(KILL_ACTIVITIES);

        killActivitiesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //kill the activity
                finish();
            }
        };
        registerReceiver(killActivitiesReceiver, killActivitiesIntentFilter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        immersiveMode();
        registerKillActivitiesBroadcastReceiver();
        InitUI();
    }
    /**
     * Looks up the four option views in the current layout and attaches their click handlers. It
     * must run after setContentView, and again after every re-inflation, because new views come
     * without listeners.
     */
    private void InitUI(){

            LinearLayout cameraLinearLayout = (LinearLayout) findViewById(R.id.cameraOption);
            LinearLayout connectionLinearLayout = (LinearLayout) findViewById(R.id.connectionOption);
            LinearLayout settingsLinearLayout = (LinearLayout) findViewById(R.id.settingsOption);
            LinearLayout closeArrowLinearLayout = (LinearLayout)findViewById(R.id.closeMenuLinearLayout);

            // The camera option does the same as the close arrow: it only finishes the menu.
            cameraLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            closeArrowLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });


            connectionLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code ACTIVITY_TYPE_SETUP and the "type" extra of 2 must agree with
                    // onActivityResult, which only handles that request code.
                    Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    // Clears the first-image flag and marks setup as started before leaving for
                    // the device list.
                    mbGetFirstImage = false;
                    miAPPState = APP_BEGIN_SETUP;
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, ACTIVITY_TYPE_SETUP);
                    overridePendingTransition(0, 0);
                }
            });

            settingsLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sintent = new Intent(getApplicationContext(),SettingsActivity.class);
                    // Started with startActivity rather than for a result, so onActivityResult
                    // never hears from the settings screen.
                    sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sintent);
                }
            });

    }
    /**
     * A null intent counts as a cancelled setup. For any non-null intent the state becomes
     * APP_AFTER_SETUP, whatever the request code is. After that, only a non-null RESULT under
     * ACTIVITY_TYPE_SETUP is acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String StrResultType;

        if (data == null) {
            Log.d(TAG, "Setup Cancel Setup!!!");
            mbGetFirstImage = false;
        }
        else {
            miAPPState=APP_AFTER_SETUP;
            StrResultType=data.getStringExtra("RESULT");
            if (requestCode==ACTIVITY_TYPE_SETUP&&StrResultType!=null){
                // ENTYPE falls back to 1 when the extra is absent.
                if (StrResultType.equals("PASSWORD")) {
                    StrTargetSSID = data.getStringExtra("SSID");
                    StrTargetPWD = data.getStringExtra("PASSWORD");
                    intTargetEntype = data.getIntExtra("ENTYPE", 1);
                    Log.d(TAG, "Kim " + String.format("Return %s, %s, %d", StrTargetSSID, "****", intTargetEntype));
                    {
                        mbCheckConnection=true;
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", "PASSWORD");
                        intent.putExtra("SSID", StrTargetSSID);
                        intent.putExtra("PASSWORD", StrTargetPWD);
                        intent.putExtra("ENTYPE", intTargetEntype);
                        // setResult has to run before finish so the extras reach whoever started
                        // this menu.
                        setResult(1, intent);

                    }
                    // The length check only decides whether to log. The result is set and the menu
                    // closes either way.
                    if (StrTargetPWD.length() >= 5)
                        Log.d(TAG, "Setup Set Password...");
                    finish();
                }
                // A CHANNEL result only updates StrTargetChannel, and the menu stays open.
                if (StrResultType.equals("CHANNEL")) {
                    StrTargetChannel = data.getStringExtra("CHANNEL");
                }
            }
        }
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Clears the flag that was set when a PASSWORD result was passed on.
        mbCheckConnection=false;
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Reapplied on every resume, not only in onCreate, so the full-screen flags come back
        // after returning to this screen.
        immersiveMode();
    }
    void immersiveMode() {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Keep the app content from jumping around as system bars are hidden / appear
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(killActivitiesReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When Utilites.isOverDryve() is true, both orientations request landscape, so the screen
        // stays landscape. Otherwise the layout is inflated again and InitUI rebinds the listeners
        // to the new views.
        if (Utilites.isOverDryve()) {
            if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else {
            setContentView(R.layout.activity_menu);
            InitUI();
        }
    }
}
