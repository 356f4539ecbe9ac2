<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%--
  A page of an add-on (addon: its name) shown in the location frame: a graph type's or a page's
  url (ExtensionGraph, ExtensionGraphType), relative to the add-on's web app unless it starts
  with "/", with the session and the navigation count the location frame was given.
--%><%
    String addon = request.getParameter("addon");
    String url = request.getParameter("url");
    if (url == null || url.startsWith("//") || url.contains(":"))
        url = "about:blank";
    else if (!url.startsWith("/"))
        url = "/" + CJIO.urlPath(addon == null ? "" : addon) + "/" + url;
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
<iframe id="addon" src="<%= CJIO.html(target.toString()) %>" style="width:100%; height:100vh; border:0"></iframe>
</body>
</html>
