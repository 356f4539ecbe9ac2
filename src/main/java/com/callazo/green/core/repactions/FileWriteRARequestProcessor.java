/*
 * Implements a request-processor alarm action that writes an alarm record to a file, either as
 * plain text or as a generated report. Settings travel as one pipe-separated string:
 * formatConfigText and getConfigTextHelper build it from a notification's parameters, and
 * ConfigExtractor parses it back when execute runs. execute checks the record and the abort flag,
 * then branches to createTextFile or createReport. Both branches use getFileFromExtractor to
 * resolve the output path and create missing directories. Every failure passes through
 * generateRAFailedException, which also sets the request's status before the caller throws.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringTokenizer;

public class FileWriteRARequestProcessor extends RARequestProcessorBase {

    private static final CJTrace trace = new CJTrace(FileWriteRARequestProcessor.class);
    /**
     * Maps a report format index to a file suffix, for example index 1 gives ".pdf". It is only
     * used when UIReportRunner reports the index as known.
     */
    public static final String[] REPORT_EXTENSIONS = new String[]{null, ".pdf", ".mht", ".xls", ".csv"};
    public static final String NAME = "FileWriteRA";


    public FileWriteRARequestProcessor(RAServiceRequestQ queue)
    {
    	super(queue);
    }

    public int getType() { return 0; }

    /**
     * Parses the six-field string produced by formatConfigText: file name, append flag, run-report
     * flag, author, report and report format. Fields are read by position, so the parser depends
     * on that field order.
     */
    public class ConfigExtractor {    	
    	/**                                             defaults/names of components of configuration string */
    	private String strFileName = "";                // file name
    	private boolean fAppend = true;               // append to file
    	private boolean runReport = false;
    	private String author = "";
    	private String report = "";
    	private String reportFormat = "";
    	
        /**
         * StringTokenizer merges adjacent "|" delimiters, so an empty field would shift every
         * later field one place left; the literal "EMPTY" keeps each position filled. nextToken
         * throws NoSuchElementException if the string has fewer fields than are read here.
         */
        public ConfigExtractor(String strConfigText) {
            if (trace.general) trace.info("Extracting config string: " + strConfigText);
           
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");

            strFileName = tokens.nextToken();
            String strAppend = tokens.nextToken();
            if (strAppend != null) {
                // Only the exact text "1" turns appending on; "0" or any other value makes the
                // writer truncate the file.
                fAppend = strAppend.equalsIgnoreCase("1");
            }
            String runReportString = tokens.nextToken();
            if( runReportString  != null ) {
            	runReport = runReportString.equalsIgnoreCase( "true" );
            }
            author = tokens.nextToken();
            report = tokens.nextToken();
            // The sixth field is read only for reports. Otherwise the format becomes "EMPTY" and
            // is then rewritten to "false", which getReportFormat cannot parse, so that getter is
            // only called on the report path.
            reportFormat = runReport?tokens.nextToken():"EMPTY";
            
            // "EMPTY" stands for an empty value
            if( author.equals( "EMPTY" ))
            	author = "";
            if( report.equals( "EMPTY" ))
            	report = "";
            if( reportFormat.equals(  "EMPTY" ))
            	reportFormat = "false";
            
        }
        
        public String getFileName() {
            return strFileName;
        }

        public boolean isAppend() {
            return fAppend;
        }

        public boolean getRunReport() {
        	return runReport;
        }
        
        public String getAuthor() {
        	return author;
        }
        
        public String getReport() {
        	return report;
        }
        
        /**
         * Parses the stored text as an index each time it is called, for example "1" gives 1.
         */
        public int getReportFormat() {
        	return Integer.parseInt( reportFormat );
        }
    }
    
    public String getServiceName() {
        return NAME;
    }

    /**
     * Reads the six settings from the notification's "parameters" child and encodes them with
     * formatConfigText. The adapter, event record and event values are not used.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues) {
        CoreNode node = notificationNode.getExpectedChild("parameters");

        String strFileName = getString(node, "filename");
        boolean fAppend = getBool(node, "append");
        String runReport = getString(node, "runReport" );
        String author = getString(node, "author" );
        String report = getString(node, "report" );
        String reportFormat = getString(node, "reportFormat" );
        	
        return formatConfigText(strFileName, fAppend, runReport, author, report, reportFormat);
    }

    /**
     * Creates configuration string from arguments
     */
    public static String formatConfigText(String strFileName, boolean fAppend, String runReport, String author, String report, String reportFormat) {
        // Produces text such as "out.txt|1|false|EMPTY|EMPTY" when the caller passes those values.
        // Fields are joined as given, so a value containing "|" would split into extra fields when
        // ConfigExtractor parses it.
        StringBuffer strConfigText = new StringBuffer(strFileName);

        strConfigText.append("|");
        strConfigText.append(fAppend ? "1" : "0");
        strConfigText.append("|");
        strConfigText.append( runReport );
        strConfigText.append("|");
        strConfigText.append( author );
        strConfigText.append("|");
        strConfigText.append( report );
        strConfigText.append("|");
        strConfigText.append( reportFormat );
        if (trace.general) trace.info("Formatted config string: " + strConfigText);

        return strConfigText.toString();
    }

    // -----------------------------------------------------------------------
    // Routine: execute
    //
    // Description: Run the action.
    //
    // Input parameters:
    //  request - the complete request object for this object
    //
    // Result:
    //  The service requests status will be set to the appropriate values and
    //  an exceptions may be thrown for internal RA API use.
    // -----------------------------------------------------------------------
    public void execute( RAServiceRequest request ) throws CJException {
    	// Status is set to executing before any check, so a failure or abort below replaces it.
    	updateStatus(request, 2, "File Write alarm action is executing.");
        
        CoreRARecord record = (CoreRARecord)request.getArgs();
        if (record == null)
            throw generateRAFailedException("Service request record object is null.", null, request);

        // The abort check runs before the file is touched, so an aborted action writes nothing.
        if( isAborted() ) {
        	String msg = "File Write alarm action aborted by user.";
        	updateStatus( request, 5, msg );
        	throw new RAAbortedException( msg );
        }
        
        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
        if  ( extractor.getRunReport()  ) { // report case
        	createReport(extractor, record, request);
        }
        else { //  just format as a text file and write it
        	createTextFile(extractor, record, request);
        }
        // succeeded
        updateStatus(request, 3, "File was updated successfully.");
    }

    /**
     * Writes the record's output text line by line to the resolved file, either appending or
     * truncating.
     */
    private void createTextFile(ConfigExtractor extractor, CoreRARecord record,
            RAServiceRequest request) throws RAFailedException {
        File file = getFileFromExtractor(extractor, null, null);

        // open the file and write record text to it
        // use a try block to verify need to close the file
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, extractor.isAppend());
            PrintWriter out = new PrintWriter(fileWriter);
            String text = record.getOutputText();
            // Tokenizing on both "\r" and "\n" removes blank lines, and println ends each kept
            // line with the platform separator. For example "a\r\n\r\nb" is written as two lines,
            // "a" and "b".
            StringTokenizer nlTok = new StringTokenizer(text, "\r\n");
            while ( nlTok.hasMoreTokens() ) {
                out.println( nlTok.nextToken() );
            }
            // Closing the PrintWriter flushes buffered text to the file. The finally block closes
            // the FileWriter again, which has no further effect when it is already closed.
            out.close();

            if (trace.general) trace.info("File was updated successfully!");
        } catch (IOException ex) {
            throw generateRAFailedException("File not found or could not be opened: ", ex, request);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    throw generateRAFailedException("File could not be closed: ", e, request);
                }
            }
        }
    }

    /**
     * Builds the output path from the configured name plus a suffix chosen from the report format.
     * reportName and operator are only used for the dynamic-suffix lookup, so the text path passes
     * nulls.
     */
    private File getFileFromExtractor(ConfigExtractor extractor, String reportName, Operator operator) {
        String autoExtension = "";
        if (extractor.getRunReport()) {
            int index = extractor.getReportFormat();
            // For a known index the suffix comes from REPORT_EXTENSIONS. Otherwise it comes from
            // the dynamic runner's MIME types, with "" as the default.
            if (UIReportRunner.isKnownTypeIndex(index)){
                autoExtension = FileWriteRARequestProcessor.REPORT_EXTENSIONS[index];
            } else {
                autoExtension = getDynamicAutoExtension(reportName, operator, autoExtension);
            }
        }
        String fileName = (extractor.getFileName() + autoExtension);

        if (trace.general) trace.info("Writing to file: >" + fileName + "<" );
        
        File file = new File(fileName);

        // if it is not and absolute path, append it to core directory system
        if (!file.isAbsolute()) {
            // A relative name such as "logs/alarms.pdf" is resolved against
            // Core.getSystemDirectory() and not the process working directory.
            file = new File(Core.getSystemDirectory(), fileName);
        }

        // if it does not exist
        if (!file.exists()) {
            // create its parent directories
            if (trace.general) trace.info("File not found!");
            File fileParentDir = file.getParentFile();
            if (fileParentDir != null) {
                // mkdirs returns false both when it fails and when the directories already exist,
                // so this outcome is only logged. A real failure shows up later, when the file is
                // opened.
                if (fileParentDir.mkdirs()) {
                    if (trace.general) trace.info("Successfully created all the directories!");
                } else {
                    if (trace.general) trace.info("WARNING: Could not create all the directories! (They may already exist.)");
                }
            }
        }
        return file;
    }

    /**
     * Loads the dynamic runner implementation by class name at run time and uses the first MIME
     * type that UIReportRunner does not know, lower-cased with a leading dot. For example "XLSX"
     * becomes ".xlsx". If no type qualifies, the passed-in default is returned unchanged.
     */
    private String getDynamicAutoExtension(String reportName, Operator operator, String autoExtension) {
        try {
            DynamicReportRunner runner = (DynamicReportRunner) Class.forName("com.callazo.green.datatable.runner.DynamicReportRunnerImpl").newInstance();
            Iterator iterator = runner.getMimeTypes(reportName, operator).iterator();
            while (iterator.hasNext()){
                String candidate = (String) iterator.next();
                if (!UIReportRunner.isKnownType(candidate)){
                    autoExtension = "." + candidate.toLowerCase();
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection or lookup error is rethrown unchecked, so it escapes the
            // checked-exception handling in createReport.
            throw new RuntimeException(e);
        }
        return autoExtension;
    }

    /**
     * Resolves the author to an Operator, opens a session as that operator and runs either a
     * dynamic report or a stored report definition into the resolved file.
     */
    private void createReport(ConfigExtractor extractor, CoreRARecord record, RAServiceRequest request)
    		throws RAFailedException {
    	CoreDataSession sess = null;
    	
    	try {
    		String author = extractor.getAuthor();
    		Operator operator = null;
    		try {
    		    // A short-lived session evaluates the author expression to the operator node. It
    		    // is closed in the inner finally and set to null, so the outer finally does not
    		    // close it a second time.
    		    sess =  CoreDataSession.open();
    		    operator = Operator.constructOperatorObject( sess.getRoot().evalToNode( author ));
    		} catch (CoreExpressionException ex) {
    			throw new CJException("Can't find operator at location '" + author + "'", ex);
    		} finally {
    			if( sess != null ) {
    				sess.close();
    				sess = null;
    			}
    		}
    		UserSession us = new ServiceUserSession("filewritera", operator);

    		// The second session runs as the author, so the report is built with that operator's
    		// view of the data.
    		sess = CoreDataSession.open(us, 1 );
    		CoreNode treeLoc = sess.getNode( record.getRALocation() );

            String report = extractor.getReport();
            int reportFormat =  extractor.getReportFormat();
    		// A "dynamic:" prefix selects the dynamic runner. The prefix is stripped before use,
    		// so "dynamic:sales" passes "sales" as the report name.
    		if (report.startsWith("dynamic:")) {
                report = report.substring("dynamic:".length());
                File outputFile = getFileFromExtractor(extractor, report, operator);
                runDynamicReport(outputFile, treeLoc, report, getReportFormatString(reportFormat, report, operator), operator);
            } else {
                File outputFile = getFileFromExtractor(extractor, null, null);
        		// For stored reports, the report setting is an expression evaluated from the root
        		// to the definition node.
        		CoreNode reportLoc = sess.getRoot().evalToNode( report );
    		    UIReportRunner.runReport(treeLoc, reportLoc, outputFile, UIReportRunner.getReportExtension(reportFormat), false);
    		}
    	} catch (CoreNotFoundException e) {
    	    throw generateRAFailedException("invalid reporting action location with dbid = " + record.getRALocation(), e, request );
    	} catch (CoreDatabaseException e) {
    	    throw generateRAFailedException("no core data session available:", e, request );
    	} catch (CoreExpressionException e) {
    		throw generateRAFailedException( "cannot find report definition: ", e, request );
    	} catch (CJException e) {
    		String strErr;
    		// The prefix is chosen from substrings of the exception message: "No connection" or
    		// "Failed" are reported as an author problem, and anything else as a report failure.
    		// getMessage must not be null here, or indexOf throws.
    		if( e.getMessage().indexOf( "No connection" ) > -1 ||
    				e.getMessage().indexOf( "Failed" ) > -1) {
    			strErr = "could not get author: ";
    		}
    		else {
    			strErr = "could not run report: ";
    		}
    		throw generateRAFailedException( strErr, e, request );
    	} finally {
    		// Closes whichever session is open when the try block ends, normally the one opened as
    		// the author.
    		if( sess != null ) {
    			sess.close();
    		}
    	}
        
    }

    /**
     * Returns the format name passed to the dynamic runner. A known index gives UIReportRunner's
     * extension. Otherwise the first unknown MIME type is returned as is, with no dot and no case
     * change, or "" if none qualifies.
     */
    private String getReportFormatString(int value, String reportName, Operator operator) throws CJException {
        try {
            String formatString = "";
            if (!UIReportRunner.isKnownTypeIndex(value)){
                DynamicReportRunner runner = (DynamicReportRunner) Class.forName("com.callazo.green.datatable.runner.DynamicReportRunnerImpl").newInstance();
                Iterator iterator = runner.getMimeTypes(reportName, operator).iterator();
                while (iterator.hasNext()){
                    String candidate = (String) iterator.next();
                    if (!UIReportRunner.isKnownType(candidate)){
                        formatString = candidate;
                        break;
                    }
                }
            } else {
                formatString = UIReportRunner.getReportExtension(value);
            }
            return formatString;
        } catch (Exception e) {
            // The cause is not attached, so the original error is absent from the thrown
            // exception.
            throw new CJException("failure to get dynamic report mime types");
        }
    }

    /**
     * A new runner instance is created by class name for each call and writes the report straight
     * to the given file.
     */
    private void runDynamicReport(File tempfile, CoreNode locationNode, String reportName, String reportFormat, Operator operator) throws CJException {
        try {
            DynamicReportRunner runner = (DynamicReportRunner) Class.forName("com.callazo.green.datatable.runner.DynamicReportRunnerImpl").newInstance();
            runner.writeReport(tempfile, locationNode, reportName, reportFormat, operator);
        } catch (Exception e) {
            throw new CJException("failure to write dynamic report", e);
        }
	}



	// -----------------------------------------------------------------------
    // Routine: generateRAFailedException
    //
    // Description:
    //  Generate and log an exception that a action has failed.
    // -----------------------------------------------------------------------
    private RAFailedException generateRAFailedException( String msg, Exception e, RAServiceRequest request ) {
        StringBuffer buff = new StringBuffer( "File Write alarm action failed: " );
         
        buff.append(msg);
        if (e != null) {
            buff.append(e.getMessage());
        }
        
        String strErr = buff.toString();
        if (trace.general) trace.error(strErr);

        // tell them what happened
        updateStatus(request, 4, strErr);

        // The cause is attached only when one exists, so a message-only failure produces no null
        // cause.
        return ((e!=null) ? new RAFailedException(strErr, e) : new RAFailedException(strErr));
    }

    /**
     * Stand-alone routine that resolves a fixed file name against a hard-coded directory and
     * appends seven lines. It prints the exception instead of throwing when the file cannot be
     * opened.
     */
    public static void main(String[] args) {
    	String fileName = "COM1";
        File file = new File(fileName);

        // if it is not and absolute path, append it to core directory system
        if (!file.isAbsolute()) {
            file = new File("C:\\projects\\WebCTRL\\Green30\\", fileName);
        }

        try { 
        	System.out.println( "Opening: " + file );
        	String test2 = file.getAbsolutePath();
        	System.out.println( "Absolute Path=" + test2);

        	PrintWriter out = new PrintWriter(new FileWriter(file, true));
        	out.println( "Testing1" );
        	out.println( "Testing2" );
        	out.println( "Testing3" );
        	out.println( "Testing4" );
        	out.println( "Testing5" );
        	out.println( "Testing6" );
        	out.println( "Testing7" );
        	out.close();
        } catch (IOException ex) {
        	System.out.println( "Error" + ex);
        }
    }
 }
