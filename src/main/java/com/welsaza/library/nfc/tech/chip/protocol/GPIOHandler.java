/*
 * Declares bit masks for eight GPIO pins, values for mode, direction and logic level, and the
 * operations an implementer provides to read and write whole mode, direction and output bytes or
 * change one pin at a time. Each PIN_GPIO_n constant is the mask 1 << n, so pins combine with
 * bitwise OR, and the named function pins reuse these masks.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

public interface GPIOHandler {

    public static final byte GPIO_MODE = (byte) 0x00;
    public static final byte FUNCTION_MODE = (byte) 0x01;

    /**
     * Bit n of a pin byte selects GPIO n; for example PIN_GPIO_0 | PIN_GPIO_3 is 0x09, and
     * PIN_GPIO_ALL sets all eight bits.
     */
    public static final byte PIN_GPIO_0 = (byte) 0x01;
    public static final byte PIN_GPIO_1 = (byte) 0x02;
    public static final byte PIN_GPIO_2 = (byte) 0x04;
    public static final byte PIN_GPIO_3 = (byte) 0x08;
    public static final byte PIN_GPIO_4 = (byte) 0x10;
    public static final byte PIN_GPIO_5 = (byte) 0x20;
    public static final byte PIN_GPIO_6 = (byte) 0x40;
    public static final byte PIN_GPIO_7 = (byte) 0x80;
    public static final byte PIN_GPIO_ALL = (byte) 0xFF;


    // GPIO or UART channel function
    byte PIN_RF_DETECT = PIN_GPIO_0;
    /**
     * Interface fields are implicitly public static final, so these unmarked aliases are constants
     * too; TX and RX sit on GPIO 1 and 2.
     */
    byte PIN_UART_TX = PIN_GPIO_1;
    byte PIN_UART_RX = PIN_GPIO_2;
    byte PIN_RF_BUSY = PIN_GPIO_4;
    byte PIN_PWR_RDY = PIN_GPIO_5;

    // UART channel function
    byte PIN_UART_CTS = PIN_GPIO_0;
    /**
     * Shares mask 0x08 with PIN_GPIO_3, just as PIN_UART_CTS shares 0x01 with PIN_RF_DETECT, so
     * one pin carries either function.
     */
    byte PIN_UART_RTS = PIN_GPIO_3;

    public static final byte DIRECTION_INPUT = (byte) 0x00;
    public static final byte DIRECTION_OUTPUT = (byte) 0x01;

    public static final byte LOGIC_LOW = (byte) 0x00;
    public static final byte LOGIC_HIGH = (byte) 0x01;


    void syncGPIO();

    byte getGPIOMode();

    void setGPIOMode(byte data);

    void setBitGPIOMode(int pin, int logic);

    byte getGPIODirection();

    void setGPIODirection(byte data);

    void setBitGPIODirection(int pin, int direction);

    byte getGPIOOut();

    void setGPIOOut(byte data);

    void setBitGPIOOut(int pin, int logic);

    /**
     * The pin, mode and direction arguments are ints here and in the per-bit setters, so the byte
     * constants above widen to int when passed.
     */
    byte configGPIO(int pin, int mode, int direction);
}
