<%@ include file="/_common/lvl5/includes/properties_include.jsp" %><%--
  The schedules of a location in one schedule category (the category of its "Schedules" tab), and
  a new one added through ScheduleSubmitServlet: schedule_common.jsp.
--%><%@ include file="/_common/lvl5/schedules/schedule_common.jsp" %>
<%@ include file="/_common/lvl5/includes/interop_footer.jsp" %>
