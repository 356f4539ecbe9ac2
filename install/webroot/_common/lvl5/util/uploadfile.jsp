<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.UploadResponse, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  Upload of a file (?wbs=N&filetype=driver|program|view|...&copyonly=true&folder=...): the form,
  posted to UploadServlet (uploadfile: SimpleSystemFileHandler; with update=true, systemupdate:
  SystemUpdateHandler). The servlet forwards back here with the request attribute
  "upload_response" (UploadResponse): its message, an error, or a question to confirm (tempName:
  the upload waiting in the session, posted again with confirmed=true). The form binds the
  session at its location (as a location's page does): the upload reads it there.
--%><%
    UploadResponse result = (UploadResponse) request.getAttribute("upload_response");
    if (result == null)
        ((WebBrowserSession) PlatformUserSession.findCurrentSession(request)).updateBinders();
    String wbs = String.valueOf(Integer.parseInt(request.getParameter("wbs")));
    boolean update = "true".equals(request.getParameter("update"));
    String fileType = request.getParameter("filetype");
    // the servlet reads the session and the file type from the address, the options from the form
    String action = "/_common/servlet/lvl5/" + (update ? "systemupdate" : "uploadfile") + "?wbs=" + wbs
            + (fileType == null || fileType.equals("null") ? "" : "&filetype=" + CJIO.urlQuery(fileType));
    StringBuilder options = new StringBuilder();
    for (String name : new String[] { "copyonly", "folder", "multiple", "affectall", "stagedriver", "newdbid" }) {
        String value = request.getParameter(name);
        if (value != null && !value.equals("null"))
            options.append("  <input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(CJIO.html(value)).append("\">\n");
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= update ? "Update" : "Upload" %></title></head>
<body>
<% if (result != null) { %>
<p id="result" class="<%= result.isError() ? "error" : result.isConfirm() ? "confirm" : "done" %>"><%= CJIO.html(String.valueOf(result.getMessage())) %></p>
<%     if (result.getUploadedFile() != null && !result.isError()) { %>
<p id="file"><%= CJIO.html(result.getUploadedFile().getName()) %></p>
<%     }
       if (result.isConfirm() && request.getParameter("tempName") != null) { %>
<form id="confirm" method="post" action="<%= CJIO.html(action) %>&amp;confirmed=true&amp;tempName=<%= CJIO.html(CJIO.urlQuery(request.getParameter("tempName"))) %>">
<%= options %>  <input type="submit" value="OK">
</form>
<%     }
   } else { %>
<form id="upload" method="post" enctype="multipart/form-data" action="<%= CJIO.html(action) %>">
<%= options %><%     if (update) { %>
  <input type="hidden" name="updateType" value="update">
<%     } %>
  <input type="file" name="file1">
  <input type="submit" value="<%= update ? "Update" : "Upload" %>">
</form>
<% } %>
<script>
  /* what WarFileHandler's answer calls on the page that posted to it */
  function clearFileSelection() { var f = document.getElementById("upload"); if (f) f.reset(); }
</script>
</body>
</html>
