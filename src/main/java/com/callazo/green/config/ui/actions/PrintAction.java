/*
 * Prints the active configuration tree view as a paginated document through the Java Print
 * Service. actionPerformed finds the active view's JTree and passes it, with the view's tree type,
 * to printTakenFromTree. That method lets the user pick a printer and works out a page size in
 * pixels from the chosen printable area, orientation and resolution. It then swaps in a printing
 * renderer with double buffering off and submits a TreePrinter as a Printable document. On page 0,
 * TreePrinter slices the tree into vertical bands that do not cut rows in half. For each page it
 * draws a header, a "Page n of m" footer and the tree translated and clipped to that band, and
 * afterwards the renderer and double-buffering state are restored in a finally block.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.tree.ConfigTreeNodeRenderer;
import com.callazo.green.config.ui.tree.ConfigView;
import com.callazo.green.core.main.Core;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.tree.TreeCellRenderer;

public class PrintAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
     private static final CJTrace trace = new CJTrace(PrintAction.class);
    /**
     * Gives the dialogs their owner window and position, gives access to the controller (status
     * bar, active view) and is passed to the printing renderer.
     */
    private ConfigMainFrame configMainFrame;

    public PrintAction(ConfigMainFrame configMainFrame)
    {
        super("Print");
        this.configMainFrame = configMainFrame;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The cast expects a ConfigView; with no active view or no tree, nothing is printed and
        // the status bar is not touched.
        ConfigView view = (ConfigView)configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        if(view != null){
            JTree tree = view.getTree();
            if (tree != null) {
                printTakenFromTree(tree, view.getTreeType());
            }
        }
    }

    /**
     * After the wait cursor starts, the method ends at the shared reset of status text and cursor
     * at the bottom, except on a dialog failure, which resets them itself before returning.
     * Cancelling the dialog leaves service null, so printing is skipped but the status is still
     * reset.
     */
    public void printTakenFromTree(JTree tree, int treeType){

        SiteBuilderController siteBuilderController = configMainFrame.getSiteBuilderController();
        siteBuilderController.getStatusBar().beginWaitCursor();
        siteBuilderController.getStatusBar().setStatusText("Preparing print job...");
        if(trace.general) trace.info("Begin printing.");
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        // This one attribute set is filled in by the user's choices in the print dialog, read back
        // for media area, orientation and resolution, and finally passed to job.print.
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();

        // Only services able to print a Printable are offered; when there are none, the warning at
        // the end is shown instead of a dialog.
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        if(printService != null && printService.length > 0){

            // Places the dialog 100 pixels right of and 20 pixels below the main window's corner.
            int xcoord = configMainFrame.getWindow().getX()+100;
            int ycoord = configMainFrame.getWindow().getY()+20;
            PrintService service = null;
            try{
                service  = ServiceUI.printDialog(null, xcoord, ycoord, printService, defaultService, flavor, pras);
            } catch (Throwable  e){
                e.printStackTrace();
                JOptionPane.showMessageDialog(configMainFrame.getWindow(), "Printing not available", "Error", JOptionPane.ERROR_MESSAGE);
                siteBuilderController.getStatusBar().endWaitCursor();
                siteBuilderController.getStatusBar().displayIdleStatusText();
                return;
            }
            // Read before any change so the finally block can put it back.
            boolean doubleBufferingEnabledOriginalState = RepaintManager.currentManager(configMainFrame.getWindow()).isDoubleBufferingEnabled();
            if (service != null)
            {
                // Defaults used when the dialog set no printable area: 6.5 by 9 inches at 72 DPI
                // gives 468 by 648 pixels, which the one-DPI deduction below cuts to 396 by 576.
                int     DPI = 72;
                int     pixelWidth = (int)(DPI * 6.5);
                int     pixelHeight = (int)(DPI * 9.0);
                Attribute mediaPrinteableArea = pras.get(MediaPrintableArea.class);
                // With a printable area in inches, pixels are area times DPI; for example, an 8 by
                // 10.5 inch area at 72 DPI gives 576 by 756.
                if(mediaPrinteableArea != null){
                    double printAreaWidth = ((MediaPrintableArea)mediaPrinteableArea).getWidth(MediaPrintableArea.INCH);
                    double printAreaHeight = ((MediaPrintableArea)mediaPrinteableArea).getHeight(MediaPrintableArea.INCH);

                    // Toggle width and height if printerPage is rotated.
                    Attribute orientation = pras.get(OrientationRequested.class);
                    // For either landscape orientation the area's width and height are swapped, so
                    // width is measured across the page as printed.
                    if ( orientation != null &&
                         ( orientation.equals(OrientationRequested.LANDSCAPE) ||
                           orientation.equals(OrientationRequested.REVERSE_LANDSCAPE))){
                        double temp = printAreaWidth;
                        printAreaWidth = printAreaHeight;
                        printAreaHeight = temp;
                    }
                    // Check for a PrinterResolution request attribute.
                    PrinterResolution resolution = null;
                    try{
                        resolution = (PrinterResolution)pras.get(PrinterResolution.class);
                    } catch(ClassCastException cce){
                        // The driver doesn't support the PrinterResolution Attribute. So just resolution back to null.
                        resolution = null;
                    }
                    // The argument 100 is the ResolutionSyntax dots-per-inch unit, and only the
                    // cross-feed resolution is used for both dimensions. For example, 300 dpi over
                    // 8 inches gives 2400, and because DPI is now 100, the deduction below takes
                    // 100 off, giving 2300.
                    if(resolution != null){
                        DPI = 100;
                        pixelWidth = (int)(resolution.getCrossFeedResolution(100) * printAreaWidth);
                        pixelHeight = (int)(resolution.getCrossFeedResolution(100) * printAreaHeight);
                    } else {
                        pixelWidth = (int)(DPI * printAreaWidth);
                        pixelHeight = (int)(DPI * printAreaHeight);
                    }
                }
                // Takes DPI pixels off each dimension: 72 in the default case and 100 when a
                // resolution was requested, whatever the printer's own resolution is.
                pixelWidth -= DPI;
                pixelHeight -= DPI;
                // Kept so the finally block can restore the on-screen renderer.
                TreeCellRenderer  oldRenderer = tree.getCellRenderer();
                try {
                    // Turned off for the print and reset to the saved state in finally.
                    RepaintManager.currentManager(configMainFrame.getWindow()).setDoubleBufferingEnabled(false);
                    ConfigTreeNodeRenderer newRenderer = new ConfigTreeNodeRenderer(configMainFrame, treeType);
                    // The printing renderer gets the computed pixel size; updateUI makes the tree
                    // use it before the job paints.
                    newRenderer.isPrinting(true, new Dimension(pixelWidth, pixelHeight));
                    tree.setCellRenderer(newRenderer);
                    tree.updateUI();
                    DocPrintJob job = service.createPrintJob();
                    DocAttributeSet das = new HashDocAttributeSet();
                    Doc doc = new SimpleDoc(new TreePrinter(tree), flavor, das);
                    job.print(doc, pras);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not printing succeeded, returning the tree to its screen
                    // renderer and the repaint manager to its earlier buffering.
                    tree.setCellRenderer(oldRenderer);
                    tree.updateUI();
                    RepaintManager.currentManager(configMainFrame.getWindow()).setDoubleBufferingEnabled(doubleBufferingEnabledOriginalState);
                }
            }
        } else {
            MultilineLabel multi = new MultilineLabel("There are no printers defined for your operating system. Please add a printer to your system and try again.");
            multi.setPreferredSize(new Dimension(50,75));
            JOptionPane.showMessageDialog(configMainFrame.getWindow(),
                                            multi,
                                            "Printing Error!",
                                            JOptionPane.WARNING_MESSAGE);
        }
        siteBuilderController.getStatusBar().displayIdleStatusText();
        siteBuilderController.getStatusBar().endWaitCursor();
        if(trace.general) trace.info("Finished printing.");
    }


    /**
     * Cuts the tree into vertical bands, one per page. The print system calls print with page
     * indexes counting up; page 0 builds the bands and later calls reuse them, so pageInfo and the
     * margins are state shared across calls.
     */
    private class TreePrinter implements Printable {
        private JTree tree;
        /**
         * Starts empty so getPageCount is 0 until page 0 has been laid out.
         */
        protected PageInfo[] pageInfo = new PageInfo[0];
        /**
         * Both margins are recomputed on every print call from the current font metrics and
         * reserve room for the header and footer with their rules.
         */
        protected int adjustedBottomMargin = 0;
        protected int adjustedTopMargin = 0;
        protected final int SPACER = 5;    // Margin buffer for headers and footers.

        private TreePrinter(JTree tree) {
            this.tree = tree;
        }

        /**
         * One page's band in tree coordinates: originY is its top, lengthY its height and
         * pageNumber counts from 1.
         */
        private class PageInfo {
            public int originX = 0;
            public int originY = 0;
            public int lengthY = 0;
            public int pageNumber = 0;

            public PageInfo(int originX, int originY, int lengthY, int pageNumber) {
                this.originX = originX;
                this.originY = originY;
                this.lengthY = lengthY;
                this.pageNumber = pageNumber;
            }

            public String toString() {
                return "originX = " + originX + " | originY = " + originY + " | lengthY = " + lengthY + " | pageNumber = " + pageNumber;
            }
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
            int textHeight = g.getFontMetrics().getHeight();
            int textDescent =  g.getFontMetrics().getDescent(); 

            // Example: imageable Y 72 and text height 12 give a top margin of 72+12+5+1+5 = 95;
            // with a descent of 3, the bottom margin is 98.
            adjustedTopMargin =  (int) pageFormat.getImageableY() +textHeight+SPACER+1+SPACER;
            adjustedBottomMargin = (int) pageFormat.getImageableY() +textDescent+textHeight+SPACER+1+SPACER;

            // Example: on 792-point paper with the margins above, each page has 792-95-98 = 599
            // pixels of tree.
            int  printableHeight = getPrintableTreePageHeight(pageFormat);
            int  printableWidth  = getPageWidthForTree(pageFormat);
            int  printDisplacement = 0;

            // Only calculate the page information if we haven't already done calculations.
            if(pageIndex == 0){
                pageInfo = calculatePageInfo(printableHeight);
            }

            // Once page 0 has run, pageInfo holds an array, so later indexes are answered from the
            // stored bands.
            if(pageInfo != null){
                // Returning NO_SUCH_PAGE at the band count ends the job; an empty tree has no
                // bands, so page 0 already gets NO_SUCH_PAGE.
                if (pageIndex >= (pageInfo.length))
                    return NO_SUCH_PAGE;

    //          Make a graphics2D and print the header, footer and body of the page.
                Graphics2D g2 = (Graphics2D)g;

                printHeader(g2, pageFormat);
                printFooter(g2, pageFormat, pageIndex);

                // Example: a band starting at tree y 599 with a top margin of 95 gives -504, so
                // that band's top row lands just under the header.
                printDisplacement = -pageInfo[pageIndex].originY + adjustedTopMargin;
            //  The printDisplacement is simply the difference between the top margin and the scrolledPaneOrigin (because we are translating back to the origin.)

                g2.translate((int) pageFormat.getImageableX(), printDisplacement);
                // The clip is in tree coordinates after the translation, so rows belonging to
                // other bands are not drawn.
                g2.setClip(pageInfo[pageIndex].originX, pageInfo[pageIndex].originY, printableWidth, pageInfo[pageIndex].lengthY);

                // The whole tree is painted, but only the clipped band reaches the page.
                tree.paint(g2);

                return Printable.PAGE_EXISTS;
            } else {
                return NO_SUCH_PAGE;
            }
        }


        /**
         * Shortens a proposed page so it ends at the top of the row that the page boundary would
         * cut through; originX is not used. Example: originY 0 and 599 proposed, where the
         * boundary row starts at 590 and is 18 high (bottom 607). Since 599 < 607, the height
         * becomes 590 and that row begins the next page.
         */
        private int getAdjustedPageHeight(int originX, int originY, int proposedHeight) {
            int     adjustedPageHeight = proposedHeight;
            int     testingPageHeight = originY + proposedHeight;                           // The point along the Y-axis where the page would end.
            int     rowBottomY = 0;                                                         // The y coordinate of the bottom of the row that intersects the pagePoint Y.

            int     row = tree.getClosestRowForLocation(0, testingPageHeight);              // ClosestRowForLocation() will always return rows.getRowCount()-1 even if the y is past the last row boundaries.

            if(row != -1)  {                                                                // can be -1 if the tree is not displayable (no parents, empty)

                Rectangle           boundingRowRectangle = tree.getRowBounds(row);          // Get the rowbounds.
                rowBottomY = boundingRowRectangle.y+boundingRowRectangle.height-1;
                if(testingPageHeight < rowBottomY)
                     adjustedPageHeight = boundingRowRectangle.y-originY;
            }
            return adjustedPageHeight;
        }

        /**
         * Band count from the last layout, shown as the "of m" in the footer.
         */
        private int getPageCount() {
            return (pageInfo.length);
        }

        /**
         * Starting at 0, takes adjusted page heights until the band start passes the bottom of the
         * last row, recording each band. A tree with no rows gives an empty array.
         */
        private PageInfo[] calculatePageInfo( int printableHeight){

            Vector vectorOfPageInfo = new Vector();

            int     originY = 0;
            int     originX = 0;
            int     pageLength = 0;
            int     pageCount = 0;
            int     rowCount = tree.getRowCount();
            if (rowCount > 0) {
                // The following assumes the bottom row of the tree is the last row bound.  It could be otherwise in random-like trees. TODO - Fix this assumption.
                Rectangle   lastRowBounds = tree.getRowBounds(rowCount-1);
                // The bottom pixel is inclusive; a new band is started while its top lies above
                // it.
                int         treeBottomY = lastRowBounds.y+lastRowBounds.height-1;

                // Found the total tree length and width.  Loop through tree building chunks based on pageLength.
                while ( originY < treeBottomY ){
                    pageLength = getAdjustedPageHeight(originX, originY, printableHeight);
                    pageCount ++;                                                                       // Increment the pageCount by 1 for each page.
                    vectorOfPageInfo.add(new PageInfo(originX, originY, pageLength, pageCount));        // Create and add PageInfo -> so we don't have to do calculations when actually printing.
                    originY += pageLength;
                }

            }

            PageInfo pageInfo[] = new PageInfo[vectorOfPageInfo.size()];
            // Copies the untyped Vector into a typed array for indexed access in print.
            vectorOfPageInfo.copyInto(pageInfo);
            return (pageInfo);
        }


        /**
         * The header is the system directory's name and the active view's display name, with its
         * baseline one text height below the imageable top. Below it, a rule spans the full paper
         * width SPACER pixels further down, inside the space reserved by adjustedTopMargin.
         */
        public void printHeader(Graphics2D g2, PageFormat pageFormat){

            String headerString = "";
            headerString += Core.getSystemDirectory().getName();
            headerString += " - " + configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView().getDisplayName();

            int     textHeight = g2.getFontMetrics().getHeight();
            g2.getFontMetrics().getLeading();
            g2.getFontMetrics().getDescent();

            g2.drawString(headerString, (int)pageFormat.getImageableX(), (int)pageFormat.getImageableY()+textHeight);
            g2.drawLine(0, (int)pageFormat.getImageableY()+SPACER+textHeight, (int)pageFormat.getWidth(), (int)pageFormat.getImageableY()+SPACER+textHeight);
        }


        public void printFooter(Graphics2D g2, PageFormat pageFormat, int pageIndex) {

            java.util.Date myDate = new java.util.Date();
            String footerString = "";
            footerString += "Page " ;
            // pageIndex counts from 0, so 1 is added for display.
            footerString += (pageIndex + 1);
            footerString += " of ";
            footerString += getPageCount();
            footerString += " - ";
            // Date and time use the default locale's formats at the moment this page is drawn.
            footerString += DateFormat.getDateInstance().format(myDate);
            footerString += " at " ;
            footerString += DateFormat.getTimeInstance().format(myDate);

            int     textHeight = g2.getFontMetrics().getHeight();
            int   textDescent =  g2.getFontMetrics().getDescent();      // Included the descent in our bottom aligning.

            // The rule sits SPACER plus one text height above the footer's bottom line, which is
            // placed imageable Y up from the paper's bottom edge.
            g2.drawLine((int)pageFormat.getImageableX(),(int)pageFormat.getHeight()-SPACER-textHeight-(int)pageFormat.getImageableY(), (int)pageFormat.getWidth(), (int)pageFormat.getHeight()-SPACER-textHeight-(int)pageFormat.getImageableY());
            // Raising the baseline by the descent keeps descenders above that bottom line.
            g2.drawString(footerString, (int)pageFormat.getImageableY(), (int)pageFormat.getHeight()-textDescent-(int)pageFormat.getImageableY());
        }

        public int getPrintableTreePageHeight(PageFormat pageFormat){
            // Uses the full paper height because each adjusted margin already includes the
            // imageable Y offset.
            int heightOfPaper = (int)pageFormat.getHeight()-(adjustedTopMargin+adjustedBottomMargin);
            return (heightOfPaper);
        }

        public int getPageWidthForTree(PageFormat pageFormat){
            return (int)pageFormat.getImageableWidth();
        }

        public int getPrintingRowHeight(){
            return (tree.getRowHeight());
        }
    }
}
