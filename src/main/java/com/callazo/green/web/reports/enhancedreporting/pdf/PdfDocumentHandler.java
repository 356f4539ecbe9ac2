/*
 * Turns report XHTML into calls on a PdfDocument, one start call and one end call per recognised
 * tag. Tag names are upper-cased and looked up in a static map, so matching ignores case, and
 * unmapped names take the default branch. A stack parallel to the element nesting records, per
 * open element, whether text inside it reaches the document. While the document reports it is
 * skipping the footer table, starts and text are dropped and only table ends are examined, so the
 * skipped table's own end still reaches endTable.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.DefaultReportSaxHandler;
import com.lowagie.text.pdf.PdfPTable;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PdfDocumentHandler extends DefaultReportSaxHandler
{
    private static final CJTrace trace = new CJTrace(PdfDocumentHandler.class);

    private PdfDocument pdfDocument = null;
    /**
     * Shared by all instances; filled once by the static block and only read afterwards.
     */
    private static HashMap xhtmlTagIds = new HashMap();

    private static final int TABLE_TAG = 0;
    private static final int TR_TAG = 1;
    private static final int TD_TAG = 2;
    private static final int IMG_TAG = 3;
    private static final int BODY_TAG = 4;
    private static final int P_TAG = 5;
    private static final int B_TAG = 6;
    private static final int U_TAG = 7;
    private static final int DIV_TAG = 8;
    private static final int BR_TAG = 9;
    private static final int SPAN_TAG = 10;
    private static final int COLGROUP_TAG = 11;
    private static final int COL_TAG = 12;
    private static final int TH_TAG = 13;
    private static final int THEAD_TAG = 14;
    private static final int REPORTPAGE_TAG = 15;
    private static final int REPORTFONT_TAG = 16;
    private static final int STYLE_TAG = 17;

    /**
     * Holds one Boolean per element whose start was handled. startElement pushes and endElement
     * pops, so the top belongs to the innermost open element.
     */
    private Stack textChildAllowedStack = new Stack();

    /** Number of TABLE elements opened inside the skipped footer table and not yet closed. */
    private int skippedNestedTables = 0;

    /**
     * Keys are upper case to match the upper-casing of element names in startElement and
     * endElement.
     */
    static
    {
        xhtmlTagIds.put("TABLE", new Integer(TABLE_TAG));
        xhtmlTagIds.put("TR", new Integer(TR_TAG));
        xhtmlTagIds.put("TD", new Integer(TD_TAG));

        xhtmlTagIds.put("IMG", new Integer(IMG_TAG));
        xhtmlTagIds.put("BODY", new Integer(BODY_TAG));
        xhtmlTagIds.put("P", new Integer(P_TAG));
        xhtmlTagIds.put("B", new Integer(B_TAG));
        xhtmlTagIds.put("U", new Integer(U_TAG));
        xhtmlTagIds.put("DIV", new Integer(DIV_TAG));
        xhtmlTagIds.put("BR", new Integer(BR_TAG));
        xhtmlTagIds.put("SPAN", new Integer(SPAN_TAG));
        xhtmlTagIds.put("COLGROUP", new Integer(COLGROUP_TAG));
        xhtmlTagIds.put("COL", new Integer(COL_TAG));
        xhtmlTagIds.put("TH", new Integer(TH_TAG));
        xhtmlTagIds.put("THEAD", new Integer(THEAD_TAG));
        xhtmlTagIds.put("STYLE",new Integer(STYLE_TAG));

        xhtmlTagIds.put("REPORTPAGE", new Integer(REPORTPAGE_TAG));
        xhtmlTagIds.put("REPORTFONT", new Integer(REPORTFONT_TAG));
    }

    /**
     * The same output stream goes to the parent handler and to the PdfDocument built here.
     */
    public PdfDocumentHandler (OutputStream pdfOStream, Locale locale, boolean isLifeSciencesReport, String operatorName) throws CJException
    {
        super(pdfOStream);
        pdfDocument = new PdfDocument(pdfOStream, locale, isLifeSciencesReport, operatorName);
        trace.info("Created new PdfDocumentHandler");
    }

    /**
     * The text is built and logged before the skip check, so it is traced even when it is dropped.
     */
    public void characters(char[] chars, int offset, int length) throws SAXException
    {
        String charactersReceived = new String(chars, offset, length);
        trace.info("characters(): Called with: [" + charactersReceived + "]");
        if (pdfDocument.isSkipFooterTable())
            return;
        // Only TD, TH, P, SPAN, STYLE, and a DIV for which startParagraph returns true push TRUE.
        // Text whose innermost element is anything else, B and U included, is not passed on. The
        // Boolean is unboxed for the test.
        Boolean textChildAllowed = (Boolean) textChildAllowedStack.peek();
        if(textChildAllowed){

            pdfDocument.receiveText(charactersReceived);
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
        if (trace.detail)
            trace.info("startElement(): element=[" + localName.toUpperCase() + "] id=[" + atts.getValue("id") + "]");

        if (pdfDocument.isSkipFooterTable())
        {
            // Each nested start raises the count that endElement lowers. Nothing is pushed here,
            // matching endElement's early returns.
            if ("TABLE".equals(localName.toUpperCase()))
                skippedNestedTables++;
            return;
        }

        Integer tagId = (Integer) xhtmlTagIds.get(localName.toUpperCase());
        // -1 matches no case, so an unmapped tag falls to default and pushes FALSE.
        int intTagId=tagId==null?-1:tagId.intValue();
      
        ReportAttributes attributes = new ReportAttributes(atts);
        Boolean textChildAllowed=Boolean.FALSE;
      
        switch (intTagId)
        {
            case TABLE_TAG:
                pdfDocument.startTable(attributes);
                break;
            case TR_TAG:
                pdfDocument.startRow(0);
                break;
            case TD_TAG:
                textChildAllowed=Boolean.TRUE;
                pdfDocument.startCell(attributes);
                break;
            case IMG_TAG:
                pdfDocument.startImage(atts.getValue("alt"), attributes);
                break;
            case BODY_TAG:
                break;
            case P_TAG:
                textChildAllowed=Boolean.TRUE;
                pdfDocument.startParagraph(attributes);
                break;
            case B_TAG:
                pdfDocument.startBold();
                break;
            case U_TAG:
                pdfDocument.startUnderline();
                break;
            case DIV_TAG:
                // A DIV's text flag is whatever startParagraph returns, unlike P, which always
                // allows text.
                textChildAllowed=pdfDocument.startParagraph(attributes);
                break;
            case SPAN_TAG:
                textChildAllowed=Boolean.TRUE;
                pdfDocument.startPhrase();
                break;
            case COLGROUP_TAG:
                pdfDocument.startColumnGrouping(attributes);
                break;
            case COL_TAG:
                pdfDocument.startColumn(attributes);
                break;
            case TH_TAG:
                textChildAllowed=Boolean.TRUE;
                pdfDocument.startCell(attributes);
                break;
            case THEAD_TAG:
                // The top of parentStack must be the enclosing table. One header row makes that
                // table's first row a header row, which iText repeats when the table continues on
                // a new page.
                PdfPTable table = (PdfPTable)pdfDocument.parentStack.peek();
                table.setHeaderRows(1);
                break;
            case REPORTPAGE_TAG:
                pdfDocument.setPageSize(attributes);
                break;
             case STYLE_TAG:
                 textChildAllowed=Boolean.TRUE;
                 pdfDocument.startStyle(attributes);
                 break;
            default:
                break;
        }
        // Pushed for every element that gets this far, mapped or not, to pair with the pop in
        // endElement.
        textChildAllowedStack.push(textChildAllowed);
        trace.info("startElement(): Finished ");
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        trace.info("endElement(): Ending element "+localName.toUpperCase());
        Integer tagId = (Integer) xhtmlTagIds.get(localName.toUpperCase());
        int intTagId = tagId == null ? -1 : tagId.intValue();

        // The end of the skipped footer table itself still goes through while skipping, so
        // endTable can end the skipped footer table; ends of tables nested in it are dropped.
        if (pdfDocument.isSkipFooterTable() && (TABLE_TAG != intTagId))
            return;
        // Reached only for a TABLE end while skipping. A non-zero count means the end belongs to a
        // nested table, so the count is lowered and neither endTable nor the pop runs.
        if (pdfDocument.isSkipFooterTable() && skippedNestedTables > 0)
        {
            skippedNestedTables--;
            return;
        }

        switch (intTagId)
        {
            case TABLE_TAG:
                pdfDocument.endTable();
                break;
            case TR_TAG:
                pdfDocument.endRow(0);
                break;
            case TD_TAG:
                pdfDocument.endCell();
                break;
            case IMG_TAG:
                pdfDocument.endImage();
                break;
            case BODY_TAG:
                break;
            case P_TAG:
                pdfDocument.endParagraph();
                break;
            case DIV_TAG:
                pdfDocument.endParagraph();
                break;
            case B_TAG:
                pdfDocument.endBold();
                break;
            case U_TAG:
                pdfDocument.endUnderline();
                break;
            case SPAN_TAG:
                pdfDocument.endPhrase();
                break;
            case COLGROUP_TAG:
                pdfDocument.endColumnGrouping();
                break;
            case COL_TAG:
                pdfDocument.endColumn();
                break;
            case TH_TAG:
                pdfDocument.endCell();
                break;
            case STYLE_TAG:
                pdfDocument.endStyle();
                break;
            default:
                trace.info("endElement(): Unmapped tag received:"+localName.toUpperCase());
                break;
        }
        // Pops the flag pushed by the matching startElement, so text that follows sees the
        // enclosing element's flag again.
        textChildAllowedStack.pop();
        trace.info("endElement(): Finished ");
    }

    /**
     * Called by the parser after the last element; closing the PdfDocument here ends its output.
     */
    public void endDocument() throws SAXException
    {
        trace.info("endDocument(): Closed Document ");
        pdfDocument.close();
    }
}
