/*
 * Stand-in for Eclipse CDT's DSF executor interface (no registry serves CDT).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Lacks isInExecutorThread, which CDT's DsfExecutor interface declares.
 */
public interface DsfExecutor extends ScheduledExecutorService {
}
