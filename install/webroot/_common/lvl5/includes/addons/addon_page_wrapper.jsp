<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%--
  The tab of a location page an add-on registers (AddonFacetCreator, EmbeddedFacetCreator): the
  add-on's page (url, below the add-on's own web app) in the location frame, with the session and
  the navigation count the location frame was given; embed=true shows it without a frame border.
--%><%
    String url = request.getParameter("url");
    boolean embed = "true".equals(request.getParameter("embed"));
    if (url == null || !url.startsWith("/") || url.startsWith("//"))
        url = "about:blank";
    StringBuilder target = new StringBuilder(url);
    for (String name : new String[] { "wbs", "lcount" }) {
        String value = request.getParameter(name);
        if (value != null && !url.equals("about:blank"))
            target.append(target.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(CJIO.urlQuery(value));
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"></head>
<body style="margin:0">
<iframe id="addon" src="<%= CJIO.html(target.toString()) %>" style="width:100%; height:100vh; border:<%= embed ? "0" : "1px solid #999" %>"></iframe>
</body>
</html>
