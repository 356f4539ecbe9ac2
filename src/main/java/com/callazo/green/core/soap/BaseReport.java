/*
 * Runs a named report against a node in the data tree and returns its output over SOAP, either as
 * separate CSV lines or as one CSV or HTML text. Both helpers go through runReportProcessor, which
 * opens a data session for the SOAP user, checks view privilege, finds the report node, writes the
 * output to a temp file and enforces a size limit. The helpers then read that file and delete it
 * in a finally block. Sessions are opened and closed within each call, so calls share no state
 * except the fixed list of allowed formats.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BaseReport extends Base {
    public static final String CUSTOM_REPORT_DEF_PREFIX = "~custom";

    /**
     * Returns each non-empty line of the CSV output as one array element, so a report with a
     * header, a blank line and two rows gives three elements. Read failures become
     * RemoteException, and the temp file is deleted whether or not reading succeeds.
     */
    protected String[] runReportCsvLinesHelper(String location, String reportName) throws RemoteException
    {
        File tempFile = null;
        try {
            tempFile = runReportProcessor(location, reportName, "csv");

            List<String> rval = new ArrayList<String>();
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(tempFile)))
            {
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (line.length() > 0)
                    {
                        rval.add(line);
                    }
                }
            }

            return rval.toArray(new String[rval.size()]);
        }
        catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
        finally {
            if (tempFile != null && tempFile.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    /**
     * Formats accepted by runReportHelper; the lookup is case-sensitive, which is why the
     * extension is lowercased before it.
     */
    private static Collection<String> allowedTypes = new ArrayList<String>(4);
    static {
        allowedTypes.add("csv");
        allowedTypes.add("html");
    }

    protected String runReportHelper(String location, String reportName, String extension) throws RemoteException
    {
        // Lowercasing lets callers pass HTML or Csv and still match the allowed list.
        extension = extension.toLowerCase();

        if (!allowedTypes.contains(extension))
            throw new RemoteException("Invalid report type \"" + extension + "\"");

        File tempFile = null;
        try
        {
            // From here on this method owns the temp file, and the finally block removes it on
            // both success and failure.
            tempFile = runReportProcessor(location, reportName, extension);

            try
            {
                return readTextFile(tempFile);
            }
            catch (IOException e)
            {
                throw new RemoteException("Internal error running report: " + e.getMessage());
            }
        }
        finally
        {
            if (tempFile != null && tempFile.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    /**
     * Reads the whole file into one string in 1024-char chunks; the buffer is presized to the
     * file's byte length, which only sets its initial capacity.
     */
    private static String readTextFile(File file) throws IOException
    {
        StringBuffer sb = new StringBuffer((int)file.length());
        BufferedReader reader = new BufferedReader(new FileReader(file));

        char[] chars = new char[1024];
        int numRead;
        while ((numRead=reader.read(chars)) > -1)
            sb.append(String.valueOf(chars, 0, numRead));
        reader.close();

        return sb.toString();
    }


    /**
     * Run a report and place the results in a temp file. It is the job of the caller to delete the temp file when
     * done with it.
     *
     * @param location      who to run the report against
     * @param reportName    the report to run
     * @param extension     what format to use
     * @return a temp File holding report results
     * @throws RemoteException if anything goes wrong
     */
    private File runReportProcessor(String location, String reportName, String extension) throws RemoteException
    {
        CoreDataSession session = null;
        UserSession us = null;
        File tempFile = null;
        boolean done = false;
        try
        {
            // Size limit in bytes, read from the product property soap.report.max_size with a
            // default of 100000; with the default, a 150000-byte output is rejected.
            final int MAX_REPORT_SIZE = CJProduct.getIntProperty("soap.report.max_size", 100000);
            us = getSoapUserSession();
            session = CoreDataSession.open(us);
            // The location expression is evaluated from the tree root, and view privilege on that
            // node is required before any report lookup.
            CoreNode treeLoc = session.getRoot().evalToNode(location);
            if (!treeLoc.hasViewPriv())
                throw new RemoteException("Access denied to \"" + location + "\"");
            // Report lookup tries three places in order: relative to the location node, under its
            // reports child, and last the shared definitions at /defs/reports, which are skipped
            // for names starting with the custom prefix.
            CoreNode reportLoc = tryReportLocation(treeLoc, reportName);

            if (reportLoc == null && treeLoc.hasChild(RefName.REPORTS))
                reportLoc = tryReportLocation(treeLoc.getExpectedChild(RefName.REPORTS), reportName);

            if (reportLoc == null && !reportName.startsWith(CUSTOM_REPORT_DEF_PREFIX))
                reportLoc = tryReportLocation(session.getExpectedNode("/defs/reports"), reportName);

            if (reportLoc == null)
                throw new RemoteException("No report \"" + reportName + "\" at \"" + location + "\"");

            tempFile = File.createTempFile("soapreport", ".report");
            // The last argument is true only for the three report names matched by
            // isValidatedSitesReport, compared without regard to case.
            UIReportRunner.runReport(treeLoc, reportLoc, tempFile, extension, isValidatedSitesReport(reportName));

            long len = tempFile.length();
            // The size is checked only after the report has been written; an oversized file is
            // deleted in the finally block.
            if (len > MAX_REPORT_SIZE)
                throw new RemoteException("Report size " + len + " exceeds max report size of " + MAX_REPORT_SIZE);

            // Marks success so the finally block keeps the file, leaving its deletion to the
            // caller.
            done = true;
            return tempFile;
        }
        catch (IOException e)
        {
            throw new RemoteException(e.getMessage());
        }
        catch (CJException e)
        {
            throw new RemoteException(e.getMessage());
        }
        finally
        {
            if (!done && tempFile != null && tempFile.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            // The user session is closed before the data session, and both are closed on every
            // path, including access and lookup failures.
            if (us != null)
                us.close();
            if (session != null)
                session.close();
        }
    }

    private boolean isValidatedSitesReport(String reportName) {
        return reportName.equalsIgnoreCase("~audit-log-system") ||
               reportName.equalsIgnoreCase("~audit-log") ||
               reportName.equalsIgnoreCase("~alarms");
    }

    /**
     * Returns the node that the expression resolves to from loc only when its node type is 43 or
     * 35. An expression that fails to evaluate, or that resolves to any other type, yields null,
     * so the caller can try the next location.
     */
    private CoreNode tryReportLocation(CoreNode loc, String expr)
    {
        try
        {
            CoreNode reportLoc = loc.evalToNode(expr);
            // only accept report node types
            if (reportLoc.getNodeType() == 43 || reportLoc.getNodeType() == 35)
                return reportLoc;
        }
        catch (CoreExpressionException e)
        {
            // ignore
        }

        // not found
        return null;
    }  
}
