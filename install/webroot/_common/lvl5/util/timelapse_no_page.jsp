<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.core.data.CoreDataSession, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The page of a location that has none while the time machine runs (ActionSet gives it as the
  location's only page then): no page of the location shows its history.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    String name;
    try (CoreDataSession cs = CoreDataSession.open(wbs)) {
        name = wbs.getLocationObject().getTreeLocationNode(cs).getDisplayName();
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Time machine</title></head>
<body>
<h2 id="location"><%= CJIO.html(name) %></h2>
<p id="timelapse">No page of this location shows its history in the time machine.</p>
</body>
</html>
