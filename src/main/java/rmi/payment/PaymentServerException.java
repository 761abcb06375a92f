/*
 * Checked exception declared by PaymentServer's remote methods, built with or without a message.
 */
package rmi.payment;

public class PaymentServerException extends Exception {

	public PaymentServerException() {}

	public PaymentServerException(String s) {
		super(s);
	}

}
