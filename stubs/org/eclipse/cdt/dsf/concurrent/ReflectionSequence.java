/*
 * Stand-in for Eclipse CDT's DSF ReflectionSequence (no registry serves CDT). run() expands GROUP_TOP_LEVEL,
 * and the groups named in it, into steps, prints each step as it starts and invokes the method of that name
 * with a fresh monitor. The next step starts when that monitor succeeds; the first failure ends the
 * sequence and fails its monitor.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class ReflectionSequence implements Runnable {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL";

	private final DsfExecutor fExecutor;
	private final RequestMonitor fRequestMonitor;

	public ReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		fExecutor = executor;
		fRequestMonitor = rm;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	protected abstract String[] getExecutionOrder(String group);

	@Override
	public void run() {
		runStep(expand(GROUP_TOP_LEVEL, new ArrayList<>()), 0);
	}

	private List<String> expand(String group, List<String> steps) {
		for (String step : getExecutionOrder(group)) {
			if (step.startsWith("GROUP_"))
				expand(step, steps);
			else
				steps.add(step);
		}
		return steps;
	}

	private void runStep(final List<String> steps, final int index) {
		if (index == steps.size()) {
			fRequestMonitor.done();
			return;
		}
		String step = steps.get(index);
		System.out.println("step " + step);
		RequestMonitor rm = new RequestMonitor(fExecutor, fRequestMonitor) {
			@Override
			protected void handleSuccess() {
				runStep(steps, index + 1);
			}
		};
		try {
			// The step is found by name among public methods that take a RequestMonitor, and any
			// @Execute annotation is ignored, whereas CDT's ReflectionSequence uses that
			// annotation; no rollback runs on failure.
			getClass().getMethod(step, RequestMonitor.class).invoke(this, rm);
		} catch (ReflectiveOperationException e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Step " + step + " failed: " + cause, cause));
			rm.done();
		}
	}
}
