package com.syvadex.payment.cpp;

import com.example.apple1.mylibrary.PaymentPeripheral;

import java.util.Locale;

/**
 * Parses a payment box's advertised payload (service data less its first 2 bytes), 21 bytes in the
 * field order of MyTestClass: timestamp_cnt_l 1, timestamp_cnt_h 1, mac_addr 4, device_hwid 6,
 * coding_key 4, work_mode 2, work_value 2, then the firmware version byte. No native library
 * exists, so it parses in plain Java.
 */
public class MyNDK {

    private static final int DEVICE_HWID_OFFSET = 6;
    private static final int DEVICE_HWID_LEN = 6;
    private static final int CODING_KEY_OFFSET = 12;
    private static final int CODING_KEY_LEN = 4;
    private static final int FIRMWARE_VERSION_OFFSET = 20;

    /**
     * Unique id is device_hwid in upper-case hex; a box is activated once its coding_key is not all
     * zero; the firmware byte 0x12 gives "1.2".
     */
    public PaymentPeripheral createPaymentPeripheralObjectFromNative(byte[] advertisedData) {
        StringBuilder uniqueId = new StringBuilder();
        for (int i = DEVICE_HWID_OFFSET; i < DEVICE_HWID_OFFSET + DEVICE_HWID_LEN; i++) {
            uniqueId.append(String.format(Locale.US, "%02X", advertisedData[i] & 0xFF));
        }

        boolean activated = false;
        for (int i = CODING_KEY_OFFSET; i < CODING_KEY_OFFSET + CODING_KEY_LEN; i++) {
            if (advertisedData[i] != 0) {
                activated = true;
            }
        }

        int version = advertisedData[FIRMWARE_VERSION_OFFSET] & 0xFF;
        String firmwareVersion = (version >> 4) + "." + (version & 0x0F);

        return new PaymentPeripheral(uniqueId.toString(), activated, firmwareVersion);
    }
}
