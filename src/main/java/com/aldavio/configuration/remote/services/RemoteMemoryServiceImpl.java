package com.aldavio.configuration.remote.services;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * The server side of {@link IRemoteMemoryService}: the physical memory of the box the server runs on, which the
 * memory settings of an environment are checked against. Found by the remote config service's class scan of this
 * package.
 */
public class RemoteMemoryServiceImpl implements IRemoteMemoryService {

	/**
	 * @return the box's total physical memory in bytes (a Long), or null when the JVM does not report it
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Object getTotalPhysicalMemory() throws Exception {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			return Long.valueOf(((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize());
		}
		return null;
	}
}
