/*
 * Renders one alarm action XML item as a one-column, full-width table through the renderer instead
 * of returning cell text. format first reads the action type and writes a heading row. It then
 * hands off to at most one type-specific helper that appends indented detail rows. After that it
 * adds rows for recipients, report text or web-service parameters, categories and sources, and the
 * triggering criteria, and finally closes the table. Every helper writes into the table format has
 * already opened, so each must open and close its own rows, cells and paragraphs in nested order;
 * field values come from the column's per-field XPath expressions and labels from language
 * resources.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.repactions.RARequestProcessorBase;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Formats the Action field
 * This class uses its own cell attributes for indenting text.
 */
public class AlarmActionFormatter extends AbstractTypeFormatter
{
    /**
     * Cell style shared by the indented detail rows of every action this formatter renders; it is
     * built once in the constructor, so helpers can pass it to openCell without creating a style
     * per row.
     */
    ReportAttributes indentedCellAttributes;


    /**
     * Passes the report context to the superclass, then configures the shared style: a borderless
     * cell with a 10px left indent, which offsets detail rows beneath the action's heading row.
     */
    public AlarmActionFormatter(ReportContext rptContext)
    {
        super(rptContext);
        indentedCellAttributes = new BorderlessCellAttributes();
        indentedCellAttributes.setIndentLeft( "10px" );
        }

    /**
     * Writes the whole action through the renderer. The table is opened first and closed last, and
     * each row in between opens and closes its own cell and paragraph, so any new row must keep
     * that nesting. Rows appear in a fixed order: type heading, type-specific details, recipients,
     * report text, categories and sources, then criteria.
     */
    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException
    {
        // Get the data we need from the XML Node, specify fields using the corresponding column Xpath values
        // Get all lists of email addresses or usernames
        XPath addressPath = XPath.newInstance("popup-to-list/list-item/string[@name='user-group'] | string[@name='mail-to']");
        // The union path gathers user-group strings under popup list items together with mail-to
        // strings directly under the item; the nodes are selected here but only turned into the
        // recipient row after the type-specific rows are written.
        List addressNodes = addressPath.selectNodes(listItemNode);

        Element reportTextField;

        //Create the single cell table to hold all the action settings
        ReportAttributes tableAttrs = new ReportAttributes("alarmActionsFormatter");
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
        // A single column with the "*" width metric fills the 100%-wide fixed-layout table; every
        // later row is a one-cell row in this column.
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});

        // Process the Action type
        renderer.openRow();
        renderer.openCell();

        //get the type of action
        Element typeField = (Element) currColumn.getColumnFieldXpath("type").selectSingleNode(listItemNode);
        // When the type element is missing or blank, the one-character string "'" is kept; it is
        // printed as the heading and is also the value compared against the action names below.
        String typeValue = "'";
        // The blank test uses trimmed text but the stored value is untrimmed, so any surrounding
        // whitespace reaches both the heading and the case-insensitive name comparisons.
        if (typeField != null && typeField.getTextTrim().length() > 0) typeValue = typeField.getText();


        // First display the Action type
        renderer.openParagraph(currColumn.getCellFontAttributes());
        // A type matching the web service action name is shown as a localized label; any other
        // type prints its raw text as the heading.
        if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(3)))
            renderer.addText(langResource.lookup("Web_Service_Request"));
        else
        {
	        renderer.addText(typeValue);
	    }
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();


        // Display remaining fields depending on the action type
        if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(0))) //Write to File
            formatWriteToFileAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(5))) //External Program
            formatExternalProgramAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(6))) //WRITE VALUE
            formatWriteAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(9))) //Write to Database
            formatWriteToDatabaseAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(1))) //Print
            formatPrintAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(4))) // SNMP
            formatSnmpTrapAction(listItemNode, renderer, currColumn);
        else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(3))) // Web Service
            formatWebServiceAction(listItemNode, renderer, currColumn);

        // NOW display the email addresses or usernames that will be emailed this report
        if (addressNodes != null && !addressNodes.isEmpty())
        {
            // Builds one line such as "To: groupA, groupB" from each selected node's value, with a
            // comma only between entries; the buffer's 80-character capacity is just a starting
            // size. The whole recipient row is skipped when no address nodes matched.
            StringBuffer addressResult = new StringBuffer(80);
            addressResult.append(langResource.lookup("To") + ": ");
            Iterator it = addressNodes.iterator();  // Iterate after the static parts have been set.
            while (it.hasNext())
            {
                Element address = (Element) it.next();
                addressResult.append(address.getValue());
                if (it.hasNext()) addressResult.append(", ");
            }
            renderer.openRow();
            // Set up cell attributes for an indented row
            renderer.openCell(indentedCellAttributes);
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(addressResult.toString());
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }

        // Get the Report Text field, the content of this field depends on the Action Type
        reportTextField = (Element) currColumn.getColumnFieldXpath("report-text").selectSingleNode(listItemNode);
        // Both branches below replace this with a labelled prefix, so the report-text row is
        // written whether or not the element exists.
        String reportTextValue = "";

        // For web service actions the report text holds JSON request parameters rather than a
        // value to write; every other type takes the else branch.
        if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(3)))
        {
            //Display request parameters(json)
            reportTextValue = langResource.lookup("Web_Service_Request_Parameters") + ": ";
            if (reportTextField != null && reportTextField.getTextTrim().length() > 0)
            {// Parse the JSON parameters from the report text element
                try
                {
                    Map<String, String> paramsMap = new LinkedHashMap<>();

                    ObjectMapper mapper = new ObjectMapper();
                    // Passing paramsMap.getClass() makes Jackson build a LinkedHashMap, so
                    // parameters keep the key order of the JSON text; for example
                    // {"id":"7","mode":"on"} becomes "id=7, mode=on" after the label.
                    paramsMap = (Map) mapper.readValue(reportTextField.getTextTrim(), paramsMap.getClass());
                    // An empty JSON object yields an empty map, leaving only the label in the row.
                    if (paramsMap != null && !paramsMap.isEmpty())
                    {
                        //Logical to extract and display parameter name and value
                        Set<String> paramNameSet = paramsMap.keySet(); //Storing parameter name in set
                        StringBuilder parameterStr = new StringBuilder();
                        for (Iterator<String> iterator = paramNameSet.iterator(); iterator.hasNext(); )
                        {
                            String paramName = iterator.next();
                            //Extract Parameter Value and Name and Combining it in parameterStr
                            parameterStr.append(paramName).append("=").append(paramsMap.get(paramName));
                            // The separator goes between pairs only, so the last pair has no
                            // trailing comma.
                            if (iterator.hasNext())
                                parameterStr.append(", ");
                        }
                        // The parameter text is appended only after the loop finishes, so an
                        // exception thrown mid-loop leaves just the label.
                        reportTextValue += parameterStr.toString();
                    }
                }
                catch (Exception e)
                {
                    // A parse failure is caught here and does not abort the report: it is logged
                    // only when general tracing is on, and the row still shows the label with no
                    // parameters.
                    if (trace.general)
                        trace.error("Couldn't parse json:!" + " Exception: " + e);
                }
            }
        }
        else
        {
            //All other types, report text will be the value to write
            reportTextValue = langResource.lookup("Value_to_write") + ": ";
            // For other types the trimmed report text follows the label; a missing or blank
            // element leaves the label alone.
            if (reportTextField != null && reportTextField.getTextTrim().length() > 0)
                reportTextValue += reportTextField.getTextTrim();
        }
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(reportTextValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();


        // Sources, categories and criteria are written after all type-specific rows and before
        // closeTable, so they stay inside the same table.
        formatSourcesAndCategories(listItemNode, renderer, currColumn);
        formatActionCriteria(listItemNode, renderer, currColumn);
        renderer.closeTable();
        // The output has already gone through the renderer, so the manager's noValue constant is
        // returned in place of cell text.
        return TypeFormatterManager.noValue;
    }

    /**
     * Adds up to two indented rows. A row is written only when its element exists; an element that
     * exists but is blank shows the localized ALL text, so an empty category-list yields the
     * In_Categories label followed by the ALL lookup.
     */
    private void formatSourcesAndCategories(Element listItemNode, Renderer renderer, ReportColumn currColumn)
            throws CJException, JDOMException
    {
        // Display category-list
        Element categoryField = (Element) currColumn.getColumnFieldXpath("category-list").selectSingleNode(listItemNode);
        if (categoryField != null)
        {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            String categoryValue = langResource.lookup("In_Categories") + ": ";
            if (categoryField.getTextTrim().length() > 0)
                categoryValue += categoryField.getTextTrim();
            else if (categoryField.getTextTrim().length() == 0)
                categoryValue += langResource.lookup("ALL");

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(categoryValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }

        // Display source
        Element sourcesField = (Element) currColumn.getColumnFieldXpath("source-list").selectSingleNode(listItemNode);
        // The source list follows the same rules as categories: no row when the element is
        // missing, and the ALL text when it is blank.
        if (sourcesField != null)
        {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            String sourcesValue = langResource.lookup("For_Alarm_Sources") + ": ";
            if (sourcesField.getTextTrim().length() > 0)
                sourcesValue += sourcesField.getTextTrim();
            else if (sourcesField.getTextTrim().length() == 0)
                sourcesValue += langResource.lookup("ALL");

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(sourcesValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }

    /**
     * Writes one indented row with the file-name label, followed by the trimmed file name when
     * present.
     */
    private void formatWriteToFileAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element fileNameField = (Element) currColumn.getColumnFieldXpath("file-name").selectSingleNode(listItemNode);
        String fileNameValue = langResource.lookup("File_Name") + ": ";
        if (fileNameField != null && fileNameField.getTextTrim().length() > 0)
            fileNameValue += fileNameField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(fileNameValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * Writes two rows: the command line and the synchronize setting. The synchronize row opens a
     * plain cell instead of the shared indented style, and each row shows just its label when its
     * element is missing or blank.
     */
    private void formatExternalProgramAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element cmdLineField = (Element) currColumn.getColumnFieldXpath("command-line").selectSingleNode(listItemNode);
        String cmdLineValue = langResource.lookup("Command") + ": ";
        if (cmdLineField != null && cmdLineField.getTextTrim().length() > 0)
            cmdLineValue += cmdLineField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(cmdLineValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        renderer.openRow();
        renderer.openCell();

        // Display the synchronize setting
        Element syncField = (Element) currColumn.getColumnFieldXpath("synchronize").selectSingleNode(listItemNode);
        String syncValue = langResource.lookup("Synchronize") + ": ";
        if (syncField != null && syncField.getTextTrim().length() > 0)
            syncValue += syncField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(syncValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * Writes the URI and request method rows, plus a content-type row when the method resolves to
     * POST. Labels here come from the staticTextLangResource and databaseLangResource fields
     * rather than langResource.
     */
    private void formatWebServiceAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {

        //Display Api-uri(uri Name)
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element apiField = (Element) currColumn.getColumnFieldXpath("api-uri").selectSingleNode(listItemNode);
        String fieldValue = staticTextLangResource.lookup("Api_Uri") + ": ";
        if (apiField != null && apiField.getTextTrim().length() > 0)
            fieldValue += apiField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(fieldValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        //Display Request method(webmethod)
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element actionField = (Element) currColumn.getColumnFieldXpath("webmethod").selectSingleNode(listItemNode);
        String actionValue = "";
        if (actionField != null && actionField.getTextTrim().length() > 0)
        {
            // The stored method is a numeric code: "1" maps to the GET text and "2" to the POST
            // text. Any other value, or a missing element, leaves the method text empty, but the
            // row is still written.
            if (actionField.getTextTrim().compareToIgnoreCase("1") == 0)
                actionValue = databaseLangResource.lookup("GET");
            else if (actionField.getTextTrim().compareToIgnoreCase("2") == 0)
                actionValue = databaseLangResource.lookup("POST");
        }

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(staticTextLangResource.lookup("Web_Service_Action") + ": " + actionValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        //Display Content type(contenttype)
        if (actionValue.equals(databaseLangResource.lookup("POST"))) //Display content only when type is POST
        {
            // This row depends on comparing the already-localized method text with a fresh POST
            // lookup, so it appears when the method code resolved to the POST text.
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            Element contentTypeField = (Element) currColumn.getColumnFieldXpath("contenttype").selectSingleNode(listItemNode);
            String contentTypeValue = "";
            if (contentTypeField != null && contentTypeField.getTextTrim().length() > 0)
            {
                // Content codes: "1" selects the JSON text and "2" the URL-encoded text; anything
                // else leaves the value after the label empty.
                if (contentTypeField.getTextTrim().compareToIgnoreCase("1") == 0)
                    contentTypeValue = databaseLangResource.lookup("JSON");
                else if (contentTypeField.getTextTrim().compareToIgnoreCase("2") == 0)
                    contentTypeValue = databaseLangResource.lookup("URLENCODED");
            }

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(staticTextLangResource.lookup("Content") + ": " + contentTypeValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();

        }

    }

    /**
     * Writes the expression row in the indented style and then the write-value row, which, like
     * the synchronize row, uses a plain cell.
     */
    private void formatWriteAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element exprField = (Element) currColumn.getColumnFieldXpath("expression").selectSingleNode(listItemNode);
        String exprValue = langResource.lookup("Expression") + ": ";
        if (exprField != null && exprField.getTextTrim().length() > 0)
            exprValue += exprField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(exprValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        renderer.openRow();
        renderer.openCell();

        Element writeValField = (Element) currColumn.getColumnFieldXpath("write-value").selectSingleNode(listItemNode);
        String writeValue = langResource.lookup("Write_Value") + ": ";
        if (writeValField != null && writeValField.getTextTrim().length() > 0)
            writeValue += writeValField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(writeValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * The custom-db text is both displayed and kept in customBoolean. The connect string and
     * insert SQL rows follow only when that text is exactly "true"; the comparison is
     * case-sensitive, so "TRUE" hides them.
     */
    private void formatWriteToDatabaseAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element customDbField = (Element) currColumn.getColumnFieldXpath("custom-db").selectSingleNode(listItemNode);
        String customDbValue = langResource.lookup("Custom_DB") + ": ";
        // This default keeps the extra database rows hidden when custom-db is missing or blank.
        String customBoolean = "false";
        if (customDbField != null && customDbField.getTextTrim().length() > 0)
        {
            customBoolean = customDbField.getTextTrim();
            customDbValue += customBoolean;
        }

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(customDbValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        if (customBoolean.equals("true"))
        {
            // Only display if it is a custom database.
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            Element connectStrField = (Element) currColumn.getColumnFieldXpath("connect-string").selectSingleNode(listItemNode);
            String connectStrValue = langResource.lookup("Database_Connect_String") + ": ";
            if (connectStrField != null && connectStrField.getTextTrim().length() > 0)
                connectStrValue += connectStrField.getTextTrim();

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(connectStrValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();

            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            Element insertSQLField = (Element) currColumn.getColumnFieldXpath("insert-sql").selectSingleNode(listItemNode);
            String insertSQLValue = langResource.lookup("Insert_SQL") + ": ";
            if (insertSQLField != null && insertSQLField.getTextTrim().length() > 0)
                insertSQLValue += insertSQLField.getTextTrim();

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(insertSQLValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }

    /**
     * Writes one indented row with the printer-name label and the trimmed name when present.
     */
    private void formatPrintAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element printerNameField = (Element) currColumn.getColumnFieldXpath("printer-name").selectSingleNode(listItemNode);
        String printerNameValue = langResource.lookup("Printer_Name") + ": ";
        if (printerNameField != null && printerNameField.getTextTrim().length() > 0)
            printerNameValue += printerNameField.getTextTrim();

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(printerNameValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }


    /**
     * Builds one row from a localized message that takes the trap number and a comma-separated
     * list of network addresses as arguments. Either part stays "?" when its source is absent. The
     * address list is read straight from snmp-service-list children rather than through a column
     * XPath.
     */
    private void formatSnmpTrapAction(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException
    {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        Element trapNumberField = (Element) currColumn.getColumnFieldXpath("trap-number").selectSingleNode(listItemNode);

        Element snmpServiceListElement = listItemNode.getChild("snmp-service-list");

        String trapNumber = "?";
        String trapAddress = "?";

        if (trapNumberField != null && trapNumberField.getTextTrim().length() > 0)
            trapNumber = trapNumberField.getTextTrim();

        if (snmpServiceListElement != null)
        {
            List snmpAddressElements = snmpServiceListElement.getChildren("list-item");
            // Once at least one list item exists the "?" is dropped, so items without a
            // network-address add nothing; two items carrying hostA and hostB give "hostA, hostB".
            if (snmpAddressElements.size() > 0) trapAddress = "";
            // The relative path is compiled once, outside the loop, and applied to each list item
            // in turn.
            XPath addressXPath = XPath.newInstance("string[@name='network-address']");
            for (Iterator iterator = snmpAddressElements.iterator(); iterator.hasNext(); )
            {
                Element snmpServiceElement = (Element) iterator.next();
                Element networkAddressElement = (Element) addressXPath.selectSingleNode(snmpServiceElement);
                if (networkAddressElement != null)
                {
                    trapAddress += networkAddressElement.getText();
                    if (iterator.hasNext())
                        trapAddress += ", ";
                }
            }
        }

        String trapNumberValue = langResource.lookup("Trap_Number_", new Object[]{trapNumber, trapAddress});
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(trapNumberValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * Writes the "Perform action" title row, then up to three indented condition rows prefixed "-
     * ": the alarm transition, the delay rule and the schedule rule. The delay and schedule rows
     * also depend on CoreProduct capability checks, so the same XML can render fewer rows when
     * those features are off.
     */
    private void formatActionCriteria(Element listItemNode, Renderer renderer, ReportColumn currColumn)
            throws CJException, JDOMException
    {
        Element alarmTypeField = (Element) currColumn.getColumnFieldXpath("alarm-type").selectSingleNode(listItemNode);
        String rowTitle = staticTextLangResource.lookup("Perform_action") + " ";
        // Fallback for alarm-type values other than "1" to "4". The transition row is written only
        // when the element exists with non-blank text, so a missing element produces no transition
        // row at all.
        String alarmTypeValue = databaseLangResource.lookup("Always");
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);

        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(rowTitle);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        if (alarmTypeField != null && alarmTypeField.getTextTrim().length() > 0)
        {
            // Codes 1 to 4 pick In_Alarm, Return_to_Normal, Ack_In_Alarm and Ack_Return_To_Normal,
            // each preceded by the Only_for_transition text. For example, "2" renders "- " plus
            // that prefix, a space and the Return_to_Normal text.
            if (alarmTypeField.getTextTrim().compareToIgnoreCase("1") == 0)
                alarmTypeValue = staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("In_Alarm");
            else if (alarmTypeField.getTextTrim().compareToIgnoreCase("2") == 0)
                alarmTypeValue = staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("Return_to_Normal");
            else if (alarmTypeField.getTextTrim().compareToIgnoreCase("3") == 0)
                alarmTypeValue = staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("Ack_In_Alarm");
            else if (alarmTypeField.getTextTrim().compareToIgnoreCase("4") == 0)
                alarmTypeValue = staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("Ack_Return_To_Normal");

            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText("- " + alarmTypeValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }

        // if server doesnt' do delayed actions, delay-time and delay-type are skipped
        if (CoreProduct.doesDelayedActions())
        {
            Element delayTimeField = (Element) currColumn.getColumnFieldXpath("delay-time").selectSingleNode(listItemNode);
            Element delayTypeField = (Element) currColumn.getColumnFieldXpath("delay-type").selectSingleNode(listItemNode);
            // The template's literal "{0}" and "{1}" are filled by String.replace, not by message
            // formatting, so the placeholders must appear exactly that way in the resource text.
            String delayTimeValue = staticTextLangResource.lookup("Wait_for_X_then_run_if_XX");
            String delayTypeValue = "";

            if ((delayTimeField != null && delayTimeField.getTextTrim().length() > 0)
                    && (delayTypeField != null && delayTypeField.getTextTrim().length() > 0))
            {
                // Both delay fields must be present and non-blank, and a delay time of "0" writes
                // no row.
                if (delayTimeField.getTextTrim().compareToIgnoreCase("0") != 0)
                {
                    // delay-type "0" gives the Return_to_Normal text and "1" the Acknowledged
                    // text; other values leave the condition empty while still writing the row.
                    if (delayTypeField.getTextTrim().compareToIgnoreCase("0") == 0)
                        delayTypeValue = databaseLangResource.lookup("Return_to_Normal");
                    else if (delayTypeField.getTextTrim().compareToIgnoreCase("1") == 0)
                        delayTypeValue = databaseLangResource.lookup("Acknowledged");

                    // The delay is parsed as whole minutes. Non-numeric text throws
                    // NumberFormatException, which is not caught here and propagates out of
                    // format.
                    int mins = Integer.valueOf(delayTimeField.getTextTrim());
                    NumberFormat minutesFormat = NumberFormat.getInstance();
                    // Only the minutes part is padded to two digits, using the default-locale
                    // NumberFormat. For 125 minutes, 125/60 is 2 and 125%60 is 5, shown as "2:05";
                    // hours are not padded, so 600 gives "10:00".
                    minutesFormat.setMinimumIntegerDigits(2);

                    delayTimeValue = delayTimeValue.replace("{0}", (mins / 60 + ":" + minutesFormat.format(mins % 60)));
                    delayTimeValue = delayTimeValue.replace("{1}", delayTypeValue);

                    renderer.openRow();
                    renderer.openCell(indentedCellAttributes);

                    renderer.openParagraph(currColumn.getCellFontAttributes());
                    renderer.addText("- " + delayTimeValue);
                    renderer.closeParagraph();
                    renderer.closeCell();
                    renderer.closeRow();
                }
            }
        }

        // if server doesnt'do scheduled actions, schedule-group and schedule-state are skipped
        if (CoreProduct.doesScheduledActions())
        {
            Element scheduleGroupField = (Element) currColumn.getColumnFieldXpath("schedule-group").selectSingleNode(listItemNode);
            Element scheduleStateField = (Element) currColumn.getColumnFieldXpath("schedule-state").selectSingleNode(listItemNode);
            String scheduleGroupValue = staticTextLangResource.lookup("Run_if_schedule_group_X_is_XX");
            String scheduleStateValue = "";

            if ((scheduleGroupField != null && scheduleGroupField.getTextTrim().length() > 0)
                    && (scheduleStateField != null && scheduleStateField.getTextTrim().length() > 0))
            {
                // Both schedule fields must be present and non-blank. The state is parsed as an
                // integer: 0 maps to Unoccupied, and any other number, such as 1 or 5, maps to
                // Occupied. Non-numeric text throws NumberFormatException out of format.
                int state = Integer.valueOf(scheduleStateField.getTextTrim());

                if (state == 0)
                    scheduleStateValue = databaseLangResource.lookup("Unoccupied");
                else
                    scheduleStateValue = databaseLangResource.lookup("Occupied");

                // The group text is inserted as written into the same literal "{0}" and "{1}"
                // placeholders used by the delay template.
                scheduleGroupValue = scheduleGroupValue.replace("{0}", scheduleGroupField.getTextTrim());
                scheduleGroupValue = scheduleGroupValue.replace("{1}", scheduleStateValue);

                renderer.openRow();
                renderer.openCell(indentedCellAttributes);

                renderer.openParagraph(currColumn.getCellFontAttributes());
                renderer.addText("- " + scheduleGroupValue);
                renderer.closeParagraph();
                renderer.closeCell();
                renderer.closeRow();
            }
        }
    }

    /**
     * Per-class tracer used by the JSON catch block in format, where its general flag decides
     * whether the parse failure is logged.
     */
    private static final CJTrace trace = new CJTrace( AlarmActionFormatter.class );

}
