/*
 * Creates, reads, updates and deletes network nodes in the commissioning tree, each inside a read
 * or write action on the SystemConnection. Ids are resolved through getNetLocation, and read,
 * update and delete also require the location to be of Network type. Write actions store their
 * outcome in an AtomicReference, because the lambda cannot return a value, and pass it to
 * abortIfDomainResponseError before the action ends; the method then returns what the reference
 * holds. Only BACnet networks are created, and updates are refused for nodes that
 * inUnsupportedNetwork reports.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.commissioningtree.nodes.Network;
import com.callazo.green.commissioningtree.record.NetworkRecord;
import com.callazo.green.commissioningtree.record.NetworkResponseRecord;
import com.callazo.green.commissioningtree.record.NetworkType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class NetworkCrudService extends BaseCommissioningService
{
    /**
     * Key under which invalid-location responses report the bad id, for the parent id in create as
     * well.
     */
    public static final String NETWORK_ID = "networkId";

    public NetworkCrudService()
    {
    }

    /**
     * Runs as a read action and returns a template only when the parent resolves to a core node
     * and the child rules allow that network type under it. In every other case
     * UnresolvableException is thrown out of the read action rather than turned into an error
     * response.
     */
    public DomainResponse<NetworkResponseRecord> newTemplate(@NotNull SystemConnection connection, @NotNull String parentId, @NotNull NetworkType networkType)
            throws SystemException, ActionExecutionException
    {
        return connection.runReadAction(systemAccess ->
        {
            Location parentLocation = getNetLocation(parentId, systemAccess);
            if (parentLocation instanceof CoreNodeLocationInternal)
            {
                CoreNode parentNode = ((CoreNodeLocationInternal)parentLocation).getNode();
                if (NodeChildrenRules.canAddChild(Network.getNodeTypeFromType(networkType), parentNode))
                    return new DomainResponse<>(Network.getNewTemplateRecord(parentNode, networkType));
            }
            throw new UnresolvableException("Parent location invalid");
        });
    }

    /**
     * Non-BACnet types are answered with a generic error before any node is created. Each catch
     * fills the reference with an error response, so the abort check after the try always sees the
     * final outcome.
     */
    public DomainResponse<NetworkResponseRecord> create(@NotNull SystemConnection connection, @NotNull String parentId, @NotNull NetworkType networkType, @NotNull NetworkRecord networkRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException
    {
        final AtomicReference<DomainResponse<NetworkResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Create NETWORK", systemAccess ->
        {
            Network network = null;
            try
            {
                Location parentLocation = getNetLocation(parentId, systemAccess);
                if (parentLocation instanceof CoreNodeLocationInternal)
                {
                    CoreNode parentNode = ((CoreNodeLocationInternal)parentLocation).getNode();
                    if (networkType != NetworkType.BACNET){
                        rval.set(returnGenericError("Network type unsupported", "Network type is not supported yet."));
                        abortIfDomainResponseError(rval.get());
                    }
                    network = Network.createNetwork(parentNode, networkType);
                    network.auditHere();
                    network.applyValues(networkRecord);
                    // The new node is located through its reference name so the response id is
                    // that child's persistent lookup string.
                    Location newNetworkLocation = parentLocation.getChild(network.getReferenceName());
                    rval.set(new DomainResponse<>(createNetworkResponseRecord(newNetworkLocation, network), network.getInformationMessages()));
                }
                else
                    throw new UnresolvableException("Parent location invalid");
            } catch (UnresolvableException ex)
            {
                // A parent that does not resolve, or that is not a core node location, is reported
                // as an invalid networkId carrying the parent id.
                rval.set(returnInvalidLocIdResponse(NETWORK_ID, parentId, ex));
            } catch (CJException ex)
            {
                // The error field is known only once the Network object exists; a failure in
                // createNetwork itself gives a field error with a null field.
                rval.set(returnFieldError("Invalid value", ex.getMessage(), network == null ? null : network.getErrorField()));
            } catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Runs as a read action; an unresolvable or non-network id becomes an error response, while
     * other exceptions leave the read action.
     */
    public DomainResponse<NetworkResponseRecord> read(@NotNull SystemConnection connection, @NotNull String networkId) throws SystemException, ActionExecutionException
    {
        return connection.runReadAction(systemAccess ->
        {
            try
            {
                Location networkLocation = getNetworkLocation(networkId, systemAccess);
                // The cast relies on a Network-type location being a CoreNodeLocationInternal.
                CoreNode networkNode = ((CoreNodeLocationInternal)networkLocation).getNode();
                Network network = new Network(networkNode);
                return new DomainResponse<>(createNetworkResponseRecord(networkLocation, network));
            } catch (UnresolvableException ex)
            {
                return returnInvalidLocIdResponse(NETWORK_ID, networkId, ex);
            }
        });
    }

    public DomainResponse<NetworkResponseRecord> update(@NotNull SystemConnection connection, @NotNull String networkId, @NotNull NetworkRecord networkRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException
    {
        final AtomicReference<DomainResponse<NetworkResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update NETWORK", systemAccess ->
        {
            Network network = null;
            try
            {
                Location networkLocation = getNetworkLocation(networkId, systemAccess);
                CoreNode networkNode = ((CoreNodeLocationInternal)networkLocation).getNode();
                // Nodes reported by inUnsupportedNetwork are refused with a generic error before
                // any value is applied.
                if (inUnsupportedNetwork(networkNode)){
                    rval.set(returnGenericError("Network type unsupported", "Network type is not supported yet."));
                    abortIfDomainResponseError(rval.get());
                }
                network = new Network(networkNode);
                network.auditHere();
                network.applyValues(networkRecord);
                // The record is built after applyValues, so the response shows the updated values
                // along with any information messages.
                rval.set(new DomainResponse<>(createNetworkResponseRecord(networkLocation, network), network.getInformationMessages()));
            } catch (UnresolvableException ex)
            {
                rval.set(returnInvalidLocIdResponse(NETWORK_ID, networkId, ex));
            } catch (CJException ex)
            {
                rval.set(returnFieldError("Invalid value", ex.getMessage(), network == null ? null : network.getErrorField()));
            }  catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    @NotNull
    private NetworkResponseRecord createNetworkResponseRecord(Location networkLocation, Network network)
    {
        final NetworkResponseRecord result = new NetworkResponseRecord();
        result.id = networkLocation.getPersistentLookupString(false);
        result.properties = network.asRecord();
        return result;
    }

    public DomainResponse<Void> delete(@NotNull SystemConnection connection, @NotNull String networkId) throws SystemException, ActionExecutionException, WriteAbortedException
    {
        final AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        runWriteAction(connection, "Delete NETWORK", systemAccess ->
        {
            try
            {
                Location networkLocation = getNetworkLocation(networkId, systemAccess);
                CoreNode networkNode = ((CoreNodeLocationInternal)networkLocation).getNode();
                // The audit location is set to the parent because the network node itself no
                // longer exists after the delete.
                networkNode.getSession().getAuditLog().setLocation(networkNode.getParent());
                Network network = new Network(networkNode);
                AuditLog auditLog = networkNode.getSession().getAuditLog();
                auditLog.setLocation(networkNode.getParent());
                // Log a single detail for the delete while the delete's own audit entries are suppressed
                try (AuditSuppressor ignored = new AuditSuppressor(networkNode.getSession())){
                    auditLog.addDetail(networkNode.getReferenceName() + " deleted");
                    network.delete();
                }
                rval.set(new DomainResponse<>());
            } catch (UnresolvableException ex)
            {
                rval.set(returnInvalidLocIdResponse(NETWORK_ID, networkId, ex));
            } catch (CJException ex)
            {
                // CJException from the delete is reported as a database error, not as a field
                // error as in create and update.
                rval.set(returnGenericError("Database error", ex.getMessage()));
            } catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Narrows getNetLocation to Network-type locations; any other type throws
     * UnresolvableException, which callers report as an invalid networkId.
     */
    @NotNull
    private Location getNetworkLocation(@NotNull String networkId, SystemAccess systemAccess) throws UnresolvableException
    {
        Location networkLocation = getNetLocation(networkId, systemAccess);
        if (networkLocation.getType() != LocationType.Network)
            throw new UnresolvableException("Network location type invalid");
        return networkLocation;
    }
}
