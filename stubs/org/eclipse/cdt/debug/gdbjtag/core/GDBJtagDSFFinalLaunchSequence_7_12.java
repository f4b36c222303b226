/*
 * Stand-in for Eclipse CDT's GDB JTAG final launch sequence for GDB 7.12 and later (no registry serves
 * CDT): it sets the target async after the GDB init file is sourced.
 */
package org.eclipse.cdt.debug.gdbjtag.core;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBJtagDSFFinalLaunchSequence_7_12 extends GDBJtagDSFFinalLaunchSequence_7_7 {

	public GDBJtagDSFFinalLaunchSequence_7_12(DsfSession session, Map<String, Object> attributes,
			RequestMonitorWithProgress rm) {
		super(session, attributes, rm);
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group))
			return new String[] { "stepSourceGDBInitFile", "stepSetTargetAsync", "GROUP_JTAG" };
		return super.getExecutionOrder(group);
	}

	/**
	 * This step completes at once here, whereas CDT's step sends GDB a command to set async mode.
	 */
	@Execute
	public void stepSetTargetAsync(RequestMonitor rm) {
		rm.done();
	}
}
