// Stands in for: PrinterSettingActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when PrinterSettingActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class PrinterSettingActivity extends Activity {
}
