// Stands in for: MoveFinishCaseActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when MoveFinishCaseActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class MoveFinishCaseActivity extends Activity {
}
