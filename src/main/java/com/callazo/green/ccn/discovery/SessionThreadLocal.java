/*
 * Gives each thread its own database session, opened on that thread's first get with an audit log
 * for the given operator and audit text. Every session opened is also kept in a shared list, so
 * one thread can later close all of them through closeSessions. setDisableDefaultAuditing affects
 * only sessions opened after it is called.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a Thread Local class for a session to enforce that all new requested 
 * session are unique to the new threads
 */

class SessionThreadLocal extends ThreadLocal<CoreDataSession> {
    String auditString;
    private Operator operator;
    boolean disableDefaultAuditing;
    List<CoreDataSession> sessions = new ArrayList<CoreDataSession>();

    SessionThreadLocal(Operator operator, String auditString) {
        this.operator = operator;
        this.auditString = auditString;
    }
    public void setDisableDefaultAuditing(boolean disableDefaultAuditing){
        this.disableDefaultAuditing = disableDefaultAuditing;
    }

    @Override
    protected CoreDataSession initialValue() {
        try {
            CoreDataSession session = CoreDataSession.open(5);
            AuditLog auditLog = AuditLog.beginTransaction(operator, null, auditString);
            session.setAuditLog(auditLog);
            if (disableDefaultAuditing) {
                session.setAuditEnabled(false);
            }
            // Locked because several threads may open their first session at the same time.
            synchronized (sessions) {
                sessions.add(session);
            }
            return session;
        }
        catch (CoreDatabaseException e) {
            // Wrapped because initialValue cannot throw the checked database exception.
            throw new RuntimeException(e);
        }
    }

    public void commitLastSession() {
        // get opens a session for this thread if it does not have one yet.
        CoreDataSession session = get();
        session.commit();
        session.getAuditLog().flush();
    }

    public void closeSessions() {
        for (CoreDataSession session : sessions){
            session.close();
        }
    }
}
