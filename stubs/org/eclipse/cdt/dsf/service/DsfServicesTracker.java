/*
 * Stand-in for Eclipse CDT's DsfServicesTracker (no registry serves CDT): finds the services that the
 * session holds, in place of OSGi's registry.
 */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {

	private final String fSessionId;

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fSessionId = sessionId;
	}

	public <V> V getService(Class<V> serviceClass) {
		// An unknown session id throws NullPointerException here, whereas CDT's lookup gives null.
		return DsfSession.getSession(fSessionId).getService(serviceClass);
	}

	public void dispose() {
	}
}
