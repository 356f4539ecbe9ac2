/*
 * Implements the developer command "report", whose first argument picks one of three subcommands.
 * "core" runs an XML query through ReportManager at the current node, streams the results through
 * a SAX handler that prints indented XML, then writes the meta info document. "list" prints the
 * custom or builtin report nodes, and "run" evaluates a report reference and hands it to
 * UIReportRunner to render a file. Arguments are consumed positionally with nextStringArg, so each
 * subcommand reads them in a fixed order, and every file path given as an argument is checked
 * against the product base directory and an allowed extension before use.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public class Report extends CoreBuiltinBase
{
    /**
     * Shared command metadata filled once by the static block below; printUsage prints its usage
     * text after the syntax error line.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        CoreProcInfo userInfo = info;
        userInfo.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        userInfo.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Runs a variety of report related utilities.";
        info.usage = "One of the following:\r\n" +
                     "report core [query_file] [results_file] [metainf_file]\r\n" +
                     "     Executes the query contained in query_file at the current location.\r\n" +
                     "     If query_file is omitted or a blank string, the input will be requested\r\n" +
                     "        interactively.\r\n" +
                     "     Results are written to the results_file and metainf_file.  If these files\r\n" +
                     "        are omitted or blank string, the output will be written to the console.\r\n" +
                     "     NOTE: parameters are positional, so a blank string (\"\") must be used to\r\n" +
                     "        skip one.\r\n"+
                     "report list [custom | builtin]\r\n" +
                     "     Lists the available custom or builtin reports at the current location (defaults to custom)\r\n" +
                     "report run [custom | builtin] reportRefName fileName\r\n" +
                     "    Runs the specified report and sends the result to the named file.\r\n" +
                     "    The reportRefName should match what is returned in parenthesis from the list command\r\n" +
                     "    The fileName should end in .pdf (Acrobat), .mht (HTML archive), or .xls (Excel).\r\n" +
                     "    The output is formatted according to the file name extension.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Dispatches on the first argument, case-insensitively; a missing or unknown subcommand prints
     * usage and returns 2, otherwise the subcommand's own status is returned.
     */
    public int builtinMain()
    {
        String mainType = nextStringArg(null);
        if ("core".equalsIgnoreCase(mainType))
            return doCore();
        else if ("list".equalsIgnoreCase(mainType))
            return doList();
        else if ("run".equalsIgnoreCase(mainType))
            return doRun();
        else
        {
            printUsage();
            return 2;
        }
    }

    /**
     * Consumes up to three positional arguments in order: query file, results file, metainf file,
     * where an empty string selects console input or output for each. The metainf argument is read
     * only after processing finishes and only when not cancelled. Returns 0 on completion or
     * cancel and 2 on any exception.
     */
    public int doCore()
    {
        try
        {
            Document query = getQueryDoc(nextStringArg(""));
            // The results handler is built before processing, so a named results file is opened
            // and truncated by FileWriter even if the query later fails.
            ContentHandler saxHandler = getResultsHandler(nextStringArg(""));
            ReportManager repMan = new ReportManager();
            // The report is scoped to a single location, the path of the current node.
            List location = Collections.singletonList(currentNode.getPath());
            Feedback feedback = new Feedback();
            // Elapsed time covers only process(), not handler setup or meta info output; e.g.
            // start at 1000 ms and end at 1450 ms prints 450 mSec.
            Date start = new Date();
            repMan.process(query, currentNode.getSession().getOperator(), location, saxHandler, feedback);
            Date end = new Date();
            if (feedback.hasCancelled())
            {
                stdout.println();
                stdout.println("Report cancelled");
            }
            else
            {
                writeMetaInf(repMan.getMetaInfo(), nextStringArg(""));
                stdout.println("Completed report in " + (end.getTime() - start.getTime()) + " mSec");
            }
            return 0;
        }
        catch(MalformedQueryException e)
        {
            // A malformed query is reported as its own message plus its cause's message rather
            // than through showException.
            stdout.println(e.getMessage());
            if (e.getCause() != null)
                stdout.println(e.getCause().getMessage());
            return 2;
        }
        catch(Exception e)
        {
            showException(e);
            return 2;
        }
    }

    /**
     * An empty argument means the query is typed at the console, which only happens in an
     * interactive session; otherwise null is returned. A named file must be an .xml descendant of
     * the product base directory and is opened as given, so a relative path resolves against the
     * working directory rather than the base directory.
     */
    private Document getQueryDoc(String queryArg) throws JDOMException, IOException
    {
        if (queryArg.length() == 0)
        {
            if (!isInteractive())
                return null;
            return XMLHelper.JDOMParse(new StringBufferInputStream(getInputQuery()));
        }
        File xmlFile = new File(queryArg);
        assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".xml", xmlFile);
        return XMLHelper.JDOMParse(xmlFile);
    }

    /**
     * Reads lines until three blank lines have been seen in total; they need not be consecutive,
     * and blank lines stay in the buffer. Each line is followed by the platform line separator,
     * e.g. input "<q/>", "", "", "" yields "<q/>" plus four separators.
     */
    private String getInputQuery()
    {
        stdout.println("Input the query.  Three blank lines terminate the input.");
        StringBuffer buf = new StringBuffer();
        String lineSep = System.getProperty("line.separator");
        int blankLineCount = 0;
        while (blankLineCount < 3)
        {
            stdout.print(">> ");
            String line = stdin.readLine();
            if (line.length() == 0)
                ++blankLineCount;
            buf.append(line);
            buf.append(lineSep);
        }
        stdout.println("Input complete.  Thank you.");
        return buf.toString();
    }

    /**
     * An empty argument prints results to the console after a heading; otherwise a buffered writer
     * on a checked .xml file is used. The returned handler prints the SAX stream as XML indented
     * four spaces per nesting level.
     */
    private ContentHandler getResultsHandler(String resultsArg) throws IOException
    {
        final PrintWriter pw;
        if (resultsArg.length() == 0)
        {
            stdout.println();
            stdout.println("Results list:");
            pw = new PrintWriter(stdout);
        }
        else
        {
            File resultsFile = new File(resultsArg);
            assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".xml", resultsFile);
            pw = new PrintWriter(new BufferedWriter(new FileWriter(resultsFile)));
        }
        return new ContentHandler()
        {
            // Current indentation in spaces, raised by 4 on each start tag and lowered by 4 on
            // each end tag.
            private int indent = 0;
            // Suppresses the newline before the root element so output does not begin with a blank
            // line.
            private boolean firstElem = true;
            // Name of the most recent start tag still lacking its '>', or null once any element
            // has ended.
            private String lastStartElem;
            // Whether text followed the open start tag, which makes endElement close it inline.
            private boolean lastStartElemHasChars;

            public void setDocumentLocator(Locator locator)
            {
            }

            public void startDocument()
            {
            }

            // The console writer only gets a final newline and is not closed, so stdout stays
            // usable; a file writer is closed, which also flushes its buffer.
            public void endDocument()
            {
                if (resultsArg.length() == 0)
                    pw.println();
                else
                    pw.close();
            }

            public void startPrefixMapping(String prefix, String uri)
            {
            }

            public void endPrefixMapping(String prefix)
            {
            }

            // Start tags are left open without '>' so that endElement can turn an empty element
            // into " />"; the pending '>' is printed here when a child starts. For <a><b/></a>
            // this prints "<a>", a newline, "    <b />", a newline, then "</a>".
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            {
                if (lastStartElem != null)
                    pw.print(">");
                if (firstElem)
                    firstElem = false;
                else
                    pw.println();
                indent();
                pw.print("<");
                pw.print(qName);
                for(int i = 0; i < atts.getLength(); ++i)
                {
                    pw.print(" ");
                    pw.print(atts.getQName(i));
                    pw.print("=\"");
                    // Attribute values are escaped the same way as character content.
                    pw.print(CJIO.xml(atts.getValue(i)));
                    pw.print("\"");
                }
                indent += 4;
                lastStartElem = qName;
                lastStartElemHasChars = false;
            }

            // A closing name that differs from the open start tag means children were printed, so
            // the end tag goes on its own indented line; a match with text puts the end tag right
            // after the text; otherwise the element had no content and closes as " />". Clearing
            // lastStartElem tells the next startElement not to print '>'.
            public void endElement(String namespaceURI, String localName, String qName)
            {
                indent -= 4;
                if (!qName.equals(lastStartElem))
                {
                    pw.println();
                    indent();
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else if (lastStartElemHasChars)
                {
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else
                    pw.print(" />");
                lastStartElem = null;
            }

            // Text completes the pending start tag with '>' and is escaped with CJIO.xml before
            // writing.
            public void characters(char[] ch, int start, int length)
            {
                lastStartElemHasChars = true;
                pw.print(">");
                pw.write(CJIO.xml(new String(ch, start, length)));
            }

            public void ignorableWhitespace(char[] ch, int start, int length)
            {
            }

            public void processingInstruction(String target, String data)
            {
            }

            public void skippedEntity(String name)
            {
            }

            // Called after indent has been adjusted, so an end tag on its own line lines up with
            // its start tag.
            private void indent()
            {
                for(int i = 0; i < indent; i++)
                    pw.print(" ");
            }
        };
    }

    /**
     * Writes the meta info from ReportManager in JDOM's compact format with a three-space indent,
     * to the console when the argument is empty or to a checked .xml file otherwise; the file
     * writer is closed in finally even if output fails.
     */
    private void writeMetaInf(Document metaInf, String metaInfArg) throws IOException
    {
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
        if (metaInfArg.length() == 0)
        {
            stdout.println();
            stdout.println("Meta info:");
            outputter.output(metaInf, stdout);
        }
        else
        {
            File metaFile = new File(metaInfArg);
            assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".xml", metaFile);
            Writer writer = new BufferedWriter(new FileWriter(metaFile));
            try
            {
                outputter.output(metaInf, writer);
            }
            finally
            {
                writer.close();
            }
        }
    }

    /**
     * Progress and cancel callbacks are ignored; doCore calls hasCancelled after process() returns
     * to choose between the cancel message and writing meta info, and it reads the enclosing
     * command's sigint and sigquit flags.
     */
    private class Feedback implements IndeterminateLongOperationInteractionInterface
    {
        public void reportProgress()
        {
            /* do nothing */
        }

        public void operationHasBeenCanceled()
        {
            /* do nothing */
        }

        public boolean hasCancelled()
        {
            return sigint || sigquit;
        }
    }

    /**
     * The type defaults to custom when absent; an unrecognized type prints usage and returns 2. An
     * unresolvable report folder lists nothing and still returns 0.
     */
    private int doList()
    {
        String type = nextStringArg("custom");

        if (type.equalsIgnoreCase("custom"))
            listCustomReports();
        else if (type.equalsIgnoreCase("builtin"))
            listBuiltinReports();
        else
        {
            printUsage();
            return 2;
        }
        return 0;
    }

    /**
     * Expects type, report name and output path in that order. The type picks the lookup root:
     * custom names get the prefix ~reports/ and builtin names /defs/reports/, e.g. "run builtin
     * summary out.pdf" evaluates /defs/reports/summary from the current node.
     */
    private int doRun()
    {

        String type = nextStringArg(null);
        String reportRefName;

        if ("custom".equalsIgnoreCase(type) && hasMoreArgs())
        {
            reportRefName = "~reports/" + nextStringArg(null);
        }
        else if ("builtin".equalsIgnoreCase(type) && hasMoreArgs())
        {
            reportRefName = "/defs/reports/" + nextStringArg(null);
        }
        else
        {
            printUsage();
            return 2;
        }

        String outputPath = nextStringArg(null);
        // reportRefName is always set by this point, so this check catches a missing output path.
        if (reportRefName == null || outputPath==null)
        {
            printUsage();
            return 2;
        }

        // The current node is both where the reference is evaluated and the location the report
        // runs against.
        CoreNode reportRunLocation = currentNode;


        CoreNode reportInstanceLocation = null;

        try
        {
            reportInstanceLocation = currentNode.evalToNode(reportRefName);
        }
        catch (CoreExpressionException e)
        {
            stderr.println("Error - could not find report named '"+reportRefName+"'");
            return 2;
        }
        // The output path is resolved under the product base directory, then restricted to that
        // directory and to .pdf, .mht, .xls or .csv.
        File outputFile = new File(CJProductDirectories.getBaseDir(), outputPath);

        assertDescendencyAndExtensions(CJProductDirectories.getBaseDir(), Arrays.asList(".pdf",".mht",".xls",".csv"), outputFile);



        try {

            String filename = outputFile.getName().toLowerCase();
            // The format is the lowercased text after the last dot, e.g. "Q1.PDF" gives "pdf".
            String extension = filename.substring(filename.lastIndexOf('.')+1);

            UIReportRunner.runReport(reportRunLocation, reportInstanceLocation, outputFile, extension, true);
        } catch (CJException e) {
            stderr.println("Error running report:" + e.getMessage());
            return 2;
        }

        // Size is shown in units of 1000 bytes, e.g. a 2500-byte file prints 2.5 k.
        stdout.printf("Report generated - '%s' (%.1f k)",outputFile.getAbsolutePath(), outputFile.length() / 1000f);
        return 0;
    }

    /**
     * Prints each child of ~reports as its display name plus its reference name in parentheses;
     * that reference name is what "report run custom" appends to ~reports/.
     */
    private void listCustomReports()
    {
        try
        {
            for (CoreNode next : currentNode.evalToNode("~reports").getChildren())
            {
                stdout.printf("\"%s\" (%s)\r\n", next.getDisplayName(), next.getReferenceName());
            }
        }
        catch (CoreExpressionException e)
        {
            // nothing to list
        }
    }

    /**
     * Same listing as listCustomReports but over /defs/reports, skipping children whose reference
     * names start with ~custom.
     */
    private void listBuiltinReports()
    {
        try
        {
            for (CoreNode next : currentNode.evalToNode("/defs/reports").getChildren())
            {
                if (!next.getReferenceName().startsWith("~custom"))
                    stdout.printf("\"%s\" (%s)\r\n", next.getDisplayName(), next.getReferenceName());
            }
        }
        catch (CoreExpressionException e)
        {
            // nothing to list
        }
    }

    private void printUsage()
    {
        stdout.println("Error, invalid syntax.  Proper usage is:");
        stdout.println(info.usage);
    }
}
