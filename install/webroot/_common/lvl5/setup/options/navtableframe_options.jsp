<%@ page contentType="text/html; charset=UTF-8" %><%--
  The left side of the System Options dialog (and of showconfig / shownet): its entries, each
  opening its page in the dialog's other frame (dialog_frame) for the session ?wbs=N. The upload
  entries open uploadfile.jsp with the file type they take (UploadServlet with
  SimpleSystemFileHandler); the update entry posts an update file to SystemUpdateHandler.
--%><% String wbs = String.valueOf(Integer.parseInt(request.getParameter("wbs"))); %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System Options</title></head>
<body>
<ul id="options">
  <li><a id="upload_driver" target="dialog_frame" href="/_common/lvl5/util/uploadfile.jsp?wbs=<%= wbs %>&amp;filetype=driver&amp;copyonly=true">Upload a driver file</a></li>
  <li><a id="upload_library" target="dialog_frame" href="/_common/lvl5/util/uploadfile.jsp?wbs=<%= wbs %>&amp;filetype=library">Upload a library</a></li>
  <li><a id="update" target="dialog_frame" href="/_common/lvl5/util/uploadfile.jsp?wbs=<%= wbs %>&amp;update=true">Apply an update</a></li>
</ul>
</body>
</html>
