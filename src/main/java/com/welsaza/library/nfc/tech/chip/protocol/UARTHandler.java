/*
 * Adds UART settings to the GPIO contract, so an implementer must provide both sets of operations:
 * initialisation, baud rate, a mode byte, parity and stop bits. Parity and stop-bit values occupy
 * separate bits of one byte, and the int constants further down are result codes.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

public interface UARTHandler extends GPIOHandler {

    int SPEED_OF_UART = 1843200;

    public static final byte UART_STOP_BIT_1 = (byte) 0x00;
    public static final byte UART_STOP_BIT_2 = (byte) 0x08;

    public static final byte UART_PARITY_BIT_NONE = (byte) 0x00;
    public static final byte UART_PARITY_BIT_ODD = (byte) 0x07;
    public static final byte UART_PARITY_BIT_EVEN = (byte) 0x06;
    public static final byte UART_PARITY_BIT_MARK = (byte) 0x05;
    public static final byte UART_PARITY_BIT_SPACE = (byte) 0x04;

    /**
     * Masks that pull each field out of a combined byte: even parity with two stop bits is 0x06 |
     * 0x08 = 0x0E, and 0x0E & 0x07 gives back 0x06.
     */
    public static final byte UART_CONFIG_PARITY_BIT = (byte) 0x07;
    public static final byte UART_CONFIG_STOP_BIT = (byte) 0x08;

    public static final int ERR_UNKNOWN_ERROR = 0x00FA;
    public static final int FLAG_ERR_CODE_UCMD = 0x007E;

    /**
     * Done and failed codes pair by operation, done ending in 5 and failed in A: 0x55/0x5A,
     * 0x35/0x3A, 0x15/0x1A and 0x45/0x4A.
     */
    public static final int ERR_READ_RETURNS_VALUES = 0x0055;
    public static final int ERR_READ_FAILED = 0x005A;

    public static final int ERR_WRITE_DONE = 0x0035;
    public static final int ERR_WRITE_FAILED = 0x003A;

    public static final int ERR_IO_CONTROL_DONE = 0x0015;
    public static final int ERR_IO_CONTROL_FAILED = 0x001A;

    /**
     * The e-ink done codes 0x25 to 0x27 line up in order with the failed codes 0x2A to 0x2C.
     */
    public static final int ERR_EINK_SET_TEXT_DONE = 0x0025;
    public static final int ERR_EINK_SET_CLOCK_DONE = 0x0026;
    public static final int ERR_EINK_SET_DOWNCOUNT_TIMER_DONE = 0x0027;

    public static final int ERR_EINK_SET_TEXT_FAILED = 0x002A;
    public static final int ERR_EINK_SET_CLOCK_FAILED = 0x002B;
    public static final int ERR_EINK_SET_DOWNCOUNT_TIMER_FAILED = 0x002C;

    public static final int ERR_TRANSFER_VIA_UHF_DONE = 0x0045;
    public static final int ERR_TRANSFER_VIA_UHF_FAILED = 0x004A;

    void initUART();

    void setUARTBaudRate(int baudRate);

    int getUARTBaudRate();

    byte getUARTMode();

    void setUARTMode(byte data);

    void setUARTParity(byte data);

    byte getUARTParity();

    void setUARTStopBits(byte data);

    byte getUARTStopBits();

}
