/*
 * Receives a key-to-object map result together with a BoxError on completion.
 */
package com.syvadex.payment.sdk;

import java.util.Map;

public interface OnGetDataMapCompleteListener {
    void onComplete(Map<String,Object> dataMap,BoxError error);
}
