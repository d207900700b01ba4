/*
 * Stand-in for android.support.v4.content.PermissionChecker (Android Support Library, not served by Maven
 * Central). Asks the platform whether this process holds a permission.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {

	public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
