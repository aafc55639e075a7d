/*
 * Local invocation handler: sends each proxy call to a cached implementation of the method's
 * declaring interface, creating and registering one through ReflectionUtil on first use.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.aldavio.admin.services.IAdminService;
import com.aldavio.admin.util.ReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class AdminServiceInvocationHandler implements InvocationHandler {

    private ReflectionUtil rutil;

    public AdminServiceInvocationHandler(ReflectionUtil rutil) {
        this.rutil = rutil;
    }
    
    /**
     * Lookup is by declaring class, so a method inherited from a superinterface goes to that
     * superinterface's instance. No role check is made here, and exceptions from the target come
     * wrapped in InvocationTargetException by Method.invoke.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = new Object();
        IAdminService adminService = AdminServiceRegistry.getInstance().getAdminService(method.getDeclaringClass());
        if (adminService == null) {
            Log.debug(AdminServiceFactory.class.getName(), "getAdminServiceImpl", "Admin Service instance "
                    + method.getDeclaringClass() + " not in registry.Creating a new instance..");
            adminService = createAdminService(method.getDeclaringClass());
        }
        result = method.invoke(adminService, args);
        return result;
    }

    /**
     * The implementing class needs an accessible no-argument constructor; the raw Class parameter
     * lets it be passed as the registry's Class<IAdminService> key.
     */
    private IAdminService createAdminService(Class interfaceObject) throws Exception {
        Class impl = rutil.getImplementingClass(interfaceObject);
        IAdminService service = (IAdminService) impl.newInstance();
        AdminServiceRegistry.getInstance().addAdminService(interfaceObject, service);
        return service;
    }
    
}
