/*
 * Writes download audit records without blocking the caller. Each instance starts an AuditLog
 * transaction, adds detail lines and closes the transaction, and each of these runs as a task on
 * one shared executor. That executor has one thread and a FIFO queue, so tasks run in the order
 * they were submitted. An instance's transaction therefore begins before its details and close
 * run. The expected order of calls is construct, then append, then close. Every call does nothing
 * unless the instance was created as activated and the static ENABLE_AUDIT flag is true at the
 * time of the call.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkAuditor implements Closeable {
    private static final CJTrace trace = new CJTrace(NetworkAuditor.class);
    private static ThreadPoolExecutor networkAuditThreadPool = null;
    /**
     * The flag is checked on every call, not once at construction.
     */
    public static boolean ENABLE_AUDIT = true;

    static{
        LinkedBlockingQueue<Runnable> asyncAuditTasks = new LinkedBlockingQueue<Runnable>();
        // One core thread and one maximum thread with an unbounded queue: execute never rejects,
        // and work queues up without limit. The 10-second keep-alive does not stop the core
        // thread, because core timeout is not enabled.
        networkAuditThreadPool = new ThreadPoolExecutor(1,1,10, TimeUnit.SECONDS, asyncAuditTasks);
    }

    /**
     * Set by the begin task on the pool thread. Later tasks read it on the same thread.
     */
    AuditLog auditLog = null;
    boolean auditIsActivated = false;
    CoreDataSession session = null;

    public NetworkAuditor(Operator operator, final String actionMsg, boolean auditIsActivated) {
        this.auditIsActivated = auditIsActivated;

        if (auditIsActivated && ENABLE_AUDIT) {
            Runnable beginAudit = new Runnable() {
                @Override
                public void run() {
                    // The transaction gets the operator and the action message, a null second
                    // argument and an empty last argument.
                    NetworkAuditor.this.auditLog = AuditLog.beginTransaction(operator, null, actionMsg, "");
                }
            };

            networkAuditThreadPool.execute(beginAudit);
        }
    }

    public NetworkAuditor(Operator operator, final String actionMsg) {
        this(operator, actionMsg, true);

    }

    /**
     * @param detail the detail header of the audit record
     */
    private NetworkAuditor appendDetail(final String detail) {
        // A null detail is dropped without a message.
        if (auditIsActivated && detail != null && ENABLE_AUDIT){

            Runnable detailAudit = new Runnable() {
                @Override
                public void run() {
                    NetworkAuditor.this.auditLog.addDetail(detail);
                }
            };
            networkAuditThreadPool.execute(detailAudit);
        }

        return this;
    }

    /**
     * The node results text is used in preference to the exception message. If both are null,
     * nothing is added.
     */
    public NetworkAuditor appendDetail(NetworkResults.NodeResults nodeResults, DownloadTaskException ex) {
        String msg = null;

        if (nodeResults != null) {
                msg = nodeResults.toString();
        }
        else if (ex != null) {
            msg = ex.getMessage();
        }

        if (auditIsActivated && msg != null && ENABLE_AUDIT)
            appendDetail(msg);

        return this;
    }

    public NetworkAuditor appendDetail(final DownloadTaskMasker task, final String nodeToDownloadPath, final NetworkWaitState waitState) {
        if(auditIsActivated && ENABLE_AUDIT){
            Runnable appendDatailRunnable = new Runnable() {
                @Override
                public void run() {
                    CoreDataSession localSession = null;
                    try {
                        // A mode 4 session is opened on the pool thread, because node paths are
                        // resolved there and not in the caller's thread. The finally block closes
                        // it.
                        try {
                            // todo should we handle this more gracefully?
                            localSession = CoreDataSession.open(4);
                        } catch (CoreDatabaseException e) {
                            // If opening fails, localSession stays null. The later evalToNode call
                            // then throws, and the catch falls back to the raw path.
                            trace.error("Unable to acquire CoreDataSession for download audit logging.", e);
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("Download requested as [" + waitState.name() + "] for ");
                        sb.append(getUserAction(task));
                        sb.append(" to ");
                        CoreNode targetNode = null;
                        try {
                            // Success output looks like: "Display Name" (path). When no path is
                            // known, "?" stands in for it.
                            targetNode = localSession.getRoot().evalToNode(nodeToDownloadPath);
                            sb.append("\"" + targetNode.getDisplayPath() + "\"");
                        } catch (Throwable te) {
                            sb.append("\"" + (nodeToDownloadPath == null ? "?" : nodeToDownloadPath) + "\"");
                        }

                        try {
                            sb.append(" (" + targetNode.getPath() + ").");
                        } catch (Throwable te) {
                            // This fallback has no leading space and no trailing period. For path
                            // p the output is "p"(p).
                            sb.append("(" + (nodeToDownloadPath == null ? "?" : nodeToDownloadPath) + ")");
                        }

                        auditLog.addDetail(sb.toString());
                    } finally {
                        if (localSession != null)
                            localSession.close();
                    }
                }
            };
            networkAuditThreadPool.execute(appendDatailRunnable);
        }

        return this ;
    }

    /**
     * Returns a quoted list of actions. DO_MEMORY overrides everything else and gives "All
     * Content". With DO_PARAMETERS and DO_SCHEDULES set, the result is "Parameters, Schedules".
     * With no flags set, the result is just two quote marks. The length() > 1 check is true once
     * anything has been added after the opening quote.
     */
    static String getUserAction(DownloadTaskMasker task) {
        StringBuilder auditString = new StringBuilder("\"");
        int taskBitMask = task.getTaskBitMask();

        if (Task.DO_MEMORY.isSet(taskBitMask)) {
            auditString = auditString.append("All Content");
        } else {
            if (Task.DO_PARAMETERS.isSet(taskBitMask))
                auditString = auditString.append("Parameters");

            if (Task.DO_SCHEDULES.isSet(taskBitMask)) {
                if (auditString.length() > 1)
                    auditString.append(", ");

                auditString = auditString.append("Schedules");
            }

            if (Task.DO_BBMD.isSet(taskBitMask)) {
                if (auditString.length() > 1)
                    auditString.append(", ");

                auditString = auditString.append("BBMD");
            }

            if (Task.DO_UPLOAD.isSet(taskBitMask)) {
                if (auditString.length() > 1)
                    auditString.append(", ");

                auditString = auditString.append("Upload");
            }
        }

        auditString.append("\"");

        return auditString.toString();
    }

    public NetworkAuditor appendDetail(final List<NetworkTaskId> idsToAudit, final NetworkWaitState waitState) {
        if (auditIsActivated && ENABLE_AUDIT){
            Runnable appendDatailRunnable = new Runnable() {
                @Override
                public void run() {
                    CoreDataSession localSession = null;
                    try {
                        try {
                            // todo should we handle this more gracefully?
                            localSession = CoreDataSession.open(4);
                        } catch (CoreDatabaseException e) {
                            trace.error("Unable to acquire CoreDataSession for download audit logging.", e);
                        }

                        // One detail line is added for each id, and all of them share one session.
                        // An empty list adds no lines, but the session is still opened and closed.
                        for (int i = 0; i < idsToAudit.size(); i++) {
                            NetworkTaskId networkTaskId = idsToAudit.get(i);
                            StringBuffer sb = new StringBuffer();
                            sb.append("Download state change requested as [" + waitState.name() + "] ");
                            sb.append(" for ");
                            CoreNode targetNode = null;
                            try {
                                targetNode = localSession.getRoot().evalToNode(networkTaskId.getPath());
                                sb.append("\"" + targetNode.getDisplayPath() + "\"");
                            } catch (Throwable te) {
                                sb.append("\"" + (networkTaskId.getPath() == null ? "?" : networkTaskId.getPath()) + "\"");
                            }

                            try {
                                sb.append(" (" + targetNode.getPath() + ").");
                            } catch (Throwable te) {
                                sb.append("(" + (networkTaskId.getPath() == null ? "?" : networkTaskId.getPath()) + ")");
                            }

                            auditLog.addDetail(sb.toString());
                        }
                    } finally {
                        if (localSession != null)
                            localSession.close();
                    }
                }
            };
            networkAuditThreadPool.execute(appendDatailRunnable);

            return this ;
        }
        return this;
    }

    @Override
    public void close() {
        // Close is queued behind earlier tasks, so close() returns before the log is actually
        // closed. Errors are printed and traced, and are not passed back to the caller.
        if (auditIsActivated && ENABLE_AUDIT){
            Runnable appendDatailRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        auditLog.close();
                    } catch (Throwable te) {
                        te.printStackTrace();
                        trace.error("Unable to close audit stream.", te);
                    }
                }
            };
            networkAuditThreadPool.execute(appendDatailRunnable);
        }
    }
}
