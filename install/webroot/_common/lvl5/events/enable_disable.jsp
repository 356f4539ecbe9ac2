<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
  Which alarms a point reports (the "enable_disable" facet of the "events" action, EventProcessor):
  its event_enable flags (to offnormal, to fault, to normal), each a choice the operator may change
  (a flag with no definition of its own offers #CommonUI/TrueFalse, ControlDataAccessHelper).
--%><%
    WebBrowserSession eventWbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    eventWbs.updateBinders();
    PropertyResource eventText = new PropertyResource(eventWbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<style>
  body { font-family: sans-serif; font-size: 13px; }
  td { border-bottom: 1px solid #ccc; padding: 2px 6px; }
</style>
<script src="/_common/lvl5/util/client.js"></script>
<cj:messagerealm realmid="pageRealm"><cj:messageregistrant registrantid="PrimitiveRegistrant"/></cj:messagerealm>
</head>
<body>
<%  try (CoreDataSession cs = CoreDataSession.open(eventWbs)) {
        CoreNode point = eventWbs.getLocationObject().getTreeLocationNode(cs); %>
<h2 class="title"><%= CJIO.html(point.getDisplayName()) %>: <%= CJIO.html(eventText.lookup("Enable_Disable")) %></h2>
<%      if (point.hasChild("event_enable")) { %>
<table id="eventenable">
  <tr><td><%= CJIO.html(eventText.lookup("To_offnormal")) %></td><td><cj:droplist primname="event_enable/to_offnormal"/></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("To_fault")) %></td><td><cj:droplist primname="event_enable/to_fault"/></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("To_normal")) %></td><td><cj:droplist primname="event_enable/to_normal"/></td></tr>
</table>
<%      }
    } %>
<script>cjStartUpdates(pageRealm);</script>
</body>
</html>
