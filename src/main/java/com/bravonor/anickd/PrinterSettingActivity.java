/*
 * Shows the saved printer name in an editable field and, on Save, stores the field's trimmed text
 * under the "printer" setting before closing. A scan replaces the field's text but saves nothing,
 * so Save is still needed. Main Menu closes without saving.
 */
package com.bravonor.anickd;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.keyence.autoid.sdk.scan.DecodeResult;

/**
 * Shows the name of the printer that print jobs go to and saves another one, typed or scanned.
 */
public class PrinterSettingActivity extends Scanner {
    private EditText txt_printer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);
        txt_printer = findViewById(R.id.txt_printer);
        // The scanner base class uses default_view as this screen's focus target; here that target
        // is the printer field itself.
        default_view = txt_printer;
        txt_printer.setText(Settings.getPrinter());

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings.save updates both SharedPreferences and the in-memory map, so the
                // getPrinter call on the next line already returns the new value.
                Settings.save(PrinterSettingActivity.this, "printer", txt_printer.getText().toString().trim());
                Log.d(getString(R.string.tag), "printer: " + Settings.getPrinter());
                Toast.makeText(PrinterSettingActivity.this, "Printer saved.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        findViewById(R.id.btn_main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        txt_printer.setText(data.trim());
    }
}
