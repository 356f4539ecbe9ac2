<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.report.layout.ReportDefinition, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.reports.ReportHelper, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The "add new report" page of a location (/defs/core/actions/reports/new/add_new_report): the
  report definitions a report can be made from at the location (ReportHelper.getAllowedReportDefs)
  and a form that makes one there, the "create" command of the action servlet (commands.Create:
  the definition, the report's name, its category). The command's answer, in the main page's
  command frame, shows the new report.
--%><%
    WebBrowserSession reportWbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource reportText = new PropertyResource(reportWbs.getOperator().getUserLocale(), "StaticText");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"></head>
<body>
<%  try (CoreDataSession reportSession = CoreDataSession.open(reportWbs)) {
        CoreNode reportLocation = reportWbs.getLocationObject().getTreeLocationNode(reportSession);
%>
<h2 class="title"><%= CJIO.html(reportLocation.getDisplayName()) %>: <%= CJIO.html(reportText.lookup("Add_new_report")) %></h2>
<form id="add" method="post" action="/_common/servlet/lvl5/action" target="command_frame">
  <input type="hidden" name="wbs" value="<%= reportWbs.getId() %>">
  <input type="hidden" name="action" value="create">
  <input type="hidden" name="id" value="<%= reportLocation.getDbid() %>">
  <input type="hidden" name="reportcatname" value="default">
  <%= CJIO.html(reportText.lookup("Report_type")) %>: <select name="reportname">
<%      for (Object each : new ReportHelper(reportSession).getAllowedReportDefs(true)) {
            ReportDefinition definition = (ReportDefinition) each; %>
    <option value="<%= CJIO.html(definition.getRefName()) %>"><%= CJIO.html(definition.getDisplayName()) %></option>
<%      } %>
  </select>
  <%= CJIO.html(reportText.lookup("Report_name")) %>: <input name="displayname" required>
  <input type="submit" value="<%= CJIO.html(reportText.lookup("Add_report")) %>">
</form>
<%  } %>
</body>
</html>
