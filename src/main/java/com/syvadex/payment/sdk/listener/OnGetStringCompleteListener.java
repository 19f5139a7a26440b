package com.syvadex.payment.sdk.listener;

/**
 * Notify string to caller when reading data from SyvaDex smartbox complete<br/>
 */
public interface OnGetStringCompleteListener {

  /**
   * val is the string read from the SyvaDex smartbox.
   */
  void onComplete(String val);
}
