/*
 * Stand-in for Eclipse CDT's DSF RequestMonitor (no registry serves CDT): called members only. Its
 * completion runs on the executor and hands a failure, or by default a success, to the parent.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public boolean isSuccess() {
		return getStatus().isOK();
	}

	/**
	 * Calling done a second time runs the handlers again, whereas CDT's RequestMonitor throws
	 * IllegalStateException.
	 */
	public void done() {
		fExecutor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (isSuccess())
			handleSuccess();
		else
			handleFailure();
	}

	protected void handleSuccess() {
		if (fParentRequestMonitor != null)
			fParentRequestMonitor.done();
	}

	protected void handleFailure() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		}
	}
}
