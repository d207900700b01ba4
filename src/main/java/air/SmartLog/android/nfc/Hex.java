package air.SmartLog.android.nfc;

import com.welsaza.library.utils.Tools;

public class Hex {
	/** "00" -> {0x00}: two hex digits a byte */
	public static byte[] hexStringToBytes(String hex) {
		return Tools.parseHexStringToByteArray(hex);
	}
}
