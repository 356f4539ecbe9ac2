<%@ page import="java.util.GregorianCalendar, com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.core.data.CoreScheduleNode, com.callazo.green.core.sched.ScheduleCategory, com.callazo.green.core.sched.ScheduleUtility" %><%--
  The schedules part of a schedules page (included): the category's value at the location now
  (the display name of the category's allowed value),
  the location's schedules of the category (none while it has no schedules node) with their
  transitions, and a form that adds a weekly
  schedule (ScheduleSubmitServlet: req=c, the days as bits, the transitions s0, s1 as
  "value,hours:minutes:seconds:hundredths").
--%><%
    com.callazo.green.web.servlets.lvl5.WebBrowserSession scheduleWbs = (com.callazo.green.web.servlets.lvl5.WebBrowserSession) com.callazo.green.web.PlatformUserSession.findCurrentSession(request);
    PropertyResource scheduleText = new PropertyResource(scheduleWbs.getOperator().getUserLocale(), "StaticText");
    String categoryName = scheduleWbs.getLocationObject().getCurrentActionCategory().getName();
    try (CoreDataSession scheduleSession = CoreDataSession.open(scheduleWbs)) {
        CoreNode scheduleLocation = scheduleWbs.getLocationObject().getTreeLocationNode(scheduleSession);
        ScheduleCategory category = new ScheduleCategory(scheduleSession, categoryName);
%>
<h2 class="title"><%= CJIO.html(scheduleLocation.getDisplayName()) %>: <%= CJIO.html(category.getDisplayName()) %></h2>
<%      String currentValue = ScheduleUtility.getScheduleState(scheduleLocation, categoryName, new GregorianCalendar());
        CoreNode currentValueNode = currentValue == null ? null : category.getAllowedValueNode(currentValue); %>
<p id="current"><%= CJIO.html(scheduleText.lookup("Current_value")) %>: <%= CJIO.html(currentValueNode != null ? currentValueNode.getDisplayName() : String.valueOf(currentValue)) %></p>
<table id="schedules">
<%      java.util.List<CoreNode> schedules = ScheduleUtility.getSchedulesForNode(scheduleLocation, category);
        for (CoreNode schedule : schedules == null ? java.util.List.<CoreNode>of() : schedules) { %>
  <tr><td><%= CJIO.html(((CoreScheduleNode) (Object) schedule).describeType()) %></td>
    <td><% for (CoreScheduleNode.ScheduleDisplayBand band : ((CoreScheduleNode) (Object) schedule).getBands()) { %><%= CJIO.html(band.getStartTime() + " " + band.getState()) %>; <% } %></td></tr>
<%      } %>
</table>
<form id="add" method="post" action="/_common/servlet/lvl5/schedulesubmit" target="schedule_result">
  <input type="hidden" name="wbs" value="<%= scheduleWbs.getId() %>">
  <input type="hidden" name="req" value="c">
  <input type="hidden" name="loc" value="<%= scheduleLocation.getDbid() %>">
  <input type="hidden" name="cat" value="<%= CJIO.html(categoryName) %>">
  <input type="hidden" name="type" value="20">
  <input type="hidden" name="level" value="0">
  <%= CJIO.html(scheduleText.lookup("Days")) %>: <input name="bits" value="01111100" size="8">
  <input name="s0" value="occupied,8:0:0:0" size="16"> <input name="s1" value="unoccupied,17:0:0:0" size="16">
  <input type="submit" value="<%= CJIO.html(scheduleText.lookup("Add_schedule")) %>">
</form>
<iframe name="schedule_result" style="display:none" onload="if (this.contentWindow.location.href != 'about:blank') location.reload()"></iframe>
<script>
  /* what ScheduleSubmitServlet's answer calls on this page: the page shows the schedules anew */
  function recordAdd() {}
  function recordUpdate() {}
  function recordDelete() {}
  function recordSort() {}
</script>
<%  } %>
