<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, com.callazo.green.common.CJIO" %><%--
  The confirm step of an update (SystemUpdateHandler forwards here): the update file (path) waits
  in the session under tempName; OK posts it again with confirmed=true, Cancel also with updateType=cancel.
--%><%
    String wbs = String.valueOf(Integer.parseInt(request.getParameter("wbs")));
    String tempName = request.getParameter("tempName");
    String path = request.getParameter("path");
    String action = "/_common/servlet/lvl5/systemupdate?wbs=" + wbs + "&tempName=" + CJIO.urlQuery(tempName == null ? "" : tempName);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Update</title></head>
<body>
<p id="details">Apply the update <b id="file"><%= path == null ? "" : CJIO.html(new File(path).getName()) %></b>?</p>
<form id="confirm" method="post" action="<%= CJIO.html(action) %>&amp;confirmed=true">
  <input type="submit" value="OK">
</form>
<form id="cancel" method="post" action="<%= CJIO.html(action) %>&amp;confirmed=true">
  <input type="hidden" name="updateType" value="cancel">
  <input type="submit" value="Cancel">
</form>
</body>
</html>
