/*
 * Derives identifiers from advertisement bytes by parsing them natively into a PaymentPeripheral.
 */
package com.syvadex.payment.sdk;

import com.example.apple1.mylibrary.PaymentPeripheral;
import com.syvadex.payment.cpp.MyNDK;

public class UniqueIdUtil {

    public static String getUniqueId(byte[] advertisedData) {
        MyNDK instance = new MyNDK();
        PaymentPeripheral paymentPeripheral = instance.createPaymentPeripheralObjectFromNative(advertisedData);
        return paymentPeripheral.getUniqueId();
    }

    public static String getTerminalId(String uniqueId) {
        // Drops the first four characters, so "ABCD1234" gives "1234"; an id shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return uniqueId.substring(4);
    }
}
