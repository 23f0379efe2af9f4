/*
 * Holds one fixed three-byte frame per bed command, and these are the frames the bed is expected
 * to receive. Command numbers run upward without gaps from 0x01 to 0x21 across the lift, preset,
 * memory, massage, light and authentication groups. Each check byte follows from the rule above:
 * for LIFT_FOOT_UP, 0xA5 XOR 0x04 gives 0xA1, and for UBL_SWITCH_OFF, 0xA5 XOR 0x20 gives 0x85.
 */
package com.valvira.mf900.constants;

/**
 * Frames written to the bed's UART RX characteristic. Every frame has the same form: the start
 * byte 0xA5, the command number, and a check byte that is the start byte XOR the command number.
 */
public class Commands {

    /**
     * The remote's tests expect held lift buttons to repeat the step frames, while the "head up"
     * voice phrase sends the _MAX form once.
     */
    public static final byte[] LIFT_RELEASE = {(byte) 0xA5, 0x01, (byte) 0xA4};
    public static final byte[] LIFT_HEAD_UP = {(byte) 0xA5, 0x02, (byte) 0xA7};
    public static final byte[] LIFT_HEAD_DOWN = {(byte) 0xA5, 0x03, (byte) 0xA6};
    public static final byte[] LIFT_FOOT_UP = {(byte) 0xA5, 0x04, (byte) 0xA1};
    public static final byte[] LIFT_FOOT_DOWN = {(byte) 0xA5, 0x05, (byte) 0xA0};
    public static final byte[] LIFT_LUMBAR_UP = {(byte) 0xA5, 0x06, (byte) 0xA3};
    public static final byte[] LIFT_LUMBAR_DOWN = {(byte) 0xA5, 0x07, (byte) 0xA2};
    public static final byte[] LIFT_HEAD_UP_MAX = {(byte) 0xA5, 0x08, (byte) 0xAD};
    public static final byte[] LIFT_HEAD_DOWN_MAX = {(byte) 0xA5, 0x09, (byte) 0xAC};
    public static final byte[] LIFT_FOOT_UP_MAX = {(byte) 0xA5, 0x0A, (byte) 0xAF};
    public static final byte[] LIFT_FOOT_DOWN_MAX = {(byte) 0xA5, 0x0B, (byte) 0xAE};
    public static final byte[] LIFT_LUMBAR_UP_MAX = {(byte) 0xA5, 0x0C, (byte) 0xA9};
    public static final byte[] LIFT_LUMBAR_DOWN_MAX = {(byte) 0xA5, 0x0D, (byte) 0xA8};

    /**
     * A tap on a preset button sends its PRESET frame.
     */
    public static final byte[] LIFT_PRESET_FLAT = {(byte) 0xA5, 0x0E, (byte) 0xAB};
    public static final byte[] LIFT_PRESET_ANTI_SNORE = {(byte) 0xA5, 0x0F, (byte) 0xAA};
    public static final byte[] LIFT_PRESET_LOUNGE = {(byte) 0xA5, 0x10, (byte) 0xB5};
    public static final byte[] LIFT_PRESET_ZERO_G = {(byte) 0xA5, 0x11, (byte) 0xB4};
    public static final byte[] LIFT_PRESET_INCLINE = {(byte) 0xA5, 0x12, (byte) 0xB7};

    /**
     * Holding a preset button past 3500 ms sends its MEMORY frame once instead of the preset; flat
     * and anti-snore have no memory frame.
     */
    public static final byte[] LIFT_MEMORY_ZERO_G = {(byte) 0xA5, 0x13, (byte) 0xB6};
    public static final byte[] LIFT_MEMORY_INCLINE = {(byte) 0xA5, 0x14, (byte) 0xB1};
    public static final byte[] LIFT_MEMORY_LOUNGE = {(byte) 0xA5, 0x15, (byte) 0xB0};

    /**
     * A tap on a massage arrow sends MOTOR_UP or MOTOR_DOWN, while holding the same arrow repeats
     * the CONS form.
     */
    public static final byte[] MASSAGE_MOTOR_UP = {(byte) 0xA5, 0x16, (byte) 0xB3};
    public static final byte[] MASSAGE_MOTOR_DOWN = {(byte) 0xA5, 0x17, (byte) 0xB2};
    public static final byte[] MASSAGE_CONS_MOTOR_UP = {(byte) 0xA5, 0x18, (byte) 0xBD};
    public static final byte[] MASSAGE_CONS_MOTOR_DOWN = {(byte) 0xA5, 0x19, (byte) 0xBC};
    public static final byte[] MASSAGE_MOTOR_STOP = {(byte) 0xA5, 0x1A, (byte) 0xBF};
    public static final byte[] MASSAGE_MOTOR_WAVE1 = {(byte) 0xA5, 0x1B, (byte) 0xBE};
    public static final byte[] MASSAGE_MOTOR_WAVE2 = {(byte) 0xA5, 0x1C, (byte) 0xB9};
    public static final byte[] MASSAGE_MOTOR_WAVE3 = {(byte) 0xA5, 0x1D, (byte) 0xB8};
    public static final byte[] MASSAGE_MOTOR_ON = {(byte) 0xA5, 0x1E, (byte) 0xBB};

    /**
     * UBL_SWITCH goes out on a tap of the light button and UBL_SWITCH_OFF on a long press.
     */
    public static final byte[] UBL_SWITCH = {(byte) 0xA5, 0x1F, (byte) 0xBA};
    public static final byte[] UBL_SWITCH_OFF = {(byte) 0xA5, 0x20, (byte) 0x85};

    public static final byte[] CBOX_AUTHENTICATION = {(byte) 0xA5, 0x21, (byte) 0x84};
}
