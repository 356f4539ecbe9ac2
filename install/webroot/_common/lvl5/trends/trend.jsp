<%@ page contentType="text/html; charset=UTF-8" import="java.io.StringReader, java.util.ArrayList, java.util.Date, java.util.List, com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreNode, com.callazo.green.report.engine.DateTimeField, com.callazo.green.report.engine.ReportManager, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.servlets.lvl5.WebBrowserSession, org.jdom.input.SAXBuilder, org.xml.sax.Attributes, org.xml.sax.helpers.DefaultHandler" %><%--
  A trend log's samples (the "view" facet of its trend graph, /defs/reports/~trendgraph): the page
  is shown at the trend graph (the trend log's ~trend), and lists the samples the trend historian
  holds for the last hours (parameter hours, 24 by default) through a trend sample report (its
  samples' fields "time" and "value").
--%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
    int hours = request.getParameter("hours") == null ? 24 : Integer.parseInt(request.getParameter("hours"));
    final List<String[]> samples = new ArrayList<String[]>();
    String title;
    try (CoreDataSession cs = CoreDataSession.open(wbs)) {
        CoreNode trend = wbs.getLocationObject().getInstanceLocationNode(cs).getParent();
        title = trend.getDisplayName();
        Date now = new Date();
        String query = "<query><get-trend-sample><where><after>" + DateTimeField.format(new Date(now.getTime() - hours * 3600000L))
            + "</after><before>" + DateTimeField.format(now) + "</before><reference-name-path>" + CJIO.html(trend.getPath())
            + "</reference-name-path></where><select><field>sample</field></select></get-trend-sample></query>";
        new ReportManager().process(new SAXBuilder().build(new StringReader(query)), wbs.getOperator(), List.of(trend.getPath()), new DefaultHandler() {
            private String[] sample;
            private String field;
            private StringBuilder value;
            public void startElement(String uri, String local, String name, Attributes attributes) {
                if (name.equals("sample"))
                    samples.add(sample = new String[2]);
                else if (sample != null && ("time".equals(attributes.getValue("name")) || "value".equals(attributes.getValue("name")))) {
                    field = attributes.getValue("name");
                    value = new StringBuilder();
                }
            }
            public void characters(char[] ch, int start, int length) {
                if (value != null)
                    value.append(ch, start, length);
            }
            public void endElement(String uri, String local, String name) {
                if (value != null)
                    sample["time".equals(field) ? 0 : 1] = value.toString();
                value = null;
            }
        }, null);
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= CJIO.html(title) %></title></head>
<body>
<h2 class="title"><%= CJIO.html(title) %></h2>
<table id="samples">
  <tr><th><%= CJIO.html(text.lookup("Time")) %></th><th><%= CJIO.html(text.lookup("Value")) %></th></tr>
<% for (String[] sample : samples) { %>
  <tr><td><%= CJIO.html(String.valueOf(sample[0])) %></td><td><%= CJIO.html(String.valueOf(sample[1])) %></td></tr>
<% } %>
</table>
</body>
</html>
