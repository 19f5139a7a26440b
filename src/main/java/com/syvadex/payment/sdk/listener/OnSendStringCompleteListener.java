package com.syvadex.payment.sdk.listener;

/**
 * Notify string result to caller when sending complete<br/>
 */
public interface OnSendStringCompleteListener {

  /**
   * val is the string result returned after sending.
   */
  void onComplete(String val);
}
