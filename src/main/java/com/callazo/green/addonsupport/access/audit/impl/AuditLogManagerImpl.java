/*
 * Writes audit log entries for an add-on and reads back only the entries that add-on wrote. Each
 * write puts the add-on's audit prefix from the shared Context in front of the summary and records
 * it with the current operator and location. Reading asks the audit database for entries that
 * match the constraints and skips any whose description lacks that prefix. The remaining entries
 * go to the caller's processor through an adapter that strips the prefix off again. Database
 * failures surface as RuntimeException when writing and as AuditException when reading.
 */
package com.callazo.green.addonsupport.access.audit.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.audit.AuditException;
import com.callazo.green.addonsupport.access.audit.AuditLogConstraints;
import com.callazo.green.addonsupport.access.audit.AuditLogEntry;
import com.callazo.green.addonsupport.access.audit.AuditLogManager;
import com.callazo.green.addonsupport.access.audit.AuditLogProcessor;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.AuditDB;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuditLogManagerImpl implements AuditLogManager
{
    private final Context context;

    public AuditLogManagerImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public void addEntry(@Nullable Location location, @NotNull String summary)
    {
        // The shorter overloads delegate to the four-argument form, passing null for the parts
        // they lack.
        addEntry(location, summary, null, null);
    }

    @Override
    public void addEntry(@Nullable Location location, @NotNull String summary, @Nullable List<String> listDetails)
    {
        addEntry(location, summary, listDetails, null);
    }

    @Override
    public void addEntry(@Nullable Location location, @NotNull String summary, @Nullable List<String> listDetails, @Nullable String changeReason)
    {
        // A session is held open for the duration of the write and closed in the finally block
        // even if logging fails.
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            String operatorName = getOperatorName();
            String locationPath = getLocationPath(location);
            String locationDisplayName = getLocationDisplayName(location);
            String prefix = context.getAuditPrefix();
            // The prefix is what lets processEntries recognise this add-on's entries later; with a
            // prefix of "[A] " and a summary of "Saved", the stored text is "[A] Saved".
            String logSummary = prefix + summary;
            // Null details become an empty list and a null reason becomes an empty string, so the
            // logging call never receives null for either.
            List<String> details = listDetails == null ? Collections.<String>emptyList() : listDetails;
            String reason = changeReason == null ? "" : changeReason;
            AuditLog.logCommentWithDetails(operatorName, locationPath, locationDisplayName, logSummary, details, reason);
        }
        catch (CoreDatabaseException e)
        {
            // The checked database error is rethrown unchecked, keeping its message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    private @Nullable String getOperatorName()
    {
        Operator operator = context.getUserSession().getOperator();
        // The operator comes from the add-on's current user session, and the AuditLog helper turns
        // it into the name that is recorded.
        return AuditLog.getOperatorNameForLogging(operator);
    }

    private String getLocationPath(Location location)
    {
        // A null location is allowed and yields null for both the path and the display name.
        if (location == null)
        {
            return null;
        }
        return location.getGQLPath();
    }

    private String getLocationDisplayName(Location location)
    {
        if (location == null)
        {
            return null;
        }
        return location.getDisplayName();
    }

    @Override
    public void processEntries(@NotNull AuditLogConstraints constraints, @NotNull final AuditLogProcessor processor) throws AuditException
    {
        final List<String> operNames = constraints.restrictToOperatorLoginNames();
        final Date afterDate = constraints.restrictToAfterDate();
        final Date beforeDate = constraints.restrictToBeforeDate();
        final Location location = constraints.restrictToLocation();
        CoreDataSession session = null;
        try
        {
            // A session is opened only when a location filter is present, and it is closed in the
            // finally block only if it was opened.
            if (location != null)
             {
                 session = CoreDataSession.open();
             }
            String locationPath = location == null ? null : location.getGQLPath();
            final String addOnPrefix = context.getAuditPrefix();
            AuditDB auditDB = CoreDatabaseServer.getAuditDB();
            auditDB.getAuditLogInfo(operNames, afterDate, beforeDate, locationPath, new AuditDB.AuditLogConsumer()
            {
                @Override
                public boolean process(AuditDB.AuditLogInfo auditInfo)
                {
                    // An entry counts as this add-on's when its description begins with the
                    // prefix. Other entries return true without reaching the processor. For
                    // matching entries, the processor's result becomes the consumer's result.
                    boolean createdByThisAddon = auditInfo.getDescription().startsWith(addOnPrefix);
                    // Process only entries created using this add-on. Continue processing other entries.
                    return !createdByThisAddon || processor.process(new AuditLogInfoAdapter(auditInfo, addOnPrefix.length()));
                }
            });
        }
        catch (Exception e)
        {
            // Any exception is wrapped in AuditException with its message and cause, including an
            // unchecked one thrown by the caller's processor.
            throw new AuditException(e.getMessage(), e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }


    private static class AuditLogInfoAdapter implements AuditLogEntry
    {
        private AuditDB.AuditLogInfo info;
        /**
         * This is the length of the add-on prefix. Only descriptions that start with the prefix
         * get wrapped, so the substring never runs past the end of a description.
         */
        private int removeFromSummaryStart;

        private AuditLogInfoAdapter(AuditDB.AuditLogInfo info, int removeFromSummaryStart)
        {
            this.info = info;
            this.removeFromSummaryStart = removeFromSummaryStart;
        }

        @Override
        public @NotNull Date getDateStamp()
        {
            return info.getDateStamp();
        }

        @Override
        public @NotNull String getOperatorLoginName()
        {
            return info.getOperator();
        }

        @Override
        public @NotNull String getSummary()
        {
            // With a four-character prefix, the description "[A] Saved" yields "Saved".
            return info.getDescription().substring(removeFromSummaryStart);
        }

        @Override
        public @NotNull String getDetails()
        {
            return info.getDetails();
        }

        @Override
        public @NotNull String getChangeReason()
        {
            return info.getChangeReason();
        }

        @Override
        public @NotNull Location getLocation()
        {
            // Locations are not resolved for audit entries; always returns null.
            return null;
        }

        @Override
        public @NotNull String getLocationPath()
        {
            return info.getLocation();
        }

        @Override
        public @NotNull String getDisplayPath()
        {
            return info.getDisplayPath();
        }
    }
}
