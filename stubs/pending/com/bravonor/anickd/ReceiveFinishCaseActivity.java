// Stands in for: ReceiveFinishCaseActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when ReceiveFinishCaseActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class ReceiveFinishCaseActivity extends Activity {
}
