/*
 * Server side of IRemoteService. execute dispatches a WireMethod by reflection onto the admin
 * service from AdminServiceFactory and then audits the result. getAdminInterfaces collects the
 * interfaces found in the admin services package. authenticateUser logs in against the database
 * named in system properties.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.indigo.utils.db.ILoginSession;
import com.indigo.utils.db.SessionFactory;
import com.indigo.zclasses.UserProfile;
import com.aldavio.admin.services.IAdminService;
import com.aldavio.admin.util.ReflectionUtil;
import com.aldavio.clientstartup.AldavioPasswordService;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class RemoteAdminServiceImpl implements IRemoteService {

	@Override
	public Object execute(WireMethod wireMethod) throws Throwable {
		IAdminService adminServiceProxy = AdminServiceFactory.getInstance()
				.getAdminService();
		// The method is found by its exact name and parameter types on the proxy's runtime class.
		// A missing method, or an exception thrown inside the call, propagates to the caller
		// before any auditing happens.
		Method method = adminServiceProxy.getClass().getMethod(
				wireMethod.method, wireMethod.parmType);
		Object result = method.invoke(adminServiceProxy, wireMethod.args);
		// Audit failures are caught and only logged, so the operation's result is still returned.
		try {
			AdminServicesAuditTrailLogger.getInstance().auditAdminOperations(
					result, wireMethod.getCurrentUser());
		} catch (Throwable ex) {
			Log.error(RemoteAdminServiceImpl.class.getName(), "execute",
					"Exception while Auditing Admin Operation");
		}
		return result;
	}

	@Override
	public Set<Class<?>> getAdminInterfaces() throws Exception {
		ReflectionUtil reflectionUtil = new ReflectionUtil(
				"com.aldavio.admin.services");
		Set<Class<?>> adminInterfaceClasses = new HashSet<Class<?>>();
		adminInterfaceClasses.addAll(reflectionUtil.getAllAdminInterfaces());
		return adminInterfaceClasses;
	}

	@Override
	public UserProfile authenticateUser(String userName, String userPwd)
			throws Exception {
		return initLogin(userName, userPwd);
	}

	private UserProfile initLogin(String userName, String password)
			throws Exception {
		String dbDriver = System.getProperty("DB_Driver");
		String dbURL = System.getProperty("DB_URL");
		String dbLoginUser = System.getProperty("DB_LoginUser");
		String dbLoginPswd = System.getProperty("DB_LoginPassword");

		// The hash covers the user name followed by the password. For example, user "bob" with
		// password "pw" hashes "bobpw".
		String encodedPassword = AldavioPasswordService
				.hashAndHex(userName + password);

		SessionFactory.initLoginSession(dbDriver, dbURL, dbLoginUser,
				dbLoginPswd);

		ILoginSession loginSession = SessionFactory.getLoginSession();
		UserProfile up = loginSession.login(userName, encodedPassword);
		// After a successful login, the user's database password is stored as the DB_Password
		// system property, which is visible to the whole process.
		if (up != null)
			System.setProperty("DB_Password", up.getDbPassword());
		return up;
	}
}
