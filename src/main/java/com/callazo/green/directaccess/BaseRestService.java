package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.FieldAccessFactory;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.addonsupport.access.WriteAction;
import com.callazo.green.addonsupport.access.WriteActionAbortException;
import com.callazo.green.addonsupport.access.util.LocationHelper;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.restfoundation.responses.PayloadErrorEntity;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for REST services: audited write actions, location resolution by GQL path, error
 * responses and audit log comments.
 */
public class BaseRestService {

    public static final String INVALID_ARGUMENT = "Invalid argument";
    public static final String DATABASE_ERROR = "Database error";
    public static final String INVALID_VALUE = "Invalid value";
    /**
     * Read once when the class loads, so changing the property later has no effect until restart.
     */
    private static final boolean useField = CJProduct.getBooleanProperty("crudservice.usefield", false);

    /**
     * After calling operators and permissions have been considered, creates and runs the
     * WriteAction indicated.  To be used if simple audit text is required instead of
     * the full AuditText instance provided by the super method in SystemConnection.
     *
     * @param sysCon      A valid SystemConnection
     * @param auditAction A noun identifying the operation being performed.
     * @param action      The WriteAction to be performed within a database lock.
     * @throws ActionExecutionException likewise.
     * @throws SystemException          if an error occurs trying to write the
     *                                  WriteAction.
     */
    public void runWriteAction(@NotNull SystemConnection sysCon, @NotNull String auditAction, @NotNull WriteAction action)
            throws ActionExecutionException, SystemException, WriteAbortedException {
        
        // Passes an empty operation summary, so the audit entry carries only the action noun.
        runWriteAction(sysCon, auditAction, "",action);
    }
    
    /**
     * After calling operators and permissions have been considered, creates and runs the
     * WriteAction indicated.  To be used if simple audit text is required instead of
     * the full AuditText instance provided by the super method in SystemConnection.
     *
     * @param sysCon           A valid SystemConnection
     * @param auditAction      A noun identifying the operation being performed.
     * @param auditOperationSummary A summary of the data being modified by the operation
     * @param action           The WriteAction to be performed within a database lock.
     * @throws ActionExecutionException likewise.
     * @throws SystemException          if an error occurs trying to write the
     *                                  WriteAction.
     */
    public void runWriteAction(@NotNull SystemConnection sysCon, @NotNull String auditAction, @NotNull String auditOperationSummary, @NotNull WriteAction action)
            throws ActionExecutionException, SystemException, WriteAbortedException {
        // When the property is set, the write goes through a new FieldAccess; otherwise the
        // connection's own default is used. Both paths get the same audit text.
        if (useField)
            sysCon.runWriteAction(FieldAccessFactory.newFieldAccess(), auditAction, auditOperationSummary, action);
        else
            sysCon.runWriteAction(auditAction, auditOperationSummary, action);

    }

    /**
     * Resolve the given path to either a GeoLocation or a NetworkLocation
     *
     * @param path      the GQL context path, in curly braces, beginning with '{'
     * @param systemAcc A valid Systemaccess
     * @return the Location indicated by the path
     * @throws UnresolvableException if the path does not identify a single unique Location
     * @see SystemAccess#resolveGQLPath(String)
     */
    @NotNull
    public Location getGeoOrNetLocation(@NotNull String path, SystemAccess systemAcc) throws UnresolvableException {
        // A new LocationHelper is made on each call, so these resolvers keep no state between
        // calls.
        return new LocationHelper().getGeoOrNetLocation(path, systemAcc);
    }

    /**
     * Resolve the given path to a GeoLocation
     *
     * @param path      the GQL context path, in curly braces, beginning with '{'
     * @param systemAcc A valid Systemaccess
     * @return a GeoLocation
     * @throws UnresolvableException if the path does not identify a single unique GeoLocation
     * @see SystemAccess#resolveGQLPath(String)
     */
    @NotNull
    public Location getGeoLocation(@NotNull String path, SystemAccess systemAcc) throws UnresolvableException {
        return new LocationHelper().getGeoLocation(path, systemAcc);
    }

    /**
     * Resolve the given path to a NetworkLocation
     *
     * @param path      the GQL context path, in curly braces, beginning with '{'
     * @param systemAcc A valid Systemaccess
     * @return a NetworkLocation
     * @throws UnresolvableException if the path does not identify a single unique NetworkLocation
     * @see SystemAccess#resolveGQLPath(String)
     */
    @NotNull
    public Location getNetLocation(@NotNull String path, SystemAccess systemAcc) throws UnresolvableException {
        return new LocationHelper().getNetLocation(path, systemAcc);
    }

    /**
     * Builds the error from the path and the exception message, for example objectName "device"
     * and path "{x}" give the detail "Invalid device '{x}': " plus the message. ex must not be
     * null.
     */
    @NotNull
    public DomainResponse returnInvalidLocIdResponse(@NotNull String objectName, @NotNull String path, Exception ex) {
        return returnGenericError("Invalid " + objectName, "Invalid " + objectName + " '" + path + "': " + ex.getMessage());
    }

    /**
     * Same as returnFieldError with no invalid field recorded.
     */
    @NotNull
    public DomainResponse returnGenericError(String title, String detail) {
        return returnFieldError(title, detail, null);
    }

    /**
     * The entity is marked as a bad-request client error but carries status code 404; callers that
     * check the status see NOT_FOUND.
     */
    @NotNull
    public DomainResponse returnFieldError(String title, String detail, @Nullable String invalidField) {
        PayloadErrorEntity errorDomainEntity = new PayloadErrorEntity()
                .addBadRequestAsClientError()
                .addTitle(title)
                .addStatus(javax.ws.rs.core.Response.Status.NOT_FOUND.getStatusCode())
                .addDetail(detail);
        // A null or blank field name adds no invalid-parameter detail.
        if (invalidField != null && !invalidField.isBlank()) {
            errorDomainEntity.addInvalidParameterDetail(invalidField, "", "", "");
        }
        return new DomainResponse(errorDomainEntity);
    }

    /**
     * Call inside a WriteAction: throwing aborts the write so nothing is committed when the
     * response already holds an error.
     */
    public void abortIfDomainResponseError(DomainResponse<?> response) throws WriteActionAbortException {
        if (response.hasError()) throw new WriteActionAbortException(); // Don't perform the write action
    }

    /**
     * Logs with no detail lines.
     */
    public void logComment(Operator operator, String logString) {
        logComment(operator, logString, Collections.emptyList());
    }

    public void logComment(Operator operator, String logString, List<String> detailLines) {
        // The audit entry is attributed to the operator by display and login name; operator must
        // not be null.
        AuditLog.logCommentWithDetails(AuditLog.getOperatorNameForLogging(operator.getDisplayName(), operator.getLoginName()),
                null, null, logString, detailLines, "");
    }
}
