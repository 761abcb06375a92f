/*
 * Records payments in a Derby table and sums them per user for remote callers, each call running
 * as part of a transaction that the caller sends as a Propagation. Each remote method imports that
 * propagation onto the current thread, then does its JDBC work through the XA data source. It then
 * ends the local part with terminated, which returns an Extent that the caller must add to its own
 * transaction. If SQL fails, failed rolls the local part back and the call throws instead. The
 * portal server's main also uses startTransactions and createDatabase, and both must run before
 * any remote call, because the Configuration managers come from the started service.
 */
package rmi.payment;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import com.atomikos.icatch.Extent;
import com.atomikos.icatch.ImportingTransactionManager;
import com.atomikos.icatch.Propagation;
import com.atomikos.icatch.RollbackException;
import com.atomikos.icatch.config.UserTransactionServiceImp;
import com.atomikos.icatch.system.Configuration;
import com.atomikos.jdbc.AtomikosDataSourceBean;

public class PaymentServerImp extends UnicastRemoteObject implements PaymentServer {

	/**
	 * XA pool from createDatabase; its connections join the transaction that is current on the
	 * calling thread.
	 */
	private final DataSource payments;

	public PaymentServerImp(DataSource payments) throws RemoteException {
		this.payments = payments;
	}

	public Extent pay(Propagation p, String userId, int amount) throws RemoteException, PaymentServerException {
		ImportingTransactionManager importer = Configuration.getImportingTransactionManager();
		// The import must come before getConnection so that the connection enlists in the caller's
		// transaction rather than running on its own.
		importer.importTransaction(p, false, false);
		try (Connection c = payments.getConnection();
				PreparedStatement s = c.prepareStatement("INSERT INTO payments (userId, amount) VALUES (?, ?)")) {
			s.setString(1, userId);
			s.setInt(2, amount);
			s.executeUpdate();
		} catch (SQLException e) {
			// The local part is rolled back before the exception leaves, so the thread does not
			// keep the imported transaction.
			throw failed(importer, e);
		}
		// The caller adds this Extent to its transaction, so its commit or rollback also decides
		// the inserted row.
		return terminated(importer);
	}

	public ResultHolder getPayments(Propagation p, String userId) throws RemoteException, PaymentServerException {
		ImportingTransactionManager importer = Configuration.getImportingTransactionManager();
		importer.importTransaction(p, false, false);
		int amount;
		try (Connection c = payments.getConnection();
				PreparedStatement s = c.prepareStatement("SELECT SUM(amount) FROM payments WHERE userId = ?")) {
			s.setString(1, userId);
			ResultSet r = s.executeQuery();
			// SUM always yields one row, so next() is not checked; for a user with no payments the
			// sum is SQL NULL, which getInt reads as 0.
			r.next();
			amount = r.getInt(1);
		} catch (SQLException e) {
			throw failed(importer, e);
		}
		// terminated runs only after the connection has closed, with the amount already read.
		return new ResultHolder(amount, terminated(importer));
	}

	/**
	 * Ends the imported local part as successful; a RollbackException, meaning it could not,
	 * becomes the server's checked exception.
	 */
	private static Extent terminated(ImportingTransactionManager importer) throws PaymentServerException {
		try {
			return importer.terminated(true);
		} catch (RollbackException e) {
			throw new PaymentServerException(e.getMessage());
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw failed(...)" and the
	 * compiler sees that the path ends there.
	 */
	private static PaymentServerException failed(ImportingTransactionManager importer, SQLException e) {
		try {
			importer.terminated(false);
		} catch (RollbackException rolledBack) {
			// rolled back, as asked
		}
		return new PaymentServerException(e.getMessage());
	}

	/** Starts the transaction service and the payments database, and binds the server in a new registry. */
	public static void main(String[] args) throws Exception {
		startTransactions("payment", new Properties());
		DataSource payments = createDatabase("payments",
				"CREATE TABLE payments (userId VARCHAR(64) NOT NULL, amount INT NOT NULL)");
		// The registry lives in this JVM, so the portal server, which only looks it up, can start
		// only after this one.
		LocateRegistry.createRegistry(1099).rebind("PaymentServer", new PaymentServerImp(payments));
		System.out.println("PaymentServer bound");
	}

	/** Starts this JVM's transaction service, with its own name and log folder and the RMI transactions of stubs/. */
	public static void startTransactions(String name, Properties settings) {
		// Names the factory under stubs/, so Configuration's importing and exporting managers
		// become its RmiTransactionManager.
		settings.setProperty("com.atomikos.icatch.service", "rmi.propagation.UserTransactionServiceFactory");
		settings.setProperty("com.atomikos.icatch.tm_unique_name", name);
		// Each name gets its own log folder, so the payment and portal JVMs never share
		// transaction logs in one working directory.
		settings.setProperty("com.atomikos.icatch.output_dir", "target/" + name + "-log");
		settings.setProperty("com.atomikos.icatch.log_base_dir", "target/" + name + "-log");
		new UserTransactionServiceImp(settings).init();
	}

	/** An XA data source on a new in-memory Derby database, which the statements fill. */
	public static DataSource createDatabase(String name, String... statements) throws SQLException {
		AtomikosDataSourceBean database = new AtomikosDataSourceBean();
		database.setUniqueResourceName(name);
		database.setXaDataSourceClassName("org.apache.derby.jdbc.EmbeddedXADataSource");
		database.setMaxPoolSize(10);
		// The "memory:" prefix keeps the database in this JVM only, and "create" makes it on first
		// connection; its rows are gone when the process exits.
		database.getXaProperties().setProperty("databaseName", "memory:" + name);
		database.getXaProperties().setProperty("createDatabase", "create");
		try (Connection c = database.getConnection()) {
			// Statements run in order; the first SQLException stops the rest and leaves this
			// method.
			for (String statement : statements)
				c.createStatement().executeUpdate(statement);
		}
		return database;
	}
}
