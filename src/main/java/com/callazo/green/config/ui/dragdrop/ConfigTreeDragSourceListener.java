/*
 * Keeps the drag cursor in step with the shared drag-and-drop editor while a drag is in progress.
 * dragOver and dropActionChanged both call setCursor, which picks a cursor from the editor's drag
 * type and its verdict on the current destination; the other callbacks do nothing.
 */
package com.callazo.green.config.ui.dragdrop;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.TreeView;

import java.awt.Cursor;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * Listens for drag events and sets the drag cursor
 */
public class ConfigTreeDragSourceListener implements DragSourceListener
{
    private static final CJTrace trace = new CJTrace(ConfigTreeDragSourceListener.class);

    private TreeView view;

    public ConfigTreeDragSourceListener(TreeView view)
    {
        super();
        this.view = view;
    }

    /**
     * The drag source context built by ConfigTreeDnDManager never updates the cursor itself, so
     * cursor changes after the drag starts come from here. Without an editor, or for an unlisted
     * drag type, the move-no-drop cursor is shown.
     */
    private void setCursor(DragSourceDragEvent dsde)
    {
        Cursor cursor;

        cursor = DragSource.DefaultMoveNoDrop;
        if (ConfigTreeDnDManager.dragAndDropEditor != null)
        {
            boolean allowDrop = ConfigTreeDnDManager.dragAndDropEditor.isValidDestination();
            switch(ConfigTreeDnDManager.dragAndDropEditor.getDragType())
            {
                case Move:
                    cursor = (allowDrop ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
                    break;
                case Copy:
                    cursor = (allowDrop ? DragSource.DefaultCopyDrop : DragSource.DefaultCopyNoDrop);
                    break;
                // Assign and Unassign share the link cursors; for example, a valid Assign
                // destination shows DefaultLinkDrop and an invalid one DefaultLinkNoDrop.
                case Assign:
                case Unassign:
                    cursor = (allowDrop ? DragSource.DefaultLinkDrop : DragSource.DefaultLinkNoDrop);
                    break;
                default:
                    cursor = DragSource.DefaultMoveNoDrop;
                    break;
            }
        }
        dsde.getDragSourceContext().setCursor(cursor);
    }

    /**
     * Entering a target leaves the cursor as it is until the first dragOver sets it.
     */
    public void dragEnter(DragSourceDragEvent dsde)
    {
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
        if(trace.general) trace.info("dragListener.dragOver");
        setCursor(dsde);
    }

    public void dragExit(DragSourceEvent dse)
    {
    }

    //--------------------------------------------------

    public void dropActionChanged( DragSourceDragEvent dsde )
    {
        if(trace.general) trace.info( "DragListener.dropActionChanged");
        setCursor(dsde);
    }

    public void dragDropEnd(DragSourceDropEvent dsde)
    {

    }
}
