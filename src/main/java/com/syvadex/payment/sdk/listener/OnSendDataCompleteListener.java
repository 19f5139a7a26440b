/*
 * Callback through which a send operation reports its BoxData result.
 */
package com.syvadex.payment.sdk.listener;

import com.syvadex.payment.sdk.BoxData;

public interface OnSendDataCompleteListener {

  void onSendDataComplete(BoxData val);
}
