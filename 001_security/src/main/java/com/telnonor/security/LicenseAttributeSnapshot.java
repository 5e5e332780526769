package com.telnonor.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Captures license-related properties in a snapshot object.
 */
final class LicenseAttributeSnapshot {
	/**
	 * Keys used to access list of license related values.
	 */
	private final List<String> keys;
	/**
	 * The servlet context from which the license attributes are to be found.
	 */
	private final ServletContext servletContext;

	/**
	 * Constructs a snapshot builder for the given servlet context.
	 *
	 * @param servletContext the servlet context with the license attributes.
	 * @param keys           the list of keys for license related values.
	 */
	LicenseAttributeSnapshot(ServletContext servletContext, List<String> keys) {
		this.servletContext = servletContext;
		this.keys = keys;
	}

	/**
	 * Creates a snapshot of the license-related attributes from the servlet context.
	 *
	 * @return the snapshot of license-related attributes from the servlet context.
	 */
	final Map<String, Object> snapshotAttributes() {
		// The four attributes are copied under the context lock, which the store methods also
		// hold, so a concurrent update cannot give a mix of old and new values. An absent
		// attribute maps to null.
		Map<String, Object> snapshot = new HashMap<String, Object>();
		synchronized (servletContext) {
			//noinspection ConstantConditions
			snapshot.put(keys.get(12), servletContext.getAttribute(keys.get(12)));
			//noinspection ConstantConditions
			snapshot.put(keys.get(2), servletContext.getAttribute(keys.get(2)));
			//noinspection ConstantConditions
			snapshot.put(keys.get(3), servletContext.getAttribute(keys.get(3)));
			//noinspection ConstantConditions
			snapshot.put(keys.get(1), servletContext.getAttribute(keys.get(1)));
		}
		// The result is a new mutable map, so changing it does not affect the context.
		return snapshot;
	}
}
