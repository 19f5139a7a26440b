/*
 * Receives a String message and a BoxError when sending a string completes.
 */
package com.syvadex.payment.sdk;

public interface OnSendStringCompleteListener {
	void onComplete(String message,BoxError error);
}
