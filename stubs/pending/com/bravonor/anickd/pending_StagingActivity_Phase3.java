// Stands in for: StagingActivity_Phase3 while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when StagingActivity_Phase3 compiles (a file of another name, so that the
// compiler's <exclude> of the real screen does not match it).
package com.bravonor.anickd;

import android.app.Activity;

class StagingActivity_Phase3 extends Activity {
}
