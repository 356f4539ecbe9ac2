<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The alarm settings of a point that is an alarm source (the "view" facet of the "events" action,
  EventProcessor): its alarm category, alarm and return texts, and whether it is critical.
  enable_disable.jsp is the facet of the alarms it reports (its event_enable flags).
--%><%!
    /** The text of a setting of the point ("" when it has none): a reference shows its target's name. */
    static String setting(CoreNode point, String name)
    {
        try
        {
            CoreNode node = point.getChild(name);
            return node.getNodeType() == 3 ? node.getCoreNodeAttribute(CoreNode.TARGET).getDisplayName() : node.getDisplayValueString();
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
<h2 class="title"><%= CJIO.html(point.getDisplayName()) %>: <%= CJIO.html(eventText.lookup("Alarm_Settings")) %></h2>
<table id="eventsettings">
  <tr><td><%= CJIO.html(eventText.lookup("Alarm_category")) %></td><td><%= CJIO.html(setting(point, "~event_category")) %></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("Alarm_text")) %></td><td><%= CJIO.html(setting(point, "~event_alarm_text")) %></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("Return_text")) %></td><td><%= CJIO.html(setting(point, "~event_return_text")) %></td></tr>
  <tr><td><%= CJIO.html(eventText.lookup("Critical")) %></td><td><%= CJIO.html(setting(point, "~event_is_critical")) %></td></tr>
</table>
<%  } %>
</body>
</html>
