package air.SmartLog.android.util;

import java.util.UUID;

/**
 * The UUID is 0x1808 placed in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public class Const {
	/** results of the cloud, ThingPlug and Mendor Balance logins and syncs */
	public enum SyncResult {
		none,
		login_success, login_fail, login_fail_no_id, login_fail_wrong_pw, login_fail_processing_email,
		sync_success, sync_fail, server_fail,
		activation_available, activation_not_available,
		export_success, export_fail, import_success, import_fail
	}

	/** service the meter scan looks for: the Bluetooth Glucose Service (0x1808) */
	public static final UUID BLE_SERVICE_CUSTOM_TIME_MC = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
}
