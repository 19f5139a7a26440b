/*
 * Holds shared error text: a package-visible message for a missing parameter.
 */
package com.syvadex.payment.sdk;

public class PaymentError {
	static String missingParameter = "Missing parameter";
}
