/*
 * Process-wide cache of one admin service implementation per interface class, backed by a
 * ConcurrentHashMap and reached through a synchronized lazily created instance.
 */
package com.aldavio.admin.commons;

import com.aldavio.admin.services.IAdminService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdminServiceRegistry {

	private Map<Class<IAdminService>, IAdminService> adminServiceRegistry = new ConcurrentHashMap<Class<IAdminService>, IAdminService>();
	private static AdminServiceRegistry instance = null;

	private AdminServiceRegistry() {

	}

	public static synchronized AdminServiceRegistry getInstance() {

		if (instance == null) {
			instance = new AdminServiceRegistry();
		}
		return instance;

	}

	/**
	 * Read-only view that still shows later additions.
	 */
	public Map<Class<IAdminService>, IAdminService> getAdminServiceRegistry() {

		return Collections.unmodifiableMap(adminServiceRegistry);
	}

	/**
	 * Replaces any instance already stored for the key; ConcurrentHashMap rejects null keys and
	 * values with NullPointerException.
	 */
	public void addAdminService(final Class<IAdminService> key, final IAdminService value) {

		adminServiceRegistry.put(key, value);
	}

	public boolean isAdminServicePresent(final Class<?> key) {

		return adminServiceRegistry.containsKey(key);
	}

	public IAdminService getAdminService(final Class<?> key) {

		return adminServiceRegistry.get(key);
	}

}
