/*
 * Declares one remote call that takes and returns an untyped Object and may throw any Throwable.
 */
package com.aldavio.configuration.remote.services;

public interface ISecurityMasterRemoteService extends ConfigRemoteService
{
    public Object invokeSecurityMaster(Object o) throws Throwable;
}
