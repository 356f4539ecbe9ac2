<%@ taglib uri="/WEB-INF/cj.tld" prefix="cj" %><%--
  A driver's microblock template written as a page of its own begins with properties_include.jsp;
  included in an equipment's property page (DriverJSPFilter puts this file in its place) it adds
  nothing: that page has begun already (properties_header.jsp) and binds its values.
--%>
