<%-- The applet page ConfigAppletServlet forwards to: the Config GUI applet, run with the database login of the web
     session (the one the servlet registered the config manager for) and the server's editor settings. --%>
<%@ page import="com.aldavio.configuration.util.ConfigHelper" %>
<html>
<head><title>Configuration Management</title></head>
<body>
<applet code="com.aldavio.configuration.ui.LaunchConfigGUIApplet" codebase="/" width="1200" height="800">
  <param name="SESSION_DB_URL" value="<%= session.getAttribute("DB_URL") %>">
  <param name="SESSION_DB_USER" value="<%= session.getAttribute("DB_User") %>">
  <param name="CONFIG_USE_PROPERTY_PANE_EDITOR" value="<%= ConfigHelper.usePropertyPaneEditor() %>">
  <param name="IS_CONFIG_LAZY_LOADING" value="<%= ConfigHelper.isConfigLazyLoadingOn() %>">
</applet>
</body>
</html>
