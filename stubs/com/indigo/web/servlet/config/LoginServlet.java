/* Stand-in for the host web-config application's login servlet, com.indigo.web.servlet.config.LoginServlet:
 * the login page at "<context>/login", where it sends a visitor without a signed-in session, and a minimal error
 * page. The login is a database account of the server's database (DB_URL): the database checks the password, and
 * the session then holds the user ("indigo.user") and that database login (DB_URL, DB_User, DB_Password), as
 * AbstractConfigServlet reads them. */
package com.indigo.web.servlet.config;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

import com.indigo.utils.Log;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String LOGIN_PATH = "/login";

    public static void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + LOGIN_PATH));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        writeForm(response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = request.getParameter("user");
        String password = request.getParameter("password");
        String dbUrl = System.getProperty("DB_URL");
        try {
            DriverManager.getConnection(dbUrl, user, password).close();
        } catch (SQLException e) {
            Log.notice(LoginServlet.class.getName(), "doPost", "Sign-in of " + user + " refused: " + e.getMessage());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            writeForm(response, "Wrong user name or password.");
            return;
        }
        HttpSession session = request.getSession(true);
        session.setAttribute("indigo.user", user);
        session.setAttribute("DB_URL", dbUrl);
        session.setAttribute("DB_User", user);
        session.setAttribute("DB_Password", password);
        Log.notice(LoginServlet.class.getName(), "doPost", "Signed in " + user);
        response.setContentType("text/html");
        response.getWriter().println("<html><body><p>Signed in as " + StringEscapeUtils.escapeHtml(user) + "</p></body></html>");
    }

    private static void writeForm(HttpServletResponse response, String error) throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Sign in</title></head><body>");
        if (error != null) {
            out.println("<p>" + error + "</p>");
        }
        out.println("<form method=\"post\" action=\"login\">User <input name=\"user\"> Password <input type=\"password\" name=\"password\">"
                + " <input type=\"submit\" value=\"Sign in\"></form>");
        out.println("</body></html>");
    }

    /** Writes an HTML page naming the error (its type and message, escaped). */
    public static void createErrorHTML(Throwable t, PrintWriter out) {
        String text = t == null ? "Unknown error" : t.getClass().getName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
        out.println("<html><head><title>Error</title></head><body>");
        out.println("<h3>The request could not be completed</h3>");
        out.println("<p>" + StringEscapeUtils.escapeHtml(text) + "</p>");
        out.println("</body></html>");
        out.flush();
    }
}
