/*
 * Holds the Bluetooth LE identifiers for the device's ECG and lead-off characteristics and for the
 * standard Device Information service, plus the first configuration byte, built from an encoding
 * case and an acquisition sample-rate code.
 */
package com.dallatec.ecgproject.DeviceAlpha;

import java.util.UUID;

public class AlphaDevice {
    public final static UUID ALPHA_ECG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_ECG_CONFIG_CHAR = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_ECG_SIGNAL_CHAR = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_LOD_CONFIG_CHAR = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_LOD_SIGNAL_CHAR = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");

    /**
     * 0x180A and the 0x2A23 to 0x2A29 entries are 16-bit assigned numbers set into the Bluetooth
     * base UUID, the same base used by the ECG service entries above.
     */
    public final static UUID ALPHA_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_SYSTEM_ID_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_FIRMWARE_REV_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_HARDWARE_REV_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_SOFTWARE_REV_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public final static UUID ALPHA_MANUFACTURER_REV_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * Each case carries the byte code that goes into the configuration byte; only case C is used
     * here.
     */
    enum ENCODING_TYPE {
        CASE_A_8BIT ((byte) 0x00),     // 1 byte signal
        CASE_B_12BIT ((byte) 0x01),    // 1.5 byte signal
        CASE_C_20BIT ((byte) 0x02);    // 2.5 byte signal

        private final byte val;
        // Constructor to initialize the value
        ENCODING_TYPE(byte val) {
            this.val = val;
        }
        // Method to get the associated byte value
        public byte getValue() {
            return val;
        }
    }
    private static final byte ALPHA_CODING_SCHEMA = ENCODING_TYPE.CASE_C_20BIT.getValue();
    private static final byte ALPHA_ACQ_SAMPLE_RATE       = (byte)0x00;
    /**
     * The two codes are added: case C gives 0x02 and the rate code gives 0x00, so the byte is
     * 0x02.
     */
    public static final byte ALPHA_CONFIG_BYTE_1       = (byte)(ALPHA_CODING_SCHEMA + ALPHA_ACQ_SAMPLE_RATE);
}
