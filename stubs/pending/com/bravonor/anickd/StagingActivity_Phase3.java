// Stands in for: StagingActivity_Phase3 while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when StagingActivity_Phase3 compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class StagingActivity_Phase3 extends Activity {
}
