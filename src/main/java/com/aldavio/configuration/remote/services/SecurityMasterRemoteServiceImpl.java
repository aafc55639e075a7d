/*
 * Runs a SecurityMaster singleton method chosen by a WireMethod's name, parameter types and
 * arguments. This happens only inside an APP_SERVER process; any other process, or an argument
 * that is not a WireMethod, gets null.
 */
package com.aldavio.configuration.remote.services;

import com.indigo.utils.SecurityMaster;
import com.indigo.utils.WireMethod;
import com.aldavio.base.AldavioProcess;

import java.lang.reflect.Method;

public class SecurityMasterRemoteServiceImpl implements ISecurityMasterRemoteService
{
    @Override
    public Object invokeSecurityMaster(Object o) throws Throwable
    {
        if (AldavioProcess.getInstance().getProcessCode() == AldavioProcess.ProcessCode.APP_SERVER && o instanceof WireMethod)
        {
            WireMethod wm = (WireMethod) o;
            
            SecurityMaster s = SecurityMaster.getInstance();
            Method m = s.getClass().getMethod(wm.method, wm.parmType);
            // Lookup or invocation failures, such as a missing public method or a wrapped target
            // exception, reach the caller unchanged.
            return m.invoke(s, wm.args);
        }
        return null;
    }
}
