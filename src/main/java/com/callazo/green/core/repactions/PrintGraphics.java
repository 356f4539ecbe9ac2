/*
 * Prints a block of text by wrapping it into lines that fit the printable width and spreading them
 * over as many pages as needed. The layout is computed once, on the first print call, from that
 * call's graphics font metrics and page format, and is reused for all later pages. setFont and
 * setMsg therefore take effect only before printing starts. doGraphicsPrinting sends the text to
 * the default print service, refusing two named document-writer services.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class PrintGraphics implements Printable {
    private Font  f = new Font("Helvetica", Font.PLAIN, 10);
    private Color c = Color.black;
    private String msg = "This is a test string created to test printing from Java AWT. ";
    private int numPages;

    private String[] parts;
    private int imgX, imgY;
    private int pageWidth, pageHeight;
    private int lineHeight;
    private int numLinesPerPage;

    private boolean initialized = false;

    public void setFont(String strFontName, int nFontStyle, int nFontSize) {
        f = new Font(strFontName, nFontStyle, nFontSize);
    }

    public void setMsg(String strReportText) {
        msg = strReportText;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The page is filled white before the page index is checked, including on the call that
        // returns NO_SUCH_PAGE.
        g.setColor(Color.white);
        g.fillRect(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
        g.setColor(c);
        g.setFont(f);

        if (!initialized)
            initializeForGraphicsPrinting(g, pageFormat);

        // If the message is null no layout is built, numPages stays zero and every page index gets
        // NO_SUCH_PAGE.
        if (pageIndex >= numPages)
            return Printable.NO_SUCH_PAGE;

        // With 49 lines per page, page 1 prints parts 49 to 97, and toIndex stops the last page at
        // the end of parts.
        int fromIndex = pageIndex * numLinesPerPage;
        int toIndex = Math.min(fromIndex + numLinesPerPage, parts.length);
        int yy = imgY;
        int xx = imgX;

        for(int i = 0; (i + fromIndex) < toIndex; i++) {
            if (parts[i+fromIndex]!=null) {
                // y is advanced before drawing because drawString places text on its baseline, so
                // the first line sits one line height below the top margin.
                yy += lineHeight;
                g.drawString(parts[i+fromIndex], xx, yy);
            }
        }
        return Printable.PAGE_EXISTS;
    }

    private void initializeForGraphicsPrinting(Graphics g, PageFormat pageFormat) {
        imgX = (int) pageFormat.getImageableX();
        imgY = (int) pageFormat.getImageableY();
        pageWidth = (int) pageFormat.getImageableWidth();
        pageHeight = (int) pageFormat.getImageableHeight();

        FontMetrics fm = g.getFontMetrics();
        if (msg == null) return;
        ArrayList parts1 = new ArrayList();
        // Either CR or LF separates lines, and runs of them produce no empty tokens, so blank
        // lines are dropped.
        StringTokenizer nlTok = new StringTokenizer(msg, "\r\n");
        while(nlTok.hasMoreTokens()) {
            String line = nlTok.nextToken();
            breakWideLine(fm, line.toCharArray(), 0, parts1);
        }

        parts = (String[]) parts1.toArray(new String[parts1.size()]);
        lineHeight = fm.getHeight();
        // One line is held back as a margin. For example, a 700-pixel height with 14-pixel lines
        // gives 49 lines per page. A line height greater than half the page height still gives
        // one line per page.
        numLinesPerPage = Math.max(1, pageHeight / lineHeight - 1);
        // For example, 100 lines at 49 per page gives 3 pages.
        numPages = (int) Math.ceil(((double) parts.length / (double) numLinesPerPage));
        initialized = true;
    }

    /**
     * Adds the text from start onward as one or more lines narrower than pageWidth, recursing on
     * the remainder after each cut; a cut keeps its trailing space on the earlier line.
     */
    private void breakWideLine(FontMetrics fm, char[] chars, int start, List outputLines) {
        int len = chars.length - start;
        if (fm.charsWidth(chars, start, len) < pageWidth) {
            outputLines.add(new String(chars, start, len));
            return;
        }
        // shorten the line to the last space that fits the page width
        while (len > 10) {
            int pos = start+len-1;
            if (chars[pos] == ' ' && fm.charsWidth(chars, start, len) < pageWidth) {
                break;
            }
            len--;
        }
        outputLines.add(new String(chars, start, len));
        if (start+len < chars.length)
            breakWideLine(fm, chars, start+len, outputLines);
    }

    public void doGraphicsPrinting() throws Exception {
        PrinterJob pj = PrinterJob.getPrinterJob();

        // Checked before the printable is set, so no job is started for these two services.
        String printServiceName = pj.getPrintService().getName();
        if(printServiceName != null
                && (printServiceName.equals("Microsoft XPS Document Writer") || printServiceName.equals("Microsoft Office Document Image Writer"))) {
            throw new CJException("Cannot print to \"" + printServiceName + "\". Please select a different default printer.");
        }

        pj.setPrintable(this);
        pj.print();
    }
}
