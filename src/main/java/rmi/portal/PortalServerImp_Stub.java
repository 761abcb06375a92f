/*
 * Client-side proxy for PortalServer that turns each interface call into a remote call through the
 * older RemoteRef call protocol. Each method opens a call with an operation index and the
 * interface hash, writes its arguments in declared order, invokes the call, reads any int result,
 * and then releases the call with done. Declared exceptions pass through unchanged, and any other
 * checked exception is wrapped in UnexpectedException.
 */
package rmi.portal;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.transaction.UserTransaction;

public final class PortalServerImp_Stub extends RemoteStub implements PortalServer {
	/**
	 * A call selects its signature by its position in this array: 0 and 1 are the getters, 2 is
	 * the plain purchase and 3 is the transactional one, and the server's dispatch must use the
	 * same order.
	 */
	private static final Operation[] operations = { new Operation("int getAmountPurchased(java.lang.String)"),
			new Operation("int getStock(int)"), new Operation("void purchase(java.lang.String, int, int)"),
			new Operation("void purchase(javax.transaction.UserTransaction, java.lang.String, int, int)") };

	/**
	 * Sent with every call so the receiving side can check that this stub was built against the
	 * interface it serves.
	 */
	private static final long interfaceHash = -4990952588489840433L;

	public PortalServerImp_Stub() {
		super();
	}

	/**
	 * The reference supplied here is the ref that every method uses to open, invoke and finish its
	 * calls.
	 */
	public PortalServerImp_Stub(RemoteRef ref) {
		super(ref);
	}

	public int getAmountPurchased(String customer) throws RemoteException, PortalServerException {
		try {
			RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
			try {
				ObjectOutput out = call.getOutputStream();
				out.writeObject(customer);
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}
			// Blocks until the reply arrives, and an exception thrown by the server, such as
			// PortalServerException, is rethrown from here.
			ref.invoke(call);
			try {
				ObjectInput in = call.getInputStream();
				// The server writes the count as a primitive int, so it is read back with readInt
				// and not as an Integer object.
				return in.readInt();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling return", e);
			} finally {
				// Runs on success and on unmarshalling failure alike, so the call is released
				// either way.
				ref.done(call);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (PortalServerException e) {
			throw e;
		} catch (Exception e) {
			// Only checked exceptions outside the declared throws clause reach this handler,
			// because the three handlers above catch the rest first.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public int getStock(int itemId) throws RemoteException, PortalServerException {
		try {
			RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
			try {
				ObjectOutput out = call.getOutputStream();
				out.writeInt(itemId);
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}
			ref.invoke(call);
			try {
				ObjectInput in = call.getInputStream();
				return in.readInt();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling return", e);
			} finally {
				ref.done(call);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (PortalServerException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	@Override
	public void purchase(String userId, int itemId, int quantity) throws RemoteException, PortalServerException {
		try {
			RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
			try {
				ObjectOutput out = call.getOutputStream();
				out.writeObject(userId);
				// The item goes before the quantity; swapping these writes swaps the values the
				// server sees.
				out.writeInt(itemId);
				out.writeInt(quantity);
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}

			// There is no return value to read, so done follows invoke directly.
			ref.invoke(call);

			ref.done(call);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (PortalServerException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	@Override
	public void purchase(UserTransaction ut, String userId, int itemId, int quantity) throws RemoteException, PortalServerException {
		try {
			RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
			try {
				ObjectOutput out = call.getOutputStream();
				// The transaction object is written first, ahead of the same three arguments the
				// plain purchase sends, so it must be serializable or marshalling fails with
				// MarshalException.
				out.writeObject(ut);
				out.writeObject(userId);
				out.writeInt(itemId);
				out.writeInt(quantity);
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}

			ref.invoke(call);

			ref.done(call);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (PortalServerException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
