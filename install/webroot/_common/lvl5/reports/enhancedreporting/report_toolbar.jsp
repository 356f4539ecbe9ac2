<%@ page import="com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource" %><%--
  The toolbar of a report page (included): the report as PDF, Excel or CSV, made by
  EnhancedReportingServlet from the run the page shows.
--%><%
    PlatformUserSession toolbarSession = PlatformUserSession.findCurrentSession(request);
    PropertyResource toolbarText = new PropertyResource(toolbarSession.getOperator().getUserLocale(), "StaticText");
%><div id="report_toolbar">
<% for (String type : new String[] {"pdf", "excel", "csv"}) { %>
  <a target="_blank" href="/_common/servlet/lvl5/enhancedreporting?type=<%= type %>&amp;wbs=<%= toolbarSession.getId() %>"><%= CJIO.html(toolbarText.lookup("Report_as_" + type)) %></a>
<% } %>
</div>
