/*
 * For the life-sciences report, fixes the margins at the end of each page for the pages that
 * follow. From page 2 on, it also draws the stored header table at the top of the page, then adds
 * the inherited common footer. Both are drawn on the under-content canvas, so they sit beneath the
 * page's own text.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.util.Locale;

/**
 * Page event that repeats the header table on every page after the first and adds the common footer
 */
public class LifeSciencesPdfPTableBorder extends PdfPTableBorder
{
    private static final CJTrace trace=new CJTrace(LifeSciencesPdfPTableBorder.class);

    PdfPTable headerPDFTable;

    public LifeSciencesPdfPTableBorder(PdfWriter writer, Locale requestLocale, PdfPTable headerPDFTable,
                                       String customFontName, PdfTemplate myTemplate)
    {
        super(writer, requestLocale, customFontName, myTemplate);

        // PdfPTableBorder's constructor registers this object as the writer's page event.
        this.headerPDFTable= headerPDFTable;
    }

    public void onEndPage(PdfWriter writer, Document document)
    {
        // Lays the header out at its absolute total width, not a page-relative one, before
        // writeSelectedRows draws it.
        headerPDFTable.setLockedWidth(true);
        document.setMargins(30, 20, 130, 60);
        document.setMarginMirroring(false);

        if (trace.detail) trace.info("End Page");
        addFooter(writer, document);
    }

    private  void addFooter(PdfWriter writer, Document document) {
        PdfContentByte cb= writer.getDirectContentUnder();
        if (writer.getPageNumber() > 1) {
            // Rows 0 to -1 selects every row. The table's top edge sits 95 points above the
            // content top, which falls inside the 130-point top margin set in onEndPage.
            headerPDFTable.writeSelectedRows(0, -1, 30, document.top()+95, cb);
        }

        addCommonFooter(writer, document, cb);
    }
}
