/* Stand-in for the channel SDK's login window (see DkPlatform): an empty activity. */
package com.duoku.platform.ui;

import android.app.Activity;

public class DKContainerActivity extends Activity {
}
