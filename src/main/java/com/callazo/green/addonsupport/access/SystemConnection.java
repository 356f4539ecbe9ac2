/*
 * Declares how one operator's connection runs work: read actions, with or without a result, and
 * write actions that need an audit summary and can add a change reason. Each of these can also
 * take a FieldAccess. A failure inside an action reaches the caller as ActionExecutionException,
 * and a failure of the system as SystemException.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.audit.AuditLogManager;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;

/**
 * A connection to the system for one operator; runs read and write actions.
 */
public interface SystemConnection {
    void runReadAction(@NotNull ReadAction action) throws ActionExecutionException, SystemException;

    void runReadAction(@NotNull FieldAccess access, @NotNull ReadAction action) throws ActionExecutionException, SystemException;

    <T> T runReadAction(@NotNull ReadActionResult<T> action) throws ActionExecutionException, SystemException;

    <T> T runReadAction(@NotNull FieldAccess fieldAccess,@NotNull ReadActionResult<T> action) throws ActionExecutionException, SystemException;

    /**
     * Every write variant needs an audit summary; the change-reason variants add the reason next
     * to it.
     */
    void runWriteAction(@NotNull String auditSummary, @NotNull WriteAction action) throws SystemException, ActionExecutionException;

    void runWriteAction(@NotNull FieldAccess access, @NotNull String auditSummary, @NotNull WriteAction action) throws SystemException, ActionExecutionException;

    void runWriteAction(@NotNull String auditSummary, @NotNull String changeReason, @NotNull WriteAction action) throws SystemException, ActionExecutionException;

    void runWriteAction(@NotNull FieldAccess access, @NotNull String auditSummary, @NotNull String changeReason, @NotNull WriteAction action) throws SystemException, ActionExecutionException;

    /**
     * The operator, login name and locale describe the connected operator, while getSystemLocale
     * is the locale of the whole system.
     */
    Operator getOperator();

    String getOperatorLoginName();

    Locale getOperatorLocale();

    Locale getSystemLocale();

    /**
     * Declared non-null, so callers can add audit entries without a null check.
     */
    @NotNull
    AuditLogManager getAuditLogManager();
}
