package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.aldavio.configuration.event.ConfigNotifier;
import com.aldavio.configuration.util.ConfigConfigurableProperties;
import com.aldavio.configuration.util.ConfigHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler for IConfigManager. Listener calls stay local, and other calls go to
 * serverConfigManager.
 */
public class DefaultConfigManagerHandler implements InvocationHandler {
	private ConfigNotifier notifier = new ConfigNotifier();
	protected IConfigManager serverConfigManager;

	public DefaultConfigManagerHandler(IConfigManager serverConfigManager) {
		this.serverConfigManager = serverConfigManager;
	}	

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		ConfigHelper.logEDTViolationOnRMI();

		// Listener registration is handled by the local notifier, close is a no-op,
		// everything else goes to the server config manager.
		String methodName = method.getName();
		Object obj = null;
		// Names are matched case-insensitively, so every overload with these names goes to the
		// notifier; method.invoke needs the target to be an instance of the method's declaring
		// type.
		if (methodName.equalsIgnoreCase("addConfigListener") || methodName.equalsIgnoreCase("removeConfigListener"))
			obj = notifier;
		else if (method.getName().equalsIgnoreCase("close")){
			return null;
		}else
			obj = serverConfigManager;

		boolean logDetails = ConfigConfigurableProperties.logClientDetails();
		if (logDetails)
			Log.info("DefaultInvocationHandler", "invoke", "Invoking the wire method: " + method.getName() + ", on : " + method.getDeclaringClass().getName());
		// An exception thrown by the target comes out wrapped in InvocationTargetException and is
		// unwrapped so callers see the original exception.
		Object methodResult;
		try {
			methodResult = method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (logDetails)
			Log.info("DefaultInvocationHandler", "invoke", "Wire method result: " + methodResult);
		return methodResult;

	}

}
