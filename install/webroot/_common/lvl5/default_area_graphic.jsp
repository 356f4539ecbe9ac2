<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The graphic of an area (or of the geographic tree) that has no view attached
  (DefaultGraphicFileInfo): the location's name and the locations below it, each a link that
  shows that location.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head><script src="/_common/lvl5/util/client.js"></script></head>
<body>
<% try (CoreDataSession cs = CoreDataSession.open(wbs)) {
       CoreNode here = wbs.getLocationObject().getTreeLocationNode(cs); %>
<h2 id="location"><%= CJIO.html(here.getDisplayName()) %></h2>
<p><%= CJIO.html(text.lookup("No_graphic_attached")) %></p>
<ul id="children">
<%     for (CoreNode child : here.getSortedChildren())
           if (child.isInCategory(16) || child.isInCategory(8192)) { %>
  <li><a href="#" onclick="main.navigate('/~dbid/<%= child.getDbid() %>'); return false;"><%= CJIO.html(child.getDisplayName()) %></a></li>
<%         } %>
</ul>
<% } %>
</body>
</html>
