/*
 * Checks the hex-string helper and the register-read command built from it: the register number
 * becomes the command's second byte, and hex digits of either case are accepted.
 */
package air.SmartLog.android.nfc;

import static org.junit.Assert.assertArrayEquals;

import com.welsaza.library.nfc.tech.chip.sic431x.Command;

import org.junit.Test;

public class HexTest {

	@Test
	public void registerAddressOfReadReg() {
		// ANFCCommand.ReadReg("00"): read UART status register 0
		assertArrayEquals(new byte[] { (byte) 0xB5, 0x00 },
				Command.READ_REGISTER_PAGE.getBuffer(Hex.hexStringToBytes("00")));
		assertArrayEquals(new byte[] { 0x0A, 0x1B }, Hex.hexStringToBytes("0a1B"));
	}
}
