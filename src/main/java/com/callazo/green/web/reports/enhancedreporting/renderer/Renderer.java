package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.layout.XmlReportLayout;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class holds the functions used in a Velocity template
 * via the $r class. This class also abstracts the actual markup
 * from the Velocity template. Functions in the template should
 * be bound to tags described on the template itself. This is a wrapper
 * for the SAX handlers and is also used as an abstraction layer for building
 * Velocity templates.
 */

public class Renderer {
    //set up trace for debugging
    private static final CJTrace trace = new CJTrace(Renderer.class);
    /**
     * Every output call fans out to each handler in list order, so all handlers receive the same
     * event stream.
     */
    List handlers = new ArrayList();
    private ReportContext reportContext;

    //Tags used in generation of the output document
    public static final String HTML = "html";
    public static final String TABLE = "table";
    public static final String BODY = "body";
    public static final String COLGROUP = "colgroup";
    public static final String COL = "col";
    public static final String TR = "tr";
    public static final String TD = "td";
    public static final String DIV = "div";
    public static final String SPAN = "span";
    public static final String BR = "br";
    public static final String THEAD = "thead";
    public static final String TH = "th";
    public static final String STYLE = "style";
    public static final String IMG = "img";
    public static final String SCRIPT = "script";

    public static final String REPORTPAGE = "reportPage";
    public static final String REPORTFONT = "reportFont";

    /**
     * Standard constructor for this class
     *
     * @param context - the context the report is rendered in
     */
    public Renderer(ReportContext context) {
        this.reportContext = context;
    }

    /**
     * Add a handler
     *
     * @param saxHandler - the handler to add
     */
    public void setHandler(ContentHandler saxHandler) {
        handlers.add(saxHandler);
    }


    /**
     * set a list of handlers
     *
     * @param handlerList - the handlers to use
     */
    public void setHandlerList(List handlerList) {
        // Replaces the list by reference rather than copying it; later setHandler calls add to the
        // caller's list.
        handlers = handlerList;
    }

    /**
     * get handler list
     *
     * @return the handlers in use
     */
    public List getHandlerList() {
        return handlers;
    }


    /**
     * This method is called from the merged report velocity template
     * to indicate to that a new document should start being generated
     *
     * @param layoutInfo - the meta-data information about this page and its contents
     * @throws com.callazo.green.common.CJException
     *
     */
    public void start(ReportLayoutDefinition layoutInfo) throws CJException {


        // The default font style is inlined into a defaultFont CSS class, for example
        // ".defaultFont { word-wrap:break-word;font-size:10pt }" when the style property is
        // "font-size:10pt".
        String styleContent = ".defaultFont { word-wrap:break-word;"
                + layoutInfo.getDefaultFontAttrs().getAttributesAsProperties().getProperty("style") + " }";

        for (int i = 0; i < handlers.size(); i++) {
            //fetch the correct handler
            ContentHandler handler = (ContentHandler) handlers.get(i);

            //output the html, style and body tags
            try {
                // Each handler gets document, html, style and body events in this order; close()
                // ends body and html in reverse, so the two calls must be paired.
                handler.startDocument();
                handler.startElement("", HTML, HTML, new AttributesImpl());
                handler.startElement("", STYLE, STYLE, new AttributesImpl());
                handler.characters(styleContent.toCharArray(), 0, styleContent.length());
                handler.endElement("", STYLE, STYLE);
                handler.startElement("", BODY, BODY, new AttributesImpl());
            } catch (SAXException e) {
                // The first SAXException stops the loop; handlers later in the list have not
                // received the events, and earlier ones have.
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }

        }
    }


    /**
     * This method is called at the end of the merge process in the Velocity template.
     * This indicates that the document is complete.
     *
     * @throws com.callazo.green.common.CJException
     *
     */
    public void close() throws CJException {
        for (int i = 0; i < handlers.size(); i++) {
            //get the correct handler
            ContentHandler handler = (ContentHandler) handlers.get(i);
            //close the HTML and BODY tags close the document

            try {
                // Ends body before html to mirror the nesting opened in start().
                handler.endElement("", BODY, BODY);
                handler.endElement("", HTML, HTML);
                handler.endDocument();
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }

        }
    }


    /**
     * This method embeds a page layout tag in the document.
     * This application specific tag is used by the viewer to do some page layout
     * not supported by HTML.
     *
     * @param layoutInfo - the meta-data associated with the page that we'll embed
     * @throws com.callazo.green.common.CJException
     *
     */
    public void setPageLayout(ReportLayoutDefinition layoutInfo) throws CJException {
        //now get the name and attribute information out:
        ReportAttributes layoutAttrs = new ReportAttributes();
        layoutAttrs.stuffAttribute("format", layoutInfo.getPageFormat());
        layoutAttrs.stuffAttribute("height", layoutInfo.getPageheight());
        layoutAttrs.stuffAttribute("width", layoutInfo.getPageWidth());
        layoutAttrs.stuffAttribute("orientation", layoutInfo.getPageOrientation());
        layoutAttrs.stuffAttribute("topMargin", layoutInfo.getTopMargin());
        layoutAttrs.stuffAttribute("bottomMargin", layoutInfo.getBottomMargin());
        layoutAttrs.stuffAttribute("leftMargin", layoutInfo.getLeftMargin());
        layoutAttrs.stuffAttribute("rightMargin", layoutInfo.getRightMargin());
        layoutAttrs.stuffAttribute("units", layoutInfo.getUnits());

        // Emitted with the cjv prefix, so the qualified name becomes "cjv:reportPage"; the viewer
        // reads these attributes for page layout.
        startElement("cjv", REPORTPAGE, layoutAttrs);
        endElement("cjv", REPORTPAGE);
    }


    /**
     * This method embeds a font tag in the document, giving the
     * document some default information about the font it will use.
     *
     * @param layoutInfo - the meta-data info about the page itself that it needs
     *                   to know when laying out the page
     * @throws com.callazo.green.common.CJException
     *
     */
    public void setPageFont(XmlReportLayout layoutInfo) throws CJException {
        ReportAttributes fontAttrs = new ReportAttributes();
        fontAttrs.stuffAttribute("font-family", layoutInfo.getFontFamily());
        fontAttrs.stuffAttribute("font-size", layoutInfo.getFontSize());
        fontAttrs.stuffAttribute("font-style", layoutInfo.getFontStyle());
        fontAttrs.stuffAttribute("color", layoutInfo.getFontColor());
        fontAttrs.stuffAttribute("isDefault", layoutInfo.getFontIsDefault());
        fontAttrs.stuffAttribute("embedded", layoutInfo.getFontIsEmbedded());
        //This data is sufficient to create the embedded reportFont tag below.
        startElement("cjv", REPORTFONT, fontAttrs);
        endElement("cjv", REPORTFONT);
    }

    /**
     * Escapes the text for XML and adds it to all the handlers.
     *
     * @param textToAdd - the text to add
     * @return this renderer
     */
    public Renderer addText(String textToAdd) throws CJException {
        // Text is escaped once here and then sent as characters to every handler.
        String escapedTextToAdd = CJIO.xml(textToAdd);
        //add to all handlers
        for (int i = 0; i < handlers.size(); i++) {
            //fetch the correct handler
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                handler.characters(escapedTextToAdd.toCharArray(), 0, escapedTextToAdd.length());
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }

        }
        return this;
    }


    /**
     * The following is a set of helper tags to be used by the wrapper methods, below.
     *
     * @param namespace  - helps in forming an unique ID for the XML that is output to the handler
     * @param element    a high level description of the tag that is applied - "html, and, div, table"
     * @param attributes a set of key value pairs that should be attached to the tag
     * @throws com.callazo.green.common.CJException
     *
     */
    private void startElement(String namespace, String element, ReportAttributes attributes) throws CJException {
        //splays out startElement to all the handlers.
        for (int i = 0; i < handlers.size(); i++) {
            //get a specific handler
            ContentHandler handler = (ContentHandler) handlers.get(i);

            //make the tag and stuff the attributes into it
            //then call the startElement method
            try {
                // The qualified name is namespace + ":" + element, or just the element name
                // when the namespace is empty, for example "td".
                handler.startElement(namespace, element, namespace.length() == 0 ? element : namespace + ":" + element, attributes.getAttributes());
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }

        }
    }

    /**
     * Convenience overload used by the HTML wrappers; it passes an empty namespace.
     */
    private void startElement(String element, ReportAttributes attributes) throws CJException {
        //call the above
        startElement("", element, attributes);
    }


    private void endElement(String element) throws CJException {
        //call the below
        endElement("", element);
    }


    /**
     * The opposite of startElement()
     *
     * @param namespace - helps in constructing an unique id for the element
     * @param element   - the name of the tag to end
     * @throws com.callazo.green.common.CJException
     *
     */
    private void endElement(String namespace, String element) throws CJException {
        //splay out to all the handlers
        for (int i = 0; i < handlers.size(); i++) {
            //get a specific handler
            ContentHandler handler = (ContentHandler) handlers.get(i);

            //get rid of the element
            try {
                handler.endElement(namespace, element, namespace.length() == 0 ? element : namespace + ":" + element);

            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }

        }
    }
    //begin frequently used wrapper functions for the above helpers

    /**
     * This method opens the table periphery and also adds the column definition information
     * for the table. The caller is expected to supply a proper array of column widths
     * to use.
     *
     * @param attributes   - this contains the coordinate position and dims of the table
     * @param columnWidths - the widths of the table's columns
     * @return this renderer
     * @throws com.callazo.green.common.CJException
     *
     */
    public Renderer openTable(ReportAttributes attributes, ColumnWidthMetric[] columnWidths) throws CJException {
        ReportAttributes widthAttr;

        startElement(TABLE, attributes);

        // With an empty array no colgroup is written and column widths are left to the table
        // content.
        if (columnWidths.length > 0) {
            //setup the <COLGROUP> tag
            startElement(COLGROUP, new ReportAttributes());

            //create a new <COL> element with the width of each column
            for (int i = 0; i < columnWidths.length; i++) {
                // A fresh attribute set for each column keeps one column's width from carrying
                // over to the next.
                widthAttr = new ReportAttributes();
                widthAttr.setWidthStyle(columnWidths[i].getSimpleWidthSpecifier());
                startElement(COL, widthAttr);
                endElement(COL);
            }
            //wrap up the definition
            endElement(COLGROUP);
        }
        return this;
    }

    public Renderer closeTable() throws CJException {
        endElement(TABLE);
        return this;
    }


    public Renderer openRow(ReportAttributes attributes) throws CJException {
        startElement(TR, attributes);
        return this;
    }

    public void openHeader() throws CJException {
        startElement(THEAD, new ReportAttributes());
    }

    public void closeHeader() throws CJException {
        endElement(THEAD);
    }

    public Renderer openHeaderCell(ReportAttributes attributes) throws CJException {
        startElement(TH, attributes);
        return this;
    }

    public void openHeaderCell() throws CJException {
        startElement(TH, new ReportAttributes());
    }

    public void closeHeaderCell() throws CJException {
        endElement(TH);
    }

    public Renderer openRow() throws CJException {
        startElement(TR, new ReportAttributes());
        return this;
    }

    public Renderer closeRow() throws CJException {
        endElement(TR);
        return this;
    }


    public Renderer openCell(ReportAttributes attributes) throws CJException {
        startElement(TD, attributes);
        return this;
    }

    public Renderer openCell() throws CJException {
        startElement(TD, new ReportAttributes());
        return this;
    }

    public Renderer closeCell() throws CJException {
        endElement(TD);
        return this;
    }

    /**
     * need to have subordinate span method
     *
     * @param attributes - the attributes of the block
     * @throws com.callazo.green.common.CJException
     *
     */
    public void openBlock(ReportAttributes attributes) throws CJException {
        // With attributes this opens a div, but the no-argument overload opens a span; closeBlock
        // ends a span, so it matches only the no-argument open.
        startElement(DIV, attributes);
    }

    public void openBlock() throws CJException {
        startElement(SPAN, new ReportAttributes());
    }

    public void closeBlock() throws CJException {
        endElement(SPAN);

    }

    //paragraph methods
    public void openParagraph(ReportAttributes attributes) throws CJException {
        startElement(DIV, attributes);
    }

    /**
     * Ends a div, so it also closes a block opened with openBlock(attributes).
     */
    public void closeParagraph() throws CJException {
        endElement(DIV);
    }

    public Renderer addParagraph(ReportAttributes attributes, String
            paraText) throws CJException {
        openParagraph(attributes);
        addText(paraText);
        closeParagraph();
        return this;
    }

    public Renderer addParagraph(String paraText) throws CJException {
        openParagraph(new ReportAttributes());
        addText(paraText);
        closeParagraph();
        return this;
    }

    //images
    public Renderer addImage(String imageName, ReportAttributes attributes) throws CJException {
        //Setup the tag


        reportContext.addResource(imageName);
        // The image name is registered as a report resource and is used as both src and alt.
        attributes.setSrc(imageName);
        attributes.setAlt(imageName);
        // The caller's attribute object is modified in place by setSrc and setAlt.
        startElement(IMG, attributes);
        endElement(IMG);
        return this;
    }

    //add a script to the page
    public Renderer addScript(String scriptBody) throws CJException {
        //start the script tag by setting up attributes
        startElement(SCRIPT, new ReportAttributes());
        //add the script body
        addText(scriptBody);
        //endScript
        endElement(SCRIPT);
        return this;
    }
}
