// Stands in for: InnerPackingActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when InnerPackingActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class InnerPackingActivity extends Activity {
}
