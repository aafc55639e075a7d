/*
 * Remote invocation handler: checks the session user's roles, then sends the call to the remote
 * admin service as a WireMethod carrying the method name, parameter types, arguments and current
 * user.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.aldavio.configuration.ConfigManagerStartup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class AdminServiceRemoteInvocationHandler implements InvocationHandler {

    private IRemoteService remoteService;

    public AdminServiceRemoteInvocationHandler(IRemoteService remoteService) {
        this.remoteService = remoteService;
    }

    /**
     * The role check comes first, so a refused call throws before anything is logged or sent. The
     * target is named only by method name and parameter types, not by its declaring interface.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if(!AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(method)) {
            throw new AdminOperationNotAllowedException();
        }
        Object result = new Object();
        try {
            Log.info(AdminServiceFactory.class.getName(), "getAdminWebStartMode", "Executing method : " + method.getName()
                    + " on wire.");
            WireMethod wireMethod = new WireMethod(method.getName(), method.getName(), method.getParameterTypes(), args);
            // Setting up current user
            wireMethod.setCurrentUser(ConfigManagerStartup.getInstance().getSessionUser());
            result = remoteService.execute(wireMethod);
            Log.info(AdminServiceFactory.class.getName(), "getAdminWebStartMode", "Execution of method : " + method.getName()
                    + " completed.");
        } catch (Exception ex) {
            Log.error(AdminServiceFactory.class.getName(), "invoke", "Exception while invoking remote method:-"
                    + method.getName());
            throw ex;
        }
        return result;
    }
    
}
