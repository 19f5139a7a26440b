package com.syvadex.payment.sdk.listener;

import java.util.Map;

/**
 * Notify data map to caller when reading data from SyvaDex smartbox complete<br/>
 */
public interface OnGetDataMapCompleteListener {

  /**
   * Values are typed Object, so callers must cast each entry themselves.
   */
  void onComplete(Map<String, Object> map);
}
