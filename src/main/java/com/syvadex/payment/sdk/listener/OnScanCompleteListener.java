package com.syvadex.payment.sdk.listener;

import com.syvadex.payment.sdk.DiscoveredDevice;

import java.util.Set;

/**
 * Notify devices to caller when scanning complete
 */
public interface OnScanCompleteListener {

  /**
   * Action
   * notify the scanned bluetooth devices to caller
   * @param devices physical bluetooth device
   */
  void onScanComplete(Set<DiscoveredDevice> devices);
}
