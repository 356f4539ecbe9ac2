package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.commissioningtree.nodes.Area;
import com.callazo.green.commissioningtree.record.AreaRecord;
import com.callazo.green.commissioningtree.record.AreaResponseRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Create, read, update and delete operations for AREA nodes in the Commissioning Tree. Each
 * operation resolves its location id inside a read or write action on the given connection, and
 * returns failures as DomainResponse errors rather than throwing.
 */
public class AreaCrudService extends BaseCommissioningService {
    /**
     * Gets template for new AREA.
     *
     * @param connection the system connection
     * @param parentId   the locationId of the parent non-point Commissioning Tree Node
     * @return a DomainResponse with AreaResponseRecord results of type AreaRecord
     * @throws SystemException           the system exception
     * @throws ActionExecutionException  the action execution exception
     * @throws WriteAbortedException     the write aborted exception
     */

    public DomainResponse<AreaResponseRecord> newTemplate(@NotNull SystemConnection connection, @NotNull String parentId)
            throws SystemException, ActionExecutionException, WriteAbortedException
    {
        return connection.runReadAction(systemAccess ->
        {
            Location parentLocation = getGeoLocation(parentId, systemAccess);

            if (parentLocation instanceof CoreNodeLocationInternal)
            {
                CoreNode parentNode = ((CoreNodeLocationInternal)parentLocation).getNode();
                // Only a CoreNode-backed parent that accepts this child kind yields a template.
                // Any other parent, including a non-CoreNode location, falls through to the
                // exception below.
                if (NodeChildrenRules.canAddChild((short) 9, parentNode))
                {
                    return new DomainResponse<>(Area.getNewTemplateRecord(parentNode));
                }
            }
            // Thrown inside the read action, so an invalid parent reaches the caller as an
            // exception, unlike create, which turns it into an error response.
            throw new UnresolvableException("Parent location invalid");
        });

    }

    /**
     * create AREA.
     *
     * @param connection the system connection
     * @param parentId   the locationId of the parent non-point Commissioning Tree Node
     * @return a DomainResponse with AreaResponseRecord results of type AreaRecord
     * @throws SystemException           the system exception
     * @throws ActionExecutionException  the action execution exception
     * @throws WriteAbortedException     the write aborted exception
     */

    public DomainResponse<AreaResponseRecord> create(@NotNull SystemConnection connection, @NotNull String parentId, @NotNull AreaRecord areaRecord) throws SystemException,
            ActionExecutionException, WriteAbortedException
    {
        AtomicReference<DomainResponse<AreaResponseRecord>> rval = new AtomicReference<>();
        // The lambda cannot return a value through runWriteAction, so the response is carried out
        // in an AtomicReference and read after the action completes.
        runWriteAction(connection, "Create AREA", systemAccess ->
        {
            Area area = null;
            try
            {
                Location parentLocation = getGeoLocation(parentId, systemAccess);
                if (!(parentLocation instanceof CoreNodeLocationInternal))
                    throw new UnresolvableException("Parent location invalid");

                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();
                area = Area.createArea(parentNode);
                // Auditing must be positioned before applyValues, because the value changes are
                // what get audited.
                area.auditHere(); // Set location for auditing purposes

                area.applyValues(areaRecord);
                // The child is looked up by reference name after applyValues, since the values
                // applied may set or change that name.
                Location newAreaLoc = parentLocation.getChild(area.getReferenceName()); // Get location of our new area
                rval.set(new DomainResponse<>(createAreaResponseRecord(newAreaLoc, area), area.getInformationMessages()));
            }
            catch (UnresolvableException ex)
            {
                rval.set(returnInvalidLocIdResponse("areaId", parentId, ex));
            }
            catch (CJException ex)
            {
                // area is null here if the exception came before createArea returned; only errors
                // raised once the area exists can report an error field.
                if (area == null)
                    rval.set(returnGenericError("Invalid value", ex.getMessage()));
                else
                    rval.set(returnFieldError("Invalid value", ex.getMessage(), area.getErrorField()));
            }
            catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            // Every caught error still stores a response first. This call then aborts the write
            // when that response is an error, so a failed create leaves no partial area behind
            // while the caller still receives the error response.
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Gets the AREA record.
     *
     * @param connection the system connection
     * @param areaId     the locationId of the AREA Commissioning Tree Node
     * @return a DomainResponse with AreaResponseRecord as its value
     * @throws SystemException          the system exception
     * @throws ActionExecutionException the action execution exception
     */

    public DomainResponse<AreaResponseRecord> read(@NotNull SystemConnection connection, @NotNull String areaId)
            throws SystemException, ActionExecutionException
    {
        return connection.runReadAction(systemAccess ->
        {
            try
            {
                Location areaLocation = getAreaLocation(areaId, systemAccess);
                // The cast relies on the location being backed by a CoreNode. getAreaLocation only
                // checks that the type is Area.
                CoreNode areaNode = ((CoreNodeLocationInternal)areaLocation).getNode();
                Area area = new Area(areaNode);
                return new DomainResponse<>(createAreaResponseRecord(areaLocation, area));
            }
            catch (UnresolvableException ex)
            {
                // A missing id and a non-Area location both come back as the same invalid-id
                // response.
                return returnInvalidLocIdResponse("areaId", areaId, ex);
            }
        });
    }

    /**
     * Update AREA.
     *
     * @param connection the system connection
     * @param areaId       the locationId of the AREA area
     * @return a DomainResponse with AreaResponseRecord results of type AreaRecord
     * @throws SystemException          the system exception
     * @throws ActionExecutionException the action execution exception
     * @throws WriteAbortedException    the write aborted exception
     */

    public DomainResponse<AreaResponseRecord> update(@NotNull SystemConnection connection, @NotNull String areaId, @NotNull AreaRecord areaRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException
    {
        AtomicReference<DomainResponse<AreaResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update AREA", systemAccess ->
        {
            Area area = null;
            try
            {
                Location areaLocation = getAreaLocation(areaId, systemAccess);
                CoreNode areaNode = ((CoreNodeLocationInternal)areaLocation).getNode();
                area = new Area(areaNode);
                // Audit location is set before applyValues so that the changes are logged at this
                // area.
                area.auditHere();
                area.applyValues(areaRecord);
                rval.set(new DomainResponse<>(createAreaResponseRecord(areaLocation, area), area.getInformationMessages()));
            }
            catch (UnresolvableException ex)
            {
                rval.set(returnInvalidLocIdResponse("areaId", areaId, ex));
            }
            catch (CJException ex)
            {
                // area is null if the exception was raised before the Area was constructed.
                rval.set(returnFieldError("Invalid value", ex.getMessage(), area.getErrorField()));
            }
            catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            // Rolls back the write whenever the stored response is an error, so a partially
            // applied update is not kept.
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Delete AREA
     *
     * @param connection the system connection
     * @param areaId     the locationId of the AREA Commissioning Tree Node
     * @return a DomainResponse with void value
     * @throws SystemException          the system exception
     * @throws ActionExecutionException the action execution exception
     */

    public DomainResponse<Void> delete(@NotNull SystemConnection connection, @NotNull String areaId)
            throws SystemException, ActionExecutionException, WriteAbortedException
    {
        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        runWriteAction(connection, "Delete AREA", systemAccess ->
        {
            try
            {
                Location areaLocation = getAreaLocation(areaId, systemAccess);
                CoreNode areaNode = ((CoreNodeLocationInternal) areaLocation).getNode();

                // Set audit location:
                areaNode.getSession().getAuditLog().setLocation(areaNode.getParent());

                Area area = new Area(areaNode);
                area.delete();
                rval.set(new DomainResponse<>());
            }
            catch (UnresolvableException ex)
            {
                rval.set(returnInvalidLocIdResponse("areaId", areaId, ex));
            }
            catch (CJException ex)
            {
                rval.set(returnGenericError("Database error", ex.getMessage()));
            }
            catch (IllegalArgumentException ex)
            {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            // A failed delete aborts the write action, so the area is left in place.
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    @NotNull
    private AreaResponseRecord createAreaResponseRecord(Location areaLocation, Area area)
    {
        AreaResponseRecord result = new AreaResponseRecord();
        // The id returned to clients is the location's persistent lookup string, which read,
        // update and delete accept back as areaId.
        result.id = areaLocation.getPersistentLookupString(false);
        result.properties = area.asRecord();
        return result;
    }

    @NotNull
    private Location getAreaLocation(@NotNull String areaId, SystemAccess systemAccess) throws UnresolvableException
    {
        Location areaLocation = getGeoLocation(areaId, systemAccess);
        // Only Area locations pass, so read, update and delete reject ids that resolve to other
        // geographic node types.
        if (areaLocation.getType() != LocationType.Area)
        {
            throw new UnresolvableException("Area location type invalid");
        }
        return areaLocation;
    }
}
