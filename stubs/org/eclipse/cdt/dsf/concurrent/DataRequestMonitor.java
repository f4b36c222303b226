/*
 * Stand-in for Eclipse CDT's DSF DataRequestMonitor (no registry serves CDT): the monitor of a GDB command.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}
}
