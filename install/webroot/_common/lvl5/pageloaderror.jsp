<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource" %><%--
  Page a location's frame is sent to when the pages of what it shows cannot be made
  (CjvActionInfo: a view whose pages cannot be generated): message1..message3 are keys of the
  static texts, shown in the language of the request.
--%><%
    PropertyResource texts = new PropertyResource(request.getLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<% for (String name : new String[] {"message1", "message2", "message3"}) {
       String key = request.getParameter(name);
       if (key != null) { %>
<p class="<%= name %>"><%= CJIO.html(texts.lookup(key)) %></p>
<%     }
   } %>
</body>
</html>
