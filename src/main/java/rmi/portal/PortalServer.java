/*
 * Remote portal contract: purchase a quantity of an item for a user, optionally under a
 * caller-supplied UserTransaction, and query a customer's purchased amount or an item's stock.
 */
package rmi.portal;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.UserTransaction;

public interface PortalServer extends Remote {

	void purchase(String userId, int itemId, int quantity) throws RemoteException, PortalServerException;
	void purchase(UserTransaction ut, String userId, int itemId, int quantity) throws RemoteException, PortalServerException;

	int getAmountPurchased(String customer) throws RemoteException, PortalServerException;
	int getStock(int itemId) throws RemoteException, PortalServerException;
}
