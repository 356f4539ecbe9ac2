/*
 * Renders a stored report, found by a path held in the options under the key "report", as a file
 * of the requested type and streams it to the caller. writeReport runs inside a read action on the
 * operator's system connection. There it resolves the tree location and the report node from the
 * same session root, runs the report into a temporary file and copies that file to the output
 * stream. getDisplayName reads the report's name through its own session in the system locale.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.directaccess.LocationReference;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * This class provides support for (legacy) stored Reports.
 */
public class LegacyReportProvider implements ScheduledReportProvider
{
    private static final String REPORT_PATH_KEY = "report";
    private static final String [] supportedMimeTypes = {"pdf","xls","csv"};

    @Override
    public void writeReport(LocationReference treeLocationReference, String mimeType, String operator, Map<String, String> options, OutputStream outputStream) throws Exception
    {
        // The double cast through Object lets the returned DirectAccess be treated as
        // DirectAccessInternal; a different runtime type fails here with ClassCastException.
        @SuppressWarnings("RedundantCast")
        final DirectAccessInternal directAccess = (DirectAccessInternal)(Object) DirectAccess.getDirectAccess();
        final SystemConnection systemConnection = directAccess.getOperatorSystemConnection(operator);
        systemConnection.runReadAction((SystemAccess systemAccess) ->
        {
            String reportPath = options.get(REPORT_PATH_KEY);
            
            CoreNode treeLoc   = ((CoreNodeLocationInternal)treeLocationReference.resolve(systemAccess)).getNode();
            CoreNode root      = treeLoc.getSession().getRoot();
            // The report path is evaluated from the root of the tree location's session, not
            // relative to the location itself.
            CoreNode reportLoc = root.evalToNode(reportPath);
            
            File tempFile = null;
            try
            {
                // The mime type doubles as the file suffix: for example "pdf" gives a temporary
                // name ending in ".pdf".
                tempFile = File.createTempFile("report", "." + mimeType);
                UIReportRunner.runReport(treeLoc, reportLoc, tempFile, mimeType, false);
                // Copying only after runReport returns means the whole report is on disk before
                // any byte reaches the stream.
                Files.copy(tempFile.toPath(), outputStream);
            }
            finally
            {
                if(tempFile != null)
                {
                    // Runs even when the report or the copy fails, so the temporary file is
                    // removed in both cases; the result of delete is ignored.
                    tempFile.delete();
                }
            }
        });
    }

    /**
     * Gets the display name of the report from core data.  If there is a failure, returns null.
     * 
     * @param options provider options holding the report path.
     * @return the display name of the report from core data or null if there is some failure.
     */
    public String getDisplayName(Map<String, String> options) throws Exception
    {
        // Try-with-resources closes the session on every path; only CoreDatabaseException becomes
        // null, and other exceptions propagate.
        try(CoreDataSession session = CoreDataSession.open())
        {
            @SuppressWarnings("RedundantCast")
            final DirectAccessInternal directAccess = (DirectAccessInternal)(Object) DirectAccess.getDirectAccess();
            final SystemConnection systemConnection = directAccess.getRootSystemConnection();
            
            String reportPath = options.get(REPORT_PATH_KEY);
            return session.getRoot().evalToNode(reportPath).getDisplayName(systemConnection.getSystemLocale());
        }
        catch(CoreDatabaseException ex)
        {
            return null;
        }
    }

    @Override
    public String[] supportedMimeTypes() throws Exception
    {
        // Returns the same static array on every call.
        return supportedMimeTypes;
    }
}
