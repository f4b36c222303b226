package com.st.stm32cube.ide.mcu.debug.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.gdbjtag.core.GDBJtagDSFFinalLaunchSequence_7_7;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;

/**
 * DSF debugging final launch sequence which uses the GDB/MI protocol, with
 * ST specific customizations added for MCU debug (e.g. reset, connect).
 */
@SuppressWarnings("restriction")
public class GDBExtendedJtagDSFFinalLaunchSequence_7_7 extends GDBJtagDSFFinalLaunchSequence_7_7 {

	// The launch for this sequence
	private final GdbLaunch fLaunch;

	/**
	 * Constructor of the Launch Sequence
	 *
	 * @param session:
	 *            the current Session
	 * @param attributes:
	 *            the configuration launch attributes
	 * @param rm:
	 *            the monitor
	 */
	public GDBExtendedJtagDSFFinalLaunchSequence_7_7(DsfSession session, Map<String, Object> attributes,
			RequestMonitorWithProgress rm) {
		// Every step below passes fLaunch to LaunchSequenceUtil. The cast throws
		// ClassCastException if the session's ILaunch adapter is not a GdbLaunch.
		super(session, attributes, rm);
		fLaunch = (GdbLaunch) getSession().getModelAdapter(ILaunch.class);
	}

	/**
	 * The parent's array is copied into an ArrayList because a bare Arrays.asList list is
	 * fixed-size and would throw on add or remove. Groups other than GROUP_JTAG and
	 * GROUP_TOP_LEVEL are returned unchanged.
	 */
	@Override
	protected String[] getExecutionOrder(String group) {

		// get the parent sequence
		List<String> seq = new ArrayList<>(Arrays.asList(super.getExecutionOrder(group)));

		// The insertions below depend on the ones before them, because later index lookups find
		// steps added earlier. For example, stepSetupCti goes in at stepSetupExceptions's index
		// and so runs just before the exception traps. The "- 1" offsets put a step one slot ahead
		// of its neighbour: if stepStartSwvSession went in at 5 and pushed stepUserInitCommands to
		// 6, stepPreInitCommands lands at 5.
		if ("GROUP_JTAG".equals(group)) {

			// Prepare the launch, generate files for GDB Server and start the GDB Server
			seq.add(0, "stepStartGDBServer");
			// Each add at index 0 pushes the previous one back, so these run in reverse of the
			// written order: stepPreLaunch, stepGenerateGDBServerStartFiles, then
			// stepStartGDBServer, all ahead of the parent's steps.
			seq.add(0, "stepGenerateGDBServerStartFiles");
			seq.add(0, "stepPreLaunch");

			// Put the extended reset step at the place of the CDT reset board step
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepResetBoard"),
					"stepResetBoardExtended");

			// Remove the reset board step defined in the CDT
			seq.remove("stepResetBoard");

			// Start the SWV session before the user init commands
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepUserInitCommands"),
					"stepStartSwvSession");

			// Add a step to execute user defined commands before the init. sequence (if any)
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepUserInitCommands") - 1,
					"stepPreInitCommands");

			// Add a step to execute user defined commands before debug init (if any)
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepUserDebugCommands") - 1,
					"stepPreDebugCommands");

			// Validate the JEP before connecting to the target
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepConnectToTarget"),
					"stepValidateJEP");

			// Set up the secondary GDB and its symbols before loading the symbols
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepLoadSymbols"),
					"stepConnectToSecondaryGDB");

			// Inserting at stepConnectToSecondaryGDB's index puts this step in front of it. The
			// order becomes stepLoadSecondaryGDBSymbols, stepConnectToSecondaryGDB,
			// stepLoadSymbols.
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepConnectToSecondaryGDB"),
					"stepLoadSecondaryGDBSymbols");

			// Handle the run mode before setting the program counter
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepSetProgramCounter"),
					"stepHandleRunMode");

			// Setup the trap for all exceptions (including all user defined trigger)
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepStartTrackingBreakpoints"),
					"stepSetupExceptions");

			// Enable and set up the CTI (Cross Trigger Interface)
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepSetupExceptions"),
					"stepSetupCti");

			// Filter the image loading related steps according to the launch
			seq = LaunchSequenceUtil.filterSequence(seq, fLaunch, "stepLoadImage",
					new String[] { "stepSetProgramCounter", "stepHandleRunMode" });

		} else if ("GROUP_TOP_LEVEL".equals(group)) {

			// Set the non-stop mode before the GDB init file is sourced
			seq.add(LaunchSequenceUtil.getStepIndex(seq, "stepSourceGDBInitFile"),
					"stepSetNonStop");
		}
		// The sequence invokes steps by these names, so each string must match an @Execute method
		// name exactly.
		return seq.toArray(new String[seq.size()]);
	}

	/**
	 * Step to load the "executable" file. Falls back to the CDT step if not
	 * handled.
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	@Override
	public void stepLoadSymbols(final RequestMonitor rm) {

		// rm goes to the parent step only when the helper returns false. On true, the helper alone
		// must complete rm, or the sequence never advances.
		if (!LaunchSequenceUtil.stepLoadSymbols(rm, fLaunch, getExecutor(), getAttributes()))
			super.stepLoadSymbols(rm);
	}

	/**
	 * Step to load the image. Falls back to the CDT step if not handled.
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	@Override
	public void stepLoadImage(final RequestMonitor rm) {

		// The parent image load runs only when the helper returns false. On true, the helper must
		// have completed rm itself.
		if (!LaunchSequenceUtil.stepLoadImage(rm, fLaunch, getExecutor(), getAttributes()))
			super.stepLoadImage(rm);
	}

	/**
	 * The step to prepare the resource used before the launch
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepPreLaunch(RequestMonitor rm) {
		LaunchSequenceUtil.stepPreLaunch(rm, fLaunch);
	}

	/**
	 * The step to initialize the run mode
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepHandleRunMode(RequestMonitor rm) {
		// rm is handed over, so the helper must complete it before the next step can start.
		LaunchSequenceUtil.stepHandleRunMode(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step to generate the file for the GDB/SGDB before the first use.
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepGenerateGDBServerStartFiles(RequestMonitor rm) {
		LaunchSequenceUtil.stepGenerateGDBServerStartFiles(rm, fLaunch);
	}

	/**
	 * The step to start the GDB/SGDBServer process
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepStartGDBServer(RequestMonitor rm) {
		LaunchSequenceUtil.stepStartGDBServer(rm, fLaunch);
	}

	/**
	 * The step to validate the JEP
	 *
	 * @param rm
	 *            the monitor
	 **/
	@Execute
	public void stepValidateJEP(RequestMonitor rm) {
		LaunchSequenceUtil.stepValidateJEP(rm, fLaunch, getExecutor());
	}

	/**
	 * The step to load the symbols of the secondary GDB
	 *
	 * @param rm
	 *            the monitor
	 **/
	@Execute
	public void stepLoadSecondaryGDBSymbols(RequestMonitor rm) {
		LaunchSequenceUtil.stepLoadSecondaryGDBSymbols(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step to connect to the secondary GDB
	 *
	 * @param rm
	 *            the monitor
	 **/
	@Execute
	public void stepConnectToSecondaryGDB(RequestMonitor rm) {
		LaunchSequenceUtil.stepConnectToSecondaryGDB(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step to start the SWV session.
	 *
	 * @param rm:
	 *            the monitor
	 */
	@Execute
	public void stepStartSwvSession(RequestMonitor rm) {
		LaunchSequenceUtil.stepStartSwvSession(rm, fLaunch);
	}

	/**
	 * The step to set the NonStop mode
	 *
	 * @param rm:
	 *            the monitor
	 */
	@Execute
	public void stepSetNonStop(RequestMonitor rm) {
		LaunchSequenceUtil.stepSetNonStop(rm, fLaunch);
	}

	/**
	 * The step to enable and set up the CTI (Cross Trigger Interface)
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepSetupCti(RequestMonitor rm) {
		LaunchSequenceUtil.stepSetupCti(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step to set up the exception traps
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepSetupExceptions(RequestMonitor rm) {
		LaunchSequenceUtil.stepSetupExceptions(fLaunch);

		// The helper takes no monitor, so rm is completed here. If stepSetupExceptions throws,
		// done() is not reached.
		rm.done();
	}

	/**
	 * The step to reset the board
	 *
	 * @param rm
	 *            the monitor
	 */
	@Execute
	public void stepResetBoardExtended(RequestMonitor rm) {
		LaunchSequenceUtil.stepResetBoardExtended(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step used to forward the user defined init command before the init
	 * sequence performed by JTAG package
	 *
	 * @param rm:
	 *            the monitor
	 */
	@Execute
	public void stepPreInitCommands(RequestMonitor rm) {
		LaunchSequenceUtil.stepPreInitCommands(rm, fLaunch, getExecutor(), getAttributes());
	}

	/**
	 * The step used to forward the user defined debug command before the debug
	 * sequence performed by JTAG package
	 *
	 * @param rm:
	 *            the monitor
	 */
	@Execute
	public void stepPreDebugCommands(RequestMonitor rm) {
		LaunchSequenceUtil.stepPreDebugCommands(rm, fLaunch, getExecutor(), getAttributes());
	}
}
