/*
 * Chooses and runs the extended final launch sequence for a debug session, based on the GDB
 * version that the session's launch reports.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;

/**
 * Start of the MCU debug launch: runs the extended final launch sequence that matches the GDB version
 * of the launch.
 */
@SuppressWarnings("restriction")
public final class ExtendedLaunchSequenceStarter {

	private ExtendedLaunchSequenceStarter() {
	}

	/**
	 * Creates the final launch sequence for the GDB version of the session's launch (7.12 and later, 7.7
	 * to 7.11, else 7.2) and executes it on the session's executor
	 *
	 * @param session
	 *            the current Session
	 * @param attributes
	 *            the configuration launch attributes
	 * @param rm
	 *            the monitor, completed when the sequence ends
	 */
	public static void start(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		String version;
		try {
			// The launch registered as the session's ILaunch adapter is cast to GdbLaunch. If it
			// cannot give the version, rm fails with that status and no sequence runs.
			version = ((GdbLaunch) session.getModelAdapter(ILaunch.class)).getGDBVersion();
		} catch (CoreException e) {
			rm.setStatus(e.getStatus());
			rm.done();
			return;
		}
		// major * 1000 + minor, so that 13.1 comes after 7.12
		Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version);
		// find takes the first major.minor pair anywhere in the text, so GNU gdb 13.1 gives 13001
		// and 7.11 gives 7011. Text with no such pair gives 0, which selects the 7.2 sequence.
		int number = matcher.find() ? Integer.parseInt(matcher.group(1)) * 1000 + Integer.parseInt(matcher.group(2)) : 0;

		ReflectionSequence sequence;
		if (number >= 7012)
			sequence = new GDBExtendedJtagDSFFinalLaunchSequence_7_12(session, attributes, rm);
		else if (number >= 7007)
			sequence = new GDBExtendedJtagDSFFinalLaunchSequence_7_7(session, attributes, rm);
		else
			sequence = new GDBExtendedJtagDSFFinalLaunchSequence_7_2(session, attributes, rm);
		// The sequence runs on the session's DSF executor and completes rm itself when it ends.
		session.getExecutor().execute(sequence);
	}
}
