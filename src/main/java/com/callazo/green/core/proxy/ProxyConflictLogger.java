/*
 * Writes each conflict or problem to the clipping log file, prefixed with the operation type, and
 * then forwards the same call to a wrapped ProxyConflict. A banner carrying the current date is
 * written once, before this logger's first entry. Logging failures are traced, and forwarding
 * still happens afterwards, so the wrapped handler sees every call.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreNode;

import java.io.IOException;
import java.util.Date;

/**
 * Logs conflicts and problems to the clipping log file before passing them on to the wrapped conflict handler.
 */
public class ProxyConflictLogger implements ProxyConflict
{
    private static final CJTrace trace = new CJTrace(ProxyConflictLogger.class);
    ProxyConflict composite;

    public enum OpType
    {
        Import, Export;
    }
    OpType opType;

    private boolean logHeader;

    protected ProxyConflictLogger(final ProxyConflict composite, OpType opType)
    {
        // A null handler is replaced by one that ignores both calls, so the methods below can
        // forward without a null check.
        if (composite == null)
        {
            this.composite = new ProxyConflict()
            {
                public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue)
                {
                    ;
                }

                public void problemFound(ProxyConflictConstant code, CoreNode node, String message)
                {
                    ;
                }
            };
        }
        else
            this.composite = composite;
        this.opType = opType;
        logHeader = true;
    }

    private void logHeader()
    {
        try {

            Date date = new Date();
            FileLogger.getLogger(FileLogger.CLIPPING).println(opType.name() + ": ==================================================================");
            // This line lowercases the type name, so Import gives "Starting clipping import
            // process."
            FileLogger.getLogger(FileLogger.CLIPPING).println(opType.name() + ": = [" + date + "] Starting clipping " + opType.name().toLowerCase() + " process.");
            FileLogger.getLogger(FileLogger.CLIPPING).println(opType.name() + ": ==================================================================");
        } catch (IOException e) {
            trace.error("Can't access log file for clipping conflict messages.", e);
        }
        // Cleared outside the try, so a failed banner write is not retried before later entries.
        logHeader = false;
    }

    public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue)
    {
        try
        {
            if (logHeader)
                logHeader();
            // A null node is logged with the path <null> instead of calling getPath on it.
            FileLogger.getLogger(FileLogger.CLIPPING).println(opType.name() + ": Conflict found: code=["+code+"] path=["+(node == null ? "<null>" : node.getPath())+"] oldValue=["+oldValue+"] newValue=["+newValue+"]");
        }
        catch (IOException e)
        {
            trace.error("Can't access log file for clipping conflict messages.", e);
        }
        composite.conflictFound(code, node, oldValue, newValue);
    }

    public void problemFound(ProxyConflictConstant code, CoreNode node, String msg)
    {
        try {
            if (logHeader)
            {
                logHeader();
            }
            // Same format as conflictFound, but with the message in place of the old and new
            // values.
            FileLogger.getLogger(FileLogger.CLIPPING).println(opType.name() + ": Problem found: code=["+code+"] path=["+(node == null ? "<null>" : node.getPath())+"] msg=["+msg+"]");
        }
        catch (IOException e) 
        {
            trace.error("Can't access log file for clipping problem messages.", e);
        }
        composite.problemFound(code, node, msg);
    }
}
