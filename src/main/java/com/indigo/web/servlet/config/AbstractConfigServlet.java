package com.indigo.web.servlet.config;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtil;

/**
 * Base of the configuration servlets: GET and POST both go to {@link #processRequest}, and a
 * failure there is logged and answered with status 500.
 * <p>
 * Session contract: a session is logged in to an application when it holds the attribute
 * <code>&lt;application&gt;.user</code> (the user name); the database login of the session is in
 * the attributes <code>DB_URL</code>, <code>DB_User</code> and <code>DB_Password</code>.
 */
public abstract class AbstractConfigServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws Throwable;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response);
    }

    /**
     * @return true when the request's session is logged in to the application
     */
    protected boolean validateUser(HttpServletRequest request, String appName) {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(appName + ".user") != null;
    }

    /**
     * @return the database layer for the session's database login, or for the process's default
     *         database when the session holds none
     */
    protected ConfigUtil getConfigUtil(HttpServletRequest request) throws ServletException {
        HttpSession session = request.getSession(false);
        try {
            if (session != null && session.getAttribute("DB_URL") != null) {
                return ConfigUtil.getInstance((String) session.getAttribute("DB_URL"), (String) session.getAttribute("DB_User"),
                        (String) session.getAttribute("DB_Password"));
            }
            return ConfigUtil.getDefaultInstance();
        } catch (Exception e) {
            throw new ServletException("No database connection settings for this session", e);
        }
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            processRequest(request, response);
        } catch (Throwable t) {
            Log.error(getClass().getName(), "processRequest", "Request " + request.getRequestURI() + " failed", t);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(t.getMessage()));
            }
        }
    }
}
