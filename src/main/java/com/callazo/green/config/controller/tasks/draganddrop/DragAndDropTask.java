/*
 * Coordinates drag-and-drop editing in the SiteBuilder trees. beginDragAndDrop refuses in
 * read-only run mode; otherwise, if the press landed on a node and every selected node may be
 * dragged, it wraps the selection in a DragAndDropEditor. That editor calls back into isValidDrop
 * and performDrop with the DragOperation the factory chose. Validation applies shared checks for
 * discovered nodes and, optionally, the CCN license before delegating to the operation.
 * performDrop revalidates every dragged node, may ask the user to confirm a change of network
 * media type, commits the session and then runs the operation, all under a wait cursor.
 */
package com.callazo.green.config.controller.tasks.draganddrop;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.NodeFamily;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Handles drag-and-drop editing in one or more SiteBuilder trees by delegating to
 * a DragOperationFactory and various instances of DragOperations.
 */
public class DragAndDropTask implements Task
{
    private final static CJTrace trace = new CJTrace(DragAndDropTask.class);

    private DragOperationFactory dragOperationFactory;
    private SiteBuilderController siteBuilderController;
    /**
     * When true, isValidDrop also requires the CCN license to allow the dragged node's definition
     * in the destination's site.
     */
    private boolean checkLicense;
    /**
     * The license is fetched once, when the task is created, and reused for every drop check.
     */
    private CcnLicense ccnLicense = CcnFactory.instance().retrieveCcnLicense();

    public DragAndDropTask(SiteBuilderController siteBuilderController, DragOperationFactory dragOperationFactory)
    {
        this.siteBuilderController = siteBuilderController;
        this.dragOperationFactory = dragOperationFactory;
        checkLicense = false;
    }

    /**
     * Returns null both in read-only mode and when nothing draggable was pressed, so callers must
     * treat null as "no drag started".
     */
    public DragAndDropEditor beginDragAndDrop(TreeView treeView, Point point)
    {
        if (siteBuilderController.getFoundation().getRunMode().isReadOnly())
            return null;

        List<CoreNode> nodesToDrag = determineDraggedNodes(treeView, point);
        return createDragAndDropEditor(nodesToDrag);
    }

    private List<CoreNode> determineDraggedNodes(TreeView treeView, Point point)
    {
        // The node under the point is only used to confirm that the press hit a node; the current
        // selection is what gets dragged.
        if (! clickedOnTreeNode(treeView, point))
            return null;

        List<CoreNode> selectedNodes = treeView.getSelectedCoreNodes();

        if (! canBeDragged(selectedNodes))
            return null;

        return selectedNodes;
    }

    private boolean clickedOnTreeNode(TreeView treeView, Point point)
    {
        return treeView.getNodeAt(point.x, point.y) != null;
    }

    public DragAndDropEditor createDragAndDropEditor(List<CoreNode> nodesToDrag)
    {
        if (nodesToDrag == null)
            return null;
        return new DragAndDropEditor(this, dragOperationFactory, nodesToDrag);
    }

    public DragAndDropEditor createDragAndDropEditor(CoreNode nodeToDrag)
    {
        List<CoreNode> nodesToDrag = new ArrayList<>();
        nodesToDrag.add(nodeToDrag);
        return createDragAndDropEditor(nodesToDrag);
    }

    /**
     * Checks to determine if the given nodes should be allowed to be dragged.
     *
     * @param nodes         The nodes to be checked
     * @return true if every node may be dragged
     */
    private boolean canBeDragged(List<CoreNode> nodes)
    {
        // Rejecting an empty list here means DragAndDropEditor, which reads element 0, never
        // receives an empty selection.
        if (nodes == null || nodes.isEmpty())
            return false;

        for (CoreNode coreNode : nodes)
        {
            // Each node is judged by its target node rather than by the tree entry itself.
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
            if (! canDragNode(targetNode))
                return false;
        }

        return true;
    }

    private boolean canDragNode(CoreNode targetCoreNode)
    {
        NodeFamily nodeFamily = NodeFamily.getNodeFamily(targetCoreNode);
        // Nodes that lie inside equipment, and nodes of the Root family, can never be dragged.
        return !targetCoreNode.isInEquipment() && nodeFamily != NodeFamily.Root;
    }

    boolean isValidDrop(DragOperation dragOperation,
                        CoreNode firstNodeBeingDragged,
                        CoreNode targetOfFirstNodeBeingDragged,
                        CoreNode destinationOfDrag,
                        CoreNode targetOfDestinationOfDrag)
    {
        if (trace.general)
            trace.info("isValidDrop(): drag type: " + dragOperation.getDragType());

        // A discovered node on either side rejects the drop before the license check or the
        // operation is consulted.
        if (firstNodeBeingDragged.isDiscovered() || destinationOfDrag.isDiscovered())
            return false;

        if (checkLicense && ! ccnDropAllowed(firstNodeBeingDragged, destinationOfDrag))
            return false;

        return dragOperation.isValidDrop(firstNodeBeingDragged, targetOfFirstNodeBeingDragged, destinationOfDrag, targetOfDestinationOfDrag);
    }

    private boolean ccnDropAllowed(CoreNode nodeBeingDragged, CoreNode destinationOfDrag)
    {
        try
        {
            // The destination's site is cast to CoreSiteNode; if no site is found, the
            // CoreNotFoundException is swallowed and the drop is refused.
            CoreSiteNode site = (CoreSiteNode) destinationOfDrag.findMySite();
            CoreNode defNode = nodeBeingDragged.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            return ccnLicense.isDefinitionAllowedInSite(site, defNode);
        }
        catch (CoreNotFoundException e)
        {
        }
        return false;
    }

    /**
     * Executes the drag operation and returns true if the operation is successful.
     *
     * @param destinationOfDrag         The node where the dragged items were dropped.
     */
    boolean performDrop(DragOperation dragOperation, List<CoreNode> nodesBeingDragged, CoreNode destinationOfDrag, CoreNode targetOfDestinationOfDrag, DragAndDropInteraction dragAndDropInteraction)
    {
        siteBuilderController.getStatusBar().beginWaitCursor();

        boolean result = true;
        // Every dragged node is validated against the same destination using its own target; the
        // loop keeps going after a failure, but any single failure skips both the warning and the
        // operation.
        for (CoreNode nodeBeingDragged : nodesBeingDragged)
        {
            CoreNode targetOfNodeBeingDragged = CoreNodeUtility.getTargetCoreNode(nodeBeingDragged);
            if (! isValidDrop(dragOperation, nodeBeingDragged, targetOfNodeBeingDragged, destinationOfDrag, targetOfDestinationOfDrag))
            {
                result = false;
            }
        }

        if (result)
        {
            boolean warningAccepted = true;
            // The warning is only considered once validation has passed; if the user declines it,
            // the method returns false without committing or running the operation.
            if(isWarningNeeded(dragOperation, nodesBeingDragged, targetOfDestinationOfDrag))
            {
                warningAccepted = dragAndDropInteraction.issueWarning("network-drag-drop-change-warning");
            }

            if(warningAccepted)
            {
                // The shared session is committed before the operation runs, so pending changes
                // are saved whatever the operation then does.
                siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();
                result = dragOperation.performDrop(nodesBeingDragged, destinationOfDrag, targetOfDestinationOfDrag, dragAndDropInteraction);
            }
            else
            {
                result = false;
            }
        }

        siteBuilderController.getStatusBar().endWaitCursor();
        return result;
    }

    /**
     * Determine if a drop should generate a warning to the user saying that this drop or paste may cause some data to be lost. Current rules:
     *
     * The dragOperation is either a move or copy dragOperation.
     * Is dragging from the network tree to the network tree.
     * Media types between origin parent and destination do NOT match.
     * @return true if a warning is needed
     */
    private boolean isWarningNeeded(DragOperation dragOperation, List<CoreNode> nodesBeingDragged, CoreNode targetOfDestinationOfDrag)
    {
        // Only copy and move operations can trigger the warning; assign, unassign and no-op drops
        // never do.
        boolean conertingDragOperation = dragOperation instanceof CopyDragOperation || dragOperation instanceof MoveDragOperation;

        if(conertingDragOperation && !nodesBeingDragged.isEmpty())
        {
            // 4096: device category
            Optional<CoreNode> optionalDeviceNode = nodesBeingDragged.stream().filter(n -> n.isInCategory(4096)).findFirst();

            if(optionalDeviceNode.isPresent())
            {
                CoreNode parentNode = optionalDeviceNode.get().getParent();
                // 32768: network category
                boolean originIsNetwork = parentNode.isInCategory(32768);
                boolean destinationIsNetwork = targetOfDestinationOfDrag.isInCategory(32768);

                if(originIsNetwork && destinationIsNetwork)
                {
                    return !parentNode.getAttribute(CoreNodeConstants.MEDIA_TYPE).equals(targetOfDestinationOfDrag.getAttribute(CoreNodeConstants.MEDIA_TYPE));
                }
            }
        }

        return false;
    }

	/**
	 * Adds no members of its own and serves as the interaction type passed to
	 * DragOperation.performDrop and on to AssignEquipmentTask.
	 */
	public interface DragAndDropInteraction extends AssignEquipmentTask.AssignEquipmentInteraction
	{
	}
}
