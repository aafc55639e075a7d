/*
 * Remote interface for logging a user in, listing admin service interfaces and invoking a method
 * described by a WireMethod over RMI.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.WireMethod;
import com.indigo.zclasses.UserProfile;

import java.rmi.Remote;
import java.util.Set;

public interface IRemoteService extends Remote {
	UserProfile authenticateUser(String uname, String upwd) throws Exception;

	Set<Class<?>> getAdminInterfaces() throws Exception;

	Object execute(WireMethod method) throws Throwable;
}
