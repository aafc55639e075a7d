/*
 * Forwards each call on a dynamic proxy to a remote object that is looked up by name once, when
 * the handler is built.
 */
package com.aldavio.configuration.webstart;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;

public class ConfigWebstartInvocationHandler implements InvocationHandler
{
    private Remote serverObj;
    private String remoteObjectName;

    public ConfigWebstartInvocationHandler(String remoteObjectName) throws Exception
    {
        this.remoteObjectName = remoteObjectName;
        serverObj = lookupServerObject();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // No second lookup is tried, so a missing server object makes every call fail.
        if (serverObj == null)
        {
            throw new Exception("Failed retreiving server object for " + remoteObjectName);
        }
        
        try
        {
            return method.invoke(serverObj, args);
        }
        catch (InvocationTargetException e)
        {
            // Rethrowing the cause means callers see the remote method's exception, not the
            // reflection wrapper.
            throw e.getCause();
        }
    }
    
    private Remote lookupServerObject() throws Exception
    {
        return ConfigWebstartProcessUtil.lookupRemoteObject(remoteObjectName);
    }
}
