// Stands in for: ReceivingActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when ReceivingActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class ReceivingActivity extends Activity {
}
