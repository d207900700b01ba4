package com.welsaza.library.nfc.tech.chip.sic43N1x;

import android.util.Log;

import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.utils.Preconditions;

public enum Command implements CommandsHandler {
	/** Check tamper reader's flag
	 * @param "Tamper Select"
	 * @return "Tamper Type"
	 */
	READ_TAMPER(8000) {
		@Override
		public byte[] getBuffer(byte[] inputValue) {
			
			if(checkDataBuffer(inputValue, 1, inputValue.length))
				return new byte[]{(byte) 0xB5, inputValue[0]};
			else
				return null;
		}
	};
	
	private final int commandID;
	
	private Command(int commandID) {
		this.commandID = commandID;
	}
	
	/**
	 * Get command id
	 * @return command id
	 */
	public int getID() {
		return commandID;
	}
	
	/**
	 * Check data buffer's validity 
	 * @param buffer			Data buffer
	 * @param startIndex		Start index
	 * @param endIndex			End index
	 * @return {@code true} Data buffer is valid <br>
	 *         {@code false} Data buffer is invalid
	 */
	private static boolean checkDataBuffer(byte[] buffer, int startIndex, int endIndex) {
		try {
			Preconditions.checkNotNull(buffer);
			Preconditions.checkPositionIndexes(startIndex, buffer.length, endIndex);
			return true;
		}catch(Exception exception) {
			Log.e("SICCommands$checkDataBuffer", exception.getMessage());
			return false;
		}
	}
	
	/**
	 * Get the buffer of command
	 * @param inputValue The data which needed for send
	 * @return Merge buffer of command
	 */
	@Override
	public abstract byte[] getBuffer(byte[] inputValue);
}
