/*
 * Runs the payment server, then the portal server, as separate JVMs on this test's class path,
 * waits for each name to appear in the registry on port 1099, and calls the portal through its
 * remote interface. Both servers live for the whole class, so their databases keep every earlier
 * test's changes. The tests therefore read stock before acting and use users of their own. Each
 * server's output goes to target/<name>.out.
 */
package rmi.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atomikos.icatch.jta.RemoteClientUserTransaction;

/** Starts both servers as the README does and calls the portal as a client would. */
public class PortalServerImpTest {

	private static Process payment;
	private static Process portal;
	private static PortalServer server;

	@BeforeClass
	public static void startServers() throws Exception {
		// getRegistry only builds a stub; lookups on it fail until the payment JVM has created the
		// registry.
		Registry registry = LocateRegistry.getRegistry("localhost", 1099);
		payment = start("rmi.payment.PaymentServerImp", "payment");
		// The portal's main looks up PaymentServer, so payment must be bound before the portal
		// starts.
		await(registry, "PaymentServer", payment);
		portal = start("rmi.portal.PortalServerImp", "portal");
		server = (PortalServer) await(registry, "PortalServer", portal);
	}

	private static Process start(String main, String name) throws Exception {
		// The hostname property makes the stubs the child exports point at localhost; stderr is
		// merged into the same .out file.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.rmi.server.hostname=localhost",
				"-cp", System.getProperty("java.class.path"), main).redirectErrorStream(true)
				.redirectOutput(new File("target/" + name + ".out")).start();
	}

	private static Remote await(Registry registry, String name, Process process) throws Exception {
		// Polls at most 300 times, 200 ms apart (about 60 seconds), and stops early if the process
		// has exited; any failed lookup means not yet bound.
		for (int tries = 0; process.isAlive() && tries < 300; tries++) {
			try {
				return registry.lookup(name);
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException(name + " did not start: see target/*.out");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// The portal stops first, then payment, which hosts the registry; a null entry means that
		// server never started.
		for (Process process : new Process[] { portal, payment }) {
			if (process != null) {
				process.destroy();
				process.waitFor();
			}
		}
	}

	@Test
	public void stockOfSeededAndUnknownItem() throws Exception {
		// Item 1 is seeded with 10 and is never bought.
		assertEquals(10, server.getStock(1));
		assertThrows(PortalServerException.class, () -> server.getStock(99));
	}

	@Test
	public void purchaseLowersStockAndRaisesAmount() throws Exception {
		int stock = server.getStock(2);
		server.purchase("ann", 2, 3);
		assertEquals(stock - 3, server.getStock(2));
		// Payments equal quantities, so ann has paid 3.
		assertEquals(3, server.getAmountPurchased("ann"));
	}

	@Test
	public void refusedPurchaseChangesNothing() throws Exception {
		int stock = server.getStock(2);
		// stock + 1 is refused by the stock check, and item 99 does not exist.
		assertThrows(PortalServerException.class, () -> server.purchase("ben", 2, stock + 1));
		assertThrows(PortalServerException.class, () -> server.purchase("ben", 99, 1));
		// a user id too long for the payments table fails the payment after the stock was taken
		assertThrows(PortalServerException.class, () -> server.purchase("ben".repeat(30), 2, 1));
		// Unchanged stock shows that the update taken before the failed payment was rolled back
		// with it.
		assertEquals(stock, server.getStock(2));
		// No payment row was left for ben, and the empty sum reads as 0.
		assertEquals(0, server.getAmountPurchased("ben"));
	}

	@Test
	public void noPaymentsIsZero() throws Exception {
		assertEquals(0, server.getAmountPurchased("nobody"));
	}

	@Test
	public void clientTransactionRollsBackOrCommitsBothPurchases() throws Exception {
		// The client transaction is served by the portal JVM and found through the registry on
		// 1099.
		RemoteClientUserTransaction ut = new RemoteClientUserTransaction("portalUserTransactionServer",
				"com.sun.jndi.rmi.registry.RegistryContextFactory", "rmi://localhost:1099");
		int stock = server.getStock(3);
		ut.begin();
		server.purchase(ut, "cat", 3, 1);
		server.purchase(ut, "cat", 3, 2);
		// The rollback undoes both purchases, so stock and amount stay as before.
		ut.rollback();
		assertEquals(stock, server.getStock(3));
		assertEquals(0, server.getAmountPurchased("cat"));
		ut.begin();
		server.purchase(ut, "cat", 3, 1);
		server.purchase(ut, "cat", 3, 2);
		// The commit keeps both purchases: stock falls by 1 + 2 = 3, and cat has paid 3.
		ut.commit();
		assertEquals(stock - 3, server.getStock(3));
		assertEquals(3, server.getAmountPurchased("cat"));
	}
}
