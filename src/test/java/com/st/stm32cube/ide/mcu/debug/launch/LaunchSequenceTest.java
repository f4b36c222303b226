/*
 * Runs whole launches through LaunchHost and checks what it printed. Lines starting with step name
 * each step that ran, lines starting with gdb> after two spaces give each GDB command sent, and
 * one line reports success or the failure message. Each test passes its settings as lines of a
 * properties file. launch() points the start files folder at a temporary folder, so the start
 * files written can be read back.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.LaunchHost;

/**
 * Runs launches through the host's stand-in and the plug-in's start, and checks the steps that ran and
 * the GDB commands that they sent.
 */
public class LaunchSequenceTest {

	// The steps of GROUP_JTAG for GDB 7.2 and 7.12
	private static final List<String> JTAG_STEPS = List.of("stepPreLaunch", "stepGenerateGDBServerStartFiles",
			"stepStartGDBServer", "stepLoadSecondaryGDBSymbols", "stepConnectToSecondaryGDB", "stepLoadSymbols",
			"stepValidateJEP", "stepConnectToTarget", "stepResetBoardExtended", "stepPreInitCommands",
			"stepStartSwvSession", "stepUserInitCommands", "stepLoadImage", "stepSetupExceptions",
			"stepStartTrackingBreakpoints", "stepPreDebugCommands", "stepHandleRunMode", "stepSetProgramCounter",
			"stepUserDebugCommands");

	/**
	 * Each test gets a fresh folder, which launch() uses as startFilesDir, so start files from one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void stepsRunInTheirOrderForEachGdbVersion() throws Exception {
		List<String> steps72 = steps("stepSetNonStop", "stepSourceGDBInitFile");
		assertEquals(steps72, lines(launch("gdbVersion=7.2"), "step "));

		List<String> steps77 = new ArrayList<>(steps72);
		steps77.add(steps77.indexOf("stepSetupExceptions"), "stepSetupCti");
		assertEquals(steps77, lines(launch("gdbVersion=7.7"), "step "));
		// 7.11 gives 7011, which is below 7012, so it gets the same sequence as 7.7. There the
		// only change from 7.2 is stepSetupCti just before stepSetupExceptions.
		assertEquals(steps77, lines(launch("gdbVersion=7.11"), "step "));

		assertEquals(steps("stepSourceGDBInitFile", "stepSetNonStop", "stepSetTargetAsync"),
				lines(launch("gdbVersion=13.1"), "step "));
	}

	@Test
	public void noImageToLoadDropsTheImageSteps() throws Exception {
		List<String> expected = steps("stepSourceGDBInitFile", "stepSetNonStop", "stepSetTargetAsync");
		expected.removeAll(List.of("stepLoadImage", "stepSetProgramCounter", "stepHandleRunMode"));
		assertEquals(expected, lines(launch("gdbVersion=13.1", "loadImage=false"), "step "));
	}

	@Test
	public void gdbServersStartWithTheirStartFilesAndEndWithTheLaunch() throws Exception {
		// The doubled backslash leaves a backslash and n in the settings text, which
		// Properties.load reads as a newline. So serverOptions holds --swd, a blank line and
		// --verbose, and the blank line must not reach the start files.
		String output = launch("gdbVersion=13.1", "serverCommand=stubs/gdbserver", "serverPort=5000",
				"serverOptions=--swd\\n\\n--verbose", "secondaryGdb=true");

		for (String[] server : new String[][] { { "gdbserver.cfg", "-p 5000" },
				{ "secondary-gdbserver.cfg", "-p 61236" } }) {
			File file = new File(fFolder.getRoot(), server[0]);
			assertEquals(List.of(server[1], "--swd", "--verbose"), Files.readAllLines(file.toPath()));
			assertTrue(output, output.contains("server stubs/gdbserver " + server[0]
					+ " ended (exit 143), it printed:\n  started with " + file + ":\n  " + server[1]));
		}
	}

	@Test
	public void gdbServerThatCannotStartStopsTheLaunch() throws Exception {
		// An empty command hits the blank check, and a path that does not exist makes
		// ProcessBuilder.start throw. Both must leave stepStartGDBServer as the last step printed
		// before the failure.
		for (String[] server : new String[][] { { "", "No GDB server command" },
				{ "stubs/no-such-server", "Cannot start the GDB server stubs/no-such-server" } }) {
			String output = launch("gdbVersion=13.1", "serverCommand=" + server[0]);

			assertTrue(output, output.contains("launch failed: " + server[1]));
			assertTrue(output, output.contains("step stepStartGDBServer\nlaunch failed"));
		}
	}

	@Test
	public void launchThatSetsEverythingSendsItsGdbCommandsInOrder() throws Exception {
		String output = launch(Files.readString(Paths.get("stubs/example.launch")));

		assertTrue(output, output.contains("launch succeeded"));
		assertEquals(List.of("set non-stop on", "add-inferior", "inferior 2", "symbol-file \"build/core2.elf\"",
				"inferior 1", "inferior 2", "target extended-remote localhost:61236", "inferior 1",
				"symbol-file \"build/app.elf\"", "monitor reset hardware", "monitor halt",
				"set mem inaccessible-by-default off", "monitor swv start 168000000 2000000", "load \"build/app.elf\"",
				"break HardFault_Handler", "break MemManage_Handler", "info registers"), lines(output, "  gdb> "));
	}

	@Test
	public void runModeWithoutFilesLeavesThemToCdtThenResetsAndDetaches() throws Exception {
		// No symbols or image file is set, so those steps send nothing. The first monitor reset
		// comes from the default reset mode of stepResetBoardExtended, and the second reset and
		// the detach come from stepHandleRunMode.
		String output = launch("gdbVersion=13.1", "mode=run");

		assertEquals(steps("stepSourceGDBInitFile", "stepSetNonStop", "stepSetTargetAsync"), lines(output, "step "));
		assertEquals(List.of("monitor reset", "monitor reset", "detach"), lines(output, "  gdb> "));
		assertTrue(output, output.contains("launch succeeded"));
	}

	@Test
	public void badJep106CodeStopsTheLaunchBeforeTheTargetIsConnected() throws Exception {
		// Each code fails a different check: 0x7F is the continuation code, 0x21 has even parity,
		// 0x107 needs more than 8 bits, and acme does not parse, so it becomes -1.
		for (String code : List.of("0x7F", "0x21", "0x107", "acme")) {
			String output = launch("gdbVersion=13.1", "jep106=" + code);

			assertTrue(output, output.contains("launch failed: Invalid JEP106 manufacturer code " + code));
			assertFalse(output, output.contains("stepConnectToTarget"));
		}
	}

	@Test
	public void gdb77LaunchEnablesTheCtiBeforeTheExceptionTraps() throws Exception {
		List<String> lines = List.of(launch("gdbVersion=7.7", "ctiBase=0xE0042000").split("\n"));

		// The expected addresses are 0xE0042000 plus the offsets 0x000, 0x020 and 0x0A0. The lines
		// between the stepLoadImage and stepSetupExceptions markers must be exactly this step and
		// its three writes.
		assertEquals(List.of("step stepSetupCti", "  gdb> set *(unsigned int *)0xE0042000 = 1",
				"  gdb> set *(unsigned int *)0xE0042020 = 1", "  gdb> set *(unsigned int *)0xE00420A0 = 1"),
				lines.subList(lines.indexOf("step stepLoadImage") + 1, lines.indexOf("step stepSetupExceptions")));
	}

	// Runs a launch of these settings (lines of a launch file) in the host's stand-in; gives what it printed
	private String launch(String... settings) throws Exception {
		Properties launchFile = new Properties();
		// startFilesDir is appended last, so it replaces any startFilesDir in the settings,
		// because a later key overrides an earlier one in Properties.
		launchFile.load(new StringReader(String.join("\n", settings) + "\nstartFilesDir=" + fFolder.getRoot()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// LaunchHost reports only through System.out, so the output is captured here and restored
		// in finally, even when the launch throws.
		System.setOut(new PrintStream(printed, true));
		try {
			LaunchHost.run(launchFile);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	// The lines that start with the prefix, without it
	private static List<String> lines(String output, String prefix) {
		List<String> lines = new ArrayList<>();
		for (String line : output.split("\n"))
			if (line.startsWith(prefix))
				lines.add(line.substring(prefix.length()));
		return lines;
	}

	// The top level steps followed by those of GROUP_JTAG
	private static List<String> steps(String... topLevel) {
		List<String> steps = new ArrayList<>(List.of(topLevel));
		steps.addAll(JTAG_STEPS);
		return steps;
	}
}
