package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.aldavio.configuration.audit.AuditLogger;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ExceptionCollection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;

/**
 * An invocation handler for the ConfigManager proxy used to provide
 * auditing and reconnectable features
 */

public class ReconnectConfigManagerHandler extends DefaultConfigManagerHandler {

  /**
   * Constructor
   *
   * @param serverSideConfigManager the server config manager
   * @throws Exception
   */
  public ReconnectConfigManagerHandler(IConfigManager serverSideConfigManager) throws Exception {
    super(serverSideConfigManager);
  }
  /**
   * @param proxy  the proxy instance.
   * @param method  the module.function of the remote server call
   * @param args  the args for above
   *
   * @return  returned object from RMI call
   *
   * @throws Throwable
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable {
    Object obj = null;
    // Read once and reused for the audit entry of both the first attempt and the retry.
    String currentUser = ConfigManagerStartup.getInstance().getSessionUser();
    boolean isAuditingRequired = false;
    AuditLogger logger = new AuditLogger();
    try {
      // Decided before invoking, so a failed first attempt can still be audited after a successful
      // retry.
      isAuditingRequired = logger.isAuditRequired(method, args);
      obj = super.invoke(proxy, method, args);
      if (isAuditingRequired) {
        logger.auditData(method, args, currentUser);
      }
    } catch (Exception e) {
        // Only a vanished remote object leads to the reconnect below; every other failure is
        // rethrown.
        if(!isNoSuchObjectException(e)) {
          if(e instanceof InvocationTargetException) {
          InvocationTargetException ie = (InvocationTargetException)e;
          Throwable targetException = ie.getTargetException();
          if( targetException instanceof ExceptionCollection) {
            ExceptionCollection exceptionCollection = (ExceptionCollection) targetException;
            for(ErrorObject error : exceptionCollection.getExceptions()) {
              Log.error(getClass().getName(), "invoke", error.getThrowable());
            }
            // Each collected error is logged first, then one generic exception carrying only the
            // method name replaces them.
            throw new Exception("Cannot perform : " + method.getName() + " . Please check logs for more details \n");
          } else {
            // Other wrapped failures are unwrapped so callers see the original exception, not the
            // reflection wrapper.
            throw targetException;
          }
        } else {
          throw e;
        }
    }
      // The remote object is gone: look it up again and retry once
      Log.info(this.getClass().getName(), "invoke",
          "Config Manager not found: Trying to Reconnect Config Manager");
      serverConfigManager = ConfigHelper.lookupServerConfigManager();
      Log.info(this.getClass().getName(), "invoke", "Config Manager reconnected");
      // If the retry fails, its exception propagates unchanged, without the unwrapping applied to
      // the first attempt.
      obj = super.invoke(proxy, method, args);
      if (isAuditingRequired) {
        logger.auditData(method, args, currentUser);
      }
    }
    return obj;
  }

  private boolean isNoSuchObjectException(Exception e) {
    if (e instanceof InvocationTargetException) {
      InvocationTargetException ie = (InvocationTargetException) e;
      if (ie.getTargetException() instanceof NoSuchObjectException) {
        return true;
      }
    } else if (e instanceof NoSuchObjectException) {
      return true;
    }
    return false;
  }
}
