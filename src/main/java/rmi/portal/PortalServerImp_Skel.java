/*
 * Server-side dispatcher for PortalServer calls. After the interface hash check, the method number
 * picks one of four operations. Each branch reads its arguments in the caller's write order and
 * releases the input stream. It then calls PortalServerImp and opens the result stream, writing an
 * int for the two queries and nothing for the two purchase overloads. The operations table, hash
 * and per-method argument order must agree with the client stub for that interface.
 */
package rmi.portal;

public final class PortalServerImp_Skel implements java.rmi.server.Skeleton {
    /**
     * Index is the method number: 0 getAmountPurchased, 1 getStock, 2 purchase without a
     * transaction, 3 purchase with a UserTransaction; the switch cases depend on this order.
     */
    private static final java.rmi.server.Operation[] operations = {new java.rmi.server.Operation("int getAmountPurchased(java.lang.String)"), new java.rmi.server.Operation("int getStock(int)"), new java.rmi.server.Operation("void purchase(java.lang.String, int, int)"), new java.rmi.server.Operation("void purchase(javax.transaction.UserTransaction, java.lang.String, int, int)")};
    /**
     * A caller must send this exact value; otherwise dispatch throws SkeletonMismatchException
     * before reading any arguments.
     */
    private static final long interfaceHash = -4990952588489840433L;

    public java.rmi.server.Operation[] getOperations() {
        // Returns a copy so the static table cannot be changed through the result.
        return operations.clone();
    }

    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall remoteCall, int methodNumber, long hash) throws Exception {
        if (hash != interfaceHash)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        // Remote object is concrete class
        PortalServerImp portalServerImp = (PortalServerImp) remote;
        switch (methodNumber) {
            case 0:
                {
                    java.lang.String customer;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        // A single String argument; a class-resolution failure or stream error
                        // becomes UnmarshalException.
                        customer = (java.lang.String) in.readObject();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        // Released in finally so the input side is closed even when reading fails,
                        // before the server method runs.
                        remoteCall.releaseInputStream();
                    }
                    int result = portalServerImp.getAmountPurchased(customer);
                    try {
                        java.io.ObjectOutput out = remoteCall.getResultStream(true);
                        // The int result is written as a primitive, so the caller must read it
                        // with readInt.
                        out.writeInt(result);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            case 1:
                {
                    int itemId;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        // Only a primitive is read here, so ClassNotFoundException cannot occur
                        // and only IOException is caught.
                        itemId = in.readInt();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        remoteCall.releaseInputStream();
                    }
                    int result = portalServerImp.getStock(itemId);
                    try {
                        java.io.ObjectOutput out = remoteCall.getResultStream(true);
                        out.writeInt(result);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            case 2:
                {
                    java.lang.String userId;
                    int itemId;
                    int quantity;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        // Expected order is userId as an object, then itemId and quantity as ints;
                        // for example user "u", item 7, quantity 2 must arrive as object, int 7,
                        // int 2.
                        userId = (java.lang.String) in.readObject();
                        itemId = in.readInt();
                        quantity = in.readInt();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        remoteCall.releaseInputStream();
                    }
                    portalServerImp.purchase(userId, itemId, quantity);
                    try {
                        // A void method writes no value; opening the result stream with true still
                        // tells the caller the call completed normally.
                        remoteCall.getResultStream(true);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            case 3:
                {
                    javax.transaction.UserTransaction ut;
                    java.lang.String userId;
                    int itemId;
                    int quantity;
                    try {
                        java.io.ObjectInput in = remoteCall.getInputStream();
                        // The UserTransaction arrives by deserialization, so the object the caller
                        // sends must be serializable and its class resolvable here, or
                        // UnmarshalException results.
                        ut = (javax.transaction.UserTransaction) in.readObject();
                        userId = (java.lang.String) in.readObject();
                        itemId = in.readInt();
                        quantity = in.readInt();
                    } catch (java.io.IOException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } catch (ClassNotFoundException e) {
                        throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                    } finally {
                        remoteCall.releaseInputStream();
                    }
                    // Any exception from purchase leaves dispatch here, before the normal-return
                    // stream is opened.
                    portalServerImp.purchase(ut, userId, itemId, quantity);
                    try {
                        remoteCall.getResultStream(true);
                    } catch (java.io.IOException e) {
                        throw new java.rmi.MarshalException("error marshalling return", e);
                    }
                }
                break;
            default:
                // Numbers outside 0 to 3 mean the caller's operation table does not match this
                // one.
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
