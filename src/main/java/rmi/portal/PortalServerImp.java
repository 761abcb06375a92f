/*
 * Sells items from a Derby stock table. Each purchase lowers the stock in the items database and
 * pays through the payment server within one transaction, so that a single commit or rollback
 * decides both databases. buy takes the stock and sends the thread's transaction to pay as a
 * Propagation, then adds the returned Extent to that transaction. The purchase without a
 * transaction argument and getAmountPurchased begin and end their own transaction through
 * inTransaction. The other purchase resumes a transaction the client began and leaves its end to
 * the client. main needs the payment server already bound, since it uses that server's registry.
 */
package rmi.portal;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import com.atomikos.icatch.CompositeTransactionManager;
import com.atomikos.icatch.ExportingTransactionManager;
import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.icatch.system.Configuration;

import rmi.payment.PaymentServer;
import rmi.payment.PaymentServerException;
import rmi.payment.PaymentServerImp;
import rmi.payment.ResultHolder;

public class PortalServerImp extends UnicastRemoteObject implements PortalServer {

	private final DataSource items;
	/**
	 * A remote stub from the registry: every call on it crosses to the payment JVM.
	 */
	private final PaymentServer paymentServer;

	public PortalServerImp(DataSource items, PaymentServer paymentServer) throws RemoteException {
		this.items = items;
		this.paymentServer = paymentServer;
	}

	public void purchase(String userId, int itemId, int quantity) throws RemoteException, PortalServerException {
		inTransaction(() -> {
			buy(userId, itemId, quantity);
			return null;
		});
	}

	public void purchase(UserTransaction ut, String userId, int itemId, int quantity) throws RemoteException, PortalServerException {
		CompositeTransactionManager ctm = Configuration.getCompositeTransactionManager();
		// The client's transaction is kept by this JVM's service (client_demarcation in main), and
		// its string form serves as the id to find it.
		ctm.resume(ctm.getCompositeTransaction(ut.toString()));
		try {
			buy(userId, itemId, quantity);
		} finally {
			// Suspended even on failure, so the RMI thread does not keep the client's transaction
			// once the call returns; the client still commits or rolls back.
			ctm.suspend();
		}
	}

	/** Takes the quantity off the item's stock and pays it, inside the thread's transaction. */
	private void buy(String userId, int itemId, int quantity) throws RemoteException, PortalServerException {
		// The check and the update share one connection in the thread's transaction. For example,
		// stock 10 and quantity 3 leave 7, while quantity 11 throws before any update.
		try (Connection c = items.getConnection()) {
			int stock = getStock(c, itemId);
			if (stock < quantity)
				throw new PortalServerException("item " + itemId + " has only " + stock + " in stock");
			PreparedStatement s = c.prepareStatement("UPDATE items SET stock = stock - ? WHERE id = ?");
			s.setInt(1, quantity);
			s.setInt(2, itemId);
			s.executeUpdate();
		} catch (SQLException e) {
			throw new PortalServerException(e.getMessage());
		}
		// Payment follows the stock update; if it fails, the exception reaches inTransaction,
		// whose rollback also undoes the stock change. The amount paid is the quantity itself, not
		// a price.
		ExportingTransactionManager exporter = Configuration.getExportingTransactionManager();
		try {
			// The Extent from pay brings the payment server's part into this transaction, so
			// committing here also commits the inserted payment row.
			exporter.addExtent(paymentServer.pay(exporter.getPropagation(), userId, quantity));
		} catch (PaymentServerException | com.atomikos.icatch.RollbackException e) {
			throw new PortalServerException(e.getMessage());
		}
	}

	public int getAmountPurchased(String customer) throws RemoteException, PortalServerException {
		// getPayments needs a propagation to import, so even this read runs in a transaction, and
		// its extent is added so the commit ends the remote part too.
		return inTransaction(() -> {
			ExportingTransactionManager exporter = Configuration.getExportingTransactionManager();
			ResultHolder payments = paymentServer.getPayments(exporter.getPropagation(), customer);
			exporter.addExtent(payments.extent);
			return payments.amount;
		});
	}

	/** Runs the work in a transaction of its own: commits it, or rolls it back when the work throws. */
	private static <T> T inTransaction(Callable<T> work) throws RemoteException, PortalServerException {
		// A new UserTransactionImp per call; begin ties the transaction to the current thread.
		UserTransaction ut = new UserTransactionImp();
		try {
			ut.begin();
			T result;
			try {
				result = work.call();
			} catch (Exception e) {
				// Rolls back before rethrowing; an exception from rollback itself would replace
				// the original one.
				ut.rollback();
				throw e;
			}
			// Commit sits outside the inner try, so a failed commit is not rolled back again; its
			// exception is wrapped below.
			ut.commit();
			return result;
		} catch (PortalServerException | RemoteException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PortalServerException(e.getMessage());
		}
	}

	public int getStock(int itemId) throws RemoteException, PortalServerException {
		try (Connection c = items.getConnection()) {
			// Reads on a connection of its own, outside any transaction.
			return getStock(c, itemId);
		} catch (SQLException e) {
			throw new PortalServerException(e.getMessage());
		}
	}

	private static int getStock(Connection c, int itemId) throws SQLException, PortalServerException {
		PreparedStatement s = c.prepareStatement("SELECT stock FROM items WHERE id = ?");
		s.setInt(1, itemId);
		ResultSet r = s.executeQuery();
		// An unknown id has no row, which becomes an exception rather than a stock of 0.
		if (!r.next())
			throw new PortalServerException("no item " + itemId);
		return r.getInt(1);
	}

	/**
	 * Starts the transaction service, serving client-demarcated transactions, and the items database,
	 * and binds the server in the registry of the payment server.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// Lets clients demarcate transactions remotely; the naming settings point at the registry
		// on localhost:1099 that the payment server created.
		settings.setProperty("com.atomikos.icatch.client_demarcation", "true");
		settings.setProperty("com.atomikos.icatch.rmi_export_class", "UnicastRemoteObject");
		settings.setProperty("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
		settings.setProperty("java.naming.provider.url", "rmi://localhost:1099");
		PaymentServerImp.startTransactions("portal", settings);
		DataSource items = PaymentServerImp.createDatabase("items",
				"CREATE TABLE items (id INT PRIMARY KEY, stock INT NOT NULL)",
				"INSERT INTO items VALUES (1, 10), (2, 25), (3, 100)");
		Registry registry = LocateRegistry.getRegistry(1099);
		// The portal binds into the payment JVM's registry from its own JVM, and only on the same
		// host.
		registry.rebind("PortalServer", new PortalServerImp(items, (PaymentServer) registry.lookup("PaymentServer")));
		System.out.println("PortalServer bound");
	}
}
