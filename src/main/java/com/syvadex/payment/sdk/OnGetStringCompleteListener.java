/*
 * Receives a String result paired with a BoxError when a request completes.
 */
package com.syvadex.payment.sdk;

public interface OnGetStringCompleteListener {
	void onComplete(String message,BoxError error);
}
