package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.core.data.audit.AuditConsoleWriter;
import com.callazo.green.core.data.audit.AuditFileWriter;
import com.callazo.green.core.data.audit.AuditLogException;
import com.callazo.green.core.data.audit.IAuditLog;
import com.callazo.green.core.data.handler.PostWriteHandler;
import com.callazo.green.core.data.usedlogins.UsedLoginManager;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class manages all functionality for logging changes to the core database.  It is the centralized point for
 * triggering the audit log to perform its logging and to control that behavior.
 */
public class AuditLog implements AutoCloseable {

    private static final CJTrace trace = new CJTrace(AuditLog.class);

    public static final String AUDIT_SYSTEM_ACTIVITY = "";

    private static final String NULL_PATH_LOG_STRING = "-";

    /**
     * Never null when created through beginTransaction; cloneAuditLog copies the operator of an
     * existing log.
     */
    private final Operator operator;
    private CoreNode location;
    private final String summary;
    private final List<String> details;
    private String reason;

    /**
     * False until the first write; later flushes from the same log are marked as continued
     * entries.
     */
    private boolean continuation = false;
    private boolean closed = false;

    /**
     * An empty list means auditing is off, so every write becomes a no-op. Guarded by lock, apart
     * from the writes in logSystemToolActivity.
     */
    private static final List<IAuditLog> consumers = new ArrayList<>();
    private static final Object lock = new Object();

    private AuditLog(Operator operator, CoreNode location, String summary, String reason){
        this.operator = operator;
        // The location may be replaced by its equipment node, so getLocation can differ from the
        // node passed in.
        this.location = changeLocationIfNecessary(location);
        this.summary = summary;
        this.details = new ArrayList<>();
        this.reason = reason;
    }

    /**
     * Falls back to the given node when it has no enclosing equipment; null stays null.
     */
    private static CoreNode changeLocationIfNecessary(CoreNode location){
        try {
            if (location == null){
                return location;
            }
            // Log against the equipment that holds the location, if there is one.
            return location.findMyEquipment();
        } catch (CoreNotFoundException e) {
            return location;
        }
    }

    public static void logSystemToolActivity(@NotNull String summary){
        logSystemToolActivity(null, summary);
    }

    public static void logSystemToolActivity(@Nullable Operator operator, @NotNull String summary){

        try {
            // Writes straight to the audit database consumer, skipping the consumers list, so it
            // works even if start was never called.
            CoreDatabaseServer.getAuditDB().writeToConsumer(
                    new Date(), AuditLog.getOperatorNameForLogging(operator), NULL_PATH_LOG_STRING,
                    NULL_PATH_LOG_STRING, false, summary, Collections.EMPTY_LIST, AUDIT_SYSTEM_ACTIVITY);

            if(CJProduct.isDeveloper()){
                System.err.printf("SYSTEM ACTIVITY AUDIT: %s %s", AuditLog.getOperatorNameForLogging(operator), summary);
            }
        } catch (AuditLogException e) {
            CJProduct.logFault("Cannot write system a");
        }
    }

    /**
     * Begins a transaction for audit logging.  This should be called for each transaction.  An operator is needed to
     * log the person who performed the action.  The location should specify where in the system hierarchy the action
     * is taking place.  This may be the node being changed or the parent of the node if the node is newly created or
     * deleted.  The summary is a high level description of the type of activity being performed.  Detailed descriptions
     * are added later to describe the changes individually.
     *
     * @param operator the operator performing the action.
     * @param location the node where the action takes place.  If the node is the node being acted on, it should be the
     * parent.
     * @param summary a high level description of the action.
     *
     * @return a new audit log object that tracks and flushes the changes to the system.
     */
    public static AuditLog beginTransaction(Operator operator, CoreNode location, String summary){
        return beginTransaction(operator, location, summary, AUDIT_SYSTEM_ACTIVITY);
    }

    public static AuditLog beginTransaction(Operator operator, CoreNode location, String summary, String reason){
        if(operator == null){
            throw new IllegalArgumentException("Operator cannot be null");
        }
        return new AuditLog(operator, location, summary, reason);
    }

    public static AuditLog cloneAuditLog(CoreNode location, AuditLog oldLog){
        return new AuditLog(oldLog.operator, location, oldLog.summary, oldLog.reason);
    }

    /**
     * Logs a simple comment with the specified operator and location.
     *
     * @param operator the operator performing the action.
     * @param loc the node where the action takes place.  If the node is being created or destroyed
     * then the parent of the node should be used.
     * @param summary the comment to log.
     */
    public static void logComment(Operator operator, CoreNode loc, String summary){
        // In developer builds, a fault is logged when a location that requires a change reason
        // gets no reason.
        checkIfReasonNeeded(loc);
        logComment(operator, loc, summary, AUDIT_SYSTEM_ACTIVITY);

    }

    private static void checkIfReasonNeeded(CoreNode loc) {
        if (loc != null && (loc.getRequiresChangeReason() && CJProduct.isDeveloper())) {
            CJProduct.logFault("Audit log didn't specify reason");
        }
    }

    public static void logComment(IOperator operator, CoreNode loc, String summary, String reason){
        logCommentWithDetails(operator, loc, summary, Collections.EMPTY_LIST, reason);
    }

    public static void logCommentWithDetails(Operator operator, CoreNode loc, String summary, List listDetails) {
        checkIfReasonNeeded(loc);
        logCommentWithDetails(operator, loc, summary, listDetails, AUDIT_SYSTEM_ACTIVITY);
    }

    public static void logCommentWithDetails(IOperator operator, CoreNode loc, String summary, List listDetails, String changeReason) {
        synchronized (lock) {
            // Lock held so stop or a restart cannot change the consumers list during the loop.
            if (!isStarted()) return;
            writeToConsumers(changeLocationIfNecessary(loc), operator, new Date(), false, summary, listDetails, changeReason);
        }
    }

    public static void logCommentWithDetails(String operatorName, String locationPath, String locationDisplayName, String summary, List listDetails, String changeReason) {
        if (locationPath == null){
            locationPath = NULL_PATH_LOG_STRING;
        }
        if (locationDisplayName == null){
            locationDisplayName = NULL_PATH_LOG_STRING;
        }
        synchronized(lock){
            if(!isStarted()) return;
            writeToConsumers(locationPath, locationDisplayName, operatorName, new Date(), false, summary, listDetails, changeReason);
        }
    }

    /**
     * Get the location for the current audit log.  There should only be one for each log.
     *
     * @return the node associated with this audit log.
     */
    public CoreNode getLocation() {
        return location;
    }

    /**
     * Set the location associated with the audit log.
     * This should be done only when the log is created in a way that its location is not known when the audit log
     * object needs to be created.  In most cases the location should be specified in the beginTransaction method.
     *
     * @param loc the node to set as the location of this audit log.
     */
    public void setLocation(CoreNode loc){
        synchronized(lock){
            checkClosed();
            if(loc != null){
                this.location = loc;
            }
        }
    }

    /**
     * Add detailed information about a particular change to the audit log.
     *
     * @param detail the information describing the exact change.
     */
    public void addDetail(String detail){
        synchronized(lock){
            checkClosed();
            // Details are dropped while auditing is stopped, not kept for later.
            if(isStarted() && details != Collections.EMPTY_LIST){
                details.add(detail);
            }
        }
    }

    /**
     * Add reason information about a particular change to the audit log.
     *
     * @param reason the information describing the exact reason.
     */
    public void addReason(String reason){
        synchronized(lock) {
            checkClosed();
            if (isStarted()) {
                this.reason = reason;
            }
        }
    }

    /**
     * Return the set of details that have been add to this audit log.
     *
     * @return the list of details added to this audit log.
     */
    public List<String> getDetails(){
        return details;
    }

    /**
     * Return the reason that has been add to this audit log.
     *
     * @return the string which is the reason.
     */
    public String getReason(){
        return this.reason;
    }

    /**
     * Write audit information to configured logs and clear all details from this audit.
     * This is called when a transaction in the core is complete.  It is a separate call to allow for a one to many
     * audit log to location mapping.
     */
    public void flush() {
        synchronized(lock){
            checkClosed();
            if(!isStarted()) return;

            // Nothing is written without details or when the location is marked for delete. The
            // detail list is cleared only after a write, so it can build up across calls.
            if(details.isEmpty() || (location != null && location.getMarkedForDelete())) return;
            writeToConsumers(location, operator, new Date(), continuation, summary, details, reason);
            continuation = true;
            details.clear();
        }
    }

    /**
     * Close this audit log without throwing an exception.
     * This class is intended to be used in a try-with-resources statement, ensuring that the audit log
     * will be flushed.
     *
     * After closing, this audit log should not continue to be used.
     */
    @Override
    public void close() {
        synchronized(lock){
            // Makes close idempotent; flush must run before closed is set, as flush throws on a
            // closed log.
            if(closed)
                return;
            flush();
            closed = true;
        }
    }

    private void checkClosed(){
        if (closed)
            throw new IllegalStateException("AuditLog closed.");
    }

    private static void writeToConsumers(CoreNode loc, IOperator operator, Date time, boolean isContinued, String summary, List details, String reason) {
        String operatorName = getOperatorNameForLogging(operator);
        String fullPath = (loc == null) ? NULL_PATH_LOG_STRING : loc.getPath();
        String displayName = (loc == null) ? NULL_PATH_LOG_STRING : loc.getDisplayPath(LanguageManager.getSystemLocale());
        writeToConsumers(fullPath, displayName, operatorName, time, isContinued, summary, details, reason);
    }

    private static void writeToConsumers(String path, String locationDisplayName, String operatorName, Date time, boolean contd, String summary, List details, String reason){
        // A failing consumer is logged and skipped, so the other consumers still get the entry.
        for(IAuditLog consumer : consumers){
            try {
                consumer.writeToConsumer(time, operatorName, path, locationDisplayName, contd, summary, details, reason);
            } catch (AuditLogException e) {
                String msg = "Error writing log information. ";
                if (trace.general) {
                    trace.error(msg, e);
                }
                ErrorManager.logError(0, msg + e.getMessage());
            }
        }
    }

    /**
     * Records the login as used as a side effect. A null operator is logged as "System".
     */
    public static String getOperatorNameForLogging(IOperator operator) {
        if(operator != null){
            UsedLoginManager.addUsedLoginName(operator.getLoginName());
            return getOperatorNameForLogging(operator.getDisplayName(), operator.getLoginName());

        }

        return "System";
    }

    public static String getOperatorNameForLogging(String displayName, String loginName) {
        // For example, "Jane" and "jdoe" give "Jane (jdoe)".
        return displayName + " (" + loginName + ")";
    }

    public static boolean isStarted(){
        return !consumers.isEmpty();
    }

    /**
     * Throws IllegalStateException if already started. The session is closed in finally even when
     * the lookup fails.
     */
    public static void start(){
        if (canStart()){
            CoreDataSession cds = null;
            try {
                cds = CoreDataSession.open();
                start(cds);

            } catch (CoreDatabaseException e) {
                String msg = "Error getting data session when starting audit logging.  Auditing will be disabled.  ";
                if (trace.general) {
                    trace.error(msg, e);
                }
                ErrorManager.logError(1004, msg + e);
            } finally{
                if (cds != null){
                    cds.close();
                }
            }

        }
    }

    private static void start(CoreDataSession cds){
        if(canStart()) {
            CoreNode auditRoot = cds.getExpectedNode("/trees/config/system/auditlogging");
            IAuditLog fileAuditLog = AuditFileWriter.getAuditFileLog(auditRoot);
            // Each consumer is optional; if all are null, isStarted stays false and auditing is
            // off.
            if (fileAuditLog != null) consumers.add(fileAuditLog);
            IAuditLog dbAuditLog = AuditDB.getAuditDBLog(auditRoot);
            if (dbAuditLog != null) consumers.add(dbAuditLog);
            IAuditLog consoleAuditLog = AuditConsoleWriter.getConsoleAuditLog();
            if (consoleAuditLog != null) consumers.add(consoleAuditLog);
        }
    }

    /**
     * Throws when already started, so callers must stop first; returns false when the server is
     * set not to audit.
     */
    private static boolean canStart() {
        if(!consumers.isEmpty()){
            throw new IllegalStateException("Cannot start AuditLog since it has already been started.");
        }
        return CoreDatabaseServer.shouldAudit();
    }

    public static void stop(){
        synchronized(lock) {
            for (IAuditLog consumer : consumers) {
                consumer.stop();
            }
            consumers.clear();
        }
    }

    public static class AuditLogPostWriterHandler implements PostWriteHandler {


        /**
         * Rebuilds consumers when the audit configuration is written, using the writer's session.
         * The lock keeps loggers from seeing a half-built list.
         */
        @Override
        public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
            synchronized(lock){
                if(isStarted()){
                    stop();
                }
                start(node.getSession());
            }
        }
    }

}
