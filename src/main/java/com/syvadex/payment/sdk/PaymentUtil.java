/*
 * Logging helper: debug() writes a message at debug level, tagged with this class's simple name.
 * getLocalDate formats the current date as yyyyMMdd.
 */
package com.syvadex.payment.sdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PaymentUtil {

	private static final String TAG = PaymentUtil.class.getSimpleName();

	private String getLocalDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		return dateFormat.format(c.getTime());
	}

	/**
	 * Writes the message to the debug log.
	 */
	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
