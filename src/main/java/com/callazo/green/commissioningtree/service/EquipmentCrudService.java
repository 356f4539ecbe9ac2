/*
 * Creates, reads, updates and deletes equipment nodes in the geographic tree, and also links them
 * to devices and refreshes them from the library. Read calls run inside connection.runReadAction
 * and return the lambda's DomainResponse directly. Write calls run through runWriteAction with an
 * action label, plus a change reason for update and delete. Their lambdas store the outcome in an
 * AtomicReference and pass it to abortIfDomainResponseError before the method returns it. Id
 * lookups go through getLocation, which rejects any location that is not of type Equipment. update
 * also copies the definition and views onto other equipment returned by getAllAffected.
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
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.commissioningtree.nodes.Equipment;
import com.callazo.green.commissioningtree.record.EquipmentAssociationRecord;
import com.callazo.green.commissioningtree.record.EquipmentRecord;
import com.callazo.green.commissioningtree.record.EquipmentResponseRecord;
import com.callazo.green.commissioningtree.record.UpdateStatusRecord;
import com.callazo.green.commissioningtree.utility.CcnEquipmentHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.web.util.AffectState;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class EquipmentCrudService extends BaseCommissioningService {
    public DomainResponse<EquipmentResponseRecord> newTemplate(@NotNull SystemConnection connection,
                                                               @NotNull String parentId)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // The template is built from the parent node, not read from a stored record.
        return connection.runReadAction(systemAccess -> {
            Location parentLocation = getGeoLocation(parentId, systemAccess);

            if (parentLocation instanceof CoreNodeLocationInternal) {
                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();

                // 207 is the equipment node type
                if (NodeChildrenRules.canAddChild((short) 207, parentNode))
                    return new DomainResponse<>(Equipment.getNewTemplateRecord(parentNode));
            }

           // Reached when the parent is not node-backed or the child rule refuses the equipment
           // type. The exception is thrown, not turned into a response, so it leaves the read
           // action.
           throw new UnresolvableException("Parent location invalid");
        });

     }

    public DomainResponse<EquipmentResponseRecord> create(@NotNull SystemConnection connection,
                                                          @NotNull String parentId,
                                                          @NotNull EquipmentRecord equipmentRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // The lambda can only assign to effectively final variables, so the response is carried
        // out through this holder and read after runWriteAction completes.
        AtomicReference<DomainResponse<EquipmentResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Create Equipment",
                systemAccess -> {
                    // Kept outside the try so the CJException handler can tell whether the failure
                    // came before or after the node was created.
                    Equipment equipment = null;
                    try {
                        Location parentLocation = getGeoLocation(parentId, systemAccess);
                        if (!(parentLocation instanceof CoreNodeLocationInternal)) {
                            throw new IllegalArgumentException("Parent location invalid");
                        }
                        CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();
                        // The error response is stored before abortIfDomainResponseError is
                        // called. Code further on runs only if that call returns.
                        if (inUnsupportedNetwork(parentNode)) {
                            rval.set(returnGenericError("Network type unsupported", "Node is in unsupported network."));
                            abortIfDomainResponseError(rval.get());
                        }
                        if (equipmentRecord.definition == null) {
                            throw new IllegalArgumentException("Equipment definition missing");
                        }
                        // The order is create, audit at the new node, then apply the record's
                        // values. Values are applied to a node that already exists.
                        equipment = Equipment.createEquipment(parentNode, equipmentRecord.definition);
                        equipment.auditHere();
                        equipment.applyValues(equipmentRecord);
                        // The response id is derived from the new child's reference name under the
                        // parent location, not from the incoming record.
                        Location newEquipmentLoc = parentLocation.getChild(equipment.getReferenceName());
                        EquipmentResponseRecord result = createEquipmentResponseRecord(newEquipmentLoc, equipment);
                        rval.set(new DomainResponse<>(result, equipment.getInformationMessages()));
                    } catch (UnresolvableException ex) {
                        rval.set(returnInvalidLocIdResponse("parentId", parentId, ex));
                    } catch (CJException ex) {
                        // If equipment is still null, the failure came from createEquipment or
                        // earlier, so the field is reported as "definition". Otherwise the
                        // equipment names the failing field itself.
                        String errorField = equipment == null ? "definition" : equipment.getErrorField();
                        rval.set(returnFieldError("Invalid value", ex.getMessage(), errorField));
                    } catch (IllegalArgumentException ex) {
                        // This also catches the two checks above and the type check in
                        // getLocation, all of which throw IllegalArgumentException.
                        rval.set(returnGenericError("Invalid argument", ex.getMessage()));
                    }

                    // Runs on every path, including success, with whatever response was stored
                    // last.
                    abortIfDomainResponseError(rval.get());
                });
        return rval.get();
    }

    @NotNull
    private EquipmentResponseRecord createEquipmentResponseRecord(Location newEquipmentLoc, Equipment equipment) {
        EquipmentResponseRecord result = new EquipmentResponseRecord();
        // The id is the persistent lookup string of the location, called with false.
        result.id = newEquipmentLoc.getPersistentLookupString(false);
        result.properties = equipment.asRecord();
        result.traits = equipment.getTraits();
        return result;
    }

    public DomainResponse<EquipmentResponseRecord> read(@NotNull SystemConnection connection, @NotNull String equipmentId)
            throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess -> {
            try {
                // A location of a type other than Equipment throws IllegalArgumentException, which
                // this lambda does not catch.
                Location equipmentLocation = getLocation(equipmentId, systemAccess);
                CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
                final Equipment equipment = new Equipment(equipmentNode);
                EquipmentResponseRecord result = createEquipmentResponseRecord(equipmentLocation, equipment);
                return new DomainResponse<>(result);
            } catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("equipmentId", equipmentId, ex);
            }
        });
    }

    public DomainResponse<EquipmentResponseRecord> update(@NotNull SystemConnection connection, @NotNull String equipmentId,
                                                          @NotNull EquipmentRecord equipmentRecord, String changeReason)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<EquipmentResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update Equipment", changeReason,
                systemAccess ->
                {
                    Equipment equipment = null;
                    try {
                        Location equipmentLocation = getLocation(equipmentId, systemAccess);
                        CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
                        // The change-reason rule applies only while the SecurityDomains feature is
                        // supported and the node itself requires a reason. A reason of only spaces
                        // counts as missing.
                        if (Feature.SecurityDomains.isSupported()) {
                            // When security domains are supported, a node that requires a change
                            // reason rejects a missing or blank one.
                            if (equipmentNode.getRequiresChangeReason() && (changeReason == null || changeReason.isBlank())) {
                                rval.set(returnGenericError("Change reason required", "Change reason missing"));
                                abortIfDomainResponseError(rval.get());
                            }
                        }

                        if (inUnsupportedNetwork(equipmentNode)) {
                            rval.set(returnGenericError("Network type unsupported", "Node is in unsupported network."));
                            abortIfDomainResponseError(rval.get());
                        }

                        equipment = new Equipment(equipmentNode);
                        equipment.auditHere();
                        // Both affected lists are collected before any values are applied, so they
                        // reflect the node's state before this update.
                        List<CoreEquipmentNode> affectedEquipmentDef = equipment.getAllAffected(equipmentRecord.definitionAffectState);
                        List<CoreEquipmentNode> affectedEquipmentView = equipment.getAllAffected(equipmentRecord.viewsAffectState);
                        //Apply the update to the Equipment selected
                        equipment.applyValues(equipmentRecord);
                        //Apply the update to affected Equipment
                        applyValuesForAffected(equipmentRecord, affectedEquipmentDef, affectedEquipmentView, equipment);

                        EquipmentResponseRecord result = createEquipmentResponseRecord(equipmentLocation, equipment);
                        rval.set(new DomainResponse<>(result, equipment.getInformationMessages()));
                    } catch (UnresolvableException ex) {
                        rval.set(returnInvalidLocIdResponse("equipmentId", equipmentId, ex));
                    } catch (CJException ex) {
                        rval.set(returnFieldError("Invalid value", ex.getMessage(), equipment.getErrorField()));
                    } catch (IllegalArgumentException ex) {
                        rval.set(returnGenericError("Invalid argument", ex.getMessage()));
                    }
                    // As in create, this runs for both success and error responses after the try.
                    abortIfDomainResponseError(rval.get());
                });
        return rval.get();
    }

    /**
     * For each list, the break depends only on the list's size. A list with exactly one node is
     * skipped entirely. A list with two or more nodes applies the value to every node in it. For
     * example, a definition list of three nodes gets setDefinition called three times, while a
     * views list of one node is left untouched.
     */
    private void applyValuesForAffected(EquipmentRecord equipmentRecord, List<CoreEquipmentNode> definition, List<CoreEquipmentNode> views, Equipment origEquipment) {
        for (CoreEquipmentNode coreEquipmentNode: definition) {
            if (definition.size() == 1) break;
            Equipment equipment = new Equipment(coreEquipmentNode);
            try {
                equipment.setDefinition(equipmentRecord.definition);
            } catch (CJException e) {
                // The message is the localized text for Failed_Set_Definition followed by the
                // node's display path. One message is added per failing node.
                origEquipment.addInformationMessage(StaticTextLookup.lookup("web-commissioning_resources",
                        origEquipment.getUserLocale(), "Failed_Set_Definition") + " " + coreEquipmentNode.getDisplayPath());
            }
        }
        // Same pattern as the definition loop, but it sets the record's views and reports failures
        // with the Failed_Attach_Views text.
        for (CoreEquipmentNode coreEquipmentNode: views) {
            if (views.size() == 1) break;
            Equipment equipment = new Equipment(coreEquipmentNode);
            try {
                equipment.setViews(equipmentRecord.views);
            } catch (CJException e) {
                origEquipment.addInformationMessage(StaticTextLookup.lookup("web-commissioning_resources",
                        origEquipment.getUserLocale(), "Failed_Attach_Views") + " " + coreEquipmentNode.getDisplayPath());
            }
        }
    }

    /**
     * Returns an empty DomainResponse on success. The change-reason rule is the same as in update.
     */
    public DomainResponse<Void> delete(@NotNull SystemConnection connection, @NotNull String equipmentId, String changeReason)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        runWriteAction(connection, "Delete Equipment", changeReason,
                systemAccess -> {
                    try {
                        Location equipmentLocation = getLocation(equipmentId, systemAccess);
                        CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
                        if (Feature.SecurityDomains.isSupported()) {
                            if (equipmentNode.getRequiresChangeReason() && (changeReason == null || changeReason.isBlank())) {
                                rval.set(returnGenericError("Change reason required", "Change reason missing"));
                                abortIfDomainResponseError(rval.get());
                            }
                        }
                        equipmentNode.getSession().getAuditLog().setLocation(equipmentNode.getParent()); //Audit at the parent, as the equipment is deleted below
                        final Equipment equipment = new Equipment(equipmentNode);
                        equipment.delete();
                        rval.set(new DomainResponse<>());
                    } catch (UnresolvableException ex) {
                        rval.set(returnInvalidLocIdResponse("equipmentId", equipmentId, ex));
                    } catch (CJException ex) {
                        // Any CJException from the deletion is reported as a generic database
                        // error with the exception's message.
                        rval.set(returnGenericError("Database error", ex.getMessage()));
                    } catch (IllegalArgumentException ex) {
                        rval.set(returnGenericError("Invalid argument", ex.getMessage()));
                    }
                    abortIfDomainResponseError(rval.get());
                });
        return rval.get();
    }

    @NotNull
    Location getLocation(@NotNull String equipmentId, SystemAccess systemAccess) throws UnresolvableException {
        Location equipmentLocation = getGeoLocation(equipmentId, systemAccess);
        if (equipmentLocation.getType() != LocationType.Equipment) {
            throw new IllegalArgumentException("Equipment location invalid");
        }
        return equipmentLocation;
    }

    public DomainResponse<List<String>> getAffectedEquipment(@NotNull SystemConnection connection,
                                                             @NotNull String equipmentId,
                                                             AffectState affect) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            Location equipmentLocation = getLocation(equipmentId, systemAccess);
            CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
            final Equipment equipment = new Equipment(equipmentNode);
            // Returns the display path of each equipment node that getAllAffected yields for the
            // given affect state.
            return new DomainResponse<>(equipment.getAllAffected(affect).stream().map(BaseNode::getDisplayPath).collect(Collectors.toList()));
        });
    }

    public DomainResponse<EquipmentAssociationRecord> getAssociatedDevice(@NotNull SystemConnection connection,
                                                             @NotNull String equipmentId) throws SystemException, ActionExecutionException {
        return connection.runReadAction(systemAccess -> {
            Location equipmentLocation = getLocation(equipmentId, systemAccess);
            CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
            final Equipment equipment = new Equipment(equipmentNode);
            // Returns whatever association record the equipment reports, wrapped without further
            // checks.
            return new DomainResponse<>(equipment.getAssociatedDevice());
        });
    }

    public DomainResponse<UpdateStatusRecord> updateFromSal(@NotNull SystemConnection connection,
                                                            @NotNull String equipmentId,
                                                            @NotNull AffectState affects,
                                                            boolean force)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<UpdateStatusRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update from library",
                systemAccess ->
                {
                    Location equipmentLocation = getLocation(equipmentId, systemAccess);
                    CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
                    // Runs the library update on a new Equipment wrapper. It passes affects and
                    // force through unchanged and returns its status record.
                    UpdateStatusRecord updateStatusRecord = new Equipment(equipmentNode).updateFromSal(affects, force);
                    rval.set(new DomainResponse<>(updateStatusRecord));
                });
        // This write has no try block, so a failure inside the lambda leaves before rval is set.
        return rval.get();
    }

    public DomainResponse<Void> setAssociationDevice(@NotNull SystemConnection connection,
                                                     @NotNull String equipmentId, @NotNull String networkId,
                                                     EquipmentAssociationRecord associationRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        runWriteAction(connection, "Associate Equipment to Device",
                systemAccess ->
                {
                    Location equipmentLocation = getLocation(equipmentId, systemAccess);
                    CoreNode equipmentNode = ((CoreNodeLocationInternal) equipmentLocation).getNode();
                    // The device side is resolved in the network tree while the equipment comes
                    // from the geographic tree. The network node is then used only to find its
                    // site.
                    Location networkLocation = getNetLocation(networkId, systemAccess);
                    CoreNode siteNode = ((CoreNodeLocationInternal) networkLocation).getNode().findMySite();
                    try {
                        CcnEquipmentHelper ccnEquipment = new CcnEquipmentHelper();
                        // The CCN address is built from the bus and element in the request record.
                        CcnAddress address = new CcnAddress(associationRecord.ccnAddress().bus(), associationRecord.ccnAddress().element());
                        // The equipment node is cast to CoreEquipmentNode and the site node to
                        // CoreSiteNode for the helper.
                        ccnEquipment.assignToCcnDevice(address, (CoreEquipmentNode) equipmentNode, (CoreSiteNode) siteNode);
                        rval.set(new DomainResponse<>());
                    } catch (CJException e) {
                        // Only CJException from the assignment is turned into a response. Lookup
                        // failures above the try are not caught here.
                        rval.set(returnGenericError("Association error", e.getMessage()));
                    }

                    abortIfDomainResponseError(rval.get());
                });
        return rval.get();
    }
}
