// Stands in for: PrintTagActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when PrintTagActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class PrintTagActivity extends Activity {
}
