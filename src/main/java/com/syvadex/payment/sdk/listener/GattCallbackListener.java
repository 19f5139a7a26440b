package com.syvadex.payment.sdk.listener;

import com.syvadex.payment.sdk.BoxData;
import com.syvadex.payment.sdk.BoxError;
import com.syvadex.payment.sdk.DiscoveredDevice;
import com.syvadex.payment.sdk.SyvaDexSdkType;

/**
 * GattCallback Listener
 */
public interface GattCallbackListener {

  /**
   * Notify data to caller
   * @param discoveredDevice the device the data came from
   * @param val the received data
   * @param type the sdk type
   */
  void onFinish(DiscoveredDevice discoveredDevice, BoxData val, SyvaDexSdkType type);
  /**
   * Notify error to caller
   * @param discoveredDevice the device the error came from
   * @param error the error
   */
  void onError(DiscoveredDevice discoveredDevice, BoxError error);
}
