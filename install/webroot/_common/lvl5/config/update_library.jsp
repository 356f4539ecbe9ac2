<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO, com.callazo.green.web.servlets.lvl5.UploadResponse" %><%--
  The result of a library upload (LibraryUploadFileInfo: UploadServlet forwards here with the
  request attribute "upload_response").
--%><% UploadResponse result = (UploadResponse) request.getAttribute("upload_response"); %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Library</title></head>
<body>
<p id="result" class="<%= result != null && result.isError() ? "error" : "done" %>"><%= result == null ? "" : CJIO.html(String.valueOf(result.getMessage())) %></p>
</body>
</html>
