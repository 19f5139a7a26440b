/*
 * Turns an integer GATT status into a fixed label for logging, falling back to the number itself
 * for anything that matches no case.
 */
package com.syvadex.payment.sdk;

/**
 * Names GATT status codes for the log.
 */
public class GattError {

    /**
     * Example: 133 gives "GATT_ERROR"; a code not listed gives "UNKNOWN (code)".
     */
    public static String parseConnectionError(int error) {
        // Cases are written in hex, so status 0x3E, decimal 62, gives GATT_CONN_FAIL_ESTABLISH;
        // 0x100 and 0x101 are 256 and 257, above one byte.
        switch (error) {
            case 0:
                return "GATT_SUCCESS";
            case 0x01:
                return "GATT_CONN_L2C_FAILURE";
            case 0x08:
                return "GATT_CONN_TIMEOUT";
            case 0x13:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x22:
                return "GATT_CONN_LMP_TIMEOUT";
            case 0x3E:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85:
                return "GATT_ERROR";
            case 0x100:
                return "GATT_CONN_CANCEL";
            case 0x101:
                return "GATT_FAILURE";
            default:
                // The unmatched code is printed in decimal, so 0x3F gives "UNKNOWN (63)".
                return "UNKNOWN (" + error + ")";
        }
    }
}
