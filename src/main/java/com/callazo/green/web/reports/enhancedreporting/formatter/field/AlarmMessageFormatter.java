/*
 * Lays out one message rule as a one-column table styled by the "alarmMessagesFormatter" attribute
 * set. A header row shows the localized type label. Indented rows follow for a non-empty prefix
 * and, for the "Message Details" type only, for the end-of-alarm and end-of-return texts, each
 * written as the localized label plus the value through MultiLineFormatter.formatString. Category
 * and source rows come next, then two empty rows. The "type" field is required and must match one
 * of two literal values, or CJException is thrown.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AlarmMessageFormatter extends AbstractTypeFormatter{
    /**
     * Borderless cell with a 10px left indent, set in the constructor and shared by every row
     * below the header so they sit indented under it.
     */
    ReportAttributes indentedCellAttributes = new BorderlessCellAttributes();
    /**
     * Static, so each construction assigns a new MultiLineFormatter, and every instance uses the
     * one created most recently.
     */
    private static MultiLineFormatter multiLineFormatter;

    public AlarmMessageFormatter(ReportContext rptContext) {
        super(rptContext);
        indentedCellAttributes.setIndentLeft("10px");
        multiLineFormatter = new MultiLineFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{
        // Create a 1 column-wide table
        renderer.openTable(new ReportAttributes("alarmMessagesFormatter"), new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});

        // Header row: the localized type label followed by a colon.
        renderer.openRow();
        renderer.openCell();
        // The type decides which rows follow, so its absence raises CJException rather than
        // producing a partial layout.
        Element typeField = (Element)currColumn.getColumnFieldXpath("type").selectSingleNode(listItemNode);
        if(typeField == null)
            throw new CJException("Required field: type not supplied");
        String typeValue = typeField.getTextTrim();
        boolean isDetail;
        String typeString;
        // Exact, case-sensitive comparison on the trimmed text; "Message Details" sets isDetail,
        // which enables the end-of-alarm and end-of-return rows.
        if(typeValue.equals("Message Details")){
            isDetail = true;
            typeString = langResource.lookup("Message_Details");
        }
        else if(typeValue.equals("Message Prefix")){
            isDetail = false;
            typeString = langResource.lookup("Message_Prefix");
        }
        else throw new CJException("Illegal value for type field:" + typeValue);

        // For example, a type of "Message Prefix" prints the lookup of "Message_Prefix" followed
        // by ":".
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(typeString + ":");
        renderer.closeParagraph();

        renderer.closeCell();
        renderer.closeRow();

        // The prefix row appears for both types.
        Element prefixField = (Element)currColumn.getColumnFieldXpath("prefix").selectSingleNode(listItemNode);

        // The label is built first but used only when the trimmed prefix is non-empty. For
        // example, "  ABC " becomes the label, ": " and "ABC", while a blank prefix writes no row
        // at all.
        String prefixValue = langResource.lookup("Added_to_beginning") + ": ";
        if(prefixField != null && prefixField.getText().trim().length() > 0){
            prefixValue += prefixField.getText().trim();
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), prefixValue);
            renderer.closeCell();
            renderer.closeRow();
        }

        // The end-of-alarm and end-of-return rows are written only for the "Message Details" type;
        // a "Message Prefix" item skips them.
        if(isDetail){
            Element endOfAlarmField = (Element)currColumn.getColumnFieldXpath("end-of-alarm").selectSingleNode(listItemNode);

            // Same rule as the prefix: an absent or blank value produces no row.
            String endofAlarmValue = langResource.lookup("Add_to_end_of_alarm") + ": ";
            if(endOfAlarmField != null && endOfAlarmField.getText().trim().length() > 0){
                renderer.openRow();
                renderer.openCell(indentedCellAttributes);
                endofAlarmValue += endOfAlarmField.getText().trim();
                multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), endofAlarmValue);
                renderer.closeCell();
                renderer.closeRow();
            }

            Element endOfReturnField = (Element)currColumn.getColumnFieldXpath("end-of-return").selectSingleNode(listItemNode);
           
            String endofReturnValue = langResource.lookup("Add_to_end_of_return") + ": ";
            if(endOfReturnField != null && endOfReturnField.getText().trim().length() > 0){
                renderer.openRow();
                renderer.openCell(indentedCellAttributes);
                endofReturnValue += endOfReturnField.getText().trim();
                multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), endofReturnValue);
                renderer.closeCell();
                renderer.closeRow();
            }
        }

        // Categories and sources are written for both types, after the type-specific rows.
        formatSourcesAndCategories(listItemNode, renderer, currColumn);

        // two empty rows at the end
        renderer.openRow().closeRow();
        renderer.openRow().closeRow();
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * Writes the category row first, then the source row. Unlike the prefix rows, an element that
     * is present but blank still gets a row, filled with the localized "ALL". Only a missing
     * element suppresses the row.
     */
    private void formatSourcesAndCategories(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException {
        Element categoryField = (Element)currColumn.getColumnFieldXpath("category-list").selectSingleNode(listItemNode);
        if(categoryField != null){
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            String categoryValue = langResource.lookup("In_Categories") + ": ";
            // For example, empty category text yields the lookup of "In_Categories", then ": ",
            // then the lookup of "ALL".
            if(categoryField.getText().trim().length() > 0)
                categoryValue += categoryField.getText().trim();
            else if(categoryField.getText().trim().length() == 0)
                categoryValue += langResource.lookup("ALL");
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(categoryValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
        // Sources follow the same present-but-blank rule, using the "For_Alarm_Sources" label.
        Element sourcesField = (Element)currColumn.getColumnFieldXpath("source-list").selectSingleNode(listItemNode);
        if(sourcesField != null){
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);

            String sourcesValue = langResource.lookup("For_Alarm_Sources") + ": ";

            if(sourcesField.getText().trim().length() > 0)
                sourcesValue += sourcesField.getText().trim();
            else if(sourcesField.getText().trim().length() == 0)
                sourcesValue += langResource.lookup("ALL");
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(sourcesValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }
}
