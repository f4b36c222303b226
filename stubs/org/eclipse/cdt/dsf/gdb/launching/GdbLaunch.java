/*
 * Stand-in for Eclipse CDT's GdbLaunch (no registry serves CDT): implements the real ILaunch with the
 * session, the GDB version that the host gives, the launch mode and the processes; terminating the launch
 * terminates them. Its launch configuration answers getAttributes and getAttribute(name, default) from the
 * attribute map; its other methods answer null.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunch implements ILaunch {

	private final DsfSession fSession;
	private final ILaunchConfiguration fConfiguration;
	private final String fMode;
	private final String fGdbVersion;
	private final List<IProcess> fProcesses = new CopyOnWriteArrayList<>();

	public GdbLaunch(DsfSession session, Map<String, Object> attributes, String mode, String gdbVersion) {
		fSession = session;
		fConfiguration = (ILaunchConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class },
				(proxy, method, args) -> "getAttributes".equals(method.getName()) ? attributes
						: "getAttribute".equals(method.getName()) && args.length == 2
								? attributes.getOrDefault(args[0], args[1])
								: null);
		fMode = mode;
		fGdbVersion = gdbVersion;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public String getGDBVersion() throws CoreException {
		if (fGdbVersion == null)
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", "Could not determine GDB version"));
		return fGdbVersion;
	}

	@Override
	public ILaunchConfiguration getLaunchConfiguration() {
		return fConfiguration;
	}

	@Override
	public String getLaunchMode() {
		return fMode;
	}

	@Override
	public IProcess[] getProcesses() {
		return fProcesses.toArray(new IProcess[0]);
	}

	@Override
	public void addProcess(IProcess process) {
		fProcesses.add(process);
	}

	@Override
	public void removeProcess(IProcess process) {
		fProcesses.remove(process);
	}

	@Override
	public Object[] getChildren() {
		return getProcesses();
	}

	@Override
	public boolean hasChildren() {
		return !fProcesses.isEmpty();
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		// With no processes allMatch gives true, so an empty launch reads as terminated and cannot
		// be terminated, whereas Eclipse's Launch reports an empty launch as not terminated.
		return fProcesses.stream().allMatch(IProcess::isTerminated);
	}

	@Override
	public void terminate() throws DebugException {
		for (IProcess process : fProcesses)
			process.terminate();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return null;
	}

	@Override
	public IDebugTarget[] getDebugTargets() {
		return new IDebugTarget[0];
	}

	/**
	 * Debug targets, like the source locator below, are dropped here, whereas Eclipse's Launch
	 * keeps them.
	 */
	@Override
	public void addDebugTarget(IDebugTarget target) {
	}

	@Override
	public void removeDebugTarget(IDebugTarget target) {
	}

	@Override
	public ISourceLocator getSourceLocator() {
		return null;
	}

	@Override
	public void setSourceLocator(ISourceLocator sourceLocator) {
	}

	/**
	 * The value is dropped and getAttribute always answers null, whereas Eclipse's Launch stores
	 * launch attributes and returns them.
	 */
	@Override
	public void setAttribute(String key, String value) {
	}

	@Override
	public String getAttribute(String key) {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
