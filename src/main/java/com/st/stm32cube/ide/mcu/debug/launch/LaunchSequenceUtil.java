/*
 * Runs the MCU steps of the extended final launch sequences. Each public step reads the launch
 * configuration attributes, turns them into GDB CLI commands, local files or processes, and
 * completes the monitor it is given; setting an error status stops the sequence. GDB commands go
 * through queueCommands, which sends them one at a time to the session's IGDBControl. The start
 * file steps share one folder and must run in order: stepPreLaunch creates it,
 * stepGenerateGDBServerStartFiles writes one file per server into it, and stepStartGDBServer
 * starts one process per file.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;

/**
 * The MCU steps of the extended final launch sequences. Each step reads its settings from the launch
 * configuration attributes named below and completes its monitor when its GDB commands are done; an
 * absent setting leaves the step nothing to do.
 */
@SuppressWarnings("restriction")
public final class LaunchSequenceUtil {

	// The launch configuration attributes
	public static final String ATTR_LOAD_IMAGE = "loadImage";
	public static final String ATTR_START_FILES_DIR = "startFilesDir";
	public static final String ATTR_SERVER_PORT = "serverPort";
	public static final String ATTR_SERVER_OPTIONS = "serverOptions";
	public static final String ATTR_SECONDARY_GDB = "secondaryGdb";
	public static final String ATTR_SECONDARY_SERVER_PORT = "secondaryServerPort";
	public static final String ATTR_SERVER_COMMAND = "serverCommand";
	public static final String ATTR_NON_STOP = "nonStop";
	public static final String ATTR_JEP106 = "jep106";
	public static final String ATTR_SECONDARY_SYMBOLS_FILE = "secondarySymbolsFile";
	public static final String ATTR_SYMBOLS_FILE = "symbolsFile";
	public static final String ATTR_RESET_MODE = "resetMode";
	public static final String ATTR_PRE_INIT_COMMANDS = "preInitCommands";
	public static final String ATTR_PRE_DEBUG_COMMANDS = "preDebugCommands";
	public static final String ATTR_SWV = "swv";
	public static final String ATTR_SWV_CORE_CLOCK = "swvCoreClock";
	public static final String ATTR_SWV_CLOCK = "swvClock";
	public static final String ATTR_IMAGE_FILE = "imageFile";
	public static final String ATTR_CTI_BASE = "ctiBase";
	public static final String ATTR_EXCEPTION_TRAPS = "exceptionTraps";

	private static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.debug.launch";

	// The CTI registers enabled by stepSetupCti: CTICONTROL, CTIINEN0 and CTIOUTEN0
	private static final int[] CTI_REGISTERS = { 0x000, 0x020, 0x0A0 };

	private LaunchSequenceUtil() {
	}

	/**
	 * Gives the index of a step in a sequence
	 *
	 * @param seq
	 *            the sequence
	 * @param step
	 *            the step name
	 * @return the index of the step, -1 if the sequence does not hold it
	 */
	public static int getStepIndex(List<String> seq, String step) {
		return seq.indexOf(step);
	}

	/**
	 * Removes the image loading step and its related steps when the launch loads no image
	 *
	 * @param seq
	 *            the sequence
	 * @param launch
	 *            the launch
	 * @param step
	 *            the image loading step
	 * @param related
	 *            the steps that go with it
	 * @return the filtered sequence
	 */
	public static List<String> filterSequence(List<String> seq, GdbLaunch launch, String step, String[] related) {
		// An absent loadImage counts as true, so the steps stay only when the setting is absent or
		// reads true in any case; any other value, such as no, drops them. seq is changed in
		// place, so it must be modifiable. remove drops only the first occurrence of step, while
		// removeAll drops every occurrence of the related names.
		if (!getBoolean(getAttributes(launch), ATTR_LOAD_IMAGE, true)) {
			seq.remove(step);
			seq.removeAll(Arrays.asList(related));
		}
		return seq;
	}

	/**
	 * Creates the folder of the GDB server start files
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 */
	public static void stepPreLaunch(RequestMonitor rm, GdbLaunch launch) {
		// This must run before the start files are written, because Files.write does not create
		// missing folders. An existing folder is kept. A path that names a plain file, or a folder
		// that mkdirs cannot create, fails the step.
		File dir = getStartFilesDir(launch, getAttributes(launch));
		if (!dir.isDirectory() && !dir.mkdirs())
			rm.setStatus(error("Cannot create the folder " + dir, null));
		rm.done();
	}

	/**
	 * Writes the start file of the GDB server, and of the secondary GDB server if any: its port, then
	 * the server options.
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 */
	public static void stepGenerateGDBServerStartFiles(RequestMonitor rm, GdbLaunch launch) {
		Map<String, Object> attributes = getAttributes(launch);
		List<File> files = getStartFiles(launch, attributes);
		// Index i of ports pairs with index i of getStartFiles: 0 is the main server and 1 the
		// secondary one. With serverPort=5000 and secondaryGdb=true, gdbserver.cfg starts with -p
		// 5000 and secondary-gdbserver.cfg with -p 61236, the same default that
		// stepConnectToSecondaryGDB connects to.
		String[] ports = { getString(attributes, ATTR_SERVER_PORT, "61234"),
				getString(attributes, ATTR_SECONDARY_SERVER_PORT, "61236") };
		try {
			for (int i = 0; i < files.size(); i++) {
				List<String> lines = new ArrayList<>();
				lines.add("-p " + ports[i]);
				lines.addAll(getLines(attributes, ATTR_SERVER_OPTIONS));
				// Files.write with no options creates or truncates the file, so each launch
				// rewrites the start files whole.
				Files.write(files.get(i).toPath(), lines);
			}
		} catch (IOException e) {
			rm.setStatus(error("Cannot write the GDB server start files", e));
		}
		rm.done();
	}

	/**
	 * Starts a GDB server for each start file and registers it with the launch
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 */
	public static void stepStartGDBServer(RequestMonitor rm, GdbLaunch launch) {
		Map<String, Object> attributes = getAttributes(launch);
		String command = getString(attributes, ATTR_SERVER_COMMAND, null);
		// An absent command means this step starts nothing and succeeds. An empty or blank command
		// is an error. Any other value is run as it stands.
		if (command != null && command.isBlank()) {
			rm.setStatus(error("No GDB server command is set in the launch configuration", null));
		} else if (command != null) {
			try {
				// Each server gets its start file path as its only argument. It is registered
				// through DebugPlugin.newProcess under the label command plus file name, such as
				// stubs/gdbserver gdbserver.cfg, so the launch lists and terminates it. If a later
				// start fails, the servers already started stay registered.
				for (File file : getStartFiles(launch, attributes))
					DebugPlugin.newProcess(launch, new ProcessBuilder(command, file.getPath()).start(),
							command + " " + file.getName());
			} catch (IOException e) {
				rm.setStatus(error("Cannot start the GDB server " + command, e));
			}
		}
		rm.done();
	}

	/**
	 * Sets the non-stop mode of GDB
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 */
	public static void stepSetNonStop(RequestMonitor rm, GdbLaunch launch) {
		boolean nonStop = getBoolean(getAttributes(launch), ATTR_NON_STOP, false);
		queueCommands(rm, launch, launch.getSession().getExecutor(),
				nonStop ? List.of("set non-stop on") : List.of());
	}

	/**
	 * Validates the JEP106 manufacturer code: odd parity, and not the continuation code 0x7F
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 */
	public static void stepValidateJEP(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor) {
		String jep = getString(getAttributes(launch), ATTR_JEP106, null);
		if (jep != null) {
			int code;
			try {
				// Integer.decode accepts decimal, 0x, # or leading-zero octal, with an optional
				// sign. Text it cannot parse becomes -1, which the range test below rejects.
				code = Integer.decode(jep.trim());
			} catch (NumberFormatException e) {
				code = -1;
			}
			// The code must fit in 8 bits, have an odd number of set bits and not be 0x7F. Traced:
			// 0x20 has one set bit and passes; 0x21 has two and fails parity; 0x107 has bits above
			// 0xFF; 0x7F has seven set bits but equals the continuation code.
			if ((code & ~0xFF) != 0 || Integer.bitCount(code) % 2 == 0 || code == 0x7F)
				rm.setStatus(error("Invalid JEP106 manufacturer code " + jep, null));
		}
		rm.done();
	}

	/**
	 * Loads the symbols of the secondary GDB in a second inferior
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepLoadSecondaryGDBSymbols(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		String file = getString(attributes, ATTR_SECONDARY_SYMBOLS_FILE, null);
		// Both secondaryGdb=true and a symbols file are needed. Switching back to inferior 1 at
		// the end keeps later commands, such as the main symbol-file, aimed at the main inferior.
		queueCommands(rm, launch, executor,
				getBoolean(attributes, ATTR_SECONDARY_GDB, false) && file != null
						? List.of("add-inferior", "inferior 2", "symbol-file \"" + file + "\"", "inferior 1")
						: List.of());
	}

	/**
	 * Connects the second inferior to the secondary GDB server
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepConnectToSecondaryGDB(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		// The default 61236 equals the secondary port written by stepGenerateGDBServerStartFiles,
		// so both sides agree when no port is set. This step needs only secondaryGdb=true, while
		// inferior 2 is added by stepLoadSecondaryGDBSymbols only when a secondary symbols file is
		// set.
		String port = getString(attributes, ATTR_SECONDARY_SERVER_PORT, "61236");
		queueCommands(rm, launch, executor,
				getBoolean(attributes, ATTR_SECONDARY_GDB, false)
						? List.of("inferior 2", "target extended-remote localhost:" + port, "inferior 1")
						: List.of());
	}

	/**
	 * Loads the symbols file
	 *
	 * @param rm
	 *            the monitor, completed only if the step is handled
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 * @return false if there is no symbols file, so that the CDT step runs
	 */
	public static boolean stepLoadSymbols(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		// When a file is set, queueCommands completes rm after symbol-file with the quoted file is
		// done. Otherwise rm is left for the caller to complete.
		return queueFileCommand(rm, launch, executor, "symbol-file", getString(attributes, ATTR_SYMBOLS_FILE, null));
	}

	/**
	 * Resets the board in the reset mode of the launch: software (default), hardware or none
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepResetBoardExtended(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		String mode = getString(attributes, ATTR_RESET_MODE, "software");
		// Only the exact, case-sensitive values none and hardware are special. software, an absent
		// setting or any other text sends plain monitor reset.
		queueCommands(rm, launch, executor, "none".equals(mode) ? List.of()
				: List.of("hardware".equals(mode) ? "monitor reset hardware" : "monitor reset"));
	}

	/**
	 * Sends the user defined commands to run before the init sequence
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepPreInitCommands(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		// Each non-blank line of the setting, trimmed, is one GDB command, sent in order. The
		// first line that fails ends the step, and the lines after it are not sent.
		queueCommands(rm, launch, executor, getLines(attributes, ATTR_PRE_INIT_COMMANDS));
	}

	/**
	 * Sends the user defined commands to run before the debug sequence
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepPreDebugCommands(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		queueCommands(rm, launch, executor, getLines(attributes, ATTR_PRE_DEBUG_COMMANDS));
	}

	/**
	 * Starts the SWV session with the core and SWO clocks of the launch
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 */
	public static void stepStartSwvSession(RequestMonitor rm, GdbLaunch launch) {
		Map<String, Object> attributes = getAttributes(launch);
		String coreClock = getString(attributes, ATTR_SWV_CORE_CLOCK, null);
		String swoClock = getString(attributes, ATTR_SWV_CLOCK, null);
		// All three settings are required. With swv=true, swvCoreClock=168000000 and
		// swvClock=2000000, the command is monitor swv start 168000000 2000000. The clocks are
		// read as text, so Integer attributes print as their digits.
		queueCommands(rm, launch, launch.getSession().getExecutor(),
				getBoolean(attributes, ATTR_SWV, false) && coreClock != null && swoClock != null
						? List.of("monitor swv start " + coreClock + " " + swoClock)
						: List.of());
	}

	/**
	 * Loads the image file
	 *
	 * @param rm
	 *            the monitor, completed only if the step is handled
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 * @return false if there is no image file, so that the CDT step runs
	 */
	public static boolean stepLoadImage(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		return queueFileCommand(rm, launch, executor, "load", getString(attributes, ATTR_IMAGE_FILE, null));
	}

	/**
	 * Enables the CTI (Cross Trigger Interface): halt trigger 0 in and out through channel 0
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepSetupCti(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		String base = getString(attributes, ATTR_CTI_BASE, null);
		List<String> commands = new ArrayList<>();
		if (base != null)
			for (int offset : CTI_REGISTERS)
				commands.add(String.format("set *(unsigned int *)0x%08X = 1", Long.decode(base.trim()) + offset));
		queueCommands(rm, launch, executor, commands);
	}

	/**
	 * Sets a breakpoint on each exception trap of the launch, without waiting for GDB
	 *
	 * @param launch
	 *            the launch
	 */
	public static void stepSetupExceptions(GdbLaunch launch) {
		// This step takes no request monitor. Each break command is queued with a monitor that has
		// no parent, so its result and any failure are dropped, and the caller completes its own
		// monitor without waiting. One command is queued per trimmed, non-blank line of
		// exceptionTraps.
		IGDBControl control = getControl(launch);
		for (String symbol : getLines(getAttributes(launch), ATTR_EXCEPTION_TRAPS))
			control.queueCommand(new CLICommand<MIInfo>(control.getContext(), "break " + symbol),
					new DataRequestMonitor<MIInfo>(launch.getSession().getExecutor(), null));
	}

	/**
	 * In run mode, resets the target and detaches GDB from it; in debug mode there is nothing to do
	 *
	 * @param rm
	 *            the monitor
	 * @param launch
	 *            the launch
	 * @param executor
	 *            the executor
	 * @param attributes
	 *            the launch attributes
	 */
	public static void stepHandleRunMode(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			Map<String, Object> attributes) {
		// The mode comes from the launch, not from the attributes. Any mode other than run, such
		// as debug, sends nothing.
		queueCommands(rm, launch, executor, ILaunchManager.RUN_MODE.equals(launch.getLaunchMode())
				? List.of("monitor reset", "detach")
				: List.of());
	}

	// Sends "<command> "<file>"" if there is a file, and tells whether it did
	private static boolean queueFileCommand(RequestMonitor rm, GdbLaunch launch, DsfExecutor executor,
			String command, String file) {
		// The method returns before touching rm, so a false result leaves completing rm to the
		// caller. Example: load with build/app.elf becomes load "build/app.elf".
		if (file == null)
			return false;
		queueCommands(rm, launch, executor, List.of(command + " \"" + file + "\""));
		return true;
	}

	// Sends the commands one after the other, then completes rm; the first failure completes rm
	private static void queueCommands(final RequestMonitor rm, final GdbLaunch launch, final DsfExecutor executor,
			final List<String> commands) {
		// The empty list is both the case of no commands and the end of the recursion. It is the
		// only place where a successful run completes rm.
		if (commands.isEmpty()) {
			rm.done();
			return;
		}
		IGDBControl control = getControl(launch);
		control.queueCommand(new CLICommand<MIInfo>(control.getContext(), commands.get(0)),
				new DataRequestMonitor<MIInfo>(executor, rm) {
					// Overriding handleSuccess replaces the default, which would complete rm after
					// the first command. A failure still takes the default path, which copies the
					// error status to rm and completes it, so later commands are not sent. Each
					// call passes a subList view, so commands is neither copied nor changed.
					@Override
					protected void handleSuccess() {
						queueCommands(rm, launch, executor, commands.subList(1, commands.size()));
					}
				});
	}

	private static IGDBControl getControl(GdbLaunch launch) {
		// The tracker is needed only for the lookup, so it is disposed at once. The service stays
		// registered with the session.
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(),
				launch.getSession().getId());
		IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		return control;
	}

	private static File getStartFilesDir(GdbLaunch launch, Map<String, Object> attributes) {
		// The default folder is mcu-debug-<session id> under java.io.tmpdir, so sessions with
		// different ids do not share start files. The startFilesDir setting replaces this default.
		String defaultDir = new File(System.getProperty("java.io.tmpdir"),
				"mcu-debug-" + launch.getSession().getId()).getPath();
		return new File(getString(attributes, ATTR_START_FILES_DIR, defaultDir));
	}

	// The start file of the GDB server, then the one of the secondary GDB server if any
	private static List<File> getStartFiles(GdbLaunch launch, Map<String, Object> attributes) {
		File dir = getStartFilesDir(launch, attributes);
		// The list is copied into an ArrayList so the add below works. Index 0 is always the main
		// server file, matching ports[0] in stepGenerateGDBServerStartFiles.
		List<File> files = new ArrayList<>(List.of(new File(dir, "gdbserver.cfg")));
		if (getBoolean(attributes, ATTR_SECONDARY_GDB, false))
			files.add(new File(dir, "secondary-gdbserver.cfg"));
		return files;
	}

	private static Map<String, Object> getAttributes(GdbLaunch launch) {
		try {
			// A CoreException is rethrown unchecked, so it leaves the step rather than going into
			// its monitor.
			return launch.getLaunchConfiguration().getAttributes();
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getString(Map<String, Object> attributes, String name, String defaultValue) {
		Object value = attributes.get(name);
		// Any attribute type is turned into text with toString, so Integer and Boolean values work
		// alike. An empty string is kept rather than replaced by the default, which is how a blank
		// serverCommand reaches its error.
		return value != null ? value.toString() : defaultValue;
	}

	private static boolean getBoolean(Map<String, Object> attributes, String name, boolean defaultValue) {
		// Only the text true, in any case, gives true. A present value such as yes or 1 gives
		// false, even when the default is true.
		return Boolean.parseBoolean(getString(attributes, name, String.valueOf(defaultValue)));
	}

	// The non-blank lines of a setting, trimmed
	private static List<String> getLines(Map<String, Object> attributes, String name) {
		List<String> lines = new ArrayList<>();
		// The text is split on newline only, then each piece is trimmed, which also drops a
		// carriage return. An absent setting gives one blank piece, so the result is an empty
		// list. Example: --swd, a blank line and --verbose give the two lines --swd and --verbose.
		for (String line : getString(attributes, name, "").split("\n"))
			if (!line.isBlank())
				lines.add(line.trim());
		return lines;
	}

	private static IStatus error(String message, Throwable exception) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, exception);
	}
}
