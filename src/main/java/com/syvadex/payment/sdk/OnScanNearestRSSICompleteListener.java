/*
 * Receives the largest RSSI value a scan found, as an int.
 */
package com.syvadex.payment.sdk;

public interface OnScanNearestRSSICompleteListener {
	void onScanRSSIComplete(int maxRSSI);
}
