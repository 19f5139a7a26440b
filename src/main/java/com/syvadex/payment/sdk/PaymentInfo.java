/*
 * Plain mutable holder for one payment's fields: a payment ID and terminal ID as strings, uart,
 * relay and amount as ints, and an IV key as bytes. The strings default to empty and the ints to
 * zero. ivKey starts null, and its setter stores the given array itself, not a copy.
 */
package com.syvadex.payment.sdk;

public class PaymentInfo {

	private String paymentID = "";
	private int uart = 0;
	private int relay = 0;
	private String terminalID = "";
	private int amount = 0;
	private byte[] ivKey;


	public String getPaymentID() {
		return paymentID;
	}
	public void setPaymentID(String paymentID) {
		this.paymentID = paymentID;
	}
	public int getUart() {
		return uart;
	}
	public void setUart(int uart) {
		this.uart = uart;
	}
	public int getRelay() {
		return relay;
	}
	public void setRelay(int relay) {
		this.relay = relay;
	}
	public String getTerminalID() {
		return terminalID;
	}
	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public byte[] getIvKey() {
		return ivKey;
	}
	public void setIvKey(byte[] ivKey) {
		this.ivKey = ivKey;
	}
	
}
