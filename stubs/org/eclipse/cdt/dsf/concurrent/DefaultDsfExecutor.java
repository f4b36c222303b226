/*
 * Stand-in for Eclipse CDT's DSF DefaultDsfExecutor (no registry serves CDT): one daemon thread.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	public DefaultDsfExecutor() {
		super(1, runnable -> {
			Thread thread = new Thread(runnable, "DSF executor");
			thread.setDaemon(true);
			return thread;
		});
	}
}
