<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.web.PlatformUserSession" %><%--
  The outcome of an update (SystemUpdateHandler forwards here): the text of responsekey, and the
  error's detail when it failed.
--%><%
    PropertyResource text = new PropertyResource(PlatformUserSession.findCurrentSession(request).getOperator().getUserLocale(), "StaticText");
    String key = request.getParameter("responsekey");
    String detail = request.getParameter("errorDetail");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Update</title></head>
<body>
<p id="result" class="<%= request.getParameter("errorNumber") == null ? "done" : "error" %>"><%= key == null ? "" : CJIO.html(text.lookup(key)) %></p>
<% if (detail != null) { %><p id="detail"><%= CJIO.html(detail) %></p><% } %>
</body>
</html>
