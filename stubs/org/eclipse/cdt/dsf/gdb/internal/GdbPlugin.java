/*
 * Stand-in for Eclipse CDT's DSF-GDB plug-in class (no registry serves CDT): there is no OSGi here.
 */
package org.eclipse.cdt.dsf.gdb.internal;

import org.osgi.framework.BundleContext;

public class GdbPlugin {

	/**
	 * Always null here; CDT's plug-in returns its bundle context.
	 */
	public static BundleContext getBundleContext() {
		return null;
	}
}
