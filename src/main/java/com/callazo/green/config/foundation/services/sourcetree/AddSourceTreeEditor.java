/*
 * Adds one user-definable source tree. initialize opens a separate working session, claims an
 * unused source tree node in it, creates that node's view attributes and hands a property editor
 * for it to the UI through AddSourceTreeInteraction. When that editor reports completion,
 * editingComplete commits the working session if settings were saved, then gives the UI the
 * matching node from the original session. Every failure path reports through the interaction and
 * also ends in editingComplete, which closes the working session and clears the field.
 */
package com.callazo.green.config.foundation.services.sourcetree;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.ManuallyManagedSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.sourcetree.SourceTreeService;

public class AddSourceTreeEditor {

    private AddSourceTreeInteraction addSourceTreeInteraction;
    /**
     * Caller's session; it supplies the user session for the working session and, after the
     * commit, the counterpart of the new node handed to the UI.
     */
    private CoreDataSession originalSession;
    private CoreNode newTreeCoreNode;
    /**
     * Holds the uncommitted new tree; null before setup and after editingComplete.
     */
    private CoreDataSession workingSession;

    /**
     * @param originalSession              The edit session corresponding to the UI-element used to launch this editor.
     * @param addSourceTreeInteraction     Required methods for interaction with the UI.
     * @param createPropertyEditorInteraction The UI must provide this to the property editor framework
     */
    public void initialize(CoreDataSession originalSession,
                           AddSourceTreeInteraction addSourceTreeInteraction,
                           PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction) {
        this.originalSession = originalSession;
        this.addSourceTreeInteraction = addSourceTreeInteraction;

        // Must run before the null check below; it leaves newTreeCoreNode null both when no tree
        // node is free and when opening the session throws.
        setupWorkingSessionAndGetUnusedTreeNode();

        if (newTreeCoreNode == null) {
            addSourceTreeInteraction.reportError("There are no more available user-definable source trees. SiteBuilder allows 20 maximum.");
            editingComplete(false);
        } else {
            // Created in the working session, so they are committed only when editingComplete
            // receives true.
            new SourceTreeService().createViewAttributes(workingSession, newTreeCoreNode);
            editViewAttributes(newTreeCoreNode, createPropertyEditorInteraction);
        }
    }

    private void setupWorkingSessionAndGetUnusedTreeNode() {
        newTreeCoreNode = null;

        try {
            workingSession = CoreDataSession.open(originalSession.getUserSession(), 5);

            SourceTreeService sourceTreeService = new SourceTreeService();
            newTreeCoreNode = sourceTreeService.findUnusedSourceTreeNode(workingSession);

        } catch (CoreDatabaseException e) {
            e.printStackTrace();
            addSourceTreeInteraction.reportError("Internal Error. Failed to add source tree.");
            editingComplete(false);
        }
    }

    private void editViewAttributes(CoreNode newTreeNode, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction) {
        AffectedNodes affectedNodes = new AffectedNodes();
        ManuallyManagedSessionManager manuallyManagedSessionManager = new ManuallyManagedSessionManager(newTreeCoreNode);
        PropertiesCoreNodeEditor editor = PropertyEditorService.createPropertiesEditor(newTreeNode, newTreeNode, true, manuallyManagedSessionManager, true, createPropertyEditorInteraction, affectedNodes);

        if (editor == null) {
            addSourceTreeInteraction.reportError("Internal Error. Failed to edit rules");
            editingComplete(false);
        } else {
            // The observer's saved flag decides whether editingComplete commits or just closes the
            // working session.
            editor.addPropertiesCoreNodeEditorObserver((workingNode, affectedNodes1, settingsWereSavedSuccessfully) -> editingComplete(settingsWereSavedSuccessfully));
            addSourceTreeInteraction.editSourceRules(editor);
        }
    }

    private void editingComplete(boolean saveSettings) {
        if (saveSettings && workingSession != null) {
            try {
                workingSession.commit();
                // The UI receives the node as seen from the original session, looked up after the
                // commit, not the working-session node.
                CoreNode newNode = originalSession.getCorrespondingCoreNode(newTreeCoreNode);
                addSourceTreeInteraction.newSourceTreeAdded(newNode);
            } catch (CJException cje) {
                cje.printStackTrace();
                addSourceTreeInteraction.reportError("Internal Error. Trees not added.");
            }
        }

        // Runs whether or not saving was requested or the commit threw, so each path ends with the
        // session closed and the field null.
        if (workingSession != null) {
            workingSession.close();
        }
        workingSession = null;
    }

    public interface AddSourceTreeInteraction {
        void reportError(String errorMessage);

        void editSourceRules(PropertiesCoreNodeEditor originalEditor);

        void newSourceTreeAdded(CoreNode newSourceTreeNode);
    }
}
