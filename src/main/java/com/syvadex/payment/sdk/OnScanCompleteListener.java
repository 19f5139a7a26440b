/*
 * Receives the set of matching discovered devices from a scan, plus a BoxError.
 */
package com.syvadex.payment.sdk;

import java.util.Set;

public interface OnScanCompleteListener {
	void onScanComplete(Set<DiscoveredDevice> matchDeviceSet, BoxError boxError);
}
