/*
 * Stand-in for the commercial add-on that propagates transactions over RMI, which no registry serves:
 * exports the current transaction as a serializable Propagation, imports one as the thread's
 * transaction, and lets the importing server's coordinator take part in the exporter's two-phase commit
 * through a Participant that forwards over RMI. The transactions themselves are the served Atomikos'.
 */
package rmi.propagation;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Dictionary;
import java.util.Stack;

import com.atomikos.icatch.CompositeTerminator;
import com.atomikos.icatch.CompositeTransaction;
import com.atomikos.icatch.ExportingTransactionManager;
import com.atomikos.icatch.Extent;
import com.atomikos.icatch.HeurCommitException;
import com.atomikos.icatch.HeurHazardException;
import com.atomikos.icatch.HeurMixedException;
import com.atomikos.icatch.HeurRollbackException;
import com.atomikos.icatch.HeuristicMessage;
import com.atomikos.icatch.ImportingTransactionManager;
import com.atomikos.icatch.Participant;
import com.atomikos.icatch.Propagation;
import com.atomikos.icatch.RecoveryCoordinator;
import com.atomikos.icatch.RollbackException;
import com.atomikos.icatch.SysException;
import com.atomikos.icatch.imp.CompositeTransactionAdaptor;
import com.atomikos.icatch.imp.ExtentImp;
import com.atomikos.icatch.imp.PropagationImp;
import com.atomikos.icatch.system.Configuration;

public class RmiTransactionManager implements ImportingTransactionManager, ExportingTransactionManager {

	public Propagation getPropagation() throws SysException {
		CompositeTransaction ct = Configuration.getCompositeTransactionManager().getCompositeTransaction();
		Stack<CompositeTransaction> lineage = new Stack<CompositeTransaction>();
		for (CompositeTransaction ancestor : ct.getLineage())
			lineage.push(entry(ancestor));
		lineage.push(entry(ct));
		return new PropagationImp(lineage, ct.isSerial(), ct.getTimeout());
	}

	private static CompositeTransaction entry(CompositeTransaction ct) {
		return new CompositeTransactionAdaptor(ct.getTid(), ct.isSerial(), new Superior(ct.getTid()), ct.getProperties());
	}

	public void addExtent(Extent extent) throws SysException {
		CompositeTransaction ct = Configuration.getCompositeTransactionManager().getCompositeTransaction();
		for (Participant participant : extent.getParticipants())
			ct.addParticipant(participant);
	}

	public CompositeTransaction importTransaction(Propagation propagation, boolean orphancheck, boolean heur_commit)
			throws SysException {
		CompositeTransaction ct = Configuration.getTransactionService().recreateCompositeTransaction(propagation,
				orphancheck, heur_commit);
		Configuration.getCompositeTransactionManager().resume(ct);
		return ct;
	}

	public Extent terminated(boolean commit) throws SysException, RollbackException {
		CompositeTransaction ct = Configuration.getCompositeTransactionManager().getCompositeTransaction();
		CompositeTerminator terminator = ct.getTransactionControl().getTerminator();
		try {
			if (commit)
				terminator.commit();
			else
				terminator.rollback();
		} catch (HeurRollbackException | HeurMixedException | HeurHazardException e) {
			throw new SysException("local part of " + ct.getTid() + " did not end", e);
		}
		Extent extent = new ExtentImp();
		Participant coordinator = (Participant) ct.getCompositeCoordinator();
		try {
			extent.add(new Forwarder(coordinator.getURI(), new Endpoint(coordinator)), 1);
		} catch (RemoteException e) {
			throw new SysException("cannot export the coordinator of " + ct.getTid(), e);
		}
		return extent;
	}

	/** The calls of a two-phase commit, made over RMI to a coordinator in another server. */
	public interface RemoteParticipant extends Remote {
		int prepare() throws RemoteException, RollbackException, HeurHazardException, HeurMixedException;

		HeuristicMessage[] commit(boolean onePhase) throws RemoteException, HeurRollbackException,
				HeurHazardException, HeurMixedException, RollbackException;

		HeuristicMessage[] rollback()
				throws RemoteException, HeurCommitException, HeurMixedException, HeurHazardException;
	}

	/** Exported in the importing server: hands the calls to the imported transaction's coordinator. */
	static class Endpoint implements RemoteParticipant {
		private final Participant coordinator;

		Endpoint(Participant coordinator) throws RemoteException {
			this.coordinator = coordinator;
			UnicastRemoteObject.exportObject(this, 0);
		}

		public int prepare() throws RollbackException, HeurHazardException, HeurMixedException {
			int vote = coordinator.prepare();
			if (vote == Participant.READ_ONLY)
				unexport();
			return vote;
		}

		public HeuristicMessage[] commit(boolean onePhase)
				throws HeurRollbackException, HeurHazardException, HeurMixedException, RollbackException {
			try {
				return coordinator.commit(onePhase);
			} finally {
				unexport();
			}
		}

		public HeuristicMessage[] rollback() throws HeurCommitException, HeurMixedException, HeurHazardException {
			try {
				return coordinator.rollback();
			} finally {
				unexport();
			}
		}

		private void unexport() {
			try {
				UnicastRemoteObject.unexportObject(this, true);
			} catch (RemoteException e) {
				// already unexported
			}
		}
	}

	/** Travels in the Extent to the exporting server, whose coordinator calls it in its two-phase commit. */
	static class Forwarder implements Participant {
		private final String uri;
		private final RemoteParticipant remote;

		Forwarder(String uri, RemoteParticipant remote) {
			this.uri = uri;
			this.remote = remote;
		}

		public int prepare() throws RollbackException, HeurHazardException, HeurMixedException {
			try {
				return remote.prepare();
			} catch (RemoteException e) {
				throw new SysException("prepare of " + uri + " failed", e);
			}
		}

		public HeuristicMessage[] commit(boolean onePhase)
				throws HeurRollbackException, HeurHazardException, HeurMixedException, RollbackException {
			try {
				return remote.commit(onePhase);
			} catch (RemoteException e) {
				throw new SysException("commit of " + uri + " failed", e);
			}
		}

		public HeuristicMessage[] rollback() throws HeurCommitException, HeurMixedException, HeurHazardException {
			try {
				return remote.rollback();
			} catch (RemoteException e) {
				throw new SysException("rollback of " + uri + " failed", e);
			}
		}

		public String getURI() {
			return uri;
		}

		public boolean recover() {
			return false;
		}

		public void setCascadeList(Dictionary allParticipants) {
		}

		public void setGlobalSiblingCount(int count) {
		}

		public void forget() {
		}

		public HeuristicMessage[] getHeuristicMessages() {
			return new HeuristicMessage[0];
		}
	}

	/** The exporting transaction as the importing server knows it: no recovery is offered. */
	static class Superior implements RecoveryCoordinator {
		private final String uri;

		Superior(String uri) {
			this.uri = uri;
		}

		public Boolean replayCompletion(Participant participant) {
			return null;
		}

		public String getURI() {
			return uri;
		}
	}
}
