/*
 * Holds what one box advertised: its unique id, its activation flag and its firmware label. The
 * constructor sets these values and the getters only read them, while toString gives a one-line
 * form for logs and printing.
 */
package com.example.apple1.mylibrary;

/**
 * What a payment box advertises: its unique id, whether it is activated, and its firmware version.
 */
public class PaymentPeripheral {

    private String uniqueId;
    private boolean activated;
    private String firmwareVersion;

    /**
     * Values are stored as given, without checks, so a null id or version passes through and
     * toString prints it as null.
     */
    public PaymentPeripheral(String uniqueId, boolean activated, String firmwareVersion) {
        this.uniqueId = uniqueId;
        this.activated = activated;
        this.firmwareVersion = firmwareVersion;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String toString() {
        return "PaymentPeripheral{" +
                "uniqueId='" + uniqueId + '\'' +
                ", activated=" + activated +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }
}
