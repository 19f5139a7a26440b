/*
 * Pairs each SDK error with a numeric code and a readable message, and maps a number back to its
 * constant by a linear search that falls back to ERROR_CODE_UNKNOW.
 */
package com.syvadex.payment.sdk;

public enum SyvaDexSdkErrorCode {

    ERROR_CODE_RSSI_VALUE(1001, "RSSI must between -100 ~ 0"),
    ERROR_CODE_PARAMETER_TIMEOUT(1002, " Timeout value invalid "),

    ERROR_CODE_LOCATION_SERVICE(1003, "Location Service not enabled"),
    ERROR_CODE_BLE_SERVICE(1004, "Bluetooth not enabled"),
    ERROR_CODE_DEVICE_ID(1005, "Scan Device Id value invalid"),


    ERROR_CODE_SCAN_TIMEOUT(1006, "Device Not Found"),
    ERROR_CODE_TRANSACTION_ERROR(1007, "Transaction data Error"),
    ERROR_CODE_DEVICE_CONNECT_ERROR(1009, "Device connect fail"),
    ERROR_CODE_DEVICE_CONNECT_ERROR_DISCOVERY(1010, "Device connect fail (discovery service fail)"),
    ERROR_CODE_DEVICE_DISCONNECT(1011, "Device disconnect"),
    ERROR_CODE_DEVICE_ALREADY_CONNECT(1012, "Device connect already"),


    /**
     * 未連接時，其他操作（cancelConnection, sendData）會出現此錯誤
     */

    ERROR_CODE_DEVICE_NOT_CONNECT(1013, "Device not connected"),


    ERROR_CODE_DEVICE_COMMAND_TIMEOUT(1014, "Device command timeout"),


    ERROR_CODE_DEVICE_SCAN_ERROR(1015, "scan error"),

    /**
     * Shares 1015 with ERROR_CODE_DEVICE_SCAN_ERROR, which is declared first, so find(1015)
     * returns the scan error.
     */
    ERROR_CODE_DEVICE_CONNECT_FAIL_133_ERROR(1015, "Device connect fail (133)"),


    ERROR_CODE_UNKNOW(9999, "UnKnow Error");


    private int value;
    private String memo;

    SyvaDexSdkErrorCode(final int value, final String memo) {

        this.value = value;
        this.memo = memo;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * The setters change the constant for the whole process, and find compares against the current
     * value.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Checks the constants in declaration order and returns the first match; a number with no
     * match, such as 1008, gives ERROR_CODE_UNKNOW.
     */
    public static SyvaDexSdkErrorCode find(int value) {
        for (SyvaDexSdkErrorCode type : SyvaDexSdkErrorCode.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return SyvaDexSdkErrorCode.ERROR_CODE_UNKNOW;
    }

}
