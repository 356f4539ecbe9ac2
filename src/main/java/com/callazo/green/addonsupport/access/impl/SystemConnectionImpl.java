/*
 * Gives add-on code a connection to the system that runs read and write actions against a fresh
 * SystemAccessImpl built over one shared Context, which holds the user session and access
 * environment. Each run opens an accessor, runs the action and closes the accessor in a finally
 * block. Write runs also set up or disable auditing before the action and commit after it. Checked
 * exceptions from actions are wrapped in ActionExecutionException, while runtime exceptions pass
 * through unchanged. A CoreDatabaseException while opening the accessor becomes SystemException.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.FieldAccess;
import com.callazo.green.addonsupport.access.FieldAccessFactory;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.WriteAction;
import com.callazo.green.addonsupport.access.WriteActionAbortException;
import com.callazo.green.addonsupport.access.audit.AuditLogManager;
import com.callazo.green.addonsupport.access.audit.impl.AuditLogManagerImpl;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.AccessEnvironment;
import com.callazo.green.directaccess.OperatorFactory;
import com.callazo.green.directaccess.SystemConnectionInternal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SystemConnectionImpl implements SystemConnectionInternal {
    /**
     * Caches one root connection per add-on name: it is created on the first request and reused
     * afterwards, and nothing here removes entries.
     */
    private final static Map<String, SystemConnectionImpl> rootConnections = new HashMap<String, SystemConnectionImpl>();

    private final Context context;

    public SystemConnectionImpl(AddOnInfoInternal addOnInfo, String remoteAddr, Operator operator){
        // Derives the API-facing operator from the core operator through OperatorFactory, then
        // delegates to the full constructor.
        this(addOnInfo, remoteAddr, operator, OperatorFactory.createFromCoreOperator(operator));
    }

    public SystemConnectionImpl(AddOnInfoInternal addOnInfo, String remoteAddr, Operator operator, com.callazo.green.addonsupport.access.Operator apiOperator)
    {
        // The session keeps the core operator and the remote address, which is null for root
        // connections.
        AddOnUserSession userSession = new AddOnUserSession(operator, remoteAddr);
        context = new Context(userSession, new AccessEnvironmentImpl(addOnInfo, operator, apiOperator));
    }

    public SystemConnectionImpl(Context context) {
        this.context = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        context.close();
    }

    /**
     * Keys only on the add-on name, so two add-ons reporting the same name get the same
     * connection; the first call builds it with the root operator and no remote address.
     */
    public static SystemConnectionImpl getRootConnection(AddOnInfoInternal addOnInfo){
        SystemConnectionImpl connection = rootConnections.get(addOnInfo.getName());
        if (connection == null){
            connection = new SystemConnectionImpl(addOnInfo, null, Operator.getRootOperator());
            rootConnections.put(addOnInfo.getName(), connection);
        }
        return connection;
    }

    @Override
    public void runReadAction(@NotNull ReadAction action) throws ActionExecutionException, SystemException {
        // Without an explicit field access, a disabled one from FieldAccessFactory is used; the
        // result-returning overload does the same.
        runReadAction(FieldAccessFactory.newDisabledFieldAccess(), action);
    }

    @Override
    public void runReadAction(@NotNull FieldAccess access, @NotNull ReadAction action) throws ActionExecutionException, SystemException {
        SystemAccessImpl accessor;
        try {
            // The false flag opens a non-write accessor; performWriteAction passes true.
            accessor = new SystemAccessImpl(context, false, access);
        } catch (CoreDatabaseException e) {
            throw new SystemException("Database is not available", e);
        }

        try{
            action.execute(accessor);
        } catch (Exception e){
            // Runtime exceptions are rethrown as they are so callers see the original type; only
            // checked exceptions are wrapped.
            if (e instanceof RuntimeException){
                throw (RuntimeException)e;
            }
            throw new ActionExecutionException(e);
        } finally {
            // Runs on success and on failure alike; it is never reached if construction failed,
            // because no accessor exists then.
            accessor.close();
        }
    }

    @Override
    public <T> T runReadAction(@NotNull ReadActionResult<T> action) throws ActionExecutionException, SystemException {
        return runReadAction(FieldAccessFactory.newDisabledFieldAccess(),action);
    }

    @Override
    public <T> T runReadAction(@NotNull FieldAccess fieldAccess,@NotNull ReadActionResult<T> action) throws ActionExecutionException, SystemException {
        SystemAccessImpl accessor;
        try {
            accessor = new SystemAccessImpl(context, false,fieldAccess);
        } catch (CoreDatabaseException e) {
            throw new SystemException("Database is not available", e);
        }

        try{
            // The action's value is returned only after the finally block has closed the accessor.
            return action.execute(accessor);
        } catch (Exception e){
            if (e instanceof RuntimeException){
                throw (RuntimeException)e;
            }
            throw new ActionExecutionException(e);
        } finally {
            accessor.close();
        }
    }

    @Override
    public void runWriteActionWithoutAudit(@NotNull FieldAccess access, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        // An empty audit summary makes performWriteAction disable auditing for this run.
        performWriteAction(access, Optional.<String>empty(), Optional.empty(), action);
    }

    @Override
    public void runWriteAction(@NotNull String auditSummary, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        performWriteAction(FieldAccessFactory.newDisabledFieldAccess(),Optional.of(auditSummary),Optional.empty(),action);
    }

    @Override
    public void runWriteAction(@NotNull FieldAccess access, @NotNull String auditSummary, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        performWriteAction(access,Optional.of(auditSummary),Optional.empty(),action);
    }

    @Override
    public void runWriteAction(@NotNull String auditSummary, @NotNull String changeReason, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        // ofNullable tolerates a null change reason, which later becomes the empty string.
        performWriteAction(FieldAccessFactory.newDisabledFieldAccess(),Optional.of(auditSummary),Optional.ofNullable(changeReason),action);
    }

    @Override
    public void runWriteAction(@NotNull FieldAccess access, @NotNull String auditSummary, @NotNull String changeReason, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        performWriteAction(access, Optional.of(auditSummary), Optional.ofNullable(changeReason), action);
    }

    /**
     * Steps run in this order: open a write accessor, configure auditing, execute the action, then
     * commit; any exception from the action skips the commit.
     */
    private void performWriteAction(@NotNull FieldAccess access, @NotNull Optional<String> auditSummary, @NotNull Optional<String> changeReason, @NotNull WriteAction action) throws SystemException, ActionExecutionException {
        SystemAccessImpl accessor;
        try {
            accessor = new SystemAccessImpl(context, true, access);
        } catch (CoreDatabaseException e) {
            throw new SystemException("Database is not available", e);
        }

        try{
            if (auditSummary.isPresent()) {
                // For example, runWriteAction("Renamed queue", action) leads to
                // prepareForAudit("Renamed queue", "") because no reason was given.
                accessor.prepareForAudit(auditSummary.get(), changeReason.orElse(""));
            }else{
                accessor.disableAudit();
            }
            action.execute(accessor);
            // A WriteActionAbortException from the action is swallowed below, so the caller
            // returns normally with nothing committed.
            accessor.commit();
        } catch(WriteActionAbortException aborted){
            // aborted by the action: nothing is committed
        } catch (CommitException e) {
            // Commit failures surface as SystemException, which keeps them apart from errors
            // raised inside the action itself.
            throw new SystemException("Error during commit", e);
        } catch (Exception e){
            if (e instanceof RuntimeException){
                throw (RuntimeException)e;
            }
            throw new ActionExecutionException(e);
        } finally {
            accessor.close();
        }
    }

    @NotNull
    @Override
    public com.callazo.green.addonsupport.access.Operator getOperator() {
        // The API operator comes from the access environment, while the login name and locale
        // below come from the session's core operator.
        return context.getEnvironment().getApiOperator();
    }

    @NotNull
    @Override
    public String getOperatorLoginName() {
        return getCoreOperator().getLoginName();
    }

    @NotNull
    @Override
    public Locale getOperatorLocale() {
        return getCoreOperator().getUserLocale();
    }

    @NotNull
    @Override
    public Locale getSystemLocale() {
        // Comes from LanguageManager and does not depend on the connection's operator.
        return LanguageManager.getSystemLocale();
    }

    @Override
    @NotNull
    public Operator getCoreOperator() {
        return context.getUserSession().getOperator();
    }

    @Override
    @NotNull
    public AuditLogManager getAuditLogManager() {
        // Builds a new manager on every call, each one sharing this connection's context.
        return new AuditLogManagerImpl(context);
    }

    @Override
    @NotNull
    public AccessEnvironment getAccessEnvironment() {
        return context.getEnvironment();
    }

}
