<%@ page contentType="text/css; charset=UTF-8" %><%--
  Style sheet the servlets' HTML answers link (ResponseGeneratorHtml: the error page, the alarm
  and command answers): the browser's defaults, the error title in bold.
--%>
.stdTitle { font-weight: bold; font-size: 120%; }
