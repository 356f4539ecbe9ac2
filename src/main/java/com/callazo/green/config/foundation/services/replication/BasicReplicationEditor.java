package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.services.replication.fields.IsIncreasingField;
import com.callazo.green.config.foundation.services.replication.fields.NumberOfTimesToReplicateField;
import com.callazo.green.config.utility.DuplicateNodeHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

/**
 * Base editor holding the replica count (default "5") and direction for one node. Subclasses
 * supply the naming checks and the copy step per index.
 */
public abstract class BasicReplicationEditor<Node extends CoreNode> extends BasicPropertiesEditor implements CancelablePropertiesEditor {
    protected Node originalCoreNode;

    private NumberOfTimesToReplicateField numberOfTimesToReplicateEditorField = new NumberOfTimesToReplicateField();
    protected IsIncreasingField isIncreasingEditorField = new IsIncreasingField();

    private ReplicateNodeService.ReplicationInteraction replicationInteraction;

    protected BasicReplicationEditor(Node originalCoreNode, ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        super(true);

        this.originalCoreNode = originalCoreNode;
        this.replicationInteraction = replicationInteraction;

        numberOfTimesToReplicateEditorField.initialize("5", this);
        isIncreasingEditorField.initialize(true, this);
    }

    public CoreNode getCoreNode() {
        return originalCoreNode;
    }

    public NumberOfTimesToReplicateField getNumberOfTimesToReplicateEditorField() {
        return numberOfTimesToReplicateEditorField;
    }

    public IsIncreasingField getIsIncreasingEditorField() {
        return isIncreasingEditorField;
    }

    /**
     * This method is called from the ReplicateNodeService to replicate a particular object. This method will not be
     * called if it was not possible to create a copy using the DuplicateNodeHelper.
     *
     * @param duplicateHelper       The DuplicateNodeHelper that contains the cloned node and all of it's children.
     * @param affectedNodes         If a new node is created, then the new node should be added to this list.
     * @param percentageComplete    This should be used as the % complete status for the replication.
     *
     * @return  This method returns false if the replication failed. True if it succeeded.
     */
    protected abstract boolean createReplica(CoreNode parentNode, DuplicateNodeHelper duplicateHelper, int indexOfReplication,
                                             AffectedNodes affectedNodes, int percentageComplete, ReplicateNodeService.ReplicationInteraction replicationInteraction);

    /**
     * This method will be called from the ReplicateNodeService to validate that a unique object can be created.  This
     * method must make a determination as to whether a replication of this object has a potential conflict with an
     * existing object.  If not, it will record the fact that the object name is available to prevent other object from
     * being created if there is only one instance of the name.
     *
     * @param originalCoreNode      The original CoreNode from which a replication would be made.
     * @param percentageComplete    The percentage complete that should be reported.
     *
     * @return  The value returned from this method must be used to determine whether the replication of this object can
     *          be made without having issues with naming uniqueness.  This method must reserve the name if it is available so
     *          that other names may not be allocated.
     */
    protected abstract boolean validateReplicaUniqueness(CoreNode originalCoreNode, int indexOfReplication, int percentageComplete,
                                                         ReplicateNodeService.ReplicationInteraction replicationInteraction);

    /**
     * A fatal field error aborts without cleanup, so the editor stays open for correction. Cancel,
     * or any completed replication attempt, cleans up the editor.
     */
    @Override
    public boolean editingComplete(boolean save) {
        boolean result = true;
        if (save) {
            // Check for Edit Errors.
            if (getMostSevereError() == ErrorLevel.Fatal)
                return false;

            result = ReplicateNodeService.performReplication(originalCoreNode, this, replicationInteraction);
        }

        cleanup();

        return result;
    }
}
