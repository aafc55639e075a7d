/*
 * Supplies the shared object collection when running as an applet or through Web Start. It returns
 * a dynamic proxy for ISharedObjectCollection whose handler turns each interface call into a
 * WireMethod. The WireMethod is posted to a servlet URL, and the reply object is returned to the
 * caller. Errors reported by the server are rethrown to the caller. In any other run mode the
 * factory returns null. The handler's only state is the servlet URL fixed at creation.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.indigo.utils.WireMethod;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.web.ConfigAppletProcessUtil;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.ServletUtil;
import com.aldavio.utils.ISharedObjectCollection;
import com.aldavio.utils.SharedObjectCollectionSource;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ConfigSharedObjectCollectionFactory {
    public static ISharedObjectCollection getSharedObjectCollection() {
        // The same test as ConfigManagerProcess.isConfigProcess.
        if(ConfigManagerProcess.isApplet() || ConfigManagerProcess.isWebstart()) {
                String url = ConfigAppletProcessUtil.getSharedObjectCollectionServletUrl();
                Log.notice(ConfigSharedObjectCollectionFactory.class.getName(), "getSharedObjectCollection", "WEb URL : " + url);
                // Only Web Start adds the query parameter VALIDATE_SESSION_USER=false to the
                // servlet URL; applet calls use the bare URL.
                if(ConfigManagerProcess.isWebstart())
                    url = url + "?" + ConfigConstants.CONFIGURABLE_PROPERTY.VALIDATE_SESSION_USER.name() + "=false";
                return (ISharedObjectCollection)Proxy.newProxyInstance(
                		SharedObjectCollectionSource.class.getClassLoader(), new Class[] { ISharedObjectCollection.class },
                        new SharedObjectCollectionInvocationHandler(url));
            }
        // Callers must handle null when the process is neither an applet nor Web Start.
        return null;
    }
    
    private static class SharedObjectCollectionInvocationHandler implements InvocationHandler {
        private String servletBaseUrl;
        public SharedObjectCollectionInvocationHandler(String servletBaseUrl) {
            this.servletBaseUrl = servletBaseUrl;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals is answered locally: the proxy it is given can't be sent to the servlet.
            if (method.getDeclaringClass() == Object.class && "equals".equals(method.getName())) return proxy == args[0];
            // Every other call is sent remotely, including the hashCode and toString that Object
            // declares. Each call travels under the name "SharedObjectCollection" with the method
            // name, parameter types and arguments.
            WireMethod wireMethod = new WireMethod("SharedObjectCollection", method.getName(), method.getParameterTypes(), args);
            return executeWireMethod(wireMethod);
        }
        
        private Serializable executeWireMethod(WireMethod wireMethod) throws Throwable {
            Log.info(getClass().getName(), "executeWireMethod", "Invoking the wire method: " + toString(wireMethod));

            try {
                Log.info(getClass().getName(), "executeWireMethod", "Invoking Wired Method, URL " + servletBaseUrl);            
                // One request is made per proxied call, and a single Serializable is read back as
                // the result.
                Serializable retObject = ServletUtil.postAndRetrieveObjects(servletBaseUrl, wireMethod);
                Log.info(getClass().getName(), "executeWireMethod", "WireMethod result: " + retObject);
                
                // The server signals failure by returning an ErrorObject. Its throwable is thrown
                // here so that the catch below logs and unwraps it like any local failure.
                if (retObject instanceof ErrorObject) {
                    ErrorObject errorObject = (ErrorObject) retObject;
                    throw errorObject.getThrowable();
                }
                return retObject;
            }
            catch (Throwable e) {
                Log.error(getClass().getName(), "executeWireMethod", e.getMessage(), e);
                // The target exception inside an InvocationTargetException is rethrown, so callers
                // see the server-side cause rather than the reflection wrapper.
                if (e instanceof InvocationTargetException) {
                    InvocationTargetException ie = (InvocationTargetException) e;
                    // An ExceptionCollection is reported as a generic failure
                    if(ie.getTargetException() instanceof ExceptionCollection) {
                        throw new Exception("Cannot perform : " + wireMethod.method + " . Please check logs for details");
                    }
                    throw ie.getTargetException();
                }
                throw e;
            }
        }

        private String toString(WireMethod wireMethod) {
            return wireMethod.name + "." + wireMethod.method + "(" + wireMethod.args + ")";
        }
    }
}
