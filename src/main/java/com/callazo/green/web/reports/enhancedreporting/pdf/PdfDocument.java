package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.report.DebugUtils;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.report.layout.util.CssStyleParser;
import com.callazo.green.web.reports.enhancedreporting.RuntimeReportException;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Row;
import com.lowagie.text.Table;
import com.lowagie.text.TextElementArray;
import com.lowagie.text.markup.MarkupParser;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.xml.XmlWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

/**
 * <p/>
 * The interface to the actual pdf document object.
 * This provides a higher level interface to the use of IText.
 */
public class PdfDocument {

    /**
     * Trace.
     */
    private static final CJTrace trace = new CJTrace(PdfDocument.class);
    /**
     * Size chunks we'll fragment the table into
     */
    private static final int FRAGMENT_SIZE = 60;
    public static final String FOOTER_TABLE = "FooterTable";
    public static final String LIFE_SCIENCES_ROOT_TABLE = "lifeSciencesRootTable";
    PdfPTable headerPDFTable = null;
    public PdfTemplate template;
    private boolean skipFooterTable = false;

    static {
        // Let itext find the system fonts for us automatically
        FontFactory.registerDirectories();
    }

    /**
     * Inner class used to manipulate values related to columns when calculating cell widths on columns.
     * Pushed onto a stack when processing tables and cells to assure cell widths are matched to calculated
     * column widths.
     */
    private static class WidthContext {
        private static final CJTrace trace = new CJTrace(WidthContext.class);

        private PdfColumnCalculator calc;
        int currentColumn;
        float containerWidth;
        float[] widths;


        public WidthContext(float containerWidth) {
            this.containerWidth = containerWidth;
            // The calculator works in whole units, so any fractional part of the container width
            // is dropped.
            calc = new PdfColumnCalculator((int) containerWidth);
            currentColumn = 0;
            if (trace.verbose) trace.info("Container width:" + containerWidth);
        }

        public void addColumn(String width) {
            calc.add(new ColumnWidthMetric(width, ""));
            if (trace.verbose) trace.info("column #" + (calc.getNumberOfColumns() - 1) + " width:" + width);
        }

        public int getNumberOfColumns(){
            return calc.getNumberOfColumns();
        }

        /**
         * The computed widths are cached on first call, so columns added after that are not
         * reflected.
         */
        public float[] getAbsoluteWidths() {
            if (widths == null) {
                widths = calc.getHeaderWidths();
            }
            if (trace.verbose) trace.info("getAbsoluteWidths:" + widths);
            return widths;
        }

        public float getContainerWidth() {
            return containerWidth;
        }

        /**
         * With no columns declared yet, the whole container width is returned. Otherwise it sums
         * the widths of colSpan columns from the current one, e.g. widths 100, 200, 300 at column
         * 1 with span 2 give 500; spans past the last column are cut off.
         */
        public float getCurrentAbsoluteWidth(int colSpan) {
            if (calc.getNumberOfColumns() == 0) {
                return containerWidth;
            }
            float[] widths = getAbsoluteWidths();
            int start = getCurrentColumn();
            int limit = getCurrentColumn() + colSpan;
            float totalWidth = 0.0f;
            for (int i = start; i < getNumberOfColumns() && i < limit; i++) {
                totalWidth += widths[i];
            }
            if (trace.verbose) trace.info("current context width=" + totalWidth);
            return totalWidth;
        }

        public int getCurrentColumn() {
            return currentColumn;
        }

        public void advanceColumn(int numColumns) {
            currentColumn += numColumns;
            if (trace.verbose) trace.info("Advancing to column " + currentColumn);
        }

        public void advanceToNextRow() {
            currentColumn = 0;
        }
    }

    private WidthContext getWidthContext() {
        return (WidthContext) widthStack.peek();
    }

    private boolean addingCheck = false;

    /**
     * @exclude
     *
     * Container class we can use to associate IText objects with our attributes.
     */
    private static class ElementContainer {
        private ReportAttributes attributes;

        public ElementContainer(ReportAttributes attributes) {
            this.attributes = attributes;
        }

        public ReportAttributes getAttributes() {
            return attributes;
        }
    }


    /**
     * Container class with a type so we can distinguish cells from other Attribute enclosed items.
     */
    private static class CellContainer extends ElementContainer {
        public CellContainer(ReportAttributes attributes) {
            super(attributes);
        }
    }

    /**
     * @exclude
     *
     * Container class with a type so we can distinguish tables from other Attribute enclosed items.
     */
    private static class TableContainer extends ElementContainer {
        public TableContainer(ReportAttributes attributes) {
            super(attributes);
        }
    }

    Document pdfDocument = null;
    //The Stack's content depth represents the depth of the "current" object being processed: Table,
    //  Cell, Phrase, Text, etc. Looking at the top of the stack will give you the parent of whatever
    //  container structure we're currently walking in order to attach the new element.
    Stack parentStack = new Stack();

    Stack fontStack = new Stack();
    //Stack to maintiain width information for the current context
    Stack widthStack = new Stack();

    Table tableTop = null;
    Row currentRow = null;
    OutputStream docOStream = null;
    boolean inStyleSpec = false;
    PdfPageSizeMapper sizeMapper;
    PdfMarginMapper marginMapper;
    PdfFontMapper defaultFontMapper;
    int tempTableDepth = 0;
    Locale locale;
    boolean buildingHeaders = false;       // so far unimplemented

    /**
     * @exclude
     *
     * newly define the Writer to use, we'll extract the direct content object as needed.
     */
    PdfWriter pdfWriter;
    boolean isLifeSciencesReport;
    String operatorName;

    /**
     * Build PDF Doc Object
     *
     * @param docOStream Output stream for the PDF document once complete
     * @param locale Locale of report
     * @param isLifeSciencesReport {true} if building a life sciences report, {false} otherwise.
     * @param operatorName Name of operator viewing report
     */
    public PdfDocument(OutputStream docOStream, Locale locale, boolean isLifeSciencesReport, String operatorName) {
        this.locale = locale;
        pdfDocument = new Document();
        parentStack.push(pdfDocument);
        this.docOStream = docOStream;
        this.isLifeSciencesReport = isLifeSciencesReport;
        this.operatorName = operatorName;
    }

    /**
     * Checks Skip Footer Table.
     * @return whether the footer table is currently being skipped
     */
    public boolean isSkipFooterTable() {
        return skipFooterTable;
    }

    /**
     *  Sets Phrase.
     * @param text
     */
    public void setPhrase(String text) {
        StringBuffer newPiece = new StringBuffer(text);
        if (trace.verbose) trace.info("setPhrase - '" + text + "'");
        attachText(newPiece);
    }

    /**
     * Start Bold
     */
    public void startBold() {
        Phrase boldPhrase = new Phrase();
        Chunk boldChunk = new Chunk("", defaultFontMapper.getFont());
        boldPhrase.add(boldChunk);
        parentStack.push(boldPhrase);
    }

    /**
     * End Bold.
     */
    public void endBold() {
        Phrase boldPhrase = (Phrase) parentStack.pop();
        attach(boldPhrase);
    }

    /**
     * Start Underline.
     */
    public void startUnderline() {
        Phrase ulPhrase = new Phrase();
        Chunk ulChunk = new Chunk("", defaultFontMapper.getFont());
        ulPhrase.add(ulChunk);
        parentStack.push(ulPhrase);
    }

    /**
     * End Underline.
     */
    public void endUnderline() {
        Phrase ulPhrase = (Phrase) parentStack.pop();
        attach(ulPhrase);
    }

    /**
     *  Start Image.
     *  @param imageFilename Path to the image, relative to the 'system' directory or webroot.
     */
    public void startImage(String imageFilename, ReportAttributes attributes) {
        try {
            //Try the system dir. If the image is not there try the webroot
            File baseDir = Core.getSystemDirectory().getParentFile();
            File imageInSystem = new File(baseDir, imageFilename);
            // If the image is in neither place, the webroot path is still used and
            // Image.getInstance reports the IOException, which is only logged; nothing is pushed,
            // so endImage then finds no image on the stack and attaches nothing.
            if (!imageInSystem.exists()) {
                baseDir = CJProductDirectories.getWebrootDir();
            }

            //Go from File to URL to avoid complications with spaces and other 'special'
            // characters that might have been used in the installation path.
            String imagePath = baseDir.toURL() + imageFilename.substring(1);
            Image cellImage = Image.getInstance(imagePath);
            if (trace.general) trace.info("Start Image:" + imagePath);
            PdfStyleMapper mapper = new PdfStyleMapper(attributes.getExpandedProperties());
            mapper.map(cellImage);
            parentStack.push(cellImage);
        } catch (BadElementException e) {
            trace.error("startImage(): Failed to create an Image because " + e.getMessage());
        } catch (IOException e) {
            trace.error("startImage(): Failed to access image file " + imageFilename + " due to " + e.getMessage());
        }
    }

    /**
     * End Image.
     */
    public void endImage() {
        if (trace.general) trace.info("End Image");
        if (!(parentStack.peek() instanceof Image)) {
            return;
        }
        Image cellImage = (Image) parentStack.pop();
        attach(cellImage);
    }

    /**
     * Start Style.
     * @param attributes
     */
    public void startStyle(ReportAttributes attributes) {
        inStyleSpec = true;
    }

    /**
     * End Style.
     */
    public void endStyle() {
        inStyleSpec = false;
    }

    /**
     * Recieve Text.
     * @param text
     */
    public void receiveText(String text) {
        if (inStyleSpec) {
            setPageFont(new CssStyleParser(text));
        } else if (text.length() > 0) {
            setPhrase(text);
        }
    }

    public void setPageSize(ReportAttributes attributes) {
        Properties pageSizeAttrs = attributes.getAttributesAsProperties();
        sizeMapper = new PdfPageSizeMapper(attributes.getExpandedProperties());
        pdfDocument.setPageSize(sizeMapper.getPageGeometry());
        String topMarginValue = pageSizeAttrs.getProperty("topMargin");
        String bottomMarginValue = pageSizeAttrs.getProperty("bottomMargin");
        String leftMarginValue = pageSizeAttrs.getProperty("leftMargin");
        String rightMarginValue = pageSizeAttrs.getProperty("rightMargin");
        // Margin values are converted using 72 units per inch, the PDF point scale.
        marginMapper = new PdfMarginMapper(topMarginValue, bottomMarginValue, leftMarginValue, rightMarginValue, 72f);
        pdfDocument.setMargins(marginMapper.getLeftMargin(), marginMapper.getRightMargin(), marginMapper.getTopMargin(), marginMapper.getBottomMargin());
        // The top-level width context is the printable width, page width minus left and right
        // margins; every nested table's width derives from it.
        widthStack.push(new WidthContext(sizeMapper.getPageWidthPixels() - (marginMapper.getLeftMargin() + marginMapper.getRightMargin())));
        try {
            pdfWriter = PdfWriter.getInstance(pdfDocument, docOStream);
            // When debug output is enabled, an XmlWriter also listens to the same document, so
            // every element added is echoed to the debug writer as well as the PDF.
            if (DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.PDF) != null) {
                // adapts the debug character writer to the OutputStream the XmlWriter needs
                class WriterOutputStream extends OutputStream {
                    private Writer writer;
                    private byte[] buffer = new byte[1];// Buffer used to write a single octet

                    WriterOutputStream(Writer writer) {
                        this.writer = writer;
                    }

                    public void write(byte b[]) throws IOException {
                        // Bytes are turned into characters with the platform default charset, so
                        // multibyte sequences split across calls may be garbled in the debug
                        // output.
                        writer.write(new String(b));
                    }

                    public void write(byte b[], int off, int len) throws IOException {
                        writer.write(new String(b, off, len));
                    }

                    public synchronized void write(int b) throws IOException {
                        buffer[0] = (byte) b;
                        this.write(buffer);
                    }

                    public void close() throws IOException {
                        writer.close();
                    }

                    public void flush() throws IOException {
                        writer.flush();
                    }
                }
                XmlWriter xmlWriter = XmlWriter.getInstance(pdfDocument, new WriterOutputStream(DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.PDF)));
                // The debug writer belongs to DebugUtils, so closing the document must not close
                // it.
                xmlWriter.setCloseStream(false); // keep the debug writer open
            }
            // The document must be opened only after all writers are attached; elements added
            // before open would not be written.
            pdfDocument.open();
        } catch (DocumentException e) {
            trace.error("setPageSize(): Failed to get an instance of the Pdfwriter because " + e.getMessage());
        }
    }


    public void setPageFont(Properties fontAttributes) {
        defaultFontMapper = new PdfFontMapper(fontAttributes, locale);
        fontStack.push(defaultFontMapper);
    }

    //This is pretty awkward..
    public void startTable(ReportAttributes attributes) {

        String id = attributes.getAttributesAsProperties().getProperty("id");

        // The footer table is suppressed entirely; endTable relies on the same flag to skip the
        // matching end. The handler drops the ends of tables nested inside the footer, so only
        // the footer's own end clears the flag.
        if (FOOTER_TABLE.equals(id)) {
            skipFooterTable = true;
            return;
        }
        if (trace.general) trace.info("Start Table");
        // A table nested in a cell takes its width from the columns that cell spans,
        // so check the parent before the table is wrapped in its own container
        Object parent = parentStack.peek();
        int colSpan = 1;
        if (parent instanceof ElementContainer) {
            colSpan = ((ElementContainer) parent).getAttributes().getColspan();
        }

        final TableContainer cell = new TableContainer(attributes);
        parentStack.push(cell);
        // A nested table's width context is sized to the columns its enclosing cell spans,
        // starting at the cell's current column in the outer context.
        widthStack.push(new WidthContext(getWidthContext().getCurrentAbsoluteWidth(colSpan)));
    }


    /**
     * We've been building a table, finish it up and report that the current context
     * is now one level 'shallower', i.e. the Table we just finished creating is now
     * 'done' and the next level up is ready to receive more stuff.
     */
    public void endTable() {
        if (skipFooterTable) {
            skipFooterTable = false;
            return;
        }
        Object table = parentStack.pop();
        if (trace.general) {
            trace.info("End Table: Popping and attaching Table object to parent: parent stack depth="
                + parentStack.size() + " Object type=" + table.getClass().getName());
        }
        attach((PdfPTable) table);
        widthStack.pop();
    }


    /**
     * Start Column Grouping.
     * @param attributes Common attributes supported by html elements
     */
    public void startColumnGrouping(ReportAttributes attributes) {
        // Columns are collected by startColumn; the table itself is built in endColumnGrouping.
    }

    /**
     *  Start Column.
     * @param attributes
     */
    public void startColumn(ReportAttributes attributes) {
        getWidthContext().addColumn(attributes.getWidth());
    }

    /**
     * Finish the table definition now that all the columns have been identified.
     */
    public void endColumnGrouping() {
        try {
            // The TableContainer pushed by startTable is replaced here by the real PdfPTable,
            // because the column count is known only once all columns are seen.
            TableContainer realParent = (TableContainer) parentStack.pop();
            ReportAttributes attributes = realParent.getAttributes();
            // One template is shared by all border handlers in this document; close resets it so a
            // reused instance would create a fresh one.
            if (template == null) {
                template = pdfWriter.getDirectContentUnder().createTemplate(50, 50);
            }
            WidthContext widthContext = getWidthContext();

            PdfPTable table = new PdfPTable(widthContext.getNumberOfColumns());
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.setSplitRows(true);
            table.setSplitLate(false);

            // Only tables placed directly on the document get a border and page event handler;
            // nested tables are drawn inside their cell without one.
            if (parentStack.peek() instanceof Document) {

                if (isLifeSciencesReport) {
                    // The first root-level table whose id matches becomes the header table passed
                    // to every later border handler; before that match, handlers receive null. A
                    // missing id never matches.
                    if (LIFE_SCIENCES_ROOT_TABLE.equalsIgnoreCase(attributes.getId())) {
                        headerPDFTable = table;
                    }
                    LifeSciencesPdfPTableBorder borderHandler = new LifeSciencesPdfPTableBorder(pdfWriter, locale, headerPDFTable, operatorName, template);
                    final PdfStyleMapper mapper = new PdfStyleMapper(attributes.getExpandedProperties());
                    mapper.map(borderHandler);
                    table.setTableEvent(borderHandler);
                } else {
                    PdfPTableBorder borderHandler = new PdfPTableBorder(pdfWriter, locale, operatorName, template);
                    final PdfStyleMapper mapper = new PdfStyleMapper(attributes.getExpandedProperties());
                    mapper.map(borderHandler);
                    table.setTableEvent(borderHandler);
                }
            }
            float[] widths = widthContext.getAbsoluteWidths();
            float totalWidth = 0;
            for (int i = 0; i < widths.length; i++) {
                totalWidth += widths[i];
            }

            // The table width is expressed as a share of its container, e.g. columns summing to
            // 270 in a 540 wide container give 50 percent; a container width of zero would make
            // this infinite or NaN.
            float percentageWidth = 100 * totalWidth / widthContext.getContainerWidth();
            table.setWidthPercentage(percentageWidth);
            table.setWidths(widths);
            parentStack.push(table);
            if (trace.verbose) {
                StringBuffer widthDescription = new StringBuffer(100);
                for (int i = 0; i < widths.length; i++) {
                    widthDescription.append(widths[i]);
                    widthDescription.append(", ");
                }
                trace.info("Col Group defined as " + widthDescription.toString());
            }
        } catch (DocumentException e) {
            trace.error("endColumnGrouping(): Error trying to end column group ", e);
        }
    }

    /**
     * This may seem unnecessary, but a place where we might handle the end of a column.
     */
    public void endColumn() {

    }


    //Text is appended to a pending buffer, added as a chunk to a text container,
    // or wrapped in an implied phrase when it arrives directly in a cell.
    private void attachText(StringBuffer newPiece) {
        Object parent = parentStack.peek();
        // A pending buffer collects raw text untrimmed so adjacent pieces join with their spaces;
        // trimming happens only when text becomes a chunk.
        if (parent instanceof StringBuffer) {
            ((StringBuffer) parent).append(newPiece);
        } else if (parent instanceof TextElementArray) {
            TextElementArray container = (TextElementArray) parent;
            String newText = newPiece.toString().trim();
            if (newText.length() > 0) {
                if (trace.detail) trace.info("Attaching text '" +
                    newText + "' to " + container.getClass().getName());
                container.add(new Chunk(newText, currFont()));
            }
        } else if (parent instanceof CellContainer) {
            String newText = newPiece.toString().trim();
            if (newText.length() > 0) {
                startPhrase();
                if (trace.detail) trace.info("New implied Phrase:'" + newPiece.toString() + "'");
                attachText(newPiece);
            }
        } else {
            // Text with nowhere to go is discarded; only non-blank text is logged.
            if (trace.general && newPiece.toString().trim().length() != 0) {
                trace.error("Text attempted to attach to a '" +
                    parent.getClass().getName() + "', text was '" +
                    newPiece.toString() + "', text ignored.");
            }
        }
    }


    /**
     * Attach Element.
     *
     * Attaches the element to the parent object on top of {@link #parentStack}.
     * In the case of tables we may need to get more fancy with specification of the
     * location in order to get the 'nested table' scenario to work out properly.
     *
     * @param thingToAttach "Thing" which should be attached to the document
     */
    private void attach(Element thingToAttach) {
        Object parent = parentStack.peek();
        if (trace.verbose) {
            trace.info("attach(): Parent object type is: " +
                (parent.getClass().getName()) +
                ", Element being attached is: " + (thingToAttach.getClass().getName()));
        }
        try {
            // The first element attached to a cell turns its CellContainer into a real PdfPCell
            // styled from the cell's attributes; later elements reach the PdfPCell branch and are
            // added to it.
            if (parent instanceof CellContainer) {
                if (trace.verbose) trace.info("attach(): Converted CellContiner to Cell");
                CellContainer realParent = (CellContainer) parent;

                PdfStyleMapper mapper = new PdfStyleMapper(realParent.getAttributes().getExpandedProperties());
                PdfPCell cell = null;
                if (thingToAttach instanceof Paragraph) {
                    cell = new PdfPCell();
                    cell.setUseAscender(true);
                    cell.setUseDescender(true);
                    cell.setUseBorderPadding(true);
                    Paragraph p = (Paragraph) thingToAttach;
                    mapper.map(p);
                    cell.addElement(p);
                } else if (thingToAttach instanceof Phrase) {
                    Paragraph p = new Paragraph((Phrase) thingToAttach);
                    mapper.map(p);
                    cell = new PdfPCell();
                    cell.setUseAscender(true);
                    cell.setUseDescender(true);
                    cell.setUseBorderPadding(true);
                    cell.addElement(p);
                } else if (thingToAttach instanceof Image) {
                    cell = new PdfPCell((Image) thingToAttach, false);
                    cell.setUseAscender(true);
                    cell.setUseDescender(true);
                    cell.setUseBorderPadding(true);
                } else if (thingToAttach instanceof PdfPTable) {
                    cell = new PdfPCell((PdfPTable) thingToAttach);
                    cell.setUseAscender(true);
                    cell.setUseDescender(true);
                    cell.setUseBorderPadding(true);
                } else {
                    throw new RuntimeReportException("Unexpected object class attached to cell:" + thingToAttach.getClass().getName());
                }


                mapper.map(cell);
                parentStack.pop();
                parentStack.push(cell);
            } else if (parent instanceof PdfPTable) {
                ((PdfPTable) parent).addCell((PdfPCell) thingToAttach);
            } else if (parent instanceof PdfPCell) {
                if (thingToAttach instanceof Paragraph
                    || thingToAttach instanceof Image
                    || thingToAttach instanceof PdfPTable) {
                    ((PdfPCell) parent).addElement(thingToAttach);
                } else if (thingToAttach instanceof Phrase) {
                    Paragraph p = new Paragraph((Phrase) thingToAttach);
                    ((PdfPCell) parent).addElement(p);
                }
            } else if (parent instanceof Document) {
                ((Document) parent).add(thingToAttach);
            } else if (parent instanceof Chunk) {
                ((Chunk) parent).append(thingToAttach.toString());
            } else if (parent instanceof Phrase) {
                ((Phrase) parent).add(thingToAttach);
            } else {
                if (trace.general) {
                    trace.info("attach(): Didn't find parent type to attach to");
                }
            }
        } catch (DocumentException e) {
            trace.error("attach() Unexpected Itext Exception: " + e.getMessage(), e);
            throw new RuntimeReportException("IText Error attaching element to PDF", e);
        } catch (Exception e) {
            trace.error("attach(): " + e.getMessage(), e);
            throw new RuntimeReportException("Error attaching element to PDF", e);
        }
        if (trace.verbose) {
        }
    }


    /**
     * Start a row.
     *
     * Resets the column position, and once a table has grown by another fragment's
     * worth of rows, writes what it has so far to the document.
     *
     * @param indent unused
     */
    public void startRow(int indent) {
        getWidthContext().advanceToNextRow();
        Object parent = parentStack.peek();
        if (parent instanceof PdfPTable) {
            PdfPTable table = (PdfPTable) parent;
            //Flush the table as a fragment on the last row of each FRAGMENT_SIZE block
            if (table.size() % FRAGMENT_SIZE == (FRAGMENT_SIZE - 1)) {
                if (isLifeSciencesReport) {
                    LifeSciencesPdfPTableBorder borderHandler =
                        (LifeSciencesPdfPTableBorder) table.getTableEvent();
                    lifeSciencesReportBorderHandler(table, borderHandler);
                } else {
                    PdfPTableBorder borderHandler = (PdfPTableBorder) table.getTableEvent();
                    pdfTableBorderHandler(table, borderHandler);
                }
            }
        }
    }


    /**
     * Pdf Table Border Handler.
     *
     * @param table
     * @param borderHandler
     */

    private void pdfTableBorderHandler(PdfPTable table, PdfPTableBorder borderHandler) {
        // Tables without a border handler, that is nested tables whose parent was not the document
        // in endColumnGrouping, are never fragmented.
        if (borderHandler != null) {
            if (trace.general)
                trace.info("End Row: Too many rows, popping and attaching Table object to parent: parent stack depth=" +
                    parentStack.size() + " Object type=" + table.getClass().getName());

            // The table must be off the stack while it is attached so that attach sees the real
            // parent (document or cell) instead of the table itself.
            parentStack.pop();
            //Now attach the partial table to the parent
            borderHandler.setInFragment(true);
            attach(table);
            borderHandler.setInFragment(false);
            //delete non header information now that we've attached and developed our 'header'
            //  that will be used in the next partial table.
            table.deleteBodyRows();
            table.setSkipFirstHeader(true);
            //Now resume constructing the table using the cleared out state and headers
            parentStack.push(table);
        }
    }

    /**
     * Life Sciences Report Border Handler.
     *
     * @param table
     * @param borderHandler
     */

    private void lifeSciencesReportBorderHandler(PdfPTable table, LifeSciencesPdfPTableBorder borderHandler) {
        pdfTableBorderHandler(table, borderHandler);
    }

    public void endRow(int trail) {
    }

    public void startHeaderRow() {
        buildingHeaders = true;
    }


    /**
     * Ends the header row definition.
     */
    public void endHeaderRow() {
        // tableTop is only ever null in the shown code, so this throws unless it is set elsewhere.
        tableTop.endHeaders();
        buildingHeaders = false;
    }

    //Like tables, a new cell must be encapsulated in a cell container so we can
    // determine its type and attach properly to the cell's parent when endCell is called.
    public void startCell(ReportAttributes attributes) {
        if (trace.general) {
            trace.info("startCell - colspan:" + attributes.getColspan() + ", rowspan=" + attributes.getRowspan());
        }
        CellContainer cell = new CellContainer(attributes);
        parentStack.push(cell);
    }

    public void endCell() {
        Object parent = parentStack.peek();
        // Order matters: a pending text buffer is popped and flushed first, then an open phrase
        // closed, so the cell reaches the top of the stack before it is attached.
        if (parent instanceof StringBuffer) {
            parentStack.pop();
            attachText((StringBuffer) parent);
            parent = parentStack.peek();
        }
        if (parent instanceof Phrase) {
            endPhrase();
            parent = parentStack.peek();
        }

        if (parent instanceof PdfPCell) {
            PdfPCell cell = (PdfPCell) parentStack.pop();
            // The column position advances by the cell's span so the next nested table gets the
            // right starting column for its width.
            getWidthContext().advanceColumn(cell.getColspan());
            if (trace.general)
                trace.info("endCell(): Attaching cell: colspan=" + cell.getColspan() + " parent stack depth=" + parentStack.size());
            attach(cell);
        } else {
            if (trace.general) trace.info("endCell(): No cell attached, apparent nested table. Parent is" +
                parentStack.peek().getClass().getName() + ", stack size=" + parentStack.size());
        }
    }


    /**
     * Current Font.
     *
     * @return the font on top of the font stack
     */
    private Font currFont() {
        return ((PdfFontMapper) fontStack.peek()).getFont();
    }

    /**
     * Starts a paragraph with its own font, and a buffer to collect its text.
     *
     * @param attributes
     * @return whether text children are allowed
     */
    public Boolean startParagraph(ReportAttributes attributes) {
        if (trace.general) trace.info("Start Paragraph");
        Properties properties = attributes.getExpandedProperties();
        Boolean textChildAllowed;
        // For a check mark the paragraph font is switched to ZapfDingbats, and endParagraph emits
        // the glyph through setPhrase.
        if (attributes.hasAttribute("ischeck")) {
            // A check mark is drawn as a ZapfDingbats glyph added in endParagraph,
            // so no text children are expected.
            addingCheck = true;
            textChildAllowed = false;
            properties.setProperty("font-family", "ZapfDingbats");
        } else {
            textChildAllowed = true;
        }
        // Built on the default font, adjusted by this paragraph's properties.
        final PdfFontMapper fontMapper = new PdfFontMapper(defaultFontMapper.getFont(), properties, locale);
        fontStack.push(fontMapper);
        PdfStyleMapper styleMapper = new PdfStyleMapper(attributes.getExpandedProperties());
        Paragraph para = new Paragraph("", currFont());
        styleMapper.map(para);
        parentStack.push(para);
        // The buffer above the paragraph collects its text so it is turned into one chunk when the
        // paragraph ends.
        parentStack.push(new StringBuffer(50));
        return textChildAllowed;
    }

    /**
     * End Paragraph.
     */
    public void endParagraph() {
        // The glyph is added before the buffer is popped so it joins the paragraph's own text.
        if (addingCheck) {
            setPhrase("3");
            addingCheck = false;
        }
        Object current = parentStack.pop();
        if (current instanceof StringBuffer) {
            attachText((StringBuffer) current);
            current = parentStack.pop();
        }
        Paragraph para = (Paragraph) current;
        if (trace.general) trace.info("End Paragraph");
        attach(para);
        // The paragraph's font is popped last, after its text was chunked with that font.
        fontStack.pop();
    }


    /**
     * Close.
     */
    public void close() {
        // The bottom of the parent stack is the document pushed in the constructor; the document
        // is closed after it is removed so nothing more can attach to it.
        parentStack.pop();
        template = null;
        pdfDocument.close();
    }

    /**
     * Start Phrase.
     */
    public void startPhrase() {
        if (trace.general) trace.info("Start Phrase");
        Phrase phrase = new Phrase();        // Always the builder of the mess, the default Font, then adjustments
        // The empty chunk carries the default font into the phrase so the phrase takes its
        // attributes from it.
        Chunk chunk = new Chunk("", defaultFontMapper.getFont());	// You seriously need to fake in a chunk
        phrase.add(chunk);      		// in order to get attributes right
        parentStack.push(phrase);
        parentStack.push(new StringBuffer(50));
    }

    /**
     * End Phrase.
     */
    public void endPhrase() {
        Object current = parentStack.pop();
        //If a phrase was opened directly in a table cell so we never called startParagraph(), text
        // will be attached to a buffer to be moved to a phrase.
        if (current instanceof StringBuffer) {
            attachText((StringBuffer) current);
            current = parentStack.pop();
        }
        // A phrase end that finds anything else on the stack means the start and end calls were
        // unbalanced, and the build stops.
        if (!(current instanceof Phrase)) {
            trace.error("End Phrase with no Phrase on stack, had " + current.getClass().getName() + " instead");
            throw new RuntimeReportException("Error End Phrase with no Phrase on stack, had " +
                current.getClass().getName() + " instead");
        }
        Phrase phrase = (Phrase) current;
        if (trace.general) trace.info("End Phrase");
        attach(phrase);
    }

    /**
     * Run an example building a test document.
     *
     * @param args
     */

    public static void main(String[] args) {
        // Standalone sample that writes nested-table layouts to a file in the working directory;
        // testType picks the layout and value 2 falls to the default branch.
        System.out.println("Chapter 5 example 15: nested tables");
        // First create the actual Pdf Document object
        // step 1: creation of a document-object
        Document document = new Document();
        try {
            // step 2:
            // we create a writer that listens to the document
            // and directs a PDF-stream to a file
            PdfWriter.getInstance(document, new FileOutputStream("Chap0515.pdf"));

            // step 3: we open the document
            document.open();
            // step 4: we add a table to the document
            Table aTable = new Table(3, 3);
            aTable.setPadding(5);

            //Row 1
            Cell r1c1 = new Cell("R1C1");
            r1c1.setBorderColorTop(MarkupParser.decodeColor("#FF0000"));
            r1c1.setBorderWidthTop(1);
            r1c1.setVerticalAlignment(Cell.ALIGN_BOTTOM);
            Cell r1c2 = new Cell("R1C2");
            r1c2.setBorderColorTop(MarkupParser.decodeColor("#FFFF00"));
            r1c2.setBorderWidthTop(1);
            Cell r1c3 = new Cell("R1C3");
            r1c3.setBorderColorTop(MarkupParser.decodeColor("#FF00FF"));
            r1c3.setBorderWidthTop(1);

            aTable.addCell(r1c1);
            aTable.addCell(r1c2);
            aTable.addCell(r1c3);

            //Row 2
            Cell r2c1 = new Cell("R2C1");
            r2c1.setBorderColorTop(MarkupParser.decodeColor("#00FFF0"));
            r2c1.setBorderWidthTop(1);
            Cell r2c2 = new Cell("R2C2");
            r2c2.setBorderColorTop(MarkupParser.decodeColor("#FF000F"));
            r2c2.setBorderWidthTop(1);
            Cell r2c3 = new Cell("R2C3");
            r2c3.setBorderColorTop(MarkupParser.decodeColor("#FFF000"));
            r2c3.setBorderWidthTop(1);

            aTable.addCell(r2c1);
            aTable.addCell(r2c2);
            aTable.addCell(r2c3);

            //Row 3
            Cell r3c1 = new Cell("R3C1");
            r3c1.setBorderColorTop(MarkupParser.decodeColor("#FF000F"));
            r3c1.setBorderWidthTop(1);
            r3c1.setBorderColorBottom(MarkupParser.decodeColor("#FF8800"));
            r3c1.setBorderWidthBottom(1);
            Cell r3c2 = new Cell("R3C2");
            r3c2.setBorderColorTop(MarkupParser.decodeColor("#FFF000"));
            r3c2.setBorderWidthTop(1);
            r3c2.setBorderColorBottom(MarkupParser.decodeColor("#FF8800"));
            r3c2.setBorderWidthBottom(1);

            aTable.addCell(r3c1);
            //Nested table issue
            int testType = 3;
            Table threeRowTable = new Table(1);
            Table threeRowThreeColTable = new Table(3);
            threeRowThreeColTable.addCell(new Cell("1-1"));
            threeRowThreeColTable.addCell(new Cell("1-2"));
            threeRowThreeColTable.addCell(new Cell("1-3"));
            threeRowThreeColTable.addCell(new Cell("2-1"));
            threeRowThreeColTable.addCell(new Cell("2-2"));
            threeRowThreeColTable.addCell(new Cell("2-3"));
            threeRowThreeColTable.addCell(new Cell("3-1"));
            threeRowThreeColTable.addCell(new Cell("3-2"));
            threeRowThreeColTable.addCell(new Cell("3-3"));
            threeRowThreeColTable.setWidths(new float[]{2.0f, 1.0f, 2.0f});

            Table twoRowTwoColTable = new Table(2);
            twoRowTwoColTable.addCell(new Cell("1*1"));
            twoRowTwoColTable.addCell(new Cell("1*2"));
            twoRowTwoColTable.addCell(new Cell("1*3"));
            twoRowTwoColTable.addCell(new Cell("2*1"));
            twoRowTwoColTable.setWidths(new float[]{10.0f, 20.0f});

            Table oneRowTwoColTable = new Table(2);
            oneRowTwoColTable.addCell(new Cell("1~1"));
            oneRowTwoColTable.addCell(new Cell("" + threeRowTable.getDimension().getWidth()));
            oneRowTwoColTable.setWidths(new float[]{50.0f, 50.0f});
            oneRowTwoColTable.setWidth(100);

            Table fourRowFourColTable = new Table(4);
            fourRowFourColTable.addCell(new Cell("1+1"));
            fourRowFourColTable.addCell(new Cell("1+2"));
            fourRowFourColTable.addCell(new Cell("1+3"));
            fourRowFourColTable.addCell(new Cell("1+4"));
            fourRowFourColTable.addCell(new Cell("2+1"));
            fourRowFourColTable.addCell(new Cell("2+2"));
            fourRowFourColTable.addCell(new Cell("2+3"));
            fourRowFourColTable.addCell(new Cell("2+4"));
            fourRowFourColTable.addCell(new Cell("3+1"));
            fourRowFourColTable.addCell(new Cell("3+2"));
            fourRowFourColTable.addCell(new Cell("3+3"));
            fourRowFourColTable.addCell(new Cell("3+4"));
            fourRowFourColTable.addCell(new Cell("4+1"));
            fourRowFourColTable.addCell(new Cell("4+2"));
            fourRowFourColTable.addCell(new Cell("4+3"));
            fourRowFourColTable.addCell(new Cell("4+4"));
            fourRowFourColTable.setWidths(new float[]{10.0f, 10.0f, 10.0f, 30.0f});
            switch (testType) {
                case 0:
                    aTable.insertTable(fourRowFourColTable);
                    threeRowTable.insertTable(oneRowTwoColTable);
                    threeRowTable.addCell("------");
                    threeRowTable.insertTable(threeRowThreeColTable);
                    threeRowTable.addCell("------");
                    threeRowTable.insertTable(twoRowTwoColTable);
                    aTable.insertTable(threeRowTable);
                    break;
                case 1:
                    aTable.insertTable(fourRowFourColTable);
                    Cell cellWithTable1 = new Cell(oneRowTwoColTable);
                    threeRowTable.addCell(cellWithTable1);
                    Cell cellWithTable2 = new Cell(threeRowThreeColTable);
                    threeRowTable.addCell(cellWithTable2);
                    Cell cellWithTable3 = new Cell(twoRowTwoColTable);
                    threeRowTable.addCell(cellWithTable3);
                    aTable.insertTable(threeRowTable);

                    break;
                case 3:     //Start here and doodle a bit more to figure out how the problem is arising
                    aTable.addCell(r3c2);
                    Table megaTable = new Table(100);
                    for (int row = 0; row < 3; row++) {
                        Cell descCell = new Cell("desc");
                        descCell.setColspan(33);
                        megaTable.addCell(descCell);
                        descCell = new Cell("unit");
                        descCell.setColspan(33);
                        megaTable.addCell(descCell);
                        descCell = new Cell("val");
                        descCell.setColspan(34);
                        megaTable.addCell(descCell);
                    }

                    for (int i = 0; i < 2; i++) {
                        Cell nextCell = new Cell("I");
                        nextCell.setColspan(15);
                        megaTable.addCell(nextCell);
                        nextCell = new Cell("DESC");
                        nextCell.setColspan(85);
                        megaTable.addCell(nextCell);
                    }
                    int virtualCols = 25;
                    int realCols = 100;
                    for (int row = 0; row < 1; row++) {
                        // Each of the 25 virtual columns spans 100 / 25 = 4 real columns, filling
                        // the 100 column table exactly.
                        int colspan = realCols / virtualCols;
                        for (int col = 0; col < virtualCols; col++) {
                            Cell descCell = new Cell();
                            descCell.setColspan(colspan);
                            if (col % 2 == 0) {
                                descCell.setBackgroundColor(new Color(155, 0, 0));
                            }
                            megaTable.addCell(descCell);
                        }
                    }
                    aTable.insertTable(megaTable);
                    break;
                case 4:
                    aTable.addCell(r3c2);
                    megaTable = new Table(3);
                    for (int row = 0; row < 3; row++) {
                        Cell descCell = new Cell("desc");
                        descCell.setColspan(1);
                        megaTable.addCell(descCell);
                        descCell = new Cell("unit");
                        descCell.setColspan(1);
                        megaTable.addCell(descCell);
                        descCell = new Cell("val");
                        descCell.setColspan(1);
                        megaTable.addCell(descCell);
                    }

                    for (int i = 0; i < 2; i++) {
                        Cell nextCell = new Cell("I");
                        nextCell.setColspan(2);
                        megaTable.addCell(nextCell);
                        nextCell = new Cell("DESC");
                        nextCell.setColspan(1);
                        megaTable.addCell(nextCell);
                    }
                    aTable.insertTable(megaTable);
                    break;
                case 5:
                    // The "default" behavior does not correctly render forced colspan, whether specified or <table> or <td>tags
                    aTable = new Table(10);
                    aTable.setAutoFillEmptyCells(true);
                    aTable.setWidths(new int[] {1, 1, 1, 1, 1, 20, 1, 1, 1, 1});

                    // Places the cell at row 5, column 5, with autofill supplying the empty cells
                    // around it.
                    aTable.addCell(new Cell("in the middle"), 5, 5);

                    break;
                default:
                    System.out.println("Wake up - Dufus!!!");
                    break;
            }
            document.add(aTable);
        }
        catch (DocumentException de) {
            System.err.println(de.getMessage());
        }
        catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        // step 5: we close the document
        document.close();
    }

}
