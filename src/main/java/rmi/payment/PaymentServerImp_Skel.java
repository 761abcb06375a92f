/*
 * Server-side dispatcher for PaymentServer calls. It checks the interface hash, picks the method
 * by number, and reads the arguments in the order the stub wrote them. It then calls
 * PaymentServerImp and writes the return value to the result stream. The table, hash and numbering
 * must stay identical to PaymentServerImp_Stub.
 */
package rmi.payment;

import com.atomikos.icatch.Extent;
import com.atomikos.icatch.Propagation;

public final class PaymentServerImp_Skel implements java.rmi.server.Skeleton {
    /**
     * The index in this array is the method number: 0 is getPayments and 1 is pay, matching the
     * switch below and the stub's newCall arguments.
     */
    private static final java.rmi.server.Operation[] operations = {new java.rmi.server.Operation("rmi.payment.ResultHolder getPayments(com.atomikos.icatch.Propagation, java.lang.String)"), new java.rmi.server.Operation("com.atomikos.icatch.Extent pay(com.atomikos.icatch.Propagation, java.lang.String, int)")};
    /**
     * Must equal the stub's interfaceHash; changing one file without the other makes every
     * dispatch fail with SkeletonMismatchException.
     */
    private static final long interfaceHash = -6457642943447421830L;

    public java.rmi.server.Operation[] getOperations() {
        // Returns a copy so callers cannot alter the shared static array.
        return operations.clone();
    }

    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall remoteCall, int methodNumber, long hash) throws Exception {
        if (hash != interfaceHash)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        // Remote object is concrete class
        PaymentServerImp paymentServerImp = (PaymentServerImp) remote;
        switch (methodNumber) {
            case 0:
                {
                    Propagation prop;
                    String userId;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        // Reads must follow the stub's write order exactly, Propagation then
                        // userId, or the casts fail or the stream is misread.
                        prop = (Propagation) in.readObject();
                        userId = (String) in.readObject();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        // Released in finally so the input side is closed whether unmarshalling
                        // succeeds or throws, before the server method runs.
                        remoteCall.releaseInputStream();
                    }
                    ResultHolder result = paymentServerImp.getPayments(prop, userId);
                    try {
                        // true marks a normal return; an exception from getPayments leaves
                        // dispatch before this point.
                        java.io.ObjectOutput out = remoteCall.getResultStream(true);
                        out.writeObject(result);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            case 1:
                {
                    Propagation prop;
                    String userId;
                    int amount;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        prop = (Propagation) in.readObject();
                        userId = (String) in.readObject();
                        // amount is a primitive, read with readInt to match the stub's writeInt.
                        amount = in.readInt();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        remoteCall.releaseInputStream();
                    }
                    Extent result = paymentServerImp.pay(prop, userId, amount);
                    try {
                        java.io.ObjectOutput out = remoteCall.getResultStream(true);
                        out.writeObject(result);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            default:
                // Any number other than 0 or 1 means the caller's operation table differs from
                // this one.
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
