/*
 * Stand-in for android.support.v4.app.FragmentActivity (Android Support Library, not served by Maven Central).
 * A platform Activity whose getSupportFragmentManager() wraps the platform fragment manager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
