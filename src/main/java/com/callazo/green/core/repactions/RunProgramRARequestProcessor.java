/*
 * Runs an external program as an alarm action of request type 5. getConfigTextHelper reads a
 * command line and a synchronize flag from a notification node and packs them as "command|flag"
 * through formatConfigText. execute later reads that text back from the request's CoreRARecord
 * through ConfigExtractor. execute reports status 2 while working, 3 on success, 4 on failure and
 * 5 on abort, setting the failure or abort status before throwing RAFailedException or
 * RAAbortedException. In synchronous mode it waits for the process and treats a nonzero exit value
 * as failure.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A processor for a run external program request.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class RunProgramRARequestProcessor extends RARequestProcessorBase
{
    private static final CJTrace trace = new CJTrace(RunProgramRARequestProcessor.class);

    public RunProgramRARequestProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }

    public int getType()
    {
        return 5;
    }

    // Reverses formatConfigText by splitting on '|': the first token is the command line, and a
    // second token of "1" means synchronous while anything else means asynchronous. Both tokens
    // must be present, since StringTokenizer.nextToken throws NoSuchElementException when tokens
    // run out.
    public class ConfigExtractor
    {
        private String strCommandLine = "";
        private boolean fSynchronize = false;

        public ConfigExtractor(String strConfigText)
        {
            if (trace.general)
                trace.info("Extracting config string: " + strConfigText);
            
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            strCommandLine = tokens.nextToken();
            String strSynchronize = tokens.nextToken();
            if (strSynchronize != null)
            {
                fSynchronize = strSynchronize.equals("1") ? true : false;
            }
        }

        public String getCommandLine()
        {
            return strCommandLine;
        }

        public boolean isSynchronous()
        {
            return fSynchronize;
        }
    }

    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // Only the parameters child feeds the config text; the adapter, event record and event
        // values are not used here.
        CoreNode node = notificationNode.getExpectedChild("parameters");
        String strCommandLine = getString(node, "command_line");
        boolean fSynchronize = getBool(node, "synchronize");
        return formatConfigText(strCommandLine, fSynchronize);
    }

    public static String formatConfigText(String strCommandLine, boolean fSynchronize)
    {
        // Example: command "backup -q" with synchronize true gives "backup -q|1", which
        // ConfigExtractor splits back into both parts.
        String strConfigText = strCommandLine + "|" + (fSynchronize ? "1" : "0");
        if (trace.general)
            trace.info("Formatted config string: " + strConfigText);
        return strConfigText;
    }

    public void execute(RAServiceRequest request) throws CJException
    {
        updateStatus(request, 2, "Run External Program alarm action is executing.");

        CoreRARecord record = (CoreRARecord)request.getArgs();
        if (record == null)
        {
            String strErr = "Run External Program alarm action failed: Service request record object is null.";
            if (trace.general)
                trace.error(strErr);
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }

        // isAborted is consulted only here, before the process starts.
        if (isAborted())
        {
            String msg = "Run External Program alarm action aborted by user.";
            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }

        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
        Process proc = null;

        try
        {
            if (trace.general)
                trace.info("Executing: " + extractor.getCommandLine());

            // The command runs with the inherited environment and the system directory as working
            // directory. Its output is discarded, so a program that prints much cannot block on a
            // full pipe.
            proc = new ProcessBuilder(extractor.getCommandLine().trim().split("\\s+")).directory(Core.getSystemDirectory())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }
        catch (IOException ex)
        {
            // The message carries the whole config text, flag included; the exception message is
            // appended after tracing because the trace call receives the exception itself.
            StringBuffer strBuf = new StringBuffer(256);
            strBuf.append("Run External Program alarm action failed. Could not execute: ");
            strBuf.append(record.getConfigText());
            strBuf.append(" ");
            if (trace.general)
                trace.error(strBuf.toString(), ex);
            strBuf.append(ex.getMessage());
            
            updateStatus(request, 4, strBuf.toString());
            throw new RAFailedException(strBuf.toString());
        }

        // An asynchronous run finishes as soon as the process starts, so its exit value is never
        // examined.
        if (extractor.isSynchronous() && proc != null)
        {
            try
            {
                if (trace.general)
                    trace.info("Waiting for synchronous process to finish...");

                updateStatus(request, 2, "Waiting for external program to finish...");
                // Example: a program exiting with 2 leads to status 4 and an RAFailedException
                // whose message ends with exit value 2.
                int nExitValue = proc.waitFor();

                if (trace.general)
                    trace.info("Process has finished!");

                if (nExitValue != 0)
                {
                    StringBuffer strBuf = new StringBuffer(256);
                    strBuf.append("Run External Program alarm action failed. Could not execute: ");
                    strBuf.append(record.getConfigText());
                    strBuf.append(" External program launched but did not complete successfully.  Process exit value: ");
                    strBuf.append(nExitValue);
                    if (trace.general)
                        trace.error(strBuf.toString());

                    updateStatus(request, 4, strBuf.toString());
                    throw new RAFailedException(strBuf.toString());
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt while waiting is only traced, and control continues to the success
                // status below.
                if (trace.general)
                    trace.info("Thread was interrupted while waiting for process to finish.");
            }
        }

        // Reached after an asynchronous launch, a zero exit value, or an interrupted wait.
        updateStatus(request, 3, "External program launched successfully.");
    }


}
