/*
 * Holds the state for one report rendering pass and drives it. A context is built either from a
 * layout definition plus query metadata, or from an input stream in intermediate format that is
 * replayed. run() replays the stream when one is set. Otherwise it builds a query with
 * ReportQueryBuilder and streams the CORE results through a MultiplexSaxHandler into the
 * Formatter. The output format is chosen by calling one of the set...OStream/Writer methods before
 * run(); each one installs a document handler on the Formatter. The Formatter is given this
 * context, and the tree-node, max-count, resource and meta-info accessors carry state shared
 * during formatting.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.report.DebugUtils;
import com.callazo.green.report.engine.InternalEngineException;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.reports.enhancedreporting.excel.CSVDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.excel.ExcelDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;
import com.callazo.green.web.reports.enhancedreporting.licenserequirements.LicenseRequirementsDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.query.ReportQueryBuilder;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.MultiplexSaxHandler;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.WriterSaxHandler;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ValidatedSitesManager;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

public class ReportContext {
    private static final CJTrace trace = new CJTrace(ReportContext.class);

    /**
     * Only the query constructor sets these two flags, so a replay context leaves both false; the
     * scheduled flag also feeds the ValidatedSitesManager.
     */
    boolean isLifeSciencesReport;
    boolean isLifeSciencesScheduledReport;
    ValidatedSitesManager validatedSitesManager;
    ReportLayoutDefinition layoutDefinition;
    Formatter formatter;
    /**
     * When non-null, run() parses this stream directly into the formatter and skips the query path
     * entirely.
     */
    InputStream intermediateFormatIStream;  // optional
    Document metaInfDocument;
    /**
     * Created by runReportUsingCoreQueryApi on the query branch, so getMetaInfDocument can fetch
     * meta info from it lazily.
     */
    ReportManager queryHandle;  // null meaning "not run()"
    Operator operator;
    String serverURL = "";
    private Locale locale;
    /**
     * Defaults to true; ReportRunner switches it off for its file-based runs.
     */
    private boolean shouldReportProgress = true;
    /**
     * Filled through addResource while rendering; ReportRunner later turns each entry into a part
     * of the HTML archive.
     */
    private List<String> resourceList = new ArrayList<String>();

    CoreNode treeLocation;
    /**
     * Both are written only by setMaxCountReached; maxCountUsed stays 0 until a parsable count
     * arrives.
     */
    private boolean limitedByMaxCount;
    int maxCountUsed = 0;
    ReportMetadata reportMetadata;

    private Element geoTreeNode = null;    // this is for runtime definition
    private Element grpTreeNode = null;    // Facility Hierarchy
    private Element netTreeNode = null;    // Networks
    private Element cfgTreeNode = null;    // Configuration tree
    private Element deletedTreeNode = null;    // Deleted Nodes

    /**
     * Also used to resolve the tree location, to build the ReportCancelMonitor and to report
     * runtime errors to the user.
     */
    private CoreDataSession sentinalSession; // make sure we cancel the report when this gets closed!
    /**
     * Stays null until a query-path run has built the query.
     */
    private List reportQueryRestrictions; // get sql query restrictions

    private String docType;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * Report Context for a run by calling run() method
     *
     * @param layoutDefinition
     * @param reportMetadata
     * @param sentinalSession
     * @param isLifeSciencesScheduledReport
     * @param treeLocation
     * @throws CJException
     */
    public ReportContext(
            ReportLayoutDefinition layoutDefinition, ReportMetadata reportMetadata,
            CoreDataSession sentinalSession, CoreNode treeLocation, boolean isLifeSciencesReport,
            boolean isLifeSciencesScheduledReport) throws CJException {
        // The ValidatedSitesManager call below dereferences treeLocation and layoutDefinition, and
        // the operator comes from the session's user session, so none of these arguments may be
        // null.
        this.layoutDefinition = layoutDefinition;
        this.metaInfDocument = null; // populated upon request after run() method is called
        this.queryHandle = null;  // populated when run() method is called
        this.reportMetadata = reportMetadata;
        this.sentinalSession = sentinalSession;
        this.treeLocation = treeLocation;
        this.isLifeSciencesReport = isLifeSciencesReport;
        this.isLifeSciencesScheduledReport = isLifeSciencesScheduledReport;
        this.validatedSitesManager = new ValidatedSitesManager(this.isLifeSciencesScheduledReport, this.treeLocation.getPath(), layoutDefinition.getParametersNode());
        this.operator = sentinalSession.getUserSession().getOperator();
        this.locale = operator.getUserLocale();
        try {
            // getInstance receives this context, so operator, locale and validatedSitesManager are
            // all assigned before it.
            this.formatter = Formatter.getInstance(this);
        } catch (NoSuchMethodException e) {
            throw new CJException("Reflection error while creating value formatter", e);
        }
    }

    public boolean getIsLifeSciencesReport() {
        return isLifeSciencesReport;
    }

    public boolean getIsLifeSciencesScheduledReport() {
        return isLifeSciencesScheduledReport;
    }

    public ReportContext(InputStream intermediateFormatIStream, Operator operator) throws CJException {
        // Replay-only constructor: layoutDefinition, reportMetadata, treeLocation and
        // sentinalSession stay null. As a result, run() can only take the cached-stream path, and
        // tree-location lookups need the four-argument setItextPdfDocumentOStream to supply a
        // session first.
        this.intermediateFormatIStream = intermediateFormatIStream;
        this.operator = operator;
        this.locale = operator.getUserLocale();
        try {
            this.formatter = Formatter.getInstance(this);
        } catch (NoSuchMethodException e) {
            throw new CJException("Failed to create a report formatter object instance : [" + e.getMessage() + "]");
        }
    }

    /**
     * Run report using cached Intermediate format file
     *
     * @throws CJException
     */
    private void runReportUsingCachedFormatStream() throws CJException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Both SAX namespace features are enabled, so the formatter receives namespace URIs
            // together with the prefixed names and xmlns attributes of the intermediate document.
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            // The formatter is the SAX handler here, so every element of the cached stream goes
            // straight to whatever document handler has been installed on it.
            saxParser.parse(getIntermediateFormatIStream(), getFormatter());
        } catch (Exception e) {  // SAXException e, or ParserConfigurationException
            // Any parser setup or parse failure is wrapped into a single CJException.
            throw new CJException("Failed to generate report from intermediate cached format :", e);
        }
    }

    /**
     * Run report using CORE Query API
     *
     * @throws CJException
     */
    private void runReportUsingCoreQueryApi() throws CJException {
        // Allocate a parser object according to properties of build environment
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try
        {
            // Test-data branch. Meta info is loaded from the metadata file, or from the test data
            // file when no metadata file is set, and the test data is parsed straight into the
            // formatter. No query runs and queryHandle stays null, but metaInfDocument is already
            // filled.
            if( getLayoutDefinition().getTestdataFile() != null ) {
                SAXBuilder sb = new SAXBuilder();
                if( getLayoutDefinition().getMetadataFile() != null ) {
                    metaInfDocument = sb.build(getLayoutDefinition().getMetadataFile());
                } else {
                    metaInfDocument = sb.build(getLayoutDefinition().getTestdataFile());
                }
                factory.setFeature("http://xml.org/sax/features/namespaces", true);
                factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                // This load-external-dtd feature is Apache-specific; a parser that rejects it
                // fails here and ends in one of the catch clauses below.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
                factory.setNamespaceAware( true );
                SAXParser saxParser = null;
                saxParser = factory.newSAXParser();
                FileInputStream fis = new FileInputStream( getLayoutDefinition().getTestdataFile() );
                saxParser.parse(fis, getFormatter());
            }
            else
            {
                Document queryDoc = null;
                // The layout receives the operator's locale before the query is built from it.
                layoutDefinition.setRuntimeReportLocale(this.getLocale());
                treeLocation.getPath();
                ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder(locale, validatedSitesManager);
                queryDoc = reportQueryBuilder.buildQuery(layoutDefinition, reportMetadata);
                // Captured immediately after buildQuery so that getReportQueryRestrictions
                // reflects this run.
                reportQueryRestrictions = reportQueryBuilder.getQueryRestrictions();
                queryHandle = new ReportManager();
                MultiplexSaxHandler queryResultsFromCoreSaxHandler = new MultiplexSaxHandler();

                // The query XML is written out only when a QUERY debug writer is configured.
                if( DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.QUERY) != null)
                {
                    XMLOutputter prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
                    prettyPrinter.output(queryDoc, DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.QUERY));
                }

                // Handlers are registered in this order: the optional RESULT debug writer first,
                // then the formatter.
                if( DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.RESULT) != null)
                {
                    queryResultsFromCoreSaxHandler.setDocumentHandler( new WriterSaxHandler( DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.RESULT)));
                }

                queryResultsFromCoreSaxHandler.setDocumentHandler(getFormatter());
                
                List locationsList = reportMetadata.getLocationNodes();
                // An empty or null location list aborts before querying. The layout's
                // "missing_locations" number is used, or 3043 when the layout returns 0; run()
                // passes this exception through to its caller unchanged.
                if( locationsList == null || locationsList.size() == 0) {
                    int errorNumber = layoutDefinition.getErrorNumber("missing_locations");
                    throw new MissingReportLocationsException("Missing locations: generally an error, but means no results for protocol mapping",
                            errorNumber == 0? 3043 : errorNumber);
                }
                // Results stream into the multiplexer while the query runs; the cancel monitor
                // ties the run to the sentinal session and the formatter.
                queryHandle.process(queryDoc, operator, locationsList, queryResultsFromCoreSaxHandler,
                        new ReportCancelMonitor(sentinalSession, getFormatter()));

                if( DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.META) != null)
                {
                    XMLOutputter prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
                    prettyPrinter.output(metaInfDocument, DebugUtils.getDebugOutputWriter( DebugUtils.OutputType.META));
                }

            }
            
        } catch (JDOMException e) {
            // Each checked failure becomes a CJException that carries only the message text.
            throw new CJException("JDOM problem: [" + e.getMessage() + "]");
        } catch (IOException e) {
            throw new CJException("I/O problem: [" + e.getMessage() + "]");
        } catch( ParserConfigurationException e ) {
            throw new CJException("Parser configuration problem" + e.getMessage() + "]");
        } catch( SAXException e ) {
            throw new CJException("SAX error receiving events from CORE datasource: [" + e.getMessage() +"]");
        }
    }

    /**
     * Run report from the cached intermediate stream if one is set, otherwise through the CORE query API
     *
     * @throws CJException
     */
    public void run() throws CJException {
        try {
            // A stream set by the replay constructor takes priority; otherwise the query path
            // runs.
            if (getIntermediateFormatIStream() != null) {
                runReportUsingCachedFormatStream();
            } else {
                runReportUsingCoreQueryApi();
            }
        } catch (MalformedQueryException ex) {
            // Example: if the layout returns 0 for "bad_definition", the
            // BadReportDefinitionException carries 3043.
            int errorNumber = layoutDefinition.getErrorNumber("bad_definition");

            throw new BadReportDefinitionException("Definition generated bad query, probably incomplete custom report", ex,
                    errorNumber == 0? 3043 : errorNumber);
        } catch (MissingReportLocationsException e) {
            throw e;    // this case is handled by the caller
        } catch( RuntimeException e) { // trap anything else - especially InternalEngineException type that is thrown
            String msg = e.getMessage();
            if( (Object) e instanceof InternalEngineException && e.getCause() != null) {
                msg = e.getCause().getMessage();
            }
            trace.error("Runtime Exception while running report",e);
            sentinalSession.getUserSession().notifyUserOfError(3042, msg);
        }
    }

    public ReportLayoutDefinition getLayoutDefinition() {
        return layoutDefinition;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    /**
     * Each of these setters installs a new document handler on the formatter and must be called
     * before run().
     */
    public void setXhtmlDocumentOStream(OutputStream xhtmlDocumentOStream) throws CJException {
        formatter.setDocumentHandler(new XhtmlDocumentHandler(xhtmlDocumentOStream));
    }

    public void setXhtmlDocumentWriter(Writer xhtmlDocumentWriter) {
        formatter.setDocumentHandler(new XhtmlDocumentHandler(xhtmlDocumentWriter));
    }

    public void setItextPdfDocumentOStream(OutputStream itextPdfDocumentOStream) throws CJException {
        formatter.setDocumentHandler(new PdfDocumentHandler(itextPdfDocumentOStream, locale, false, getOperatorName()));
    }

    /**
     * Also replaces sentinalSession and treeLocation, which gives a replay context the session and
     * location that the single-stream overload leaves unset.
     */
    public void setItextPdfDocumentOStream(OutputStream itextPdfDocumentOStream, boolean isLifeSciencesReport, CoreDataSession sentinalSession, CoreNode treeLocation) throws CJException {
        this.sentinalSession = sentinalSession;
        this.treeLocation = treeLocation;
        formatter.setDocumentHandler(new PdfDocumentHandler(itextPdfDocumentOStream, locale, isLifeSciencesReport, getOperatorName()));
    }

    /**
     * Example: display name "Admin" and login "admin" give "Admin (admin)".
     */
    public String getOperatorName() { return this.operator.getDisplayName() + " (" + this.operator.getLoginName() + ")"; }

    public void setExcelDocumentOStream(OutputStream excelDocumentOStream) throws CJException {
        formatter.setDocumentHandler(new ExcelDocumentHandler(excelDocumentOStream));
    }

    public void setCSVDocumentOStream(OutputStream documentOStream, Operator operator) throws CJException {
        formatter.setDocumentHandler(new CSVDocumentHandler(documentOStream, operator));
    }

    public void setLicenseRequirementsDocumentOStream(OutputStream documentOStream, Operator operator, String displayName, CoreNode currentTreeLocation) throws CJException {
        formatter.setDocumentHandler(new LicenseRequirementsDocumentHandler(documentOStream, operator, displayName, currentTreeLocation));
    }

    public InputStream getIntermediateFormatIStream() { return intermediateFormatIStream; }

    /**
     * Fetched lazily from the ReportManager on first request and cached. Without a prior query
     * run, and without test data having set the document, this throws.
     */
    public Document getMetaInfDocument() throws CJException {
        if( metaInfDocument == null) {
            if( queryHandle == null) {
                trace.error("Request for meta-info document root failed - context needs to run() first.");
                throw new CJException("ReportManager is null - run() method not called or failed.");
            }
            metaInfDocument = queryHandle.getMetaInfo();
        }
        return metaInfDocument;
    }

    public Element getGeoTreeNode() {
        return geoTreeNode;
    }

    public void setGeoTreeNode(Element geoTreeNode) {
        this.geoTreeNode = geoTreeNode;
    }

    public Element getGrpTreeNode() {
        return grpTreeNode;
    }

    public void setGrpTreeNode(Element grpTreeNode) {
        this.grpTreeNode = grpTreeNode;
    }

    public Element getNetTreeNode() {
        return netTreeNode;
    }

    public void setNetTreeNode(Element netTreeNode) {
        this.netTreeNode = netTreeNode;
    }

    public Element getCfgTreeNode() {
        return cfgTreeNode;
    }

    public void setCfgTreeNode(Element cfgTreeNode) {
        this.cfgTreeNode = cfgTreeNode;
    }

    public Element getDeletedTreeNode() {
        return deletedTreeNode;
    }

    public void setDeletedTreeNode(Element deletedTreeNode) {
        this.deletedTreeNode = deletedTreeNode;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getLocationsAsString( ) {
        try
        {
            // The node is resolved through the sentinal session, so this needs sentinalSession and
            // treeLocation to be set.
            CoreNode loc = getTreeLocationNode();

            //if this is a virtual object, need to use the target as the location
            if(loc.isInCategory(268435456))
            {
                loc = loc.getCoreNodeAttribute(CoreNode.TARGET);
            }

            return loc.getDisplayPath(1000);
        }
        catch( CJException e )
        {
            if( trace.general ) {
                trace.error("Invalid location for report");
            }
            // Any CJException during lookup or path building produces an empty string rather than
            // an error.
            return "";
        }
    }

    public List getReportQueryRestrictions() {
        return reportQueryRestrictions;
    }

    public CoreNode getTreeLocationNode() throws InvalidLocationException {
        try {
            // The node is re-fetched by its dbid so that the returned node belongs to the sentinal
            // session. A missing node becomes an InvalidLocationException.
            return sentinalSession.getNode(treeLocation.getDbidObject());
        } catch (CoreNotFoundException e) {
            throw new InvalidLocationException("Can't find tree location in sentinal session", e);
        }
    }

    public ValidatedSitesManager getValidatedSitesManager() {
        return validatedSitesManager;
    }

    public void setMaxCountReached(Element maxCountReachedElement) {
        // The flag is reset on every call, so passing null clears a previous limit. An element
        // with text such as " 500 " sets the flag and maxCountUsed to 500. Unparsable text sets
        // the flag but leaves the earlier count.
        limitedByMaxCount = false;
        if( maxCountReachedElement != null ) {
            limitedByMaxCount = true;
            try {
                maxCountUsed = Integer.parseInt(maxCountReachedElement.getTextTrim());
            } catch (NumberFormatException ex) {
                if( trace.general ) {
                    trace.error("Bad number in max-count-reached element", ex);
                }
            }
        }
    }

    public int getMaxCountUsed() { return maxCountUsed; }

    public boolean isLimitedByMaxCount() { return limitedByMaxCount; }

    public Locale getLocale() { return locale; }

    public void setReportProgress(boolean newState) { this.shouldReportProgress = newState; }

    public boolean getReportProgress() { return shouldReportProgress; }

    /**
     * Adds are synchronized, but getResources returns the list itself without locking.
     */
    public synchronized void addResource(String resourceUrl) {
        resourceList.add(resourceUrl);
    }

    public List<String> getResources() { return resourceList; }


}
