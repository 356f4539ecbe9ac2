<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.web.PlatformUserSession" %><%--
  The licence notice ActionSetServlet opens at most every ten minutes (Dialogs.open): its
  parameters 0, 1, ... are the codes of the problems found: 1 unregistered copy, 3 more points in
  use than licensed, 4 more devices than licensed, 5 what to do about 3 or 4.
--%><%
    PropertyResource text = new PropertyResource(PlatformUserSession.findCurrentSession(request).getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head><title><%= CJIO.html(text.lookup("License_registration_problem")) %></title></head>
<body>
<% for (int i = 0; request.getParameter(String.valueOf(i)) != null; i++) { %>
<p class="code<%= CJIO.html(request.getParameter(String.valueOf(i))) %>"><%= CJIO.html(text.lookup("License_problem_" + request.getParameter(String.valueOf(i)))) %></p>
<% } %>
</body>
</html>
