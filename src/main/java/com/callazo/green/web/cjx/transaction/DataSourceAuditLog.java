/*
 * Records human-readable change lines into the audit log of a CoreDataSession, but only between
 * startLogging and stopLogging. Every log and flush call does nothing while logging is not
 * started. startLogging takes the session's AuditLog, remembers the session's audit-enabled flag
 * and switches that flag off. stopLogging puts the remembered flag back and drops the log, so the
 * two calls must be paired on the same session.
 */
package com.callazo.green.web.cjx.transaction;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;

public class DataSourceAuditLog
{
  AuditLog log;

    boolean auditStarted = false;
    boolean originalAuditEnabled = false;

    public DataSourceAuditLog()
    {
        //empty constructor
    }

    public void startLogging( CoreDataSession cds)
    {
        // A second start is ignored, so the flag saved by the first start is the one restored.
        if ( !auditStarted )
        {
            log = cds.getAuditLog();
            originalAuditEnabled = cds.isAuditEnabled();
            // Without an audit log nothing is started and the session flag is left alone.
            if ( log != null )
            {
                cds.setAuditEnabled(false);
                auditStarted = (log != null);
            }
        }
    }

    public void stopLogging(CoreDataSession cds)
    {
        if ( auditStarted )
        {
            cds.setAuditEnabled( originalAuditEnabled );
            log = null;
            originalAuditEnabled = false;
            auditStarted = false;
        }
    }

    public void logUpdate( String whoChanged)
    {
        if ( auditStarted )
        {
            log.addDetail( "Changed " + whoChanged);
        }
    }
    public void logDelete( String whoChanged)
    {
        if ( auditStarted )
        {
            log.addDetail( "Deleted " + whoChanged);
        }
    }

    public void logAdd( String whoChanged)
    {
        if ( auditStarted )
        {
            log.addDetail( "Added " + whoChanged);
        }
    }

    public void logValueChange( String whatChanged, String newValue, String oldValue)
    {
        if ( auditStarted )
        {
            // Value lines are indented two spaces so they read as details under a preceding
            // Changed or Added line.
            log.addDetail( "  " + whatChanged + " changed from \"" + oldValue + "\" to \"" + newValue + "\"");
        }
    }
    public void logValueChange( String whatChanged, String newValue)
    {
        if ( auditStarted )
        {
            log.addDetail( "  " + whatChanged + " changed to \"" + newValue + "\"");
        }
    }

    public void flush()
    {
        if ( this.auditStarted )
            log.flush();
    }
}
