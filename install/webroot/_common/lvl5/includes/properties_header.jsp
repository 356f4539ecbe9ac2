<%@ include file="/_common/lvl5/includes/properties_include.jsp" %><%--
  Begins an equipment's property page (the "view" facet of its properties, PropertyPageBuilder_lvl5):
  the page of a location's values (properties_include.jsp), and "loc", the browser's session at
  that location, from which each microblock's part of the page (MicroBlockContext) takes its
  values. properties_footer.jsp ends the page.
--%><% WebBrowserSession loc = (WebBrowserSession) PlatformUserSession.findCurrentSession(request); %>
