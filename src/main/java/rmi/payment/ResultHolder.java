/*
 * Serializable pair of an int amount and an Extent, returned by getPayments across the remote
 * boundary.
 */
package rmi.payment;

import com.atomikos.icatch.Extent;

import java.io.Serializable;

public class ResultHolder implements Serializable {
	public int amount;
	public Extent extent;
	 
	public ResultHolder() {}
	public ResultHolder(int amount, Extent extent) {
		this.amount = amount;
		this.extent = extent;
	}
}
