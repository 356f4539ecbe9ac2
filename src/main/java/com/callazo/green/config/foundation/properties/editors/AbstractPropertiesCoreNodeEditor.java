package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.Iterator;
import java.util.List;

/**
 * Base properties editor for a core node.
 */
abstract public class AbstractPropertiesCoreNodeEditor<Node extends CoreNode> extends BasicPropertiesEditor<EditorCoreNodeField>
    implements PropertiesCoreNodeEditor<Node>
{
    /**
     * Observers are added with false as the second argument and are all removed in cleanup().
     */
    private ObserverLord<PropertiesCoreNodeEditorObserver> coreNodeEditorObserverLord = new ObserverLord<>();

    private PropertiesEditorSessionManager sessionManager;

    /**
     * Held in the session the node was read from; getEditedNode() maps it into another session.
     */
    protected Node editedNodeIsEphemeral;
    protected AffectedNodes affectedNodes;

    /**
     * Construct an properties editor on a core node.
     * @param editedNode the node to be edited.
     * @param sessionManager provides the session is which the node got read and the session on which to save the
     *                       settings.
     * @param isEditable true if the fields can be edited.
     * @param affectedNodes maintains a list of nodes which got changed as a result of the editing. If the save was successful this
     *                      includes the edited node.
     */
    protected AbstractPropertiesCoreNodeEditor(Node editedNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, AffectedNodes affectedNodes) {
        super(isEditable);

        this.editedNodeIsEphemeral = editedNode;
        this.sessionManager = sessionManager;
        this.affectedNodes = affectedNodes;
    }

    /**
     * Looks up the target node, then every tree instance of it, so views of the same node in other
     * trees also count as affected.
     */
    protected void addEditedNodeInOtherTreesToAffectedNodes(Node editedNode) {
        CoreNode nodeAcrossAllTrees = CoreNodeUtility.getTargetCoreNode(editedNode);
        List<CoreNode> instancesInAllTrees = SiteBuilderUtility.findInAllTrees(nodeAcrossAllTrees, nodeAcrossAllTrees.getSession(), false);
        affectedNodes.addAffectedNodes(instancesInAllTrees);
    }

    protected void initializeEditorFields(List<EditorCoreNodeField> editorFields, Node coreNode) {
        Iterator<EditorCoreNodeField> iterator = editorFields.iterator();
        while (iterator.hasNext()) {
            EditorCoreNodeField editorField = iterator.next();
            editorField.initialize(coreNode, this);
        }
    }

    @Override
    public void addPropertiesCoreNodeEditorObserver(PropertiesCoreNodeEditorObserver observer) {
        coreNodeEditorObserverLord.addObserver(observer, false);
    }

    @Override
    public void removePropertiesCoreNodeEditorObserver(PropertiesCoreNodeEditorObserver observer) {
        coreNodeEditorObserverLord.removeObserver(observer);
    }

    /**
     * Finishes editing, optionally saving the changes.
     * @param saveSettings true if you want to save the results
     * @return true if the editing completed successfully or false if there were errors.
     */
    @Override
    public boolean editingComplete(boolean saveSettings) {

        // Stays null on cancel, so observers get a null node when nothing was saved.
        Node workingNode = null;
        boolean completedEditingSuccessfully = false;

        if (saveSettings) {
            workingNode = (Node)sessionManager.aboutToSave();
            // Saves go to the target node, not to the reference that the session manager handed
            // back.
            workingNode = deReferenceNodeForSave(workingNode);
            completedEditingSuccessfully = saveInternal(workingNode);

            // The session manager hears the outcome before any cleanup, whether the save worked or
            // not.
            sessionManager.saveAttempted(completedEditingSuccessfully);

            if (!completedEditingSuccessfully)
                this.affectedNodes.clear();
        } else {
            this.affectedNodes.clear();

            // Cancelling always completes successfully.
            completedEditingSuccessfully = true;
        }

        // After a failed save the editor stays open with its observers attached, so the user can
        // correct the fields and save again.
        if (!saveSettings || completedEditingSuccessfully) {
            boolean settingsWereSavedSuccessfully = saveSettings & completedEditingSuccessfully;

            if (settingsWereSavedSuccessfully) {
                // The saved node is added only after a save that worked, which the constructor
                // docs promise.
                this.affectedNodes.addAffectedNode(workingNode);
                addEditedNodeInOtherTreesToAffectedNodes(workingNode);
            }

            notifyObserversEditingComplete(workingNode, settingsWereSavedSuccessfully);
            // The session is cleaned up before the editor; the editor's cleanup also removes all
            // observers.
            sessionManager.cleanup();
            cleanup();
        }

        return completedEditingSuccessfully;
    }

    protected Node deReferenceNodeForSave(Node saveToNode) {
        return (Node)CoreNodeUtility.getTargetCoreNode(saveToNode);
    }

    /**
     * Notify observers that we are complete and tell them if the settings were saved.
     * @param workingNode the version of the node used for the save session.
     * @param settingsWereSavedSuccessfully Indicates if the settings were save successfully.
     */
    private void notifyObserversEditingComplete(final CoreNode workingNode, final boolean settingsWereSavedSuccessfully) {
        this.coreNodeEditorObserverLord.notifyObservers(new ObserverLord.ObserverNotification<PropertiesCoreNodeEditorObserver>() {
            @Override
            public void notify(PropertiesCoreNodeEditorObserver observer) {
                observer.editingComplete(workingNode, affectedNodes, settingsWereSavedSuccessfully);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();

        this.coreNodeEditorObserverLord.removeAllObservers();
    }

    /**
     * Saves all changes now that we have finished editing.
     * @param workingNode That node we want to save (in a session of our choosing).
     * @return true it if completed successfully.
     */
    protected boolean saveInternal(Node workingNode) {
        // With no changes the save counts as done, and the extra save work is skipped.
        if (!hasMadeChanges())
            return true;
        CoreDataSession workSession = workingNode.getSession();

        // Reset so that errors from earlier attempts do not mark this save as failing.
        mostSevereError = ErrorLevel.None;
        boolean saveSuccessful = true;

        Iterator<EditorCoreNodeField> iterator = this.editorFields.iterator();
        while (iterator.hasNext() && saveSuccessful) {
            EditorCoreNodeField editorField = iterator.next();

            EditorFieldError error = null;

            if (editorField.hasMadeChanges()) {
                error = editorField.save(workingNode);
            } else {
                // Unchanged fields still add their current error, so an invalid unchanged field
                // can block the save.
                error = editorField.getError();
            }

            if (error != null) {
                mostSevereError = ErrorLevel.getMostSevereErrorLevel(mostSevereError, error.getErrorLevel());
            }

            // Only a Fatal error stops the loop; any lower level is recorded, but the save goes
            // on.
            if (mostSevereError == ErrorLevel.Fatal) {
                // Stop processing the remaining fields.
                saveSuccessful = false;
            }
        }

        // The extra work runs only when every field was saved without a fatal error.
        if (saveSuccessful && !doExtraSaveWorkInSaveSession(workSession, workingNode)) {
            saveSuccessful = false;
        }

        if (mostSevereError == ErrorLevel.Fatal) {
            notifyObserversOfErrorStatusChange();
        }

        return saveSuccessful;
    }

    /**
     * Do something extra like perform operations held off until finish editing.
     * @param workSession the session on which the save is taking place.
     * @param workingNode the node in the work session on which we are operating.
     * @return true if everything is OK.
     */
    @SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, Node workingNode) {
        return true;
    }

    @Override
    public Node getEditedNode(CoreDataSession coreDataSession) {
        try {
            // Returns null when the node is not found in the given session.
            return (Node)coreDataSession.getCorrespondingCoreNode(editedNodeIsEphemeral);
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
