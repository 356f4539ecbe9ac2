/*
 * Starts a tree drag when AWT recognizes a drag gesture on a focused component. The
 * DragAndDropTask opens an editor for the pressed point. That editor is kept in the static field
 * of ConfigTreeDnDManager, which the source and drop target listeners read. The drag then starts
 * with a cursor chosen from the drag action and a container that names the tree type.
 */
package com.callazo.green.config.ui.dragdrop;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;

/**
 * Listens for drag gestures on the tree of interest. If one is found, it uses the <code>DragAndDropTask</code>
 * to set up the ability of following the gesture and completing the drag and drop operation.
 */
public class ConfigTreeDragGestureListener implements DragGestureListener
{
    private static final CJTrace trace = new CJTrace(ConfigTreeDragGestureListener.class);

    private TreeView myTree = null;
    private DragSourceListener sourceListener = null;
    private DragAndDropTask dragAndDropTask;

    public ConfigTreeDragGestureListener(DragAndDropTask dragAndDropTask,
                                         TreeView tree,
                                         DragSourceListener sourceListener)
    {
        super();
        this.dragAndDropTask = dragAndDropTask;
        this.sourceListener = sourceListener;
        myTree = tree;
    }

    @SuppressWarnings({"RefusedBequest"})
    public void dragGestureRecognized(DragGestureEvent e)
    {
        if (trace.general) trace.info("Drag operation detected.  Moving to drag/drop mode. Has Focus: " + e.getComponent().hasFocus() + ".");
        // Gestures on a component without focus are ignored, so no drag starts and the shared
        // editor is left as it was.
        if (e.getComponent().hasFocus())
        {
            Point point = e.getDragOrigin();

            // A null editor means the task refused a drag at this point; the shared field is still
            // overwritten with null, and no drag is started.
            ConfigTreeDnDManager.dragAndDropEditor = dragAndDropTask.beginDragAndDrop(myTree, point);
            if (ConfigTreeDnDManager.dragAndDropEditor != null)
            {
                int action = e.getDragAction();
                Cursor cursor = DragSource.DefaultCopyDrop;
                // Only ACTION_MOVE counts as a move; any other action, copy included, requests a
                // copy and starts with the copy cursor.
                if (action == DnDConstants.ACTION_MOVE)
                {
                    cursor = DragSource.DefaultMoveDrop;
                    ConfigTreeDnDManager.dragAndDropEditor.setRequestCopy(false);
                }
                else
                    ConfigTreeDnDManager.dragAndDropEditor.setRequestCopy(true);

                // The container is handed to startDrag as the transferable and carries only the
                // tree type of the source tree.
                ConfigDragDropContainer container = new ConfigDragDropContainer();
                container.treeType = myTree.getTreeType();
                e.startDrag(cursor, container, sourceListener);
            }
        }
    }
}
