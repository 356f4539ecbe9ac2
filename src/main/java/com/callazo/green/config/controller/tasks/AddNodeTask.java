/*
 * Adds new nodes to the configuration tree and opens a property editor on each one before it is
 * saved. addNode creates a node of a chosen type under the selected node, addPoint adds a point to
 * the selected phantom equipment, and addNewHierarchicalServerNode creates a hierarchical server
 * tree. Each entry point stops early in read-only mode or when nothing is selected, then builds
 * the uncommitted node inside a session manager. editNewNode wraps that node in an editor and
 * passes the editor UI to the caller's interaction. When a save succeeds, an observer refreshes
 * the affected tree nodes and selects the new node, and a wait cursor is shown while the work
 * runs.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.CloseOnFailedSaveSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.PropertyEditorService.CreatePropertyEditorUIInteraction;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.services.AddNodeService;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.config.foundation.services.HierarchicalServerService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.util.List;

public class AddNodeTask implements Task {
    private SiteBuilderController siteBuilderController;


    public AddNodeTask(SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Reads the "Encourage Global Reference Names" preference (false when unset) and asks
     * AddNodeService to build an uncommitted node of the given type under the selected parent; a
     * null result from the service becomes a null node, which editNewNode reports as a failed add.
     */
    public PropertiesCoreNodeEditor addNode(final NodeInfo nodeTypeToAdd
            , final AddNodeInteraction addNodeInteraction
            , final CreatePropertyEditorUIInteraction propertyEditorInteraction) {

        return addNode(addNodeInteraction, propertyEditorInteraction, new CreateNodeInteraction() {
            public CoreNode createNewNodeInNewSession(CoreNode parentNode) {
                Boolean prefersGlobalReferenceNames = (Boolean) siteBuilderController.getPreferences().get("Encourage Global Reference Names", Boolean.valueOf(false));
                SiteBuilderNode workingSiteBuilderNode = AddNodeService.createNodeWithoutCommitting(nodeTypeToAdd, parentNode, prefersGlobalReferenceNames);
                if (workingSiteBuilderNode == null) return null;
                return workingSiteBuilderNode.getCoreNode();
            }
        });
    }

    public interface AddNodeInteraction extends EditNodePropertiesTask.EditNodeInteraction {
    }

    /**
     * Strategy that the private addNode overload calls to build the uncommitted node for a given
     * parent, so the public entry points differ only in how the node is made.
     */
    private interface CreateNodeInteraction {
        CoreNode createNewNodeInNewSession(CoreNode parentNode);
    }

    /**
     * The working node is produced while the manager is being constructed, through the inherited
     * createInitialSessionAndNode, so it already exists by the time editNewNode calls getNode.
     */
    private abstract class AddNewNodeCloseOnFailedSaveSessionManager extends CloseOnFailedSaveSessionManager {

        private AddNewNodeCloseOnFailedSaveSessionManager() {
            this.node = createInitialSessionAndNode();
        }
    }


    /**
     * Shared path for addNode and addNewHierarchicalServerNode, returning the open editor, or null
     * when editing is not allowed, nothing is selected, or an error occurred.
     */
    private PropertiesCoreNodeEditor addNode(AddNodeInteraction addNodeInteraction
            , final CreatePropertyEditorUIInteraction propertyEditorInteraction
            , final CreateNodeInteraction createNodeInteraction) {

        PropertiesCoreNodeEditor propertiesEditor = null;

        // Any run mode other than ReadOnly permits adding.
        boolean isEditable = siteBuilderController.getFoundation().getRunMode().getRunMode() != RunMode.Mode.ReadOnly;
        if( ! isEditable ) return null;

        TreeView treeView = siteBuilderController.getTreeViewLord().getActiveView();

        final CoreNode parentNode = treeView.getSelectedCoreNode();
        if( parentNode == null ) return null;

        siteBuilderController.getStatusBar().beginWaitCursor();

        final AffectedNodes affectedNodes = new AffectedNodes();

        // Throwable is caught so that any failure while building the node or its editor is
        // reported to the user, and the finally block always ends the wait cursor that was started
        // above.
        try{

            //noinspection UnnecessaryLocalVariable
            AddNewNodeCloseOnFailedSaveSessionManager sessionManager
                    = new AddNewNodeCloseOnFailedSaveSessionManager() {
                public CoreNode createNewSession() {
                    return createNodeInteraction.createNewNodeInNewSession(parentNode);
                }
            };

            propertiesEditor = editNewNode(sessionManager, propertyEditorInteraction, affectedNodes, addNodeInteraction);

        }catch (Throwable e){
            e.printStackTrace();
            addNodeInteraction.reportError("An internal error occurred.");
        }finally {
            //Don't forget to end the wait cursor!!
            siteBuilderController.getStatusBar().endWaitCursor();
        }

        return propertiesEditor;
    }

    /**
     * Returns null after reporting an error when the manager produced no node or when building the
     * editor or its UI throws.
     */
    private PropertiesCoreNodeEditor editNewNode(CloseOnFailedSaveSessionManager sessionManager, CreatePropertyEditorUIInteraction propertyEditorInteraction, AffectedNodes affectedNodes, AddNodeInteraction addNodeInteraction) {

        CoreNode workingNewCoreNode = sessionManager.getNode();
        if (workingNewCoreNode == null) {
            addNodeInteraction.reportError("Internal error. Failed to add node.");
            return null;
        }

        SiteBuilderNode siteBuilderNodeToEdit = SiteBuilderNodeFactory.create(workingNewCoreNode);

        //Remove the temporary edit hint.
        workingNewCoreNode.clearAttribute(CoreNodeConstants.TEMPORARY_EDIT_HINT);

        try {
            // The new node is passed as both edited and working node, together with the session
            // manager, so a failed save can be handled by the manager.
            final PropertiesCoreNodeEditor propertiesEditor = siteBuilderNodeToEdit.createEditor(workingNewCoreNode, workingNewCoreNode, true, sessionManager, true, propertyEditorInteraction, affectedNodes);

            propertiesEditor.addPropertiesCoreNodeEditorObserver(new PropertiesCoreNodeEditor.PropertiesCoreNodeEditorObserver() {
                public void editingComplete(CoreNode workingNode, AffectedNodes affectedNodes, boolean settingsWereSavedSuccessfully) {
                    // A cancelled or failed save leaves the trees untouched.
                    if (!settingsWereSavedSuccessfully) return;

                    // Affected nodes are resolved in the controller's main session rather than the
                    // working session of the new node, because those are the nodes the tree views
                    // display.
                    CoreDataSession session = siteBuilderController.getFoundation().getDatabaseLord().getSession();
                    List<CoreNode> effectedNodesInSession = affectedNodes.getAffectedNodesInSession(session);

                    siteBuilderController.getTreeViewLord().updateNodes(effectedNodesInSession);
                    selectNodeAfterEditing(workingNode);
                }
            });

            final PropertiesEditorUI propertiesEditorUI = PropertyEditorService.createPropertiesEditorUI(propertiesEditor, propertyEditorInteraction);
            // When no UI is created, nothing is shown to the user, but the editor is still
            // returned to the caller.
            if (propertiesEditorUI != null) {
                addNodeInteraction.edit(propertiesEditorUI);
            }

            return propertiesEditor;
        } catch (Exception e) {
            e.printStackTrace();
            addNodeInteraction.reportError("Internal error. Failed to add node.");
            // Closes the working session that holds the uncommitted node, since no editor will
            // ever save it.
            workingNewCoreNode.getSession().close();
        }

        return null;
    }


    /**
     * Maps the saved node to its counterpart in the main session, activates the tree view for its
     * tree type and selects it there; nothing happens when that tree has no view, and a
     * CoreNotFoundException is only printed.
     */
    private void selectNodeAfterEditing(CoreNode node){
        try {
            CoreDataSession readSession = siteBuilderController.getFoundation().getDatabaseLord().getSession();
            node = readSession.getCorrespondingCoreNode(node);
            int treeType = node.getTreeType();
            TreeView treeView = siteBuilderController.getTreeViewLord().getTreeView(treeType);
            if( treeView == null) return;
            siteBuilderController.getTreeViewLord().setActiveView(treeView);
            treeView.setSelectedCoreNode(node);
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
        }
    }




    /**
     * Adds a new point to the equipment behind the selected node, following links to their target
     * first; returns null when the target is not eligible or the user picks no point type.
     */
    public PropertiesCoreNodeEditor addPoint(final AddPointNodeInteraction addPointNodeInteraction
            , final CreatePropertyEditorUIInteraction propertyEditorInteraction) {

        PropertiesCoreNodeEditor propertiesEditor = null;

        boolean isEditable = siteBuilderController.getFoundation().getRunMode().getRunMode() != RunMode.Mode.ReadOnly;
        if( ! isEditable ) return null;

        TreeView treeView = siteBuilderController.getTreeViewLord().getActiveView();

        CoreNode selectedNode = treeView.getSelectedCoreNode();
        if( selectedNode == null ) return null;

        CoreNode tagetNode = CoreNodeUtility.getTargetCoreNode(selectedNode);
        //Follow links to their final target; only equipment of category 8192 can get new points.
        if( ! tagetNode.isInCategory(8192) ) return null;

        final CoreEquipmentNode equipment = (CoreEquipmentNode) tagetNode;
        // Only phantom equipment may receive a new point.
        if( ! equipment.isPhantom() ) return null;

        // Prompting happens before the wait cursor starts, so a cancelled prompt (null) can return
        // without touching the cursor.
        final AddNodeService.PointInfo pointToAdd = addPointNodeInteraction.promptForAPointTypeToAdd(AddNodeService.buildPointTypeDefinitions());
        if( pointToAdd == null ) return null;

        siteBuilderController.getStatusBar().beginWaitCursor();


        final AffectedNodes affectedNodes = new AffectedNodes();
        
        // Every node and link sharing the equipment's definition is marked as affected up front,
        // so a successful save refreshes all of them in the tree and not only the new point.
        List<CoreNode> nodesUsingThisDefinition = ControlProgramService.getAllNodesAndLinksWithDefinition(siteBuilderController.getFoundation().getDatabaseLord().getSession(), equipment.getDefinitionName());
        affectedNodes.addAffectedNodes(nodesUsingThisDefinition);


        //noinspection UnnecessaryLocalVariable
        AddNewNodeCloseOnFailedSaveSessionManager sessionManager
                        = new AddNewNodeCloseOnFailedSaveSessionManager() {
            public CoreNode createNewSession() {
                CoreNode newPoint = AddNodeService.addNewPointNodeWithoutCommitting(equipment, pointToAdd.getDefinition());

                return newPoint;
            }
        };

        // The same editing path as addNode is used, and the point interaction serves as its
        // add-node interaction.
        propertiesEditor = editNewNode(sessionManager, propertyEditorInteraction, affectedNodes, addPointNodeInteraction);


        siteBuilderController.getStatusBar().endWaitCursor();
        return propertiesEditor;
    }


    /**
     * Adds the point-type prompt to AddNodeInteraction; the prompt receives the list built by
     * AddNodeService.buildPointTypeDefinitions and returns null when the user chooses none.
     */
    public interface AddPointNodeInteraction extends AddNodeInteraction {
        AddNodeService.PointInfo promptForAPointTypeToAdd(List<AddNodeService.PointInfo> pointTypeDefinitions);
    }

    public HierarchicalServerTreePropertiesEditor addNewHierarchicalServerNode(final AddNodeInteraction addNodeInteraction, CreatePropertyEditorUIInteraction propertyEditorInteraction) {
        // The selected node is still required by the shared path but is not used here, because the
        // tree is created in a newly opened session of its own; if the database call fails, the
        // null result is reported as a failed add.
        return (HierarchicalServerTreePropertiesEditor) addNode(addNodeInteraction, propertyEditorInteraction, new CreateNodeInteraction() {
            public CoreNode createNewNodeInNewSession(CoreNode parentNode) {
                try {
                    CoreDataSession workSession = CoreDataSession.open(1);
                    return HierarchicalServerService.addHSTree(workSession);
                } catch (CoreDatabaseException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }


    
}
