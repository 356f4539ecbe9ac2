<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList, java.util.List, com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.core.data.FilteredCollectionTreeWalker, com.callazo.green.core.data.TreeWalkerFilter, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.reports.netstat.NetStatCollector, com.callazo.green.web.reports.netstat.NetStatEntry, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The status of a location (its "Status" tab, the welcome page of a system without geographic
  content): the equipment and controllers at and below it, each with its status and colour as
  the network status collector (NetStatCollector, NetStatEntry) gives it; the walk does not go
  below an equipment.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head>
<style>
  body { font-family: sans-serif; font-size: 13px; }
  table { border-collapse: collapse; }
  td, th { border-bottom: 1px solid #ccc; padding: 2px 6px; text-align: left; }
</style>
</head>
<body>
<% try (CoreDataSession cs = CoreDataSession.open(wbs)) {
       CoreNode location = wbs.getLocationObject().getTreeLocationNode(cs);
       NetStatCollector collector = new NetStatCollector(wbs.getOperator().getUserLocale());
       new FilteredCollectionTreeWalker(true, false, new TreeWalkerFilter() {
           public boolean shouldProcessNode(CoreNode node) { return node.isInCategory(8192) || node.isInCategory(4096); }
           public List getFilteredChildren(CoreNode node) {
               return node.isInCategory(8192) ? new ArrayList() : CoreNode.accessibleNodes(node.getChildrenByCategory(48, true));
           }
       }, collector).start(location); %>
<h2 class="title"><%= CJIO.html(location.getDisplayName()) %>: <%= CJIO.html(text.lookup("Status")) %></h2>
<table id="status">
  <thead><tr><th></th><th><%= CJIO.html(text.lookup("Name")) %></th><th><%= CJIO.html(text.lookup("Location")) %></th><th><%= CJIO.html(text.lookup("Status")) %></th></tr></thead>
  <tbody>
<%     for (Object o : collector.sortList(false, true)) {
           NetStatEntry entry = (NetStatEntry) o;
           entry.getValues(cs); %>
  <tr><td><img src="<%= CJIO.html(entry.getDisplayImage()) %>" alt=""> <img src="<%= CJIO.html(entry.getColorImage()) %>" alt=""></td>
    <td><%= CJIO.html(entry.getDisplayName()) %></td><td><%= CJIO.html(entry.getLocation()) %></td><td class="state"><%= CJIO.html(entry.getStatus()) %></td></tr>
<%     }
       if (collector.isEmpty()) { %>
  <tr><td colspan="4"><%= CJIO.html(text.lookup("No_equipment_or_controllers")) %></td></tr>
<%     } %>
  </tbody>
</table>
<% } %>
</body>
</html>
