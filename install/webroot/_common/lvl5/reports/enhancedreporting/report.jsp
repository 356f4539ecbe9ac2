<%@ include file="/_common/lvl5/includes/properties_include.jsp" %><%--
  A report of a location (the "default" facet of a report definition, its Reports tab): the page
  binds the session at the report (properties_include.jsp), so EnhancedReportingServlet runs it;
  the report shows below its toolbar (report_toolbar.jsp) as the servlet's XHTML.
--%><%@ include file="/_common/lvl5/reports/enhancedreporting/report_toolbar.jsp" %>
<iframe id="report" style="width:100%; height:90vh; border:0" src="/_common/servlet/lvl5/enhancedreporting?type=xhtml&amp;wbs=<%= PlatformUserSession.findCurrentSession(request).getId() %>"></iframe>
</body>
</html>
