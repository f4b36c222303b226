/*
 * Stand-in for Eclipse CDT's DSF RequestMonitorWithProgress (no registry serves CDT): the launch's monitor;
 * the progress monitor is not used here.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;

public class RequestMonitorWithProgress extends RequestMonitor {

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
	}
}
