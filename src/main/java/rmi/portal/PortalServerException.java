/*
 * Checked exception declared by PortalServer's remote methods, built with or without a message.
 */
package rmi.portal;

public class PortalServerException extends Exception {

	public PortalServerException() {}

	public PortalServerException(String s) {
		super(s);
	}

}
