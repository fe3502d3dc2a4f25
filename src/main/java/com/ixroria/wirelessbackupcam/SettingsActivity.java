/*
 * Shows the stored camera address, or MainActivity's default, and on Save stores the edited value
 * and closes.
 */
package com.ixroria.wirelessbackupcam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sets the camera's address (IPADDR), which the threads that MainActivity and DeviceListActivity
 * start afterwards talk to.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences settings = getSharedPreferences(RearCamMSG.REARCAM_SETUP_NAME, 0);
        final EditText ipEditText = (EditText) findViewById(R.id.ipAddressEditText);
        // cameraIP reads the same key that is written below, so a saved address reappears here
        // next time.
        ipEditText.setText(MainActivity.cameraIP(this));
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed. apply writes in the background, and only threads
                // started after this read the new address.
                settings.edit().putString(RearCamMSG.REARCAM_STATIC_IP, ipEditText.getText().toString().trim()).apply();
                finish();
            }
        });
    }
}
