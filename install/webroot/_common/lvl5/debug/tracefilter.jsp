<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.CJTrace" %><%--
  The filter of the trace window (tracer.jsp): a class name pattern and its trace level, and
  whether times show milliseconds, posted to WebTraceServlet, which answers here again (?error=
  what it refused, &scroll= the list's position).
--%><%
    String wbs = String.valueOf(Integer.parseInt(request.getParameter("wbs")));
    String error = request.getParameter("error");
    String scroll = request.getParameter("scroll");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Trace filter</title></head>
<body style="font-family: sans-serif; font-size: 12px; margin: 2px">
<form id="filter" method="post" action="/_common/servlet/lvl5/webtrace?wbs=<%= wbs %>">
  <input type="hidden" name="scroll" value="<%= scroll == null ? "0" : CJIO.html(scroll) %>">
  Class: <input name="className" size="40">
<% for (CJTrace.Level level : CJTrace.getLevels()) { %>
  <label><input type="radio" name="radio" value="<%= CJIO.html(level.toString()) %>"> <%= CJIO.html(level.toString()) %></label>
<% } %>
  <label><input type="checkbox" name="msec" value="true"> ms</label>
  <input type="submit" value="Apply">
<% if (error != null) { %><span id="error" style="color:#b00"><%= CJIO.html(error) %></span><% } %>
</form>
</body>
</html>
