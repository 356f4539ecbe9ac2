/*
 * Base for the copy and paste contexts: it holds the proxy handle and forwards progress,
 * cancellation, conflict and problem calls to an optional feedback object and an optional conflict
 * reporter. Each forwarding method skips the call when its collaborator is null, so a context
 * works with neither. Conflicts and problems are also written to the trace log when general
 * tracing is on.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreNode;

import java.io.File;

class ContextBase {
    private static final CJTrace trace = new CJTrace(ContextBase.class);

    /**
     * Resolves to the xsl/proxy directory under the product's XML files directory; its include
     * subdirectory is what CopyContextImpl.insertXsls scans.
     */
    protected static final File proxyXslDir = new File(CJProductDirectories.getXmlfilesDir(), "xsl" + File.separator + "proxy");
    protected static final File proxyXslIncludeDir = new File(proxyXslDir, "include");
    
    /**
     * Collects the proxies built during an operation; subclasses add to and read from it directly.
     */
    protected ProxyHandleImpl handle;
    protected LongOperationInteractionInterface feedback;
    private ProxyConflict conflictReporter;

    ContextBase(ProxyHandleImpl handle, ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        this.handle = handle;
        this.conflictReporter = conflictReporter;
        this.feedback = feedback;
    }

    public void addSteps(int numberOfSteps) {
        if (feedback != null)
            feedback.addSteps(numberOfSteps);
    }

    public void stepComplete() {
        if (feedback != null)
            feedback.stepComplete();
    }

    public void endingOperation(){
        if (feedback != null)
            feedback.endingOperation();
    }

    /**
     * Long operations poll this between steps; without feedback it never throws, so such
     * operations cannot be cancelled.
     */
    public void checkCancelled() throws ProxyOperationCancelledException {
        if (feedback != null && feedback.hasCancelled())
            throw new ProxyOperationCancelledException("operation cancelled");
    }

    /**
     * Logs first, then reports; a null node is shown as "[none]" in the log and is still passed on
     * to the reporter.
     */
    public void conflictFound(final ProxyConflictConstant code, final CoreNode node, final String oldValue, final String newValue) {
        if (trace.general) {
            trace.info("Paste confict (" + code + ") found for node " +
                    (node == null? "[none]" : node) +
                    ".  Old value: \"" + oldValue + "\", new value: \"" + newValue + "\"");
        }
        if (conflictReporter != null)
            conflictReporter.conflictFound(code, node, oldValue, newValue);
    }

    /**
     * Same pattern as conflictFound but with a free-text message instead of old and new values.
     */
    public void problemFound(final ProxyConflictConstant code, final CoreNode node, final String message) {
        if (trace.general) {
            trace.info("Paste problem (" + code + ") found for node " +
                    (node == null? "[none]" : node) + ".  Message: " + message);
        }
        if (conflictReporter != null)
            conflictReporter.problemFound(code, node, message);
    }
}
