package com.callazo.green.config.ui.dragdrop;

import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropEditor;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.ui.ConfigMainFrame;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;

/**
 * Initializes and sets up listeners and management for Drag and Drop for the input JTree
 */
public class ConfigTreeDnDManager
{
    private DragSourceListener sourceListener = null;
    private DropTargetListener targetListener = null;
    private DragGestureListener gestureListener = null;
    private DragSource dragSource = null;
    /**
     * Shared across every manager instance. Set when a gesture starts a drag, read by both
     * listeners during the drag, and cleared after a drop. A null value means no drag is in
     * progress.
     */
    static DragAndDropEditor dragAndDropEditor = null;

    /**
     * This sets up the source, destination, and interaction with the input tree model
     */
    public ConfigTreeDnDManager(ConfigMainFrame configMainFrame, TreeView view, JTree dragAndDropComponent)
    {
        // The listeners are built before the recognizer and drop target below, because both of
        // those take the listeners as arguments.
        final DragAndDropTask dragAndDropTask = configMainFrame.getSiteBuilderController().getTaskLord().getTask(DragAndDropTask.class);

        // Create and setup the objects to initiate and support DnD
        sourceListener = new ConfigTreeDragSourceListener(view);
        // The drop target receives the same source listener object so that both sides of the drag
        // share one cursor and state handler.
        targetListener = new ConfigTreeDropTargetListener(configMainFrame, view, (ConfigTreeDragSourceListener)sourceListener);
        gestureListener = new ConfigTreeDragGestureListener(dragAndDropTask, view, sourceListener);
        dragSource = new ConfigTreeDragSource();

        // The gesture recognizer is created from the custom drag source, so any drag it starts
        // uses a context that leaves the cursor alone.
        DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(dragAndDropComponent, DnDConstants.ACTION_COPY_OR_MOVE, gestureListener);
        int actions = dgr.getSourceActions();
        // Clears the bit with value 4 from the source actions. In DnDConstants that value is
        // ACTION_LINK, so only copy or move can start from this tree.
        actions = actions & ~4;
        dgr.setSourceActions(actions);
        // The constructor registers the tree as a drop target, so drags can both start and end in
        // the same tree.
        new DropTarget(dragAndDropComponent, targetListener);
    }


    //
    // Inner Classes
    //

    /**
     * Inner class that creates drag source contexts which never update the cursor on their own
     */
    private class ConfigTreeDragSource extends DragSource
    {
        protected DragSourceContext createDragSourceContext(DragGestureEvent dragGestureEvent, Cursor dragCursor, Image dragImage, Point imageOffset, Transferable transferable, DragSourceListener dragSourceListener)
        {
            return new DragSourceContext(dragGestureEvent, dragCursor, dragImage, imageOffset, transferable, dragSourceListener)
            {
                // Left empty so AWT never swaps the cursor on its own. Otherwise it would override
                // the cursor chosen by the source listener.
                protected void updateCurrentCursor(int dropOp, int targetAct, int status)
                {
                    // Never allow updating the current cursor; the listeners set it explicitly
                }
            };
        }
    }

}
