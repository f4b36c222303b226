/*
 * Stand-in for Eclipse CDT's DsfSession (no registry serves CDT): the session's id, executor and model
 * adapters; in place of OSGi it also holds the session's services.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;

public class DsfSession {

	private static final AtomicInteger fgSessionCounter = new AtomicInteger();
	private static final Map<String, DsfSession> fgSessions = new ConcurrentHashMap<>();

	private final String fId;
	private final DsfExecutor fExecutor;
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> fServices = new ConcurrentHashMap<>();

	private DsfSession(DsfExecutor executor, String id) {
		fExecutor = executor;
		fId = id;
	}

	/**
	 * The owner id is dropped, and sessions stay in the static map for good because there is no
	 * endSession here, unlike CDT's DsfSession.
	 */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session = new DsfSession(executor, String.valueOf(fgSessionCounter.getAndIncrement()));
		fgSessions.put(session.getId(), session);
		return session;
	}

	public static DsfSession getSession(String sessionId) {
		return fgSessions.get(sessionId);
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	public Object getModelAdapter(Class<?> adapterType) {
		return fAdapters.get(adapterType);
	}

	public <V> void registerService(Class<V> serviceClass, V service) {
		fServices.put(serviceClass, service);
	}

	public <V> V getService(Class<V> serviceClass) {
		return serviceClass.cast(fServices.get(serviceClass));
	}
}
