/*
 * Receives the BoxData reply and a BoxError when sending data completes.
 */
package com.syvadex.payment.sdk;

public interface OnSendDataCompleteListener {
	void onSendDataComplete(BoxData boxData, BoxError boxError);
}
