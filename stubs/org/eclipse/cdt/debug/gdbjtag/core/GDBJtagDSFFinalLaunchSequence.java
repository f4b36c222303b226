/*
 * Stand-in for Eclipse CDT's GDB JTAG final launch sequence (no registry serves CDT): the order of its
 * groups, and its own steps, which complete at once.
 */
package org.eclipse.cdt.debug.gdbjtag.core;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBJtagDSFFinalLaunchSequence extends ReflectionSequence {

	private final DsfSession fSession;
	private final Map<String, Object> fAttributes;

	public GDBJtagDSFFinalLaunchSequence(DsfSession session, Map<String, Object> attributes,
			RequestMonitorWithProgress rm) {
		super(session.getExecutor(), rm);
		fSession = session;
		fAttributes = attributes;
	}

	protected DsfSession getSession() {
		return fSession;
	}

	protected Map<String, Object> getAttributes() {
		return fAttributes;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group))
			return new String[] { "stepSourceGDBInitFile", "GROUP_JTAG" };
		if ("GROUP_JTAG".equals(group))
			return new String[] { "stepLoadSymbols", "stepConnectToTarget", "stepResetBoard",
					"stepUserInitCommands", "stepLoadImage", "stepStartTrackingBreakpoints",
					"stepSetProgramCounter", "stepUserDebugCommands" };
		return null;
	}

	/**
	 * Steps here complete at once and send GDB nothing. CDT's steps instead source the init file,
	 * load symbols, and connect to and reset the target.
	 */
	@Execute
	public void stepSourceGDBInitFile(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepLoadSymbols(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepConnectToTarget(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepResetBoard(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepUserInitCommands(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepLoadImage(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepStartTrackingBreakpoints(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepSetProgramCounter(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepUserDebugCommands(RequestMonitor rm) {
		rm.done();
	}
}
