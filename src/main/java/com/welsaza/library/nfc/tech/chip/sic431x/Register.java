/*
 * Register addresses and field values for the sic431x chip, extending RegisterHandler so its bit
 * masks come along. Addresses fall between 0x00 and 0x0E, and many groups below are single-bit
 * flags that can be ORed into one byte, while the response-time, oscillator and power-level groups
 * are small numeric fields.
 */
package com.welsaza.library.nfc.tech.chip.sic431x;

import com.welsaza.library.nfc.tech.chip.protocol.RegisterHandler;

public interface Register extends RegisterHandler {

    byte REG_ADDR_UART_STATUS = (byte) 0x00;
    byte REG_ADDR_POWER_STATUS = (byte) 0x01;
    byte REG_ADDR_TRXRU_RESPONSE_TIME = (byte) 0x03;

    byte REG_ADDR_UART_FRAME = (byte) 0x04;
    byte REG_ADDR_UART_DIVIDER_M = (byte) 0x05;
    byte REG_ADDR_UART_DIVIDER_N = (byte) 0x06;
    byte REG_ADDR_OSC_TUNING = (byte) 0x07;

    byte REG_ADDR_GPIO_DIRECTION = (byte) 0x08;
    byte REG_ADDR_GPIO_MODE = (byte) 0x09;
    byte REG_ADDR_GPIO_OUT = (byte) 0x0A;
    byte REG_ADDR_GPIO_IN = (byte) 0x0B;
    byte REG_ADDR_GPIO_PULLUP = (byte) 0x0C;

    byte REG_ADDR_PERIPHERAL_CONFIG = (byte) 0x0D;
    byte REG_ADDR_PERIPHERAL_ADJUSTMENT = (byte) 0x0E;

    /**
     * Single-bit values, so one byte can carry several: flushing both FIFOs is 0x01 | 0x02 = 0x03.
     */
    byte FLAG_C_FLUSH_TX_FIFO = (byte) 0x01;
    byte FLAG_C_FLUSH_RX_FIFO = (byte) 0x02;
    byte FLAG_C_CLEAR_PWR_LOW_FLAG = (byte) 0x04;
    byte FLAG_C_CLEAR_XVDD_DROP_FLAG = (byte) 0x08;
    byte FLAG_C_CLEAR_OSC_STOP_FLAG = (byte) 0x10;

    byte FLAG_B_NAK_DL_FIFO_OVF = (byte) 0x01;
    byte FLAG_B_NAK_UL_FIFO_EMP = (byte) 0x02;
    byte FLAG_B_NAK_UL_FIFO_OVF = (byte) 0x04;
    byte FLAG_B_NAK_RSPW_LOW = (byte) 0x08;
    byte FLAG_B_NAK_XVDD_DROP = (byte) 0x10;
    byte FLAG_B_NAK_UART_FAIL = (byte) 0x20;
    /**
     * FLAG_B_NAK is bit 7 alone, while FLAG_B_ACK 0x1A sets bits 1, 3 and 4, so it is a whole
     * value rather than one bit.
     */
    byte FLAG_B_NAK = (byte) 0x80;
    byte FLAG_B_ACK = (byte) 0x1A;

    byte UART_STATUS_UL_FF_OVF = (byte) 0x01;
    byte UART_STATUS_UL_FF_EMT = (byte) 0x02;
    byte UART_STATUS_DL_FF_OVF = (byte) 0x04;
    byte UART_STATUS_DL_FF_EMT = (byte) 0x08;
    byte UART_STATUS_RTS = (byte) 0x10;
    byte UART_STATUS_CTS = (byte) 0x20;

    byte POWER_STATUS_LDO_ON = (byte) 0x01;
    byte POWER_STATUS_RSPW_RDY = (byte) 0x02;
    byte POWER_STATUS_UART_RDY = (byte) 0x08;
    byte POWER_STATUS_XVDD_RDY = (byte) 0x04;
    byte POWER_STATUS_SCAP_RDY = (byte) 0x10;

    /**
     * Code n selects 2^n ms, from 0x00 for 1 ms up to 0x0C for 4096 ms; for example 0x05 gives 32
     * ms.
     */
    byte TRXRU_RESPONSE_TIME_1_MS = (byte) 0x00;
    byte TRXRU_RESPONSE_TIME_2_MS = (byte) 0x01;
    byte TRXRU_RESPONSE_TIME_4_MS = (byte) 0x02;
    byte TRXRU_RESPONSE_TIME_8_MS = (byte) 0x03;
    byte TRXRU_RESPONSE_TIME_16_MS = (byte) 0x04;
    byte TRXRU_RESPONSE_TIME_32_MS = (byte) 0x05;
    byte TRXRU_RESPONSE_TIME_64_MS = (byte) 0x06;
    byte TRXRU_RESPONSE_TIME_128_MS = (byte) 0x07;
    byte TRXRU_RESPONSE_TIME_256_MS = (byte) 0x08;
    byte TRXRU_RESPONSE_TIME_512_MS = (byte) 0x09;
    byte TRXRU_RESPONSE_TIME_1024_MS = (byte) 0x0A;
    byte TRXRU_RESPONSE_TIME_2048_MS = (byte) 0x0B;
    byte TRXRU_RESPONSE_TIME_4096_MS = (byte) 0x0C;

    /**
     * Same values as the stop-bit and parity constants in UARTHandler: parity in bits 0 to 2, stop
     * bits in bit 3.
     */
    byte UART_FRAME_STOP_1_BIT = (byte) 0x00;
    byte UART_FRAME_STOP_2_BIT = (byte) 0x08;

    byte UART_FRAME_PARITY_NONE = (byte) 0x00;
    byte UART_FRAME_PARITY_ODD = (byte) 0x07;
    byte UART_FRAME_PARITY_EVEN = (byte) 0x06;
    byte UART_FRAME_PARITY_MARK = (byte) 0x05;
    byte UART_FRAME_PARITY_SPACE = (byte) 0x04;

    byte OSC_TUNING_HIGHEST = (byte) 0x00;
    byte OSC_TUNING_LOWEST = (byte) 0x0F;

    /**
     * Three independent fields, with bit 0 the 2B flag, bit 1 the RFLM level and bit 2 the LDO_D
     * level, so RFLM 6.5, LDO_D 2.7 and the flag give 0x02 | 0x04 | 0x01 = 0x07.
     */
    byte PERIPHERAL_ADJUSTMENT_RFLM_LV_5_2 = (byte) 0x00;
    byte PERIPHERAL_ADJUSTMENT_RFLM_LV_6_5 = (byte) 0x02;
    byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_4 = (byte) 0x00;
    byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_7 = (byte) 0x04;
    byte PERIPHERAL_ADJUSTMENT_2B_FLAG = (byte) 0x01;

    /**
     * Enable bits 0 to 2 combine with the two-bit PW_LV field in bits 4 and 5: OSC_EN | LDO_EN |
     * PW_LV_2500_UA is 0x01 | 0x02 | 0x20 = 0x23.
     */
    byte PERIPHERAL_CONFIG_OSC_EN = (byte) 0x01;
    byte PERIPHERAL_CONFIG_LDO_EN = (byte) 0x02;
    byte PERIPHERAL_CONFIG_PWCHK_EN = (byte) 0x04;
    byte PERIPHERAL_CONFIG_PW_LV_500_UA = (byte) 0x00;
    byte PERIPHERAL_CONFIG_PW_LV_1250_UA = (byte) 0x10;
    byte PERIPHERAL_CONFIG_PW_LV_2500_UA = (byte) 0x20;
    byte PERIPHERAL_CONFIG_PW_LV_5000_UA = (byte) 0x30;

    byte ANALOG_CONFIG_OSC_EN = (byte) 0x07;

    byte ANALOG_CONFIG_PWR_LEV = (byte) 0x07;
    byte ANALOG_CONFIG_RE_DET_LEV = (byte) 0x07;
    byte ANALOG_CONFIG_SCAP_LEVEL = (byte) 0x40;
    byte ANALOG_CONFIG_SCAP_ENABLE = (byte) 0x20;
    byte ANALOG_CONFIG_LDO_ENABLE = (byte) 0x10;
    byte ANALOG_CONFIG_LDO_DROP_LEV = (byte) 0x08;
    byte ANALOG_CONFIG_RF_LIMIT_LEVEL = (byte) 0x80;
}
