/*
 * Wraps an XML report-definition document. The path constructor parses the file with SAXBuilder
 * and uses XPath to cache the page, header, font and formatter elements under the cjr:report root.
 * Page and font getters read attributes from those cached elements, the header accessors read and
 * replace element text, and setPageFormat and setReportHeader change the in-memory document, which
 * saveToFile writes back to the same file. Units, formatter class name and test-data file are
 * plain fields that never touch the document, and the column, datasource and format-type methods
 * return empty arrays or null. Only the path constructor fills the cached elements, so page, font
 * and header accessors need an instance built from a file.
 */
package com.callazo.green.web.reports.enhancedreporting.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class XmlReportLayout {
    /**
     * Defaults to "in" and changes only through setUnits; nothing reads it from the XML.
     */
    private String units = "in";
    /**
     * Starts empty and is never filled from the formatter element cached by the constructor.
     */
    private String customClass = "";

    /**
     * Parsed definition, and also the tree that saveToFile serializes.
     */
    Document reportDefDoc = null;
    Element reportPageElement = null;
    Element reportFontElement = null;
    Element reportFormatterClassElement = null;
    Element reportHeaderElement = null;



    /**
     * Kept so that saveToFile overwrites the same path the definition was read from.
     */
    File xmlDefinitionFile;

     /**
      * Returned by both getTestdataFile and getMetadataFile.
      */
     String testDataFile;

    public XmlReportLayout(String definitionFile) {
        SAXBuilder sb = new SAXBuilder();
        xmlDefinitionFile = new File(definitionFile);
        try {
            reportDefDoc = sb.build(xmlDefinitionFile);
            // selectSingleNode yields the first match or null, so an absent element leaves its
            // field null; if parsing or any lookup throws, the exception is dropped and every
            // element not yet assigned also stays null.
            reportPageElement = (Element)XPath.newInstance("/cjr:report/cjr:reportPage").selectSingleNode(reportDefDoc);
            reportHeaderElement = (Element)XPath.newInstance("/cjr:report/cjr:reportHeader").selectSingleNode(reportDefDoc);
            reportFontElement = (Element)XPath.newInstance("/cjr:report/cjr:reportFont").selectSingleNode(reportDefDoc);
            // The formatter element is cached here, but nothing in this class reads it afterwards.
            reportFormatterClassElement = (Element)XPath.newInstance("/cjr:report/cjr:formatter").selectSingleNode(reportDefDoc);
            } catch (JDOMException e) {
        } catch (IOException e) {
        }

    }
    /**
     * The passed Document is not stored, so every element field stays null for an instance built
     * this way.
     */
    public XmlReportLayout(Document layoutFormatDefinitionDom) {
    }




    public XmlReportLayout() {

    }
    public String getPageheight() {
        return reportPageElement.getAttributeValue("height");
    }

    public String getPageWidth() {
        return reportPageElement.getAttributeValue("width");
    }

    public String getPageFormat() {
        return reportPageElement.getAttributeValue("format");
    }

    /**
     * setAttribute replaces any existing value, and the change reaches the file only after
     * saveToFile.
     */
    public void setPageFormat(String formatString) {
        reportPageElement.setAttribute("format", formatString);
    }

    public String getPageOrientation() {
        return reportPageElement.getAttributeValue("orientation");
    }

    public String getLeftMargin() {
        return reportPageElement.getAttributeValue("leftMargin"); 
    }

    public String getRightMargin() {
        return reportPageElement.getAttributeValue("rightMargin"); 
    }
    public String getTopMargin() {
        return reportPageElement.getAttributeValue("topMargin"); 
    }
    public String getBottomMargin() {
        return reportPageElement.getAttributeValue("bottomMargin"); 
    }

    public String getFontFamily() {
       return  reportFontElement.getAttributeValue("font-family");
    }

    public String getFontSize() {
       return  reportFontElement.getAttributeValue("font-size");
    }

    public String getFontStyle() {
       return  reportFontElement.getAttributeValue("font-style");
    }

    public String getFontColor() {
       return  reportFontElement.getAttributeValue("color");
    }

    public String getFontIsDefault() {
       return  reportFontElement.getAttributeValue("isDefault");
    }

    public String getFontIsEmbedded() {
       return  reportFontElement.getAttributeValue("embedded");
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }


    public String getFormatterClass() {
        return customClass;

    }

    /**
     * JDOM setText replaces all content of the header element, including any child elements, with
     * this single text.
     */
    public void setReportHeader(String headerStr) {
        reportHeaderElement.setText(headerStr);

    }

    public String getReportHeader() {
        return reportHeaderElement.getText();

    }


    public void setFormatterClass(String customClass) {
        // A null argument is ignored and the previous value is kept, while an empty string is
        // accepted.
        if( customClass != null)
        this.customClass = customClass;
    }

    public void saveToFile() throws CJException {
        // The compact format normalizes whitespace in text and indents nested elements by three
        // spaces.
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
        FileOutputStream fos;
        try {
            // Opening the stream truncates the existing definition file before the document is
            // written into it.
            fos = new FileOutputStream(xmlDefinitionFile);
            outputter.output(reportDefDoc,fos);

        } catch (IOException e) {
        }

    }

    public String getTestdataFile() {
        return testDataFile;
    }

    /**
     * Reads the same field as getTestdataFile, so both always return the same value.
     */
    public String getMetadataFile() {
        return testDataFile;
    }

    public String getDatasource() {
        return null;
    }

    public void setTestdataFile(String testDataFile) {
        this.testDataFile = testDataFile;
    }


    /**
     * These column accessors all report zero columns, so callers that loop over the arrays do
     * nothing.
     */
    public int getColumnCount() {
        return 0;
    }

    public String[] getColumnWidths() {
        return new String[0];
    }

    public String[] getColumnHeaders() {
        return new String[0];
    }

    public String[] getColumnFieldNames() {
        return new String[0];
    }

    public XPath[] getFieldItemXpaths() {
        return new XPath[0];
    }

    public String[] getColumnFormatters( ) {
        return new String[0];
    }

    public String[] getColumnFonts() {
        return new String[0];
    }

    public String[] getColumnFontColors() {
        return new String[0];
    }

    public String[] getColumnFontWeights() {
        return new String[0];
    }

    public DatasourceLayout getRootLevelDatasource() {

        return null;
    }

    public FormatType getFormatType() {

        return null;
    }

    public void setFormatType(FormatType formatType) {
        
    }
}
