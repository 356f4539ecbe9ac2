<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.core.data.SecurityUtility, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The security of a location (the security action, SecurityProcessor; shown while security domains
  are on): whether the privileges granted above it are ignored here, and its sets (its ~security,
  SecurityUtility), each an operator or group with the roles it gets at the location and below.
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<style>
  body { font-family: sans-serif; font-size: 13px; }
  table { border-collapse: collapse; }
  td, th { border-bottom: 1px solid #ccc; padding: 2px 6px; text-align: left; }
</style>
</head>
<body>
<% try (CoreDataSession cs = CoreDataSession.open(wbs)) {
       CoreNode location = wbs.getLocationObject().getTreeLocationNode(cs);
       CoreNode security = location.hasChild("~security") ? SecurityUtility.getSecurityNode(location, false) : null; %>
<h2 class="title"><%= CJIO.html(location.getDisplayName()) %>: <%= CJIO.html(text.lookup("Security")) %></h2>
<p><%= CJIO.html(text.lookup("Ignore_above_security")) %>: <span id="ignoreabove"><%= CJIO.html(text.lookup(SecurityUtility.getIgnoreAboveValue(location) ? "Yes" : "No")) %></span></p>
<table id="security">
  <thead><tr><th><%= CJIO.html(text.lookup("Operator_or_group")) %></th><th><%= CJIO.html(text.lookup("Roles")) %></th></tr></thead>
  <tbody>
<%     if (security != null) {
           for (CoreNode set : CoreNode.sort(security.getExpectedChild("sets").getChildren())) {
               StringBuilder roles = new StringBuilder();
               for (CoreNode role : CoreNode.sort(set.getExpectedChild("roles").getChildren()))
                   roles.append(roles.length() == 0 ? "" : ", ").append(role.getCoreNodeAttribute(CoreNode.TARGET).getDisplayName()); %>
  <tr><td><%= CJIO.html(set.getExpectedChild("user_group").getCoreNodeAttribute(CoreNode.TARGET).getDisplayName()) %></td><td><%= CJIO.html(roles.toString()) %></td></tr>
<%         }
       }
       if (security == null || !security.getExpectedChild("sets").hasChildren()) { %>
  <tr><td colspan="2"><%= CJIO.html(text.lookup("No_security_assignments")) %></td></tr>
<%     } %>
  </tbody>
</table>
<% } %>
</body>
</html>
