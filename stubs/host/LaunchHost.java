/*
 * Stand-in for the host program that runs a debug launch (Eclipse with CDT, GDB and the board). It reads a
 * launch file (the configuration's attributes, plus mode and gdbVersion), prepares the session, the
 * launch and a GDB that prints each command it is given and completes it, calls the plug-in's start and
 * waits for it, prints the result, terminates the launch and prints what each GDB server printed.
 */
package host;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;

import com.st.stm32cube.ide.mcu.debug.launch.ExtendedLaunchSequenceStarter;

public final class LaunchHost {

	public static void main(String[] args) throws Exception {
		Properties launchFile = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			launchFile.load(reader);
		}
		System.exit(run(launchFile).isOK() ? 0 : 1);
	}

	public static IStatus run(Properties launchFile) throws Exception {
		if (DebugPlugin.getDefault() == null)
			new DebugPlugin();
		Map<String, Object> attributes = new HashMap<>();
		for (String name : launchFile.stringPropertyNames()) {
			String value = launchFile.getProperty(name);
			attributes.put(name, value.matches("true|false") ? Boolean.valueOf(value)
					: value.matches("\\d{1,9}") ? Integer.valueOf(value) : value);
		}
		DefaultDsfExecutor executor = new DefaultDsfExecutor();
		DsfSession session = DsfSession.startSession(executor, "host");
		GdbLaunch launch = new GdbLaunch(session, attributes,
				launchFile.getProperty("mode", ILaunchManager.DEBUG_MODE), launchFile.getProperty("gdbVersion"));
		session.registerModelAdapter(ILaunch.class, launch);
		session.registerService(IGDBControl.class, new IGDBControl() {
			@Override
			public Object getContext() {
				return session;
			}

			@Override
			public <V extends MIInfo> void queueCommand(CLICommand<V> command, DataRequestMonitor<V> rm) {
				// In this stub every command is printed and completed at once with success. CDT's
				// GDB control instead sends the command to GDB and completes the monitor only when
				// GDB replies, with an error when GDB reports one.
				System.out.println("  gdb> " + command.getOperation());
				rm.done();
			}
		});

		CountDownLatch completed = new CountDownLatch(1);
		RequestMonitorWithProgress rm = new RequestMonitorWithProgress(executor, new NullProgressMonitor()) {
			@Override
			protected void handleCompleted() {
				completed.countDown();
			}
		};
		ExtendedLaunchSequenceStarter.start(session, attributes, rm);
		if (!completed.await(30, TimeUnit.SECONDS))
			rm.setStatus(new Status(IStatus.ERROR, "host", "The launch did not complete in 30 s"));
		IStatus status = rm.getStatus();
		System.out.println(status.isOK() ? "launch succeeded" : "launch failed: " + status.getMessage());

		launch.terminate();
		for (IProcess process : launch.getProcesses()) {
			System.out.println("server " + process.getLabel() + " ended (exit " + process.getExitValue() + "), it printed:");
			for (String line : process.getStreamsProxy().getOutputStreamMonitor().getContents().split("\n"))
				System.out.println("  " + line);
		}
		executor.shutdown();
		return status;
	}
}
