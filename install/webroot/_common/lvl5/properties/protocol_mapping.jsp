<%@ include file="/_common/lvl5/includes/properties_include.jsp" %><%@ page import="java.util.ArrayList, java.util.Arrays, java.util.List, java.util.Map, com.callazo.green.common.CJException, com.callazo.green.common.CJIO, com.callazo.green.common.PropertyResource, com.callazo.green.core.data.CoreDataSession, com.callazo.green.core.data.CoreEquipmentNode, com.callazo.green.core.data.CoreNode, com.callazo.green.core.pmt.IBACnetProperty, com.callazo.green.core.pmt.IModbusMapping, com.callazo.green.core.pmt.IN2Mapping, com.callazo.green.core.pmt.ReportGenerator, com.callazo.green.web.PlatformUserSession, com.callazo.green.web.reports.ProtocolMappingReportHelper, com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%--
  The protocol mapping of an equipment (the "protocolmapping" action, ProtocolProcessor): one facet
  a protocol of the location other than BACnet, named as the protocol. The page lists the mappings
  of that protocol (N2, Modbus, LonWorks: ReportGenerator, the BACnet property each mapped element's
  microblock gives) with the present value of each, as the protocol mapping report shows them, and
  links to the report (MappingFormatServlet) as PDF and as a spreadsheet, with those values. A page of
  the location's values (properties_include.jsp): the values that are numbers are kept current, and
  the report is made in the page's session.
--%><%!
    /** The present value of a mapped BACnet property of the equipment, "" when it has none. */
    static String valueOf(CoreNode equipment, String gqlExpression)
    {
        try
        {
            return gqlExpression == null || gqlExpression.isEmpty() ? "" : equipment.evalToNode(gqlExpression).getDisplayValueString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** Whether a mapped BACnet property of the equipment is a number (its value is then shown live). */
    static boolean isNumber(CoreNode equipment, String gqlExpression)
    {
        try
        {
            short type = equipment.evalToNode(gqlExpression).getNodeType();
            return type >= 402 && type <= 405;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The display name of the units of a mapped BACnet property, "" when it has none. */
    static String units(IBACnetProperty property, CoreDataSession session)
    {
        String units = property.getUnitsDisplayName(session);
        return units == null ? "" : units;
    }
%><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    PropertyResource text = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
    String facet = wbs.getLocationObject().getCurrentFacet().getName();
    String protocol = "";
    for (ProtocolMappingReportHelper.Protocols each : ProtocolMappingReportHelper.Protocols.values())
        if (each.name().equalsIgnoreCase(facet))
            protocol = each.name();
%><style>
  body { font-family: sans-serif; font-size: 13px; }
  table { border-collapse: collapse; }
  td, th { border-bottom: 1px solid #ccc; padding: 2px 6px; text-align: left; }
</style>
<% try (CoreDataSession cs = CoreDataSession.open(wbs)) {
       CoreNode location = wbs.getLocationObject().getTreeLocationNode(cs); %>
<h2 class="title"><%= CJIO.html(location.getDisplayName()) %>: <%= CJIO.html(location.hasChild(facet) ? location.getChild(facet).getDisplayName() : facet) %></h2>
<%     if (!(location instanceof CoreEquipmentNode) || protocol.isEmpty()) { %>
<p><%= CJIO.html(text.lookup("No_protocol_mappings")) %></p>
<%     } else {
           CoreEquipmentNode equipment = (CoreEquipmentNode) location;
           ProtocolMappingReportHelper helper = new ProtocolMappingReportHelper(equipment);
           List<String> header = helper.getHeaderInfo(protocol);
           if (!protocol.equals("Lonworks"))
               header = header.subList(2, header.size());
           // the rows, each its cells, one the present value (the report is sent these values), and
           // the expression of each row's value (its live value on the page)
           List<List<String>> rows = new ArrayList<List<String>>();
           List<String> expressions = new ArrayList<String>();
           int valueColumn = protocol.equals("Lonworks") ? 9 : 8;
           try {
               if (protocol.equals("N2") && ReportGenerator.getN2MappingReportItems(equipment) != null) {
                   for (IN2Mapping mapping : ReportGenerator.getN2MappingReportItems(equipment)) {
                       IBACnetProperty property = mapping.getBACnetProperty();
                       if (mapping.isEnabled() && helper.isNetworkVisible(property.getGqlExpression())) {
                           rows.add(Arrays.asList(property.getDisplayName(), units(property, cs), property.getDefaultValue(),
                                   property.getObjectType(), property.getObjectName(), property.getPropertyName(), mapping.getPointType().name(),
                                   String.valueOf(mapping.getPointAddress()), valueOf(equipment, property.getGqlExpression())));
                           expressions.add(property.getGqlExpression());
                       }
                   }
               } else if (protocol.equals("Modbus") && ReportGenerator.getModbusMappingReportItems(equipment) != null) {
                   for (IModbusMapping mapping : ReportGenerator.getModbusMappingReportItems(equipment)) {
                       IBACnetProperty property = mapping.getBACnetProperty();
                       if (mapping.isEnabled() && helper.isNetworkVisible(property.getGqlExpression())) {
                           rows.add(Arrays.asList(property.getDisplayName(), units(property, cs), property.getDefaultValue(),
                                   property.getObjectType(), property.getObjectName(), property.getPropertyName(), String.valueOf(mapping.getRegisterType()),
                                   String.valueOf(mapping.getRegisterNumber()), valueOf(equipment, property.getGqlExpression())));
                           expressions.add(property.getGqlExpression());
                       }
                   }
               } else if (protocol.equals("Lonworks") && ReportGenerator.getLonworksMappingReportItems(equipment) != null) {
                   for (Map<String, String> mapping : helper.regroupMappings(ReportGenerator.getLonworksMappingReportItems(equipment))) {
                       rows.add(Arrays.asList(mapping.get("NetworkVariableNumber"), mapping.get("SnvtType"), mapping.get("NetworkVariableName"), mapping.get("Direction"),
                               mapping.get("RefreshTime"), mapping.get("ElementName"), mapping.get("DisplayName"), mapping.get("ReferenceName"),
                               mapping.get("BacnetProperty"), valueOf(equipment, mapping.get("GqlExpression")), mapping.get("Acknowledge"), mapping.get("Priority")));
                       expressions.add(mapping.get("GqlExpression"));
                   }
               }
           } catch (CJException e) { %>
<p class="error"><%= CJIO.html(e.getMessage()) %></p>
<%         }
           List<String> values = new ArrayList<String>();
           for (List<String> row : rows)
               values.add(row.get(valueColumn));
           String report = "/_common/servlet/lvl5/mappingformat?wbs=" + wbs.getId() + "&protocol=" + protocol + "&values=" + CJIO.urlQuery(String.join(",", values)) + "&type="; %>
<table id="mappings">
  <thead><tr><% for (String column : header) { %><th><%= CJIO.html(column) %></th><% } %></tr></thead>
  <tbody>
<%         for (int r = 0; r < rows.size(); r++) { %>
  <tr><% for (int i = 0; i < rows.get(r).size(); i++) {
             if (i == valueColumn && isNumber(equipment, expressions.get(r))) { %><td><cj:number primname="<%= expressions.get(r) %>" editable="false"/></td><% }
             else { %><td><%= CJIO.html(rows.get(r).get(i)) %></td><% } } %></tr>
<%         }
           if (rows.isEmpty()) { %>
  <tr><td colspan="<%= header.size() %>"><%= CJIO.html(text.lookup("No_protocol_mappings")) %></td></tr>
<%         } %>
  </tbody>
</table>
<p><a id="pdf" href="<%= CJIO.html(report + "pdf") %>" target="_blank"><%= CJIO.html(text.lookup("Report_as_PDF")) %></a>
   <a id="excel" href="<%= CJIO.html(report + "excel") %>" target="_blank"><%= CJIO.html(text.lookup("Report_as_spreadsheet")) %></a></p>
<%     }
   } %>
<%@ include file="/_common/lvl5/includes/properties_footer.jsp" %>
