package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.DebugAttributeField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Allows for editing the raw attributes of a node.
 */
public class DebugPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    /**
     * Shared by all instances; filled in and sorted the first time it is used, with no locking.
     */
    private static List<NodeAttribute> sortedAllAttributes;
    
    private final List<DebugAttributeField> removedFields = new ArrayList<>();
    /**
     * Marks an add or remove, so hasMadeChanges() is true even when no field value changed.
     */
    private boolean addedOrDeletedField;

    /**
     * Construct an properties editor on a core node.
     * @param editedNode    the node to be edited.
     * @param sessionManager provides the session is which the node got read and the session on which to save the
     *                       settings.
     * @param isEditable true if the fields can be edited.
     * @param affectedNodes maintains a list of nodes which got changed as a result of the editing.
     */
    public DebugPropertiesEditor(CoreNode editedNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, AffectedNodes affectedNodes) {
        super(editedNode, sessionManager, isEditable, affectedNodes);
        List<NodeAttribute> attributes = editedNode.getDbNodeData().getNodeAttributes();
        // Sorts the node's attribute list in place before fields are made from it.
        sortNodeAttributes(attributes);

        Iterator<NodeAttribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            NodeAttribute nodeAttribute = iterator.next();
            DebugAttributeField field = new DebugAttributeField(isEditable, nodeAttribute);
            add(field);
        }
        initializeEditorFields(this.editorFields, editedNode);
        errorStatusChanged();
    }

    /**
     * Does not add the node's instances in other trees.
     * @param editedNode ignored.
     */
    @Override
    protected void addEditedNodeInOtherTreesToAffectedNodes(CoreNode editedNode) {
    }

    /**
     * Moves known attributes to the front in the listed order and sorts the rest by name. Example:
     * if the list holds [VALUE, X, REFERENCE_NAME, A], the result is [REFERENCE_NAME, VALUE, A,
     * X]. The list is changed in place, so it must be mutable.
     */
    public static void sortNodeAttributes(List<NodeAttribute> sourceAttributes) {
        List<NodeAttribute> highPriorityAttributes = new ArrayList<>();

        markHighPriority(sourceAttributes, CoreNodeConstants.REFERENCE_NAME, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.DISPLAY_NAME, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.DISPLAY_NAME_KEY, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.VALUE, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.KEY, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.DEFINITION, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.TARGET, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.DBID, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.PARENT_DBID, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.NODE_TYPE, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.INSTANCE_NUMBER, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.ACCESS, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.PGID, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.PGSTR, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.MAC_ADDRESS, highPriorityAttributes);
        markHighPriority(sourceAttributes, CoreNodeConstants.TREES, highPriorityAttributes);

        sourceAttributes.sort(Comparator.comparing(NodeAttribute::toString));
        sourceAttributes.addAll(0, highPriorityAttributes);
    }

    private static void markHighPriority(List<NodeAttribute> sourceAttributes, NodeAttribute nodeAttribute, List<NodeAttribute> highPriorityAttributes) {
        int indexOfAttribute = sourceAttributes.indexOf(nodeAttribute);
        // Attributes the node lacks are skipped; only the first match is moved.
        if (indexOfAttribute != -1) {
            sourceAttributes.remove(indexOfAttribute);
            highPriorityAttributes.add(nodeAttribute);
        }
    }

    /**
     * @return the number of fields.
     */
    public int getFieldCount() {
        return getEditorFields().size();
    }

    /**
     * Return the field at a give index.
     * @param index the index of interest.
     * @return the field at the index.
     */
    public DebugAttributeField getFieldAt(int index) {
        return (DebugAttributeField)getEditorFields().get(index);
    }

    /**
     * Add a field for unusued attribute to the end of the list.
     * @return the field just added or null if there currently aren't any free attributes.
     */
    public DebugAttributeField add() {
        // Passing null means no field's own attribute is kept as free.
        List<NodeAttribute> attributes = getAttributesForEditing(null);
        if (attributes.isEmpty())
            return null;

        // Takes the first free attribute in alphabetical order.
        DebugAttributeField debugAttributeField = new DebugAttributeField(isEnabled(), attributes.get(0));
        add(debugAttributeField);
        // Initialized directly because it was added after the constructor's initialize pass.
        debugAttributeField.initialize(this.editedNodeIsEphemeral, this);
        this.addedOrDeletedField = true;

        return debugAttributeField;
    }

    /**
     * Remove an editable attribute.
     * @param debugAttributeField the field to remove.
     */
    public void remove(DebugAttributeField debugAttributeField) {
        // The field is kept in removedFields so that the save can delete its attribute from the
        // node.
        getEditorFields().remove(debugAttributeField);
        this.removedFields.add(debugAttributeField);
        this.addedOrDeletedField = true;
    }

    @Override
    public boolean hasMadeChanges() {
        return super.hasMadeChanges() || this.addedOrDeletedField;
    }

    /**
     * Return the attributes that can be assigned to
     * @param debugAttributeField the field that we are trying to assign to.
     * @return the sorted list of all attributes except those already used by other fields.
     */
    public List<NodeAttribute> getAttributesForEditing(DebugAttributeField debugAttributeField) {
        List<NodeAttribute> atributeList = new ArrayList<>(getAttributes());
        // Based on the node's stored attributes and on the attributes of the other fields being
        // edited, so added fields that are not yet saved are excluded too.
        List<NodeAttribute> existingAttributes = new ArrayList<>(editedNodeIsEphemeral.getDbNodeData().getNodeAttributes());
        if (debugAttributeField != null)
            existingAttributes.remove(debugAttributeField.getNodeAttribute());
        for (EditorField editorField : getEditorFields()) {
            if (editorField != debugAttributeField)
                existingAttributes.add(((DebugAttributeField)editorField).getNodeAttribute());
        }
        atributeList.removeAll(existingAttributes);

        return atributeList;
    }

    /**
     * Returns the list of attributes to allow editing.
     * @return the list of attributes in sorted order.
     */
    private List<NodeAttribute> getAttributes() {
        if (sortedAllAttributes == null) {
            // The list from getAllAttributes() is sorted in place and kept.
            sortedAllAttributes = NodeAttribute.getAllAttributes();

            // sort alphabetically
            Collections.sort(sortedAllAttributes, Comparator.comparing(NodeAttribute::toString));
        }

        return sortedAllAttributes;
    }

    /**
     * Turn the fields which are marked for deletion into delete requests on the node.
     * @param workingNode the node to delete attributes on.
     * @return true always.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode){
        // Removals run after the field saves, so a removed attribute is gone after the save.
        for (DebugAttributeField debugAttributeField : this.removedFields) {
            debugAttributeField.remove(workingNode);
        }

        return true;
    }

    /**
     * Return if we have made changes.
     * @param editorFields the fields to check for changes.
     * @return true if fields have been deleted or the given fields have changes.
     */
    public boolean hasMadeChanges(List<? extends EditorField> editorFields) {

        // Any pending removal counts as a change, whatever the field states are.
        if (!this.removedFields.isEmpty())
            return true;

        return PropertiesEditorUtility.hasMadeChanges(editorFields);
    }

    /** Return the index of a field.
     * @param debugAttributeField the field to find.
     * @return the index of the field, or -1 if it isn't in our list.
     */
    public int indexOf(DebugAttributeField debugAttributeField) {
        return getEditorFields().indexOf(debugAttributeField);
    }

}
