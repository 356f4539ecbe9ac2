/*
 * Produces a protocol mapping table for the session's current equipment node and writes it to the
 * response, either into an iText PDF or as HTML table rows. doGet checks the session and view
 * privilege, then calls getMappingHeader before getMappingContent. The header call creates the PDF
 * table that content cells are added to. Both calls go through createCell, which adds each cell to
 * either pdfMappings or htmlMappings depending on the output type. The comma-separated "values"
 * request parameter supplies one entry for each emitted data row, in row order.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pmt.IBACnetProperty;
import com.callazo.green.core.pmt.ILonworksConfiguration;
import com.callazo.green.core.pmt.ILonworksMapping;
import com.callazo.green.core.pmt.IModbusMapping;
import com.callazo.green.core.pmt.IN2Mapping;
import com.callazo.green.core.pmt.ReportGenerator;
import com.callazo.green.web.reports.ProtocolMappingReportHelper;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfFontMapper;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds a protocol mapping report (N2, Modbus or Lonworks) for the current equipment node, as a
 * PDF or as an HTML table sent with an Excel content type. The report state is kept in instance
 * fields, so requests to a single instance are served one at a time.
 */
public class MappingFormatServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(MappingFormatServlet.class);

    /**
     * Set on every request from the session's current tree location and read by all the
     * report-building methods.
     */
    private CoreEquipmentNode equNode;
    private ProtocolMappingReportHelper pmtHelper;
    /**
     * Created by getMappingHeader with the protocol's column widths, so it only exists after the
     * header has been built.
     */
    private PdfPTable pdfMappings;
    /**
     * Accumulates the HTML rows by string concatenation. doGet prints it after the table has been
     * built.
     */
    private String htmlMappings;

    /**
     * Border names accepted by applyCellStyles; the strings passed as cell borders must match
     * these constants exactly, including case.
     */
    private static enum Styles {
        Left, Right, Top, Bottom
    };

    @Override
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This is an instance field shared across requests, so it is cleared here to keep a
        // previous report's rows out of this response.
        htmlMappings = "";
        WebBrowserSession wbs;

        try {
            // On an invalid session the method returns without setting a status or writing a body.
            wbs = WebBrowserSession.verifySession(request);
        } catch (CJInvalidSessionException e) {
            return;
        }

        String selectedProtocol = request.getParameter("protocol");
        String values = request.getParameter("values");
        String type = request.getParameter("type");
        // The current tree location must be an equipment node for this cast to succeed.
        equNode = (CoreEquipmentNode) wbs.getCurrentTreeLocation();
        if (!equNode.hasViewPriv()) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        pmtHelper = new ProtocolMappingReportHelper(equNode);
        // Header cells use this white. Content flips the colour before each data row, so the first
        // data row is grey (204,204,204), the second white, and so on.
        Color currentRowColor = new Color(255, 255, 255);
        // Only "pdf", ignoring case, builds a PDF; every other value takes the HTML branch.
        if (type.equalsIgnoreCase("pdf")) {
            response.setContentType("application/pdf");
            try {
                // Landscape A4 with no left or right margin and 50-point top and bottom margins,
                // leaving the wide table the full page width.
                Document pdfDocument = new Document(PageSize.A4.rotate(), 0, 0, 50, 50);
                // The writer must be bound to the response stream before open, so that content
                // added afterwards is written to the client.
                PdfWriter.getInstance(pdfDocument, response.getOutputStream());
                pdfDocument.open();
                // Only Lonworks reports get the program ID and self-documentation table above the
                // mapping table.
                if ("Lonworks".equalsIgnoreCase(selectedProtocol)) {
                    getConfigHeaderInfo(pdfDocument);
                }
                // Must run before getMappingContent because it creates pdfMappings and sets its
                // column count.
                getMappingHeader(selectedProtocol, currentRowColor, type);
                getMappingContent(selectedProtocol, values, currentRowColor, type);
                pdfDocument.add(pdfMappings);
                pdfDocument.close();
            } catch (DocumentException ex) {
                trace.error("Failed to get an instance of the Pdfwriter." + ex.getMessage());
            } catch (CJException e) {
                trace.error("Failed to get lonworks configutation parameter." + e.getMessage());
            }
        } else {
            // The body is an HTML table sent with an Excel content type so that a spreadsheet
            // application opens it inline.
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("content-disposition", "inline");
            PrintWriter pw = response.getWriter();
            pw.println("<html><head></head>");
            pw.println("<body>");
            pw.println("<table>");
            // If building fails part-way, the rows gathered so far are still printed below.
            try {
                getMappingHeader(selectedProtocol, currentRowColor, type);
                getMappingContent(selectedProtocol, values, currentRowColor, type);
            } catch (CJException e) {
                trace.error("Failed to  get protocol mappings." + e.getMessage());
            }
            pw.println(htmlMappings);
            pw.println("</table></body></html>");
            pw.flush();
            pw.close();
        }
    }

    /**
     * Builds a two-column table whose cells each pair a bold label, taken from entries 0 and 1 of
     * the helper's header list, with the configuration's program ID or self-doc string. A missing
     * configuration prints empty values after the labels.
     */
    private void getConfigHeaderInfo(Document pdfDocument) throws CJException, DocumentException {
        Font headerFont = FontFactory.getFont("Helvetica", 12, Font.BOLD);
        Font font = FontFactory.getFont("Helvetica", 10);
        ILonworksConfiguration cfg = ReportGenerator.getLonworksConfigurationReportItem(equNode);
        String cfgProgramId = cfg != null ? cfg.getProgramID(): "";
        String cfgSelfDoc = cfg != null ? cfg.getSelfDocString(): "";
        List<String> hdr = pmtHelper.getLonworksConfigHeaderInfo();
        // Only the label font goes through PdfFontMapper with the user's locale; the values use
        // plain Helvetica 10.
        Font hdrFont = new PdfFontMapper(headerFont, getFontProperties(headerFont), pmtHelper.getUserLocale()).getFont();
        PdfPTable hdrTable = new PdfPTable(2);
        Phrase prgmId = new Phrase();
        prgmId.add(new Chunk(hdr.get(0) + " : ", hdrFont));
        prgmId.add(new Chunk(cfgProgramId, font));
        PdfPCell c1 = new PdfPCell(prgmId);
        c1.disableBorderSide(15);
        hdrTable.addCell(c1);
        c1.setPaddingBottom(10);
        Phrase docStr = new Phrase();
        docStr.add(new Chunk(hdr.get(1) + " : ", hdrFont));
        docStr.add(new Chunk(cfgSelfDoc, font));
        PdfPCell c2 = new PdfPCell(docStr);
        c2.disableBorderSide(15);
        hdrTable.addCell(c2);
        hdrTable.setSpacingAfter(5);
        pdfDocument.add(hdrTable);
    }

    /*
     * This method obtains the cell styles from the cell properties and applies
     * the styles to the cell. The cell styles may have borders.
     */
    private PdfPCell applyCellStyles(String[] styles, PdfPCell c1) {
        for (String style : styles) {
            // Styles.valueOf is case-sensitive and throws IllegalArgumentException for any name
            // that isn't a constant. Each named side gets a width of 2, and sides not named keep
            // the width they already had.
            switch (Styles.valueOf(style)) {
                case Left:
                    c1.setBorderWidthLeft(2);
                    break;
                case Right:
                    c1.setBorderWidthRight(2);
                    break;
                case Top:
                    c1.setBorderWidthTop(2);
                    break;
                case Bottom:
                    c1.setBorderWidthBottom(2);
                    break;
                default:
                    break;
            }
        }
        return c1;
    }

    /*
     * The cell properties are set before creating a cell. The cell properties include 
     * cell width, cell font, cell borders(optional) and cell color.
     */
    private void changeCellProperties(CellProperties p, int width, Color color, String[] borders) {
        p.setWidth(width);
        p.setColor(color);
        // Every call replaces all three values, so a border list from the previous cell never
        // carries over. A null list makes createCell skip applyCellStyles.
        p.setBorders(borders);
    }

    /*
     * Strores the properties related to the cell. These properties include 
     * the cell content type, width, color, font, borders and position of the cell.
     */
    class CellProperties {
        /**
         * "header" (any case) selects centred, padded cells in createCell; any other value gets
         * the content layout.
         */
        String type;
        int width;
        Color color;
        Font font;
        String[] borders;
        /**
         * The report methods set this on their one shared instance and never clear it, so once
         * true it applies to every cell created after that point.
         */
        boolean lastRow;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public String[] getBorders() {
            return borders;
        }

        public void setBorders(String[] border) {
            this.borders = border;
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public boolean isLastRow() {
            return lastRow;
        }

        public void setLastRow(boolean lastRow) {
            this.lastRow = lastRow;
        }
    }

    /*
     * Obtains the font properties and stores in a map.The COOLkit font mapper needs this
     * properties to get the font with the desired properties for displaying.
     */
    private Properties getFontProperties(Font font) {
        Properties fontProperties = new Properties();
        fontProperties.setProperty("font-size", String.valueOf(font.size()));
        fontProperties.setProperty("font-family", font.getFamilyname());
        fontProperties.setProperty("font-style", String.valueOf(font.style()));
        // Bold is reported only when the style is exactly BOLD; a combined style such as
        // bold-italic gives an empty weight.
        fontProperties.setProperty("font-weight", font.style() == Font.BOLD ? "bold" : "");
        return fontProperties;
    }

    /*
     * Escapes the characters that have a meaning in HTML markup.
     */
    private static String escapeHtml(String str) {
        // A null input returns null, which the HTML concatenation in createCell writes as the text
        // "null".
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        // Each special character is replaced by its entity and everything else is copied; for
        // example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }

    /*
     * Addes a cell to mapping table or html table.
     */
    private void createCell(String str, CellProperties props, String type) {
        // Any type other than "pdf" (ignoring case) appends an HTML cell instead.
        if (type.equalsIgnoreCase("pdf")) {
            Font font = new PdfFontMapper(props.getFont(), getFontProperties(props.getFont()), pmtHelper.getUserLocale()).getFont();
            PdfPCell c1 = new PdfPCell(new Phrase(str, font));
            c1.setBackgroundColor(props.getColor());
            // The width property is a column span, not a size; a width of 6 makes the cell cover
            // six table columns.
            c1.setColspan(props.getWidth());
            // The last data row gets a 2-point bottom border that closes the table, plus extra
            // padding.
            if (props.isLastRow()) {
                c1.setPaddingBottom(5);
                c1.setBorderWidthBottom(2);
            }
            // Explicit borders are applied after the last-row styling, so they add sides without
            // removing its bottom border.
            if (props.getBorders() != null) {
                c1 = applyCellStyles(props.getBorders(), c1);
            }
            if (props.getType().equalsIgnoreCase("header")) {
                c1.setPaddingTop(10);
                c1.setPaddingBottom(10);
                c1.setVerticalAlignment(Element.ALIGN_CENTER);
                c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            } else {
                c1.setPaddingLeft(4);
            }
            pdfMappings.addCell(c1);
        } else {
            // The HTML path keeps only the column span and the escaped text; colour, font and
            // borders are not used here.
            htmlMappings += "<td colspan=" + props.getWidth() + ">" + escapeHtml(str) + "</td>";
        }
    }

    /*
     * This method creates the data content of a mapping report.
     */
    private void getMappingContent(String protocol, String values, Color currentRowColor, String type) throws CJException {
        // A single properties object is reused for every cell. Font and type stay fixed, while
        // width, colour and borders are reset before each cell.
        CellProperties props = new CellProperties();
        Font font = FontFactory.getFont("Helvetica", 10);
        props.setType("content");
        props.setFont(font);
        // Each emitted row takes the next entry, so there must be at least as many entries as
        // emitted rows. String.split drops trailing empty entries, so "1,," yields just ["1"].
        String[] currentValues = values.split(",");
        int index = 0;

        CoreNode bacnetengineeringUnits = null;
        try {
            // The unit names are children of this node. If the expression fails, the error is
            // logged and the node stays null.
            bacnetengineeringUnits = equNode.evalToNode("/defs/bacnet/ashrae/datatypes/bacnetengineeringunits");
        }catch (CoreExpressionException e) {
            trace.error("Failed to get bacnet engineering unit node because of " + e.getMessage());
        }

        // Protocols.valueOf is case-sensitive and throws for an unknown name, unlike the
        // case-insensitive Lonworks check in doGet.
        switch (ProtocolMappingReportHelper.Protocols.valueOf(protocol)) {
            case N2:
                List<IN2Mapping> n2Mappings = ReportGenerator.getN2MappingReportItems(equNode);
                int numRows = n2Mappings.size();
                for (int k = 0; k < numRows; k++) {
                    IN2Mapping mapping = n2Mappings.get(k);

                    // The row tags are written for every mapping, so in HTML a disabled or hidden
                    // mapping leaves an empty row.
                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "<tr>";
                    }
                    
                    // Only enabled, network-visible mappings emit cells and take a value. With
                    // values "7,9" and mappings [shown, disabled, shown], the rows get 7 and 9.
                    if (mapping.isEnabled()) {
                        IBACnetProperty bacnetProperty = mapping.getBACnetProperty();
                        if (pmtHelper.isNetworkVisible(bacnetProperty.getGqlExpression())) {
                            currentRowColor = changeColor(currentRowColor);
                            String units = "";
                            // The flag follows the list's final index, so it is set only when the
                            // last mapping in the list is itself emitted.
                            if (k == numRows - 1) {
                                props.setLastRow(true);
                            }
                            // Nine cells per row to match the nine N2 columns. The left border
                            // opens the BACnet group, the right border on the property name closes
                            // it, and the value cell is boxed on both sides.
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Left"});
                            createCell(bacnetProperty.getDisplayName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            try {
                                // The unit is found by matching the property's units against the
                                // KEY attribute of the unit node's children. If nothing matches,
                                // the cell stays empty.
                                units = (bacnetengineeringUnits.getChildByAttribute(CoreNode.KEY, bacnetProperty.getUnits()).getDisplayName());
                            }catch (CoreNotFoundException e) {
                                //Display nothing if no units is found
                            }
                            createCell(units, props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getDefaultValue(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getObjectType(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getObjectName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Right"});
                            createCell(bacnetProperty.getPropertyName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(mapping.getPointType().name(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(String.valueOf(mapping.getPointAddress()), props, type);
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Right"});
                            createCell(currentValues[index++], props, type);
                        }
                    }
                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "</tr>";
                    }
                }
                break;
            case Modbus:
                // Same row layout as N2, but the last two mapping columns are the register type
                // and register number.
                List<IModbusMapping> modbusMappings = ReportGenerator.getModbusMappingReportItems(equNode);
                numRows = modbusMappings.size();
                for (int k = 0; k < numRows; k++) {
                    IModbusMapping mapping = modbusMappings.get(k);

                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "<tr>";
                    }
                    if (mapping.isEnabled()) {
                        IBACnetProperty bacnetProperty = mapping.getBACnetProperty();
                        if (pmtHelper.isNetworkVisible(bacnetProperty.getGqlExpression())) {
                            currentRowColor = changeColor(currentRowColor);
                            String units = "";
                            if (k == numRows - 1) {
                                props.setLastRow(true);
                            }
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Left"});
                            createCell(bacnetProperty.getDisplayName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            try {
                                units = (bacnetengineeringUnits.getChildByAttribute(CoreNode.KEY, bacnetProperty.getUnits()).getDisplayName());
                            }catch (CoreNotFoundException e) {
                                //Display nothing if no units is found
                            }
                            createCell(units, props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getDefaultValue(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getObjectType(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(bacnetProperty.getObjectName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Right"});
                            createCell(bacnetProperty.getPropertyName(), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(String.valueOf(mapping.getRegisterType()), props, type);
                            changeCellProperties(props, 1, currentRowColor, null);
                            createCell(String.valueOf(mapping.getRegisterNumber()), props, type);
                            changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Right"});
                            createCell(currentValues[index++], props, type);
                        }
                    }
                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "</tr>";
                    }
                }
                break;
            case Lonworks:
                // Lonworks mappings are regrouped into maps keyed by column name. Every row is
                // emitted with no enabled or visibility filter, so each row takes one value.
                List<ILonworksMapping> lonworksMapping = ReportGenerator.getLonworksMappingReportItems(equNode);
                List<Map<String, String>> mappings = pmtHelper.regroupMappings(lonworksMapping);
                numRows = mappings.size();
                for (int k = 0; k < numRows; k++) {
                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "<tr>";
                    }
                    Map<String, String> mapping = mappings.get(k);
                    currentRowColor = changeColor(currentRowColor);
                    if (k == numRows - 1) {
                        props.setLastRow(true);
                    }
                    // Twelve cells to match the twelve Lonworks column widths. The supplied value
                    // is the tenth cell, and only Priority carries a right border.
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Left"});
                    createCell(mapping.get("NetworkVariableNumber"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("SnvtType"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("NetworkVariableName"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("Direction"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("RefreshTime"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("ElementName"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("DisplayName"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("ReferenceName"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("BacnetProperty"), props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(currentValues[index++], props, type);
                    changeCellProperties(props, 1, currentRowColor, null);
                    createCell(mapping.get("Acknowledge"), props, type);
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Right"});
                    createCell(mapping.get("Priority"), props, type);
                    if (type.equalsIgnoreCase("excel")) {
                        htmlMappings += "</tr>";
                    }
                }
                
        }
    }

    /*
     * Obtains the heading information and creates a mapping header.
     */
    private void getMappingHeader(String protocol, Color currentRowColor, String type) {
        // Header cells use one shared properties object, with the colour passed in by doGet.
        CellProperties props = new CellProperties();
        Font headerFont = new Font(Font.HELVETICA, 10, Font.BOLD);
        props.setType("header");
        props.setFont(headerFont);
        // Relative column widths. The array length sets the PDF column count: 9 for N2, 9 for
        // Modbus, 12 for Lonworks.
        float[] n2ColWidth = {2f, .7f, 1.2f, 1f, 1.7f, 1.7f, 1f, 1f, 1.8f};
        float[] modbusColWidth = {2f, .7f, 1.2f, 1f, 1.8f, 1.8f, 2.2f, 1f, 1.7f};
        float[] lonworksColWidth = {.5f, 2f, 2f, 1.7f, 1f, 1.1f, 1.1f, 1.8f, 1.8f, 1.8f, 0.8f, 0.9f};
        // For N2 and Modbus, the first two entries are group titles and are removed below, leaving
        // only column names. Lonworks uses the whole list as column names.
        List<String> header = pmtHelper.getHeaderInfo(protocol);
        if (type.equalsIgnoreCase("excel")) {
            htmlMappings += "<tr>";
        }
        // Lonworks has no group-title row, so in HTML this produces an empty row.
        switch (ProtocolMappingReportHelper.Protocols.valueOf(protocol)) {
            case N2:
                pdfMappings = new PdfPTable(n2ColWidth);
                // Spans 6 + 2 + 1 add up to the nine columns: the BACnet columns, the two protocol
                // columns, and the value column with an empty title.
                changeCellProperties(props, 6, currentRowColor, new String[]{"Left", "Top", "Right"});
                createCell(header.remove(0), props, type);
                changeCellProperties(props, 2, currentRowColor, new String[]{"Top"});
                createCell(header.remove(0), props, type);
                changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Top", "Right"});
                createCell("", props, type);
                break;
            case Modbus:
                pdfMappings = new PdfPTable(modbusColWidth);
                changeCellProperties(props, 6, currentRowColor, new String[]{"Left", "Top", "Right"});
                createCell(header.remove(0), props, type);
                changeCellProperties(props, 2, currentRowColor, new String[]{"Top"});
                createCell(header.remove(0), props, type);
                changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Top", "Right"});
                createCell("", props, type);
                break;
            case Lonworks:
                pdfMappings = new PdfPTable(lonworksColWidth);
        }
        if (type.equalsIgnoreCase("excel")) {
            htmlMappings += "</tr>";
        }
        boolean firstColumn = true;
        int numColumns = header.size();
        // The sixth column name is read after the removals. For N2 and Modbus it is the BACnet
        // property column, which gets a right border to close the group. The match is by text, and
        // the list needs at least six entries.
        String bacnetProp = header.get(5);
        if (type.equalsIgnoreCase("excel")) {
            htmlMappings += "<tr>";
        }
        // The first column gets a left border and middle columns get only top and bottom. The last
        // column is boxed on all four sides for N2 and Modbus, matching the value cells, but gets
        // only a right border for Lonworks.
        for (int j = 0; j < header.size(); j++) {
            String row = header.get(j);
            if (firstColumn) {
                changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Bottom", "Top"});
                createCell(row, props, type);
                firstColumn = false;
            } else if (j != numColumns - 1) {
                if (!protocol.equalsIgnoreCase("Lonworks") && row.equalsIgnoreCase(bacnetProp)) {
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Right", "Bottom", "Top"});
                    createCell(row, props, type);
                } else {
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Bottom", "Top"});
                    createCell(row, props, type);
                }
            } else {
                if ("Lonworks".equalsIgnoreCase(protocol)) {
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Bottom", "Top", "Right"});
                    createCell(row, props, type);
                } else {
                    changeCellProperties(props, 1, currentRowColor, new String[]{"Left", "Bottom", "Top", "Right"});
                    createCell(row, props, type);
                }
            }
        }
        if (type.equalsIgnoreCase("excel")) {
            htmlMappings += "</tr>";
        }
    }

    /*
     * Changes the background color of the cell alternately for each other row.
     * This makes reading table easier by separating each rows.
     */
    private Color changeColor(Color color) {
        Color evenRowColor = new Color(255, 255, 255);
        Color oddRowColor = new Color(204, 204, 204);
        // Colours are compared by value, so white becomes grey and any other colour becomes white.
        if (color.equals(evenRowColor)) {
            return oddRowColor;
        } else {
            return evenRowColor;
        }
    }
}
