/*
 * Marker supertype with no methods, extended by the remote service interfaces.
 */
package com.aldavio.configuration.remote.services;

public interface ConfigRemoteService
{
}
