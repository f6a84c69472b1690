// Stands in for: SetupFinishCaseActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when SetupFinishCaseActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class SetupFinishCaseActivity extends Activity {
}
