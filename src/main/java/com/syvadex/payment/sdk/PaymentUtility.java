package com.syvadex.payment.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PaymentUtility {

	/**
	 * Formats the current time as yyyyMMdd, using the default time zone and locale.
	 */
	private String getLcalDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String localDateString = dateFormat.format(c.getTime());
		return localDateString;
	}
}
