/*
 * Renders one page of a PrintableEx on demand from a Printable callback. print recomputes the page
 * count from the printable bounds and rejects out-of-range indexes. For a valid page it reports
 * the page number and count to a PrintingInteraction, then draws a header rule with the
 * printable's name, a footer rule with page and timestamp text, and the body. Positions come from
 * the media bounds and margins held by PrintInfo, and text uses the LanguageInfo font.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.Date;

public class PrintingService {
    public int print(Graphics g, PrintingInteraction pi, PrintInfo printInfo, LanguageInfo languageInfo, int pageIndex) {
        PrintableEx printable = printInfo.getPrintable();
        // Clipping is switched on for every page printed through this path, while
        // printWithoutHeaderFooter leaves it as it is.
        printable.setClipping(true);

        Rectangle2D.Double pageBounds = printInfo.getPrintableBounds();

        // The count is recomputed on each call, since the print system calls this once per page.
        int numberOfPages = printable.calculateNumberOfPages(pageBounds);

        // With 3 pages, indexes 0 to 2 give PAGE_EXISTS and index 3 gives NO_SUCH_PAGE, which
        // tells the print system the document is finished.
        if ((pageIndex >= 0) && (pageIndex < numberOfPages)) {
            PageInfo pageInfo = new PageInfo();
            pageInfo.pageNumber = pageIndex + 1;
            pageInfo.numberOfPages = numberOfPages;
            pi.setPageInfo(pageInfo);

            printHeader(g, printInfo, printable.getName(), languageInfo);
            printFooter(g, printInfo, pageIndex, numberOfPages, languageInfo);

            // The body draws on a copy that is disposed afterwards, so any transform or clip the
            // printable sets does not carry over to g. The header and footer draw on g directly.
            Graphics2D g2d = (Graphics2D) g.create();

            printable.print(g2d, pageBounds, pageIndex);
            g2d.dispose();

            return Printable.PAGE_EXISTS;
        }
        else
            return Printable.NO_SUCH_PAGE;
    }

    public int printWithoutHeaderFooter(Graphics g, PrintableEx printable, PrintInfo printInfo, int pageIndex) {
        Rectangle2D.Double pageBounds = printInfo.getPrintableBounds();

        int numberOfPages = printable.calculateNumberOfPages(pageBounds);

        if ((pageIndex >= 0) && (pageIndex < numberOfPages)) {
            // Unlike print, this draws straight on g, with no copy, no page info and no clipping
            // change.
            printable.print(g, pageBounds, pageIndex);

            return Printable.PAGE_EXISTS;
        }
        else
            return Printable.NO_SUCH_PAGE;
    }

    public void printHeader(Graphics g, PrintInfo printInfo, String headerString, LanguageInfo languageInfo) {
        Graphics2D g2d = (Graphics2D) g;
        Rectangle2D.Double mediaBounds = printInfo.getMediaBounds();
        PrintInfo.Margins margins = printInfo.getMargins();
        int x, y;
        int width = 0;

        g2d.setFont(languageInfo.getFont());
        // The margin is multiplied by 72 to get media units. For example, a top margin of 0.5
        // gives 36, so with a media Y of 0 the rule sits at y 34 and the name's baseline at 29.
        double topMarginInMediaUnit = margins.getTop() * 72.0;
        Rectangle2D.Double pageBounds = printInfo.getPrintableBounds();
        y = (int) (mediaBounds.getY() + topMarginInMediaUnit - 2);
        g2d.drawLine((int) pageBounds.getX(), y, (int) pageBounds.getX() + (int) pageBounds.getWidth(), y);
        x = (int) pageBounds.getX() + width;
        g2d.drawString(headerString, x, y - 5);
    }

    public void printFooter(Graphics g, PrintInfo printInfo, int pageIndex, int pagesNumber, LanguageInfo languageInfo) {
        Graphics2D g2d = (Graphics2D) g;
        Rectangle2D.Double mediaBounds = printInfo.getMediaBounds();
        Rectangle2D.Double pageBounds = printInfo.getPrintableBounds();
        PrintInfo.Margins margins = printInfo.getMargins();

        g2d.setFont(languageInfo.getFont());
        Object[] messageArguments = {
                languageInfo.getText("page"),
                pageIndex + 1,
                languageInfo.getText("of"),
                pagesNumber,
                new Date(System.currentTimeMillis()),
                languageInfo.getText("at")
        };

        // Argument 4 is used twice, once as a date and once as a time, so both parts come from the
        // same instant. The page numbers are formatted by MessageFormat using the default locale.
        String footer = MessageFormat.format("{0} {1} {2} {3} - {4,date} {5} {4,time}.", messageArguments);
        int textHeight = g2d.getFontMetrics().getHeight();
        int textDescent = g2d.getFontMetrics().getDescent();
        double bottomMarginInMediaUnit = margins.getBottom() * 72.0;
        // Uses the media height rather than its Y. For example, a height of 792 with a bottom
        // margin of 0.5 gives 792 - 36 + 2 = 758.
        int y = (int) (mediaBounds.getHeight() - bottomMarginInMediaUnit) + 2;
        g2d.drawLine((int) pageBounds.getX(), y, (int) pageBounds.getX() + (int) pageBounds.getWidth(), y);

        // The baseline sits at the rule plus height minus descent plus 5, which places the top of
        // the text about 5 units below the rule.
        g2d.drawString(footer, (int) pageBounds.getX(), y + textHeight - textDescent + 5);
    }

    /**
     * Callback that receives the one-based page number and the page total before each existing
     * page is drawn.
     */
    public interface PrintingInteraction {
        public void setPageInfo(PageInfo pageInfo);
    }

    /**
     * Inner class, so each instance needs an enclosing PrintingService; print creates a fresh one
     * for every page.
     */
    public class PageInfo {
        public int pageNumber;
        public int numberOfPages;
    }
}
