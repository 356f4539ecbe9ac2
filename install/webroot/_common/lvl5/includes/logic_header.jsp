<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.ErrorNumber, com.callazo.green.core.data.CoreNode, com.callazo.green.web.LocationRequest, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.coreaccess.PrimitiveBinder, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
  Begins an equipment's logic page (its "logic" tab, LogicPageBuilder_lvl5 and
  CMnetLogicPageBuilder_lvl5): the logic image with each microblock's live values above it. The
  values are bound at the session's location (a new binder, "binder": each microblock's part of
  the page registers its points with it); "loc" is that location (the page's hot areas are found
  from it); the page's realm carries the value updates. logic_footer.jsp ends the page.
--%><%
    WebBrowserSession logicSession = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    logicSession.updateBinders();
    PrimitiveBinder binder = logicSession.getBinder();
    CoreNode loc = logicSession.getCurrentLocation();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<%-- the page is forwarded to from the location's address: its own files (the logic image) are found beside it --%>
<base href="<%= request.getServletPath() %>">
<script src="/_common/lvl5/util/client.js"></script>
<cj:messagerealm realmid="pageRealm"><cj:messageregistrant registrantid="PrimitiveRegistrant"/></cj:messagerealm>
<script>
// the main page's scroll window of the action frame, where it has one
var main = (window.parent && window.parent.main && window.parent.main.actionScrollWindow) ? window.parent.main
        : { actionContent: null, actionScrollWindow: { setEnable: function() {}, setElements: function() {}, handleResize: function() {} } };
// called after the transparent layer above the logic image: nothing more to set up in these pages
function gPE() {}
</script>
</head>
<body style="margin:0">
<div id="cjOuter" style="position:relative">
