<%-- Included first in a graphic's page (the pages made from views, cjv2_0transform.xsl): the page's
     values and their updates as for a location's values page; graphics_footer.jsp ends it. --%><%@ include file="/_common/lvl5/includes/properties_include.jsp" %>
