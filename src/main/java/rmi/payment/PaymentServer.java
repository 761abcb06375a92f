/*
 * Remote payment service contract: both calls receive the caller's transaction Propagation; pay
 * returns an Extent and getPayments a ResultHolder.
 */
package rmi.payment;

import com.atomikos.icatch.Extent;
import com.atomikos.icatch.Propagation;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PaymentServer extends Remote {

	Extent pay(Propagation p, String userId, int amount) throws RemoteException, PaymentServerException;	
	
	ResultHolder getPayments(Propagation p, String userId) throws RemoteException, PaymentServerException;
}
