package air.SmartLog.android.ble.scanner;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Picks a Bluetooth meter: a scan filtered by the service UUID given (ConnectHelpFragment).
 * A shell for now: the Bluetooth issue writes the scan and the registration of the chosen meter.
 */
public class ScannerFragment extends DialogFragment {

	public static ScannerFragment getInstance(Context context, UUID uuid, boolean isCustomUUID) {
		ScannerFragment fragment = new ScannerFragment();
		Bundle args = new Bundle();
		args.putParcelable("param_uuid", new ParcelUuid(uuid));
		args.putBoolean("custom_uuid", isCustomUUID);
		fragment.setArguments(args);
		return fragment;
	}
}
