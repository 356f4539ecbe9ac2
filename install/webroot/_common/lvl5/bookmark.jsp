<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%--
  A bookmark of a location (bookmark.jsp?path=the location's URL, as the alarm pop-up's link, the
  hierarchical server's hand-off (with auth-tok) and the bookmark window give it): the login at
  that path. A browser that is logged in opens the main page there at once; another logs in first.
--%><%
    String path = request.getParameter("path");
    String token = request.getParameter("auth-tok");
    response.sendRedirect("/?" + (path == null ? "" : "path=" + CJIO.urlQuery(path)) + (token == null ? "" : "&auth-tok=" + CJIO.urlQuery(token)));
%>
