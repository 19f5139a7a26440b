/*
 * Receives the outcome of a connect request as a BoxError.
 */
package com.syvadex.payment.sdk;

public interface OnConnectCompleteListener {

    void onConnectComplete(BoxError error);
}
