/*
 * Turns a command constant plus optional caller data into the byte array for that command. Each
 * enum constant pairs a numeric id with its own getBuffer, and the private static helpers below
 * build the shared parts. Constants with ids from 0x0010 to 0x0030 start their frame with the low
 * byte of the id. Those that take data check its length with checkDataBuffer and return null when
 * it fails; EINK and POSTER also append an XOR checksum. Constants with six-digit ids return fixed
 * byte pairs, empty arrays, a null, or frames from bootloaderAddress, bootloaderAction and
 * bootloaderBytes. The enum holds only its immutable ids.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

/**
 * STM controller commands
 */
public enum STCommand implements CommandsHandler
{
    GET_FIRMWARE_VERSION(0x0010)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			// The data argument is ignored, so null is accepted here; the frame is just the low id
			// byte, 0x10 for this constant.
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	GET_UID(0x0011)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	GET_BOARD_ID(0x0012)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	GET_APPLICATION_ID(0x0013)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	GET_AUTHEN(0x0014)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	SET_BOOTLOADER_OFF(0x0018)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	SET_BOOTLOADER_ON(0x0019)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	AUTHEN_APPLICATION(0x001A)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			// Both bounds are 4, so data.length must be exactly four. Any other length, or null,
			// makes checkDataBuffer log and return false, and this method then returns null.
			if(checkDataBuffer(data, 4, 4))
			{
				buffer = new byte[5];
				buffer[0] = getBCID();
				// Only four bytes are copied after the id byte, giving a fixed five-byte frame.
				System.arraycopy(data, 0, buffer, 1, 4);
			}			
			return buffer;
		}
	},
	CHANGE_PASSWORD(0x001B)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			// Same rule as the four-byte case, but with eight bytes, giving a nine-byte frame with
			// the id byte first.
			if(checkDataBuffer(data, 8, 8))
			{
				buffer = new byte[9];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, 8);
			}			
			return buffer;
		}
	},
	GET_REGISTER(0x0020)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			// data may hold one or two bytes. The frame is the id byte followed by the data, e.g.
			// {0x05} gives {0x20, 0x05}.
			if(checkDataBuffer(data, 1, 2))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	SET_REGISTER(0x0021)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 2))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	SET_PIN(0x0022)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 2))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	TIMER(0x0023)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			// Accepts 1 to 63 data bytes, so the frame is 2 to 64 bytes long. The remaining
			// pass-through constants use the same layout.
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	GPIO(0x0024)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	UART(0x0025)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	SPI(0x0026)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	I2C(0x0027)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	GET_ATTRIBUTE(0x0028)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	SET_ATTRIBUTE(0x0029)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	UHF(0x002C)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	ADC(0x002D)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			// Like the other fixed frames, the data argument is not read.
			byte[] buffer = {getBCID()};
			return buffer;
		}
	},
	EINK(0x002E) // command, data length - 1, data, XOR checksum
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;
			if(checkDataBuffer(data, 1, 63))
			{
				// Three extra bytes: the id byte, a length byte, and a trailing checksum slot that
				// stays zero until the last step.
				buffer = new byte[data.length + 3];
				buffer[0] = getBCID();
				// Stores the length minus one, so a single data byte is sent with 0x00 here and 63
				// bytes with 0x3E.
				buffer[1] = (byte) (data.length - 1);
				System.arraycopy(data, 0, buffer, 2, data.length);
				// The XOR covers the length byte and all data but not the id byte. For data {0x05}
				// the buffer is {0x2E, 0x00, 0x05, ?}, and the checksum is 0x00^0x05 = 0x05.
				buffer[buffer.length-1] = xorCheckSum(buffer, 1, buffer.length -1);
			}			
			return buffer;
		}
	},
	TAPIT(0x002F)
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;			
			if(checkDataBuffer(data, 1, 63))
			{
				buffer = new byte[data.length + 1];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, buffer.length - 1);
			}			
			return buffer;
		}
	},
	POSTER(0x0030) // command, data, XOR checksum
	{				
		@Override
		public byte[] getBuffer(byte[] data) 
		{
			byte[] buffer = null;
			if(checkDataBuffer(data, 1, 63))
			{
				// No length byte here: the id byte, the data, then one checksum byte.
				buffer = new byte[data.length + 2];
				buffer[0] = getBCID();
				System.arraycopy(data, 0, buffer, 1, data.length);
				// Unlike EINK, the XOR starts at index 0 and includes the id byte. For data {0x01}
				// it is 0x30^0x01 = 0x31.
				buffer[buffer.length-1] = xorCheckSum(buffer, 0, buffer.length);
			}			
			return buffer;
		}
	},
	// Bootloader
    BOOTLOADER(320501)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Returns an empty, non-null array, so a caller gets zero bytes rather than a null.
            // The same holds for the other constants that return new byte[0].
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_INIT(320502)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Returns null whatever data is passed.
            byte[] buffer = null;
            return buffer;
        }
    },
    ENTER_BOOTLOADER(320503)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // A single fixed byte; data is ignored.
            byte[] buffer = {0x7F};
            return buffer;
        }
    },
    BOOTLOADER_GET(321000)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // In each fixed pair in this group the second byte is the bitwise complement of the
            // first, e.g. 0x11/0xEE and 0x43/0xBC.
            byte[] buffer = {0x00, (byte) 0xFF};
            return buffer;
        }
    },
    BOOTLOADER_GET_VERSION(321010)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = {0x01, (byte) 0xFE};
            return buffer;
        }
    },
    BOOTLOADER_GET_ID(321020)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = {0x02, (byte) 0xFD};
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY(321110)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY_INIT(321111)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x11, (byte)0xEE };
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY_ADDRESS(321112)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Needs at least four data bytes; fewer throws ArrayIndexOutOfBoundsException, which
            // is not caught here.
            byte[] buffer = bootloaderAddress(data);
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY_BYTES(321113)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // data[0] is the byte count and must exist, so null or empty data throws. A count of 4
            // yields {0x03, 0xFC}.
            byte[] buffer = bootloaderBytes((byte) data[0]);
            return buffer;
        }
    },
    BOOTLOADER_GO(321210)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_GO_INIT(321211)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = {0x21, (byte) 0xDE};
            return buffer;
        }
    },
    BOOTLOADER_GO_ADDRESS(321212)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Same five-byte address frame as the read address step.
            byte[] buffer = bootloaderAddress(data);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_MEMORY(321310)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_WRITE_MEMORY_INIT(321311)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x31, (byte) 0xCE };
            return buffer;
        }
    },
    BOOTLOADER_WRITE_MEMORY_ADDRESS(321312)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = bootloaderAddress(data);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_MEMORY_BYTES(321313)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Produces a length byte, the data, and a checksum; see bootloaderAction.
            byte[] buffer = bootloaderAction(data);
            return buffer;
        }
    },
    BOOTLOADER_ERASE_MEMORY(321430)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_ERASE_MEMORY_INIT(321431)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x43, (byte)0xBC };
            return buffer;
        }
    },
    BOOTLOADER_ERASE_MEMORY_ACTION(321432)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // The == test compares array identity. Only the exact
            // STRegister.EREASE_MEMORY_TOTAL_MASS instance is returned unchanged; an array with
            // equal contents goes through bootloaderAction instead.
            byte[] buffer = (data == STRegister.EREASE_MEMORY_TOTAL_MASS ? data : bootloaderAction(data));
            return buffer;
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY(321440)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT(321441)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x44, (byte)0xBB};
            return buffer;
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION(321442)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Three bytes: two copied from data, which must hold at least two bytes, then the
            // checksum.
            byte[] buffer = new byte[3];
            buffer[0] = data[0];
            buffer[1] = data[1];            
            // Tools.checkSum sees the whole array while its last slot is still zero.
            buffer[buffer.length - 1] = Tools.checkSum(buffer);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS(321630)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = new byte[0];
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_INIT(321631)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x63, (byte)0x9C };
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS(321632)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // One byte holding the count minus one, e.g. three sector codes give 0x02.
            byte[] buffer = { (byte) (data.length - 1)};
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES(321633)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Returns a fresh copy, so later changes to data do not affect the returned array.
            byte[] buffer = new byte[data.length];
            System.arraycopy(data, 0, buffer, 0, buffer.length);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM(321634)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // A single byte computed by Tools.checkSum over the caller's data.
            byte[] buffer = { Tools.checkSum(data)};
            return buffer;
        }
    },
    BOOTLOADER_WRITE_UNPROTECT_SECTORS(321730)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            byte[] buffer = { 0x73, (byte)0x8C };
            return buffer;
        }
    },
    BOOTLOADER_READOUT_PROTECT_SECTORS(321820)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // Written in decimal: -126 is 0x82 and 125 is 0x7D, again a byte and its complement.
            byte[] buffer = { -126, 125 };
            return buffer;
        }
    },
    BOOTLOADER_READOUT_UNPROTECT_SECTORS(321920)
    {				
        @Override
        public byte[] getBuffer(byte[] data) 
        {
            // -110 is 0x92 and 109 is 0x6D.
            byte[] buffer = { -110, 109 };
            return buffer;
        }
    };

	
	/**
	 * Holds the full id. The small ids fit in one byte, while the six-digit bootloader ids do not.
	 */
	private final int commandID;	
	private STCommand(int id)
	{
		this.commandID = id;
	}

    /**
     * Returns the id without truncation.
     */
    public int getID()
	{
		return this.commandID;
	}

	public byte getBCID()
	{
		// The cast keeps only the low 8 bits, e.g. 0x002E gives 0x2E. None of the bootloader
		// constants' getBuffer methods call this.
		return (byte) this.commandID;
	}
	
	// XOR of buffer[start .. start + count - 2]
	private static byte xorCheckSum(byte[] buffer, int start, int count) 
	{
        // Stays 0x00 if a precondition throws before the loop runs.
        byte result = 0x00;
        
        try
        {
            Preconditions.checkNotNull(buffer);        
            // Checks that the range start to start + count - 1 lies inside the buffer.
            Preconditions.checkPositionIndexes(start, count + start -1, buffer.length);
            
            int currentIndex = start;
            // stopIndex is exclusive. For both callers it lands on the final checksum slot, so
            // that slot is left out of its own XOR.
            int stopIndex = count + start -1;

            for(; currentIndex < stopIndex; currentIndex++)
            {
                result ^= buffer[currentIndex];
            }
        }
        catch(Exception e)
        {
            // Exceptions are logged and swallowed, so a bad range yields a checksum of zero rather
            // than an error.
            SICLog.e("STCommands$xorCheckSum", e.getMessage());
        }       
		
        return result;
    }
	
	/**
	 * Builds four copied address bytes plus a checksum byte. Only the first four bytes of data are
	 * read.
	 */
	private static byte[] bootloaderAddress(byte[] data)
	{
		byte[] buffer = new byte[5];
		buffer[0] = data[0];
		buffer[1] = data[1];
		buffer[2] = data[2];
		buffer[3] = data[3];
		// The checksum is computed over all five bytes while the fifth is still zero.
		buffer[buffer.length - 1] = Tools.checkSum(buffer);
		return buffer;
	}
	
	private static byte[] bootloaderAction(byte[] data)
	{
		// Two extra bytes: a leading count and a trailing checksum.
		byte[] buffer = new byte[data.length + 2];
		// Count minus one, so four data bytes give 0x03 and 256 bytes wrap to 0xFF. Empty data
		// gives 0xFF as well.
		buffer[0] = (byte) (data.length - 1);
		System.arraycopy(data, 0, buffer, 1, data.length);
		// As in bootloaderAddress, the checksum runs over the whole array with its last slot still
		// zero.
		buffer[buffer.length - 1] = Tools.checkSum(buffer);
		return buffer;
	}
	
	/**
	 * Returns false instead of throwing, which lets each caller fall back to a null frame.
	 */
	private static boolean checkDataBuffer(byte[] data, int startIndex, int length) 
	{
		boolean result = false;
		try
		{
			Preconditions.checkNotNull(data);
            // data.length is passed between startIndex and length, so these two arguments serve as
            // the minimum and maximum allowed data length.
            Preconditions.checkPositionIndexes(startIndex, data.length, length);
			result = true;
		}
		catch(Exception e)
		{
			SICLog.e("STCommands$checkDataBuffer", e.getMessage());
		}		
		return result;
	}
	
	private static byte[] bootloaderBytes(byte bytes)
	{
		// Only the local parameter is decremented; the caller's value is untouched. A byte of 0
		// wraps to 0xFF.
		byte x = (byte) (bytes -= 1);
		// The complement is taken on the int value and cast back, so x = 0x03 gives 0xFC and x =
		// 0x7F gives 0x80.
		byte[] b = {x, (byte) ~Byte.valueOf(x)};
		return b;
	}
}
