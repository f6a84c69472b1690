// Stands in for: VanningFinishCaseActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when VanningFinishCaseActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class VanningFinishCaseActivity extends Activity {
}
