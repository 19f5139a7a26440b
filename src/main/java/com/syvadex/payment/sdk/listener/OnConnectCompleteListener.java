package com.syvadex.payment.sdk.listener;

import com.syvadex.payment.sdk.DiscoveredDevice;

/**
 *  Notify to caller when connect complete
 */
public interface OnConnectCompleteListener {

  /**
   * Notify the connected device to caller when connect complete
   * @param discoveredDevice the connected device
   */
  void onConnectComplete(DiscoveredDevice discoveredDevice);
}
