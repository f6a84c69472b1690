// Stands in for: OuterActivity while the real screen is not compiled yet (so that the menu pages
// compile and open it). Delete this file when OuterActivity compiles.
package com.bravonor.anickd;

import android.app.Activity;

public class OuterActivity extends Activity {
}
