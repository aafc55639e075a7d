/*
 * Declares one remote call returning total physical memory as an untyped Object.
 */
package com.aldavio.configuration.remote.services;

public interface IRemoteMemoryService extends ConfigRemoteService
{
	public Object getTotalPhysicalMemory() throws Exception;

}
