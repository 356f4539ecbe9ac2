/*
 * Base replication editor for nodes: it builds each copy's display name and reference name from
 * patterns whose wildcard is replaced per replica, and gives subclasses two hooks for extra
 * values. The constructor attaches the range observer, seeds the starting character with "2", the
 * display name with the escaped original name plus "*" and the reference name with the original
 * reference name plus "*", builds four preview fields, then refreshes the error status.
 * validateReplicaUniqueness computes a replica's names, reports a reference-name error and then
 * calls validateAdditionalReplicationValuesUniqueness. createReplica computes the names, copies
 * the source node under the parent through DuplicateNodeHelper, records the new node and then
 * calls setAdditionalReplicationValues. Both hooks return true here and are overridden by the
 * device and equipment editors.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.fields.DisplayNamePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReferenceNamePreviewField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationDisplayNameField;
import com.callazo.green.config.foundation.services.replication.fields.ReplicationReferenceNameField;
import com.callazo.green.config.foundation.services.replication.fields.StartingCharacterField;
import com.callazo.green.config.foundation.services.replication.fields.StartingCharacterFieldValue;
import com.callazo.green.config.foundation.services.replication.fields.ValueAndError;
import com.callazo.green.config.utility.DuplicateNodeHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.proxy.PasteException;

import javax.swing.JOptionPane;

public class PlainNodeReplicationPropertyEditor extends BasicReplicationEditor<CoreNode> {
    /**
     * Initial text of the starting character field, used as the first wildcard replacement value.
     */
    private static final String INITIAL_STARTING_VALUE = "2";

    private StartingCharacterField startingDisplayNameCharacterEditorField = new StartingCharacterField();

    protected ReplicationDisplayNameField displayNameEditorField = new ReplicationDisplayNameField();
    protected ReplicationReferenceNameField referenceNameEditorField;

    protected DisplayNamePreviewField firstDisplayNamePreviewField;
    protected DisplayNamePreviewField lastDisplayNamePreviewField;
    protected ReferenceNamePreviewField firstReferenceNamePreviewField;
    protected ReferenceNamePreviewField lastReferenceNamePreviewField;

    public PlainNodeReplicationPropertyEditor(CoreNode originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        super(originalCoreNode, replicationInteraction);

        // registers itself as an observer on both fields
        new ReplicationRangeValidatingObserver(this, getNumberOfTimesToReplicateEditorField(), startingDisplayNameCharacterEditorField);

        startingDisplayNameCharacterEditorField.initialize(INITIAL_STARTING_VALUE, this);
        // Wildcard characters already in the original display name are escaped before the trailing
        // "*" is added; the reference name is seeded without this escaping.
        String escapedDisplayName = ReplicateNodeService.escapeWildcards(originalCoreNode.getDisplayName());
        displayNameEditorField.initialize(escapedDisplayName + "*", this);
        // The reference name field is built only after the display name field is initialized,
        // because it takes that field and the original node as inputs.
        referenceNameEditorField = new ReplicationReferenceNameField(displayNameEditorField, originalCoreNode);
        referenceNameEditorField.initialize(originalCoreNode.getReferenceName() + "*", this);

        firstDisplayNamePreviewField = new DisplayNamePreviewField(true, displayNameEditorField, startingDisplayNameCharacterEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        firstDisplayNamePreviewField.initialize(this);

        lastDisplayNamePreviewField = new DisplayNamePreviewField(false, displayNameEditorField, startingDisplayNameCharacterEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        lastDisplayNamePreviewField.initialize(this);

        firstReferenceNamePreviewField = new ReferenceNamePreviewField(true, referenceNameEditorField, startingDisplayNameCharacterEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        firstReferenceNamePreviewField.initialize(this);

        lastReferenceNamePreviewField = new ReferenceNamePreviewField(false, referenceNameEditorField, startingDisplayNameCharacterEditorField, getNumberOfTimesToReplicateEditorField(), isIncreasingEditorField);
        lastReferenceNamePreviewField.initialize(this);

        errorStatusChanged();
    }

    public StartingCharacterField getDisplayNameStartingCharacterEditorField() {
        return startingDisplayNameCharacterEditorField;
    }

    public ReplicationDisplayNameField getDisplayNameEditorField() {
        return displayNameEditorField;
    }

    public ReplicationReferenceNameField getReferenceNameEditorField() {
        return referenceNameEditorField;
    }

    public DisplayNamePreviewField getFirstDisplayNamePreviewField() {
        return firstDisplayNamePreviewField;
    }

    public DisplayNamePreviewField getLastDisplayNamePreviewField() {
        return lastDisplayNamePreviewField;
    }

    public ReferenceNamePreviewField getFirstReferenceNamePreviewField() {
        return firstReferenceNamePreviewField;
    }

    public ReferenceNamePreviewField getLastReferenceNamePreviewField() {
        return lastReferenceNamePreviewField;
    }

    @Override
    protected boolean createReplica(CoreNode parentNode, DuplicateNodeHelper duplicateHelper, int indexOfReplication, AffectedNodes affectedNodes, int percentComplete, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // One replacement value is used for both names, so a replica's display name and reference
        // name always share the same substituted part.
        StartingCharacterFieldValue fieldValue = startingDisplayNameCharacterEditorField.getWildcardReplacementValue(indexOfReplication);
        ValueAndError newDisplayName = displayNameEditorField.getReplicatedResult(fieldValue);
        // A display name error stops the replica before any progress is reported or any node is
        // copied.
        if (newDisplayName.hasError()) {
            replicationInteraction.reportError(newDisplayName.getError().getMessage());
            return false;
        }

        replicationInteraction.reportProgress("Replicating node '" + newDisplayName.getValue() + "'", percentComplete);

        ValueAndError newReferenceName = referenceNameEditorField.getReplicatedResult(fieldValue, originalCoreNode, false);
        if (newReferenceName.hasError()) {
            replicationInteraction.reportError(newReferenceName.getError().getMessage());
            return false;
        }

        try {
            // The address stays null unless the source node's site has devices behind NAT; see
            // getAddressIfUnderNat.
            String address = getAddressIfUnderNat(duplicateHelper.getSourceNode());
            CoreNode newNode = duplicateHelper.executeCopy(parentNode, newDisplayName.getValue(), newReferenceName.getValue(), address, null);
            // The new node is recorded before the subclass hook runs, so it stays in affectedNodes
            // even if the hook returns false.
            affectedNodes.addAffectedNode(newNode);
            return setAdditionalReplicationValues(newNode, indexOfReplication, replicationInteraction);
        } catch (PasteException e){
            // A PasteException is shown to the user in an error dialog with no parent window,
            // while other CJExceptions only print a stack trace; both return false.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Duplicate CCN Gateway", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (CJException e) {
            e.printStackTrace();
            return false;
        }
    }

    // returns the node's MAC address when its site has devices behind NAT, otherwise null
    protected String getAddressIfUnderNat(CoreNode coreNode){
        // A null source node gives a null address, and so does a node whose site cannot be found.
        if(coreNode == null){
            return null;
        }
        CoreSiteNode siteNode;
        try {
            siteNode = (CoreSiteNode) coreNode.findMySite();
        } catch (CoreNotFoundException e) {
            return null;
        }
        String address = null;
        boolean isNatEnabled = siteNode.areDevicesBehindNat();
        if(isNatEnabled){
            address = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        }
        return address;
    }

    /**
     * Hook for subclasses to set more values on a newly copied node; returning false marks this
     * replica as failed.
     */
    protected boolean setAdditionalReplicationValues(CoreNode newNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction){
        return true;
    }

    @Override
    protected boolean validateReplicaUniqueness(CoreNode originalNode, int indexOfReplication, int percentComplete, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        StartingCharacterFieldValue fieldValue = startingDisplayNameCharacterEditorField.getWildcardReplacementValue(indexOfReplication);
        // Only the reference name error is checked here; the display name is used just for the
        // progress text.
        ValueAndError newDisplayName = displayNameEditorField.getReplicatedResult(fieldValue);

        replicationInteraction.reportProgress("Validating " + newDisplayName.getValue(), percentComplete);

        ValueAndError newReferenceName = referenceNameEditorField.getReplicatedResult(fieldValue, originalCoreNode, false);
        if (newReferenceName.hasError()) {
            replicationInteraction.reportError("These settings create a node with reference name '" + newReferenceName.getValue() + "'.\n" + newReferenceName.getError().getMessage());
            return false;
        }

        // Subclass checks run only after the reference name has passed.
        return validateAdditionalReplicationValuesUniqueness(originalNode, indexOfReplication, replicationInteraction);
    }

    /**
     * Hook for subclasses to validate extra values of one replica before any copy is made;
     * returning false marks the settings as invalid.
     */
    protected boolean validateAdditionalReplicationValuesUniqueness(CoreNode originalNode, int indexOfReplication, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        return true;
    }
}
