/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvadex.payment.sdk;

public class PaymentManager {
}
