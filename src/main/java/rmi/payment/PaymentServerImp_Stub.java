/*
 * Client-side proxy for PaymentServer. Each method opens a call on the remote reference with its
 * method number and the interface hash, then writes the arguments. It invokes the call, reads the
 * return value and releases the call. Declared exceptions pass through unchanged; any other
 * checked exception is wrapped in UnexpectedException. The operations table, hash and argument
 * order must mirror PaymentServerImp_Skel.
 */
package rmi.payment;

public final class PaymentServerImp_Stub extends java.rmi.server.RemoteStub implements PaymentServer {
    /**
     * Same order as the skeleton's table; the index passed to newCall selects the server method.
     */
    private static final java.rmi.server.Operation[] operations = {new java.rmi.server.Operation("rmi.payment.ResultHolder getPayments(com.atomikos.icatch.Propagation, java.lang.String)"), new java.rmi.server.Operation("com.atomikos.icatch.Extent pay(com.atomikos.icatch.Propagation, java.lang.String, int)")};
    /**
     * Sent with every call; the skeleton refuses calls whose hash differs from its own.
     */
    private static final long interfaceHash = -6457642943447421830L;

    // constructors
    public PaymentServerImp_Stub() {
        super();
    }

    public PaymentServerImp_Stub(java.rmi.server.RemoteRef remoteRef) {
        // Stores the reference that every method reaches through ref.
        super(remoteRef);
    }

    // methods from remote interfaces
    // implementation of getPayments(Propagation, String)
    public rmi.payment.ResultHolder getPayments(com.atomikos.icatch.Propagation prop, java.lang.String userId) throws java.rmi.RemoteException, rmi.payment.PaymentServerException {
        try {
            // Method number 0 must match case 0 in the skeleton, which reads a Propagation and a
            // String.
            java.rmi.server.RemoteCall remoteCall = ref.newCall(this, operations, 0, interfaceHash);
            try {
                java.io.ObjectOutput out = remoteCall.getOutputStream();
                // The write order here defines the read order on the server: Propagation first,
                // then userId.
                out.writeObject(prop);
                out.writeObject(userId);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            // Sends the arguments and waits for the reply; an exception thrown by the server
            // method is raised here, so the result read is skipped.
            ref.invoke(remoteCall);
            rmi.payment.ResultHolder result;
            try {
                java.io.ObjectInput in = remoteCall.getInputStream();
                result = (rmi.payment.ResultHolder) in.readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } finally {
                // done runs in finally so the call is released even when reading the result fails.
                ref.done(remoteCall);
            }
            // return value
            return result;
        } catch (RuntimeException e) {
            // RuntimeException, RemoteException and PaymentServerException are rethrown as they
            // are, so the caller sees the declared types; these catches must come before the
            // generic Exception catch.
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (rmi.payment.PaymentServerException e) {
            throw e;
        } catch (Exception e) {
            // Any other checked exception cannot pass the method signature, so it is wrapped.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of pay(Propagation, String, int)
    public com.atomikos.icatch.Extent pay(com.atomikos.icatch.Propagation p, java.lang.String userId, int amount) throws java.rmi.RemoteException, rmi.payment.PaymentServerException {
        try {
            // Method number 1 selects pay in the skeleton's switch.
            java.rmi.server.RemoteCall remoteCall = ref.newCall(this, operations, 1, interfaceHash);
            try {
                java.io.ObjectOutput out = remoteCall.getOutputStream();
                out.writeObject(p);
                out.writeObject(userId);
                // amount is written as a primitive int; the skeleton must read it with readInt
                // after the two objects.
                out.writeInt(amount);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            ref.invoke(remoteCall);
            com.atomikos.icatch.Extent result;
            try {
                java.io.ObjectInput in = remoteCall.getInputStream();
                result = (com.atomikos.icatch.Extent) in.readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } finally {
                // Releases the call whether or not the Extent was read.
                ref.done(remoteCall);
            }
            // return value
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (rmi.payment.PaymentServerException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
