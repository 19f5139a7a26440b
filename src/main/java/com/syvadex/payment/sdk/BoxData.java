package com.syvadex.payment.sdk;

/**
 * The bytes a payment box sent back for a command.
 */
public class BoxData {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
