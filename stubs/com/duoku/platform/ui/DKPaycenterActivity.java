/* Stand-in for the channel SDK's recharge window (see DkPlatform): an empty activity. */
package com.duoku.platform.ui;

import android.app.Activity;

public class DKPaycenterActivity extends Activity {
}
