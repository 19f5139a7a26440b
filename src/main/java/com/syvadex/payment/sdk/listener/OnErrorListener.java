package com.syvadex.payment.sdk.listener;

import com.syvadex.payment.sdk.BoxError;

/**
 * Notify error to caller
 */
public interface OnErrorListener {

  /**
   * Notify error to caller
   * @param error the error
   */
  void onError(BoxError error);
}
