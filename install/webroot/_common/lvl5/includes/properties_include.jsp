<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
  Included first in a page of a location's values (an equipment's status and parameter pages; the
  graphics pages through graphics_include.jsp): the values of the page are bound at the session's
  location (a new binder: the page's controls register their points with it), and the page's realm
  carries its value updates (PrimitiveRegistrant). interop_footer.jsp or graphics_footer.jsp ends
  the page.
--%><% ((WebBrowserSession) PlatformUserSession.findCurrentSession(request)).updateBinders(); %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<script src="/_common/lvl5/util/client.js"></script>
<cj:messagerealm realmid="pageRealm"><cj:messageregistrant registrantid="PrimitiveRegistrant"/></cj:messagerealm>
</head>
<body style="margin:0">
