// Stands in for: QGateActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when QGateActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class QGateActivity extends Activity {
}
