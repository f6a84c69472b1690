// Stands in for: PrintTagActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when PrintTagActivity compiles (a file of another name, so that the
// compiler's <exclude> of the real screen does not match it).
package com.bravonor.anickd;

import android.app.Activity;

class PrintTagActivity extends Activity {
}
