/*
 * Runs Settings.init, fills one field per key from the merged settings, and on Save writes each
 * field back trimmed through Settings.save before closing.
 */
package com.bravonor.anickd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravonor.anickd.lib.Settings;

// settings mode (seven taps on the login title): the settings are shown, edited and saved
public class SettingsActivity extends Activity {

    /**
     * keys and ids are parallel: keys[i] is shown in and saved from the field ids[i], so both
     * arrays must keep the same length and order.
     */
    private static final String[] keys = {"device_no", "web_api", "ws_node", "lpc_host", "lpc_port",
            "HT_WAIT_SERVER_RESPONSE", "SKIP_PRINT", "LEVEL_PERMIT_UNLOCK_SCREEN",
            "LEVEL_PERMIT_SUB_LEADER_CONFIRM", "LEVEL_PERMIT_LEADER_CONFIRM", "LEVEL_PERMIT_STOP_CASE"};
    private static final int[] ids = {R.id.txt_device_no,
            R.id.txt_web_api,
            R.id.txt_ws_node,
            R.id.txt_lpc_host,
            R.id.txt_lpc_port,
            R.id.txt_ht_wait_server_response,
            R.id.txt_skip_print,
            R.id.txt_level_permit_unlock_screen,
            R.id.txt_level_permit_sub_leader_confirm,
            R.id.txt_level_permit_leader_confirm,
            R.id.txt_level_permit_stop_case};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before the fields are filled; a key with no value leaves its field empty.
        Settings.init(this);

        for (int i = 0; i < keys.length; i++) {
            ((EditText) findViewById(ids[i])).setText(Settings.getMgmtList().get(keys[i]));
        }

        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < keys.length; i++) {
                    // Every key is saved, including unchanged ones, so from then on all of them
                    // come from SharedPreferences rather than the shipped file.
                    Settings.save(SettingsActivity.this, keys[i], ((EditText) findViewById(ids[i])).getText().toString().trim());
                }
                Log.d(getString(R.string.tag), "settings saved");
                Toast.makeText(getApplicationContext(), "Settings saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
