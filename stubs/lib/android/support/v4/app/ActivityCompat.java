/*
 * Stand-in for android.support.v4.app.ActivityCompat (Android Support Library, not served by Maven Central).
 * Asks the platform for runtime permissions; the result comes to the activity's onRequestPermissionsResult.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
