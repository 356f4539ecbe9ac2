<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  Which alarms a point reports (the "enable_disable" facet of the "events" action, EventProcessor):
  its event_enable flags (to offnormal, to fault, to normal), as the point holds them.
--%><%!
    /** "Yes" or "No" for a flag of the point's event_enable. */
    static String flag(CoreNode point, String name, PropertyResource text)
    {
        try
        {
            return text.lookup(point.evalToNode("event_enable/" + name).getBooleanAttribute(CoreNode.VALUE) ? "Yes" : "No");
        }
        catch (Exception e)
        {
            return "";
        }
    }
%><%
    WebBrowserSession eventWbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource eventText = new PropertyResource(eventWbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<style>
  body { font-family: sans-serif; font-size: 13px; }
  td { border-bottom: 1px solid #ccc; padding: 2px 6px; }
</style>
</head>
<body>
<%  try (CoreDataSession cs = CoreDataSession.open(eventWbs)) {
        CoreNode point = eventWbs.getLocationObject().getTreeLocationNode(cs); %>
<h2 class="title"><%= CJIO.html(point.getDisplayName()) %>: <%= CJIO.html(eventText.lookup("Enable_Disable")) %></h2>
<%      if (point.hasChild("event_enable")) { %>
<table id="eventenable">
  <tr><td><%= CJIO.html(eventText.lookup("To_offnormal")) %></td><td><%= CJIO.html(flag(point, "to_offnormal", eventText)) %></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("To_fault")) %></td><td><%= CJIO.html(flag(point, "to_fault", eventText)) %></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("To_normal")) %></td><td><%= CJIO.html(flag(point, "to_normal", eventText)) %></td></tr>
</table>
<%      }
    } %>
</body>
</html>
