package com.welsaza.library.nfc.tech.chip.mcu;

import android.app.Activity;

import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.nfc.tech.chip.sic431x.Command;
import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

public class SIC431xForST extends SIC431x
{
    public static final int MAX_SIZE_DATA_BL = 0x3C;        // 60

    /**
     * Last bootloader reply byte, ACK or NACK, otherwise 0; static, so shared by every instance
     * and overwritten by each received frame.
     */
    private static byte mBLResponseFlags;

    /**
     * While true, plain commands are sent in 63-byte chunks; set only around the write-memory data
     * step.
     */
    private static boolean mStreaming = false;

    public SIC431xForST(Activity activity)
    {
        super(activity);
    }

    /**
     * Send a ST command without waiting for respond
     * @param command : command of ST bootloader
     */
    public byte[] uartCommunicate(final CommandsHandler command)
    {
        return uartFullCommands(Command.TXRU, command, null, null);
    }

    /**
     * Send a ST command without waiting for respond
     * @param command : command of ST bootloader
     * @param data : data of command
     */
    public byte[] uartCommunicate(final CommandsHandler command, byte[] data)
    {
        return uartFullCommands(Command.TXRU, command, null, data);
    }

    /**
     * Send a ST command without waiting for respond
     * @param command : command of ST bootloader
     * @param address : address of command
     * @param data : data of command
     */
    public byte[] uartCommunicate(final CommandsHandler command, byte[] address, byte[] data)
    {
        return uartFullCommands(Command.TXRU, command, address, data);
    }

    /**
     * Send a ST command and waiting for respond of RF
     * @param command : command of ST bootloader
     * @return the response of RF
     */
    public byte[] uartCommunicateWithReceiver(final CommandsHandler command)
    {
        return uartFullCommands(Command.TRXRU, command, null, null);
    }

    /**
     * Send a ST command and waiting for respond of RF
     * @param command : command of ST bootloader
     * @param data : data of command
     * @return the response of RF
     */
    public byte[] uartCommunicateWithReceiver(final CommandsHandler command, byte[] data)
    {
        return uartFullCommands(Command.TRXRU, command, null, data);
    }

    /**
     * Send a ST command and waiting for respond of RF
     * @param command : command of ST bootloader
     * @param address : address of command
     * @param data : data of command
     * @return the response of RF
     */
    public byte[] uartCommunicateWithReceiver(final CommandsHandler command, byte[] address, byte[] data)
    {
        return uartFullCommands(Command.TRXRU, command, address, data);
    }

    /**
     * Composite bootloader commands are expanded into steps, each sent through a recursive call
     * that lands in the chunked or plain branch. Every step must be acknowledged before the next
     * is sent; on failure the failed step's response is returned. Returns null without sending
     * when no tag is connected.
     */
    private byte[] uartFullCommands(Command command, final CommandsHandler STcommand, byte[] address, byte[] data)
    {
        byte[] response = null;

        if (!isTagAlive()) {
            SICLog.e("SIC431xForST$uartFullCommands", "Block data transmission");
            return null;
        }

        try {
            // Used only by the chunked and plain branches; each composite step builds its own
            // buffer in its recursive call.
            byte[] datas = STcommand.getBuffer(data);

            if (STcommand.equals(STCommand.BOOTLOADER_READ_MEMORY)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_READ_MEMORY_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Address
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_READ_MEMORY_ADDRESS, address);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Datas
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_READ_MEMORY_BYTES, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (STcommand.equals(STCommand.BOOTLOADER_GO)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_GO_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Address
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_GO_ADDRESS, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (STcommand.equals(STCommand.BOOTLOADER_WRITE_MEMORY)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_MEMORY_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Address
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_MEMORY_ADDRESS, address);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Makes the recursive data call stream its buffer in chunks. That call catches its
                // own exceptions, so the reset below is reached even when the data step fails.
                mStreaming = true;

                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_MEMORY_BYTES, data);

                mStreaming = false;

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (STcommand.equals(STCommand.BOOTLOADER_ERASE_MEMORY)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_ERASE_MEMORY_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Erase
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_ERASE_MEMORY_ACTION, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (STcommand.equals(STCommand.BOOTLOADER_EXTENDED_ERASE_MEMORY)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Erase
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (STcommand.equals(STCommand.BOOTLOADER_WRITE_PROTECT_SECTORS)) {
                // Init
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_PROTECT_SECTORS_INIT);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Number of sectors
                response = uartCommunicate(STCommand.BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Sectors codes
                response = uartCommunicate(STCommand.BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES, data);
                
                if (!isBootloaderSuccess()) {
                    return response;
                }

                // Checksum
                response = uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM, data);

                if (!isBootloaderSuccess()) {
                    return response;
                }

            } else if (mStreaming) {
                // Send the buffer in chunks of at most 63 bytes; only the last chunk uses the requested command
                int i = 0;

                // Example: 130 bytes go as 63, 63 and 4; the first two use TXRU and only the last
                // uses the caller's command, TRXRU for the write-memory data step. An empty buffer
                // sends one zero-length chunk.
                do {
                    byte[] subData = new byte[Math.min(datas.length - i, 63)];

                    System.arraycopy(datas, i, subData, 0, subData.length);

                    i += subData.length;

                    if (datas.length > i) {
                        response = commandsTransceive(Command.TXRU, subData);
                    } else {
                        response = commandsTransceive(command, subData);
                    }

                    // A failed chunk ends the transfer; later chunks are not sent.
                    if (!isSendCompleted()) {
                        return response;
                    }
                } while (datas.length > i);
            } else {
                response = commandsTransceive(command, datas);
            }
        } catch (Exception e) {
            // The response from the last completed step, or null, is returned after the flags are
            // cleaned.
            SICLog.e("SIC431xForST$uartFullCommands", "Command is " + STcommand.toString());
            SICLog.e("SIC431xForST$uartFullCommands", "Address is " + Tools.parseByteArrayToHexString(address));
            SICLog.e("SIC431xForST$uartFullCommands", "Data is " + Tools.parseByteArrayToHexString(data));

            cleanFlags();
        }

        return response;
    }

    @Override
    protected void checkDataReceived(byte[] receivedData)
    {
        super.checkDataReceived(receivedData);

        try {
            // A null, empty or one-byte frame ends in the catch and resets the flag to 0.
            Preconditions.checkNotNull(receivedData);

            // 121 (0x79) and 31 (0x1F) are the bootloader ACK and NACK bytes
            if (receivedData[1] == 121 || receivedData[1] == 31) {
                mBLResponseFlags = receivedData[1];
            } else {
                mBLResponseFlags = 0;
            }
        } catch (Exception e) {
            mBLResponseFlags = 0;
        }
    }

    /**
     * Reflects only the most recent received frame, and also requires the tag to still be
     * connected.
     */
    public boolean isBootloaderSuccess()
    {
        return (mBLResponseFlags == 121) && isTagAlive();
    }
}
