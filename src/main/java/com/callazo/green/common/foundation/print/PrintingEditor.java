/*
 * Prints a PrintableEx through the Java Print Service. The constructor sets the scale on the
 * printable and wraps it in a PrintInfo. print() builds a job on the PrintInfo's current service
 * and submits a Doc whose data is an inner Printable. The print system then calls that Printable
 * once per page, and it forwards to PrintingService.print with this editor's shared PrintInfo,
 * LanguageInfo and interaction. initialize must be called before print, because
 * PrintingService.print calls setPageInfo on the interaction for every existing page.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.print.CancelablePrintJob;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class PrintingEditor {
    private PrintInfo printInfo;
    private PrintingService printingService;
    private LanguageInfo languageInfo;
    /**
     * Set by print and read by cancelPrintJob; it is null until the first print, so cancelling
     * before then does nothing.
     */
    private DocPrintJob docPrintJob;
    private PrintingService.PrintingInteraction printingInteraction;

    public PrintingEditor(PrintingService printingService, PrintableEx printable, double printScale, LanguageInfo languageInfo) throws PrinterNotFoundException {
        this.printingService = printingService;
        this.languageInfo = languageInfo;

        printable.setPrintScale(printScale);
        printInfo = new PrintInfo(printable, languageInfo);

    }

    public void initialize(PrintingService.PrintingInteraction printingInteraction)
            throws PrinterNotFoundException {
        this.printingInteraction = printingInteraction;
    }

    /**
     * Prints the page(s) through the current print service using the print attribute set.
     */
    public void print() {
        try {
            // A new job is created on every call and replaces the one that cancelPrintJob would
            // cancel.
            docPrintJob = printInfo.getCurrentService().createPrintJob();
            // Page requests arrive at PrintableObject.print, which passes them to printingService
            // together with this editor's state.
            PrintableObject printableObject = new PrintableObject(printingService);
            Doc doc = new PrintableDoc(printableObject);
            PrintRequestAttributeSet attributeSet = printInfo.getPrintAttributeSet();
            // Request attributes come only from PrintInfo, because PrintableDoc supplies none of
            // its own.
            docPrintJob.print(doc, attributeSet);
        }
        catch (Exception ex) {
            // Every failure is caught here, and print returns normally either way, so callers get
            // no signal of failure. A failure whose cause is PrinterAbortException is dropped
            // quietly, and any other is printed.
            if (!(ex.getCause() instanceof PrinterAbortException))
                ex.printStackTrace();
        }
    }

    /**
     * Cancel the host print job.
     */
    public void cancelPrintJob() {
        // Only jobs that implement CancelablePrintJob can be cancelled, and a PrintException from
        // cancel is discarded.
        if (docPrintJob instanceof CancelablePrintJob) {
            try {
                ((CancelablePrintJob) docPrintJob).cancel();
            }
            catch (PrintException e) {
                // Ignore.
            }
        }
    }

    public PrintInfo getPrintInfo() {
        return this.printInfo;
    }

    public PrintingService getPrintingService() {
        return this.printingService;
    }


    /**
     * Doc wrapper that hands a Printable to the print service. The SERVICE_FORMATTED.PRINTABLE
     * flavour tells the service to take getPrintData and render it, so no byte stream or reader is
     * offered.
     */
    public class PrintableDoc implements Doc {
        Printable printable;

        public PrintableDoc(Printable printable) {
            this.printable = printable;
        }

        public InputStream getStreamForBytes()
                throws IOException {
            return null;
        }

        public Reader getReaderForText()
                throws IOException {
            return null;
        }

        public Object getPrintData()
                throws IOException {
            return printable;
        }

        public DocFlavor getDocFlavor() {
            return DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        }

        /**
         * No document-level attributes are supplied.
         */
        public DocAttributeSet getAttributes() {
            return null;
        }
    }

    public class PrintableObject implements Printable {
        PrintingService printingService;
        int pageNumber = 1;
        int numberOfPages;

        public PrintableObject(PrintingService printingService) {
            this.printingService = printingService;
        }

        /**
         * Called by the print system with a zero-based pageIndex; for example, index 0 records
         * pageNumber 1. The result from PrintingService decides whether the page exists, and
         * NO_SUCH_PAGE ends the job.
         */
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
                throws PrinterException {
            pageNumber = pageIndex + 1;
            return printingService.print(graphics, printingInteraction, printInfo, languageInfo, pageIndex);
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
