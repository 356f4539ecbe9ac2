/*
 * Draws a box border around each piece of a PdfPTable as iText lays it out, and stamps a footer on
 * every page, acting as both table event and page event on one writer. The constructor registers
 * the instance with the writer, so page start, end and close callbacks arrive alongside
 * tableLayout calls. tableLayout stores the segment's outer edges in this Rectangle itself, and
 * onEndPage reuses those edges to close a fragment's bottom line, so it relies on tableLayout
 * having run on that page. Flags reset by onStartPage and setInFragment decide which sides each
 * segment gets. The footer leaves a template slot for the total page count, which onCloseDocument
 * fills at the end.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.utility.SystemDateTimeHelper;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPTableEvent;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A <CODE>PdfPTableEvent</CODE> class for drawing table borders.
 *
 */
public class PdfPTableBorder
        extends Rectangle
        implements PdfPTableEvent, PdfPageEvent {
    private static final CJTrace trace = new CJTrace(PdfPTableBorder.class);

    /**
     * True while a table is emitted in pieces; then bottom edges are deferred to onEndPage and the
     * top edge may be held back.
     */
    private boolean inFragment = false;
    /**
     * Set by onStartPage and cleared when a fragment starts, so it tells whether a page break has
     * happened since the current fragment began.
     */
    private boolean seenNewPage = false;
    /**
     * True until the first tableLayout on a page; later segments on the same page get no top edge,
     * so stacked segments draw no line between them.
     */
    private boolean firstSegmentOnPage = true;
    private String operatorName;
    /**
     * Shared placeholder that every page's footer places after its page text; it is filled with
     * the total page count at document close.
     */
    PdfTemplate template;
    PdfWriter writer;
    /**
     * Helvetica base font used both to measure footer strings and to draw them at size 8.
     */
    BaseFont baseFont;
    PropertyResource langResource = null;
    /**
     * The zero-size Rectangle gains real edges only in tableLayout; calling setPageEvent here
     * means building the object is enough to get footers.
     */
    public PdfPTableBorder(PdfWriter writer, Locale locale, String operatorName, PdfTemplate template) {
        super(0f, 0f, 0f, 0f);
        langResource = new PropertyResource(locale, "main");
        this.writer = writer;
        this.operatorName = operatorName;
        this.template = template;
        writer.setPageEvent(this);
        Font font = FontFactory.getFont(FontFactory.HELVETICA, 8f, Font.BOLD, Color.BLACK);
        baseFont = font.getBaseFont();
    }

    /**
     * Entering a fragment clears seenNewPage, so only page starts after this call can bring back
     * the top border when the first header is skipped; leaving a fragment keeps the flag as it is.
     */
    public void setInFragment(boolean in) {
        inFragment = in;
        if (inFragment) seenNewPage = false;
    }

    /**
     * Each call covers one drawn piece of the table: width[0] holds the column boundaries of its
     * first row and height holds the row boundaries, so the outer box runs from the first to the
     * last entry of each.
     */
    public void tableLayout(PdfPTable table, float[][] width, float[] height, int headerRows, int rowStart, PdfContentByte[] canvases) {
        if (width.length > 0) {
            int numCols = width[0].length - 1;
            int numRows = height.length - 1;

            if (trace.detail) trace.info("tableLayout" +
                    " - left:" + width[0][0] +
                    " right:" + width[0][numCols] +
                    " top:" + height[0] +
                    " bottom:" + height[numRows]);

            // Resetting to a full box on each call undoes sides turned off for the previous
            // segment or by onEndPage.
            setBorder(Rectangle.BOX);

            if (inFragment) {
                // If no new page has been seen yet and the first header is skipped,
                // leave out the top for now.
                if (!seenNewPage && table.isSkipFirstHeader())
                    disableBorderSide(Rectangle.TOP);
                disableBorderSide(Rectangle.BOTTOM);  // We'll draw this one at the end of page.
            }
            if (!firstSegmentOnPage) {
                // Disable the top border for anything after the first segment landing on a new page.
                disableBorderSide(Rectangle.TOP);
            }
            // Edges are pushed outward by each side's border width, so the stroke sits outside the
            // cells; for example, a left boundary of 36 with width 1 gives 35.
            setLeft(width[0][0] - getBorderWidthLeft());
            setRight(width[0][numCols] + getBorderWidthRight());
            setTop(height[0] + getBorderWidthTop());
            setBottom(height[numRows] - getBorderWidthBottom());
            if (trace.detail) trace.info("Writing border for:" + rectangleToString(this));
            // The Rectangle itself carries the edges, the enabled sides and the widths, so this
            // one call draws only the chosen sides.
            canvases[PdfPTable.LINECANVAS].rectangle(this);
        }
        // This runs even for an empty layout, so any later segment on the same page loses its top
        // edge.
        firstSegmentOnPage = false;
    }

    public void onStartPage(PdfWriter writer, Document document) {
        seenNewPage = true;
        firstSegmentOnPage = true;
        if (trace.detail) trace.info("Start Page");
    }

    public void onEndPage(PdfWriter writer, Document document) {
        if (trace.detail) trace.info("End Page");
        // A fragment that crosses the page end had its bottom withheld; drawing this Rectangle
        // with only BOTTOM enabled closes it at the last coordinates tableLayout stored.
        if (inFragment) {
            setBorder(Rectangle.NO_BORDER);
            enableBorderSide(Rectangle.BOTTOM);
            writer.getDirectContent().rectangle(this);
            if (trace.detail) trace.info("Writing Fragment rectangle:" + rectangleToString(this));
        }
        // The footer goes on the under-content layer, beneath whatever is drawn on the page's
        // direct content.
        PdfContentByte cb = writer.getDirectContentUnder();
        addCommonFooter(writer, document, cb);
    }

    void addCommonFooter(PdfWriter writer, Document document, PdfContentByte cb) {
        // The baseline sits 20 units below the bottom margin line, inside the margin area.
        float footerBaseline = document.bottom() - 20;

        String userName = operatorName;
        String runDate = getReportRunDateAndTime();
        // The text is looked up in the locale's resources with the current page number as
        // argument; the total is appended later through the template.
        String pageXofY = langResource.lookup("page_x_of_y", String.valueOf(writer.getPageNumber()));

        // Widths include a trailing space, so the template lands one space after the page text and
        // the centred date shifts left by half a space.
        float pageXofYlen = baseFont.getWidthPoint(pageXofY + " ", 8);
        float runDateLength = baseFont.getWidthPoint(runDate + " ", 8);
        // Example: left 36 and right 576 give a centre of 306; a date width of 60 then puts the
        // date at x 276.
        float center = (document.right() + document.left()) / 2.0f;

        writeTextAt(cb, footerBaseline, userName, document.left() + 5);
        writeTextAt(cb, footerBaseline, runDate, center - (runDateLength/2.0f));
        writeTextAt(cb, footerBaseline, pageXofY, document.right() - 50);
        // With right 576 and a page-text width of 40, the text starts at 526 and the template at
        // 566.
        cb.addTemplate(template, document.right() - 50 + pageXofYlen, footerBaseline);
    }

    /**
     * Each string gets its own text block, with font and size set inside it before showText.
     */
    private void writeTextAt(PdfContentByte cb, float footerBaseline, String text, float x) {
        cb.beginText();
        cb.setFontAndSize(baseFont, 8);
        cb.setTextMatrix(x, footerBaseline);
        cb.showText(text);
        cb.endText();
    }

    /**
     * Formats the current moment with the system's footer date format, so each page shows the time
     * its footer was drawn.
     */
    private String getReportRunDateAndTime() {
        final DateFormat systemDateNumericFormat = SystemDateTimeHelper.getSystemDateNumericFormatForFooter();
        return systemDateNumericFormat.format(new Date());
    }

    /**
     * These events need no action; the empty bodies satisfy PdfPageEvent.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
    }

    public void onCloseDocument(PdfWriter writer, Document document) {
        // write total pages in template
        template.beginText();
        template.setFontAndSize(baseFont, 8);
        template.showText(String.valueOf(writer.getPageNumber() - 1));
        template.endText();
        // Dropping the reference ends this object's use of the template once it has been filled.
        template = null;
    }

    public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
    }

    public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {
    }

    public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
    }

    /**
     * Builds a one-line description of a rectangle's edges, enabled sides and border widths for
     * the trace output.
     */
    public String rectangleToString(Rectangle rectangle) {
        StringBuffer result = new StringBuffer( 100 );
        result.append( "border:" );
        result.append( rectangle.border() );
        result.append( "; " );
        result.append( "left:" );
        result.append( rectangle.left() );
        result.append( "; " );
        result.append( "right:" );
        result.append( rectangle.right() );
        result.append( "; " );
        result.append( "top:" );
        result.append( rectangle.top() );
        result.append( "; " );
        result.append( "bottom:" );
        result.append( rectangle.bottom() );
        result.append( "; " );
        result.append( "border-width:" );
        result.append( rectangle.borderWidth() );
        result.append( "; " );
        result.append( "border-width-left:" );
        result.append( rectangle.getBorderWidthLeft() );
        result.append( "; " );
        result.append( "border-width-right:" );
        result.append( rectangle.getBorderWidthRight() );
        result.append( "; " );
        result.append( "border-width-top:" );
        result.append( rectangle.getBorderWidthTop() );
        result.append( "; " );
        result.append( "border-width-bottom:" );
        result.append( rectangle.getBorderWidthBottom() );
        result.append( "; " );
        return result.toString();
    }
}
