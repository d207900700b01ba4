/*
 * Exposes the cloud-to-device message permission name as a constant.
 */
package air.SmartLog.android;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "air.SmartLog.android.permission.C2D_MESSAGE"; 
	}
}
