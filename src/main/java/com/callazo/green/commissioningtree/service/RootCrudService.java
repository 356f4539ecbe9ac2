/*
 * Reads and updates the root of the geographic tree. getRootNode fetches the geo root location and
 * refuses it with CJException unless the caller has view privilege, and the public static getRoot
 * lets other code obtain the Root the same way. update runs as an audited write action and reports
 * its outcome through an AtomicReference checked by abortIfDomainResponseError.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.commissioningtree.nodes.Root;
import com.callazo.green.commissioningtree.record.RootRecord;
import com.callazo.green.commissioningtree.record.RootResponseRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class RootCrudService extends BaseCommissioningService
{
    /**
     * A missing view privilege is not caught here, so the CJException leaves the read action.
     */
    public DomainResponse<RootResponseRecord> read(@NotNull SystemConnection connection) throws SystemException, ActionExecutionException
    {
        return connection.runReadAction(systemAccess ->
        {
            Root root = getRoot(systemAccess);
            return new DomainResponse<>(createRootResult(root));
        });
    }

    @NotNull
    public static Root getRoot(SystemAccess systemAccess) throws CJException
    {
        CoreNode rootNode = getRootNode(systemAccess);
        return new Root(rootNode);
    }

    @NotNull
    private static CoreNode getRootNode(SystemAccess systemAccess) throws CJException
    {
        // The cast relies on the geo root location being a CoreNodeLocationInternal.
        Location rootLocation = systemAccess.getGeoRoot();
        CoreNode rootNode = ((CoreNodeLocationInternal)rootLocation).getNode();
        if (!rootNode.hasViewPriv())
            throw new CJException("No privilege to view");
        return rootNode;
    }

    public DomainResponse<RootResponseRecord> update(@NotNull SystemConnection connection, @NotNull RootRecord rootRecord) throws SystemException, ActionExecutionException, WriteAbortedException
    {
        final AtomicReference<DomainResponse<RootResponseRecord>> rval = new AtomicReference<>();
        // Any CJException, including a missing view privilege, becomes a field error; the error
        // field is known only once the Root object has been built.
        runWriteAction(connection, "Update ROOT", systemAccess ->
        {
            Root root = null;
            try
            {
                CoreNode rootNode = getRootNode(systemAccess);
                root = new Root(rootNode);
                root.auditHere();
                root.applyValues(rootRecord);
                rval.set(new DomainResponse<>(createRootResult(root), root.getInformationMessages()));
            } catch (CJException ex)
            {
                rval.set(returnFieldError("Invalid value", ex.getMessage(), root == null ? null : root.getErrorField()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    @NotNull
    private RootResponseRecord createRootResult(Root root)
    {
        final RootResponseRecord result = new RootResponseRecord();
        // Only properties are filled, since the root response carries no id, unlike the network
        // response.
        result.properties = root.asRecord();
        return result;
    }
}
