/* Stand-in for the host web-config application's login servlet, com.indigo.web.servlet.config.LoginServlet:
 * sends a visitor without a signed-in session to the login page ("<context>/login", served by the host's web
 * application, not by this program) and writes a minimal error page. */
package com.indigo.web.servlet.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String LOGIN_PATH = "/login";

    public static void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + LOGIN_PATH));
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
