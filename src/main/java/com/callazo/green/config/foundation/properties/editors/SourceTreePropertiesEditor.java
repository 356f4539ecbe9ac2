/*
 * Builds the properties editor for a source tree node: the display name, reference name, custom
 * tree name, notations and rules editor are added in that order, then initialized with the edited
 * node. The display name can be edited only when the editor is editable and the tree type is 1.
 * The reference name can be edited only when TreeType.isUserDefineable accepts the tree type.
 * Saving marks every other tree root as affected through the static helper in
 * SystemPropertiesEditor, then reapplies the source tree rules to the working node.
 */
package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.CustomSourceTreeNameField;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.services.sourcetree.SourceTreeRulesEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreTreeNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.sourcetree.SourceTreeService;

public class SourceTreePropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreTreeNode> {
    private DisplayNameCoreNodeField displayNameField;
    private ReferenceNameCoreNodeField referenceNameField;
    private CustomSourceTreeNameField treeNameField;
    private NotationsField notationsField;
    private SourceTreeRulesEditor sourceTreeRulesEditor;
    private boolean isNewTree;
    /**
     * The tree type is captured once at construction, and getTreeType returns this copy, while
     * isForUserDefinedSourceTree reads the type from editedNodeIsEphemeral on each call.
     */
    private int treeType;

    public SourceTreePropertiesEditor(CoreTreeNode editedNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction, AffectedNodes affectedNodes) {
        super(editedNode, sessionManager, isEditable, affectedNodes);
        isNewTree = isNew;
        treeType = editedNode.getTreeType();
        boolean isDisplayNameEditable = isEditable && editedNode.getTreeType() == 1;
        displayNameField = new DisplayNameCoreNodeField(isDisplayNameEditable);
        add(displayNameField);
        boolean canEditReferenceName = TreeType.isUserDefineable(editedNode.getTreeType());
        // The first argument is always false here, and editability ignores isEditable, depending
        // only on the tree type.
        referenceNameField = new ReferenceNameCoreNodeField(false, canEditReferenceName, referenceNameInteraction, displayNameField);
        add(referenceNameField);
        treeNameField = new CustomSourceTreeNameField( isEditable);
        add(treeNameField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);
        sourceTreeRulesEditor = new SourceTreeRulesEditor(isEditable);
        add(sourceTreeRulesEditor);
        initializeEditorFields(editorFields, editedNode);
        errorStatusChanged();
    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public CustomSourceTreeNameField getTreeNameField()
    {
        return treeNameField;
    }

    public NotationsField getNotationsField() {
        return notationsField;
    }

    public boolean isNewTree()
    {
        return isNewTree;
    }

    public SourceTreeRulesEditor getSourceTreeRulesEditor()
    {
        return sourceTreeRulesEditor;
    }   

    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreTreeNode workingNode) {
        SystemPropertiesEditor.saveSystemInfoToOtherRoots(workSession, workingNode, notationsField, affectedNodes);
        new SourceTreeService().reapplyRulesForNode(workingNode, new ReapplySourceTreeRulesInteraction());
        // Returns true regardless of how the rule reapplication went; errors from it are passed to
        // the interaction below, which only prints them.
        return true;
    }

    public boolean isForUserDefinedSourceTree()
    {
        return TreeType.isUserDefineable(editedNodeIsEphemeral.getTreeType()); 
    }

    /**
     * Interaction handed to SourceTreeService during save: it prints any reported exception and
     * always returns false from shouldClearRules.
     */
    private class ReapplySourceTreeRulesInteraction implements com.callazo.green.sourcetree.ReapplySourceTreeRulesInteraction
    {
        public void reportError(Exception e)
        {
            e.printStackTrace();
        }

        public boolean shouldClearRules()
        {
            return false;
        }
    }

    public int getTreeType(){
        return treeType;
    }
}
