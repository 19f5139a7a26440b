/*
 * Integer codes for command types, device modes and device types, plus the IV key length. Each
 * group sits in its own hundred, so codes never collide across groups.
 */
package com.syvadex.payment.sdk;

public class Constants {
    public static final int COMMAND_TYPE_ACTIVATE_PERIPHERAL = 100;
	public static final int COMMAND_TYPE_VALIDATE_PERIPHERAL = 101;
	public static final int COMMAND_TYPE_PAY_MONEY = 102;
    public static final int COMMAND_TYPE_E_TICKET_REDEEM = 103;
	
	public static final int DEVICE_MODE_PAY = 300;
	public static final int DEVICE_MODE_TICKET = 301;

    public static final int DEVICE_TYPE_LINE_BEACON = 400;
    public static final int DEVICE_TYPE_PAYMENT_BEACON = 401;
    public static final int DEVICE_TYPE_PAYMENT_DEVICE = 402;
    public static final int DEVICE_TYPE_ISSUE_TICKET_DEVICE = 403;

    public  static final int IV_KEY_LEN = 8;


}
