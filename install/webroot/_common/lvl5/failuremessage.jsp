<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource" %><%--
  Page the login and the servlets send a failure to: message1..message3 are keys of the static
  texts, shown in the language of the request (lang), with the way back to the login.
--%><%
    PropertyResource texts = new PropertyResource(request.getLocale(), "StaticText");
%>
<html>
<head><title>Error</title></head>
<body>
<% for (String name : new String[] {"message1", "message2", "message3"}) {
       String key = request.getParameter(name);
       if (key != null) { %>
<p class="<%= name %>"><%= CJIO.html(texts.lookup(key)) %></p>
<%     }
   } %>
<p><a href="/">Login</a></p>
</body>
</html>
