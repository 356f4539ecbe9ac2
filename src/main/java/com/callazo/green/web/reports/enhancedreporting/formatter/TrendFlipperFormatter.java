/*
 * Transposes a SAX stream of per-column trend samples into rows keyed by time, then replays them
 * as SAX events into a flat-tree formatter. While parsing, each result-list name becomes the
 * current column, and each sample is filed in a TreeMap row keyed by its datetime text.
 * endDocument builds the flat-tree formatter on this renderer's handler list and emits one wrapper
 * per time with one result-list per column. The parse must complete before endDocument, because it
 * fills columnNames and the row map that the replay reads.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Formatter that transposes a trend-vertical-data-source into a trend-detail-data-source
 */
public class TrendFlipperFormatter extends Formatter {
    private static final CJTrace trace = new CJTrace(TrendFlipperFormatter.class);

    /**
     * Keyed by datetime text; TreeMap orders rows by string comparison of that text, not by parsed
     * time.
     */
    private TreeMap timeSampleMap;

    public TrendFlipperFormatter(ReportContext rptContext) {
        super(rptContext);
        timeSampleMap = new TreeMap();
        reportContext = rptContext;
    }

    @Override
    public ReportContext getReportContext() {
        return reportContext;
    }

    /**
     * Left empty so the incoming document start is not passed on; the replay in endDocument sends
     * its own start and end.
     */
    @Override
    public void startDocument() throws SAXException {
        //We don't want the surrounding tags
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // The FLAT_TREE formatter receives the transposed events and writes through the same
            // handlers as this renderer.
            Formatter theRealReportFormatter = Formatter.getInstance(FormatType.FLAT_TREE.getFormatterClass(), getReportContext());
            theRealReportFormatter.setDocumentHandlerList(renderer.getHandlerList());

            // Passes the last column index, and InternalToSAX loops from 0 through that index
            // inclusive, so every recorded column is emitted.
            InternalToSAX(timeSampleMap, columnNames.size() - 1, theRealReportFormatter);
        } catch (NoSuchMethodException e) {
            throw new SAXException(e);
        } catch (CJException e) {
            throw new SAXException(e);
        }
    }

    AttributesImpl emptyAttributes = new AttributesImpl();

    /**
     * For each row it emits a wrapper holding a timecolumn datetime element, then for each column
     * a result-list, trend-sample, sample and a value element named by the sample's type. A
     * SAXException from the handler ends the replay without being reported.
     */
    private void InternalToSAX(TreeMap rowCache, int columnCount, DefaultHandler handler) {
        try {
            handler.startDocument();
            handler.startElement(null, null, "result-list", emptyAttributes);

            Iterator iter = rowCache.values().iterator();
            while (iter.hasNext()) {
                handler.startElement(null, null, "wrapper", emptyAttributes);

                RowContainer nextRow = (RowContainer) iter.next();

                //Assume we have a time column
                AttributesImpl dtAttrs = new AttributesImpl();

                // The time element is always named timecolumn, whatever the source element was
                // called.
                dtAttrs.addAttribute("", "name", "name", "", "timecolumn");
                handler.startElement(null, null, "datetime", dtAttrs);
                handler.characters(nextRow.getTime().toCharArray(), 0, nextRow.getTime().length());
                handler.endElement(null, null, "datetime");

                Map sampleMap = nextRow.getSampleMap();

                // E.g. columns A, B, C with a row that has only a B sample: A and C get a string
                // element holding a single space, and B gets its recorded type and data.
                for (int i = 0; i <= columnCount; i++) {
                    SampleContainer sample = (SampleContainer) sampleMap.get(new Integer(i));

                    String dataType = ((sample == null) ? "string" : sample.getType());

                    AttributesImpl rlAttrs = new AttributesImpl();
                    rlAttrs.addAttribute("", "name", "name", "", (String) columnNames.get(i));

                    handler.startElement(null, null, "result-list", rlAttrs);

                    AttributesImpl tsAttrs = new AttributesImpl();
                    tsAttrs.addAttribute("", "name", "name", "", "sample");
                    handler.startElement(null, null, "trend-sample", tsAttrs);
                    handler.startElement(null, null, "sample", emptyAttributes);

                    AttributesImpl sampleAttrs = new AttributesImpl();
                    sampleAttrs.addAttribute("", "name", "name", "", "value");

                    handler.startElement(null, null, dataType, sampleAttrs);

                    //If there is no sample for this column, send a blank leaf node.
                    String dataValue = null;
                    if (sample != null) {
                        dataValue = sample.getData();
                    } else
                        dataValue = " ";

                    handler.characters(dataValue.toCharArray(), 0, dataValue.length());


                    handler.endElement(null, null, dataType);
                    handler.endElement(null, null, "sample");
                    handler.endElement(null, null, "trend-sample");
                    handler.endElement(null, null, "result-list");
                }
                handler.endElement(null, null, "wrapper");
            }
            handler.endElement(null, null, "result-list");
            handler.endDocument();
        }
        catch (SAXException e) {
            //Do Nothing since this is an internal conversion
        }
    }

    /**
     * Holds one distinct datetime and maps each column index to the sample recorded for that time.
     */
    private static class RowContainer {
        String time;
        Map sampleMap;

        protected RowContainer(String time) {
            this.sampleMap = new HashMap();
            this.time = time;
        }

        public void setSample(int columnPosition, SampleContainer sample) {
            sampleMap.put(new Integer(columnPosition), sample);
        }

        public String getTime() {
            return time;
        }

        public Map getSampleMap() {
            return sampleMap;
        }
    }

    /**
     * Holds the datetime text, value text and value element name collected while one sample
     * element is open.
     */
    private static class SampleContainer {
        String time;
        String data;
        String type;

        protected SampleContainer() {
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }

    /**
     * Parser state shared by startElement, characters and endElement; endElement resets both
     * flags, so only text inside a flagged element is captured.
     */
    boolean isDateTime = false;
    boolean isDataValue = false;

    boolean inSample = false;
    SampleContainer currentSample = null;
    RowContainer currenRowCache = null;

    String currentColumnName = "";

    /**
     * Column names in the order their result lists begin; a sample's column is the index of the
     * last name added.
     */
    ArrayList columnNames = new ArrayList();

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        isDataValue = false;
        // Elements are matched by prefix: "sa" starts a sample and "res" a result list. Inside a
        // sample, "d" marks the datetime, and an element whose name attribute starts with "v"
        // holds the value, with its tag name kept as the data type.
        if (qName.startsWith("sa")) {
            currentSample = new SampleContainer();
            inSample = true;
        } else if (qName.startsWith("res")) {
            int colNameIndex = atts.getIndex("name");

            if (colNameIndex >= 0) {
                currentColumnName = atts.getValue(colNameIndex);

                columnNames.add(atts.getValue(colNameIndex));
            }
        } else if (inSample) {
            isDateTime = qName.startsWith("d");
            if (!isDateTime) {
                int typeAttrIndex = atts.getIndex("name");

                if ((typeAttrIndex >= 0) &&
                        (atts.getValue(typeAttrIndex).startsWith("v"))) {
                    currentSample.setType(qName);
                    isDataValue = true;
                }
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        isDateTime = false;
        isDataValue = false;
        if (qName.startsWith("sa")) {
            // Files the finished sample in the row for its datetime under the current column
            // index; a later sample with the same time and column replaces it.
            currenRowCache.setSample(columnNames.size() - 1, currentSample);
            inSample = false;
        }
    }

    @Override
    public void characters(char[] chars, int offset, int length) throws SAXException {
        // Datetime text selects the row for that time or creates it, so samples from different
        // columns with equal times share one row.
        String elementText = new String(chars, offset, length);
        if (isDateTime) {
            currenRowCache = (RowContainer) timeSampleMap.get(elementText);

            if (currenRowCache == null) {
                currenRowCache = new RowContainer(elementText);
                timeSampleMap.put(elementText, currenRowCache);
            }

            currentSample.setTime(elementText);
        }

        if (isDataValue) {
            currentSample.setData(elementText);

        }
    }

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException {
        // This formatter works only through the SAX callbacks; line-item formatting always throws.
        throw new CJException("Method not implemented");
    }

    public void prettyPrint(Document docToPrint, OutputStream out) throws IOException {
        // Writes in compact format with a three-space indent, and falls back to System.out when
        // the stream is null.
        XMLOutputter prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
        prettyPrinter.output(docToPrint, out != null ? out : System.out);
    }
}
