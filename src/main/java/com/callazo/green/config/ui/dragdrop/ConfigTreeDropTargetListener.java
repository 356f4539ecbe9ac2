/*
 * Handles the tree as a drop target and finishes drags through the shared editor in
 * ConfigTreeDnDManager. While the pointer hovers, dragOver gives the editor each location and
 * whether the action is a copy. dropActionChanged accepts or rejects a changed action using the
 * editor's verdict. drop asks the editor to complete the operation, passing a
 * DragAndDropInteraction whose dialogs report back to the user, and then clears the shared editor.
 */
package com.callazo.green.config.ui.dragdrop;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.FailedAssignmentsDialog;

import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * This is the Class that listens for things going on for the target of the drag-and-drop events on the tree.
 */
public class ConfigTreeDropTargetListener implements DropTargetListener
{
    private static final CJTrace trace = new CJTrace(ConfigTreeDropTargetListener.class);

    private ConfigMainFrame configMainFrame;
    private TreeView view = null;
    private ConfigTreeDragSourceListener dragListener = null;
    /**
     * A 1x1 ARGB image whose pixels start fully transparent, used as the icon of the warning
     * dialog.
     */
    private static final Image image;

    static
    {
        image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    public ConfigTreeDropTargetListener(ConfigMainFrame configMainFrame, TreeView view, ConfigTreeDragSourceListener dragListener)
    {
        super();
        this.configMainFrame = configMainFrame;
        this.view = view;
        this.dragListener = dragListener;
    }

    public void dragEnter(DropTargetDragEvent e)
    {
    }

    public void dragExit(DropTargetEvent e)
    {
    }

    public void dragOver(DropTargetDragEvent e)
    {
        // Without an editor there is nothing to drop, so every hovering drag is refused.
        if (ConfigTreeDnDManager.dragAndDropEditor == null)
        {
            e.rejectDrag();
        }
        else
        {
            int dropAction = e.getDropAction();
            // The location is copied before the editor receives it, and the drag is accepted with
            // whatever action the user chose.
            Point targetLocation = new Point(e.getLocation());

            boolean isCopy = dropAction == DnDConstants.ACTION_COPY;
            ConfigTreeDnDManager.dragAndDropEditor.setPotentialDestination(view, targetLocation, isCopy);

            e.acceptDrag(dropAction);
        }

    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
        if (ConfigTreeDnDManager.dragAndDropEditor == null)
        {
            e.rejectDrag();
            return;
        }

        int dropAction = e.getDropAction();

        boolean allowDrop = ConfigTreeDnDManager.dragAndDropEditor.isValidDestination();
        // An invalid destination refuses the changed action; a valid one records a copy request
        // for copy or move.
        if (!allowDrop)
            e.rejectDrag();
        else
        {
            if(dropAction == DnDConstants.ACTION_COPY)
                ConfigTreeDnDManager.dragAndDropEditor.setRequestCopy(true);
            else if(dropAction == DnDConstants.ACTION_MOVE)
                ConfigTreeDnDManager.dragAndDropEditor.setRequestCopy(false);
            // A link action is neither accepted nor rejected here.
            if (dropAction != DnDConstants.ACTION_LINK)
                e.acceptDrag(dropAction);
        }

    }

    /**
     * This is where we ask the main application to do the magic...
     */
    public void drop(DropTargetDropEvent e)
    {
        if(trace.general) trace.info( "DropListener.drop");

        if (ConfigTreeDnDManager.dragAndDropEditor == null)
            e.rejectDrop();
        else
        {
            // isCopy is true only for ACTION_COPY, so a move or any other action completes as a
            // non-copy.
            boolean isCopy = e.getDropAction() == DnDConstants.ACTION_COPY;
            Point targetLocation = e.getLocation();
            boolean result = ConfigTreeDnDManager.dragAndDropEditor.completeDrop(view, targetLocation, isCopy, new DragAndDropInteraction());
            // A false result from completeDrop rejects the drop. In both cases the shared editor
            // is cleared afterwards, so later drag events are refused until a new gesture creates
            // another editor.
            if(result)
                e.getDropTargetContext().dropComplete(true);
            else
                e.rejectDrop();
            // The drop is finished, so the editor is no longer needed
            ConfigTreeDnDManager.dragAndDropEditor = null;
        }
    }

    /**
     * Callbacks the task uses to talk to the user; the error and failed-assignment dialogs are
     * parented to the main frame's window.
     */
    private class DragAndDropInteraction implements DragAndDropTask.DragAndDropInteraction
    {
        public void reportError(final String errorMessage)
        {
            JOptionPane.showMessageDialog(configMainFrame.getWindow(), errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
        }

        public void reportFailedAssignments(final List<AssignmentFailure> failedAssignments)
        {
            // An empty list shows no dialog.
            if (failedAssignments.isEmpty())
                return;
            FailedAssignmentsDialog failedAssignmentsDialog = new FailedAssignmentsDialog(configMainFrame.getWindow());
            failedAssignmentsDialog.show(failedAssignments);
        }

        public boolean issueWarning(String resourceKey)
        {
            // The warning text is looked up by resource key in the current application language
            // and shown in a read-only, word-wrapped text area.
            LanguageInfo languageInfo = configMainFrame.getInternationalizationLord().getCurrentApplicationLanguageInfo();
            JTextArea messageField = new JTextArea(languageInfo.getText(resourceKey));
            messageField.setEditable(false);
            messageField.setLineWrap(true);
            messageField.setWrapStyleWord(true);

            JOptionPane optionPane = new JOptionPane(messageField, JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = optionPane.createDialog("Confirm");
            messageField.setBackground(dialog.getBackground());
            messageField.setFont(dialog.getFont());

            dialog.setIconImage(image);
            dialog.setContentPane(optionPane);
            dialog.pack();
            // The fixed size set after pack replaces the packed size, and the dialog stays
            // resizable.
            dialog.setSize(583, 147);
            dialog.setResizable(true);
            // The dialog from createDialog is modal, so setVisible returns only after the user
            // closes it and the answer can be read.
            dialog.setVisible(true);

            Object response = optionPane.getValue();
            // Closing the window leaves a null value, which counts as a cancel just like the
            // Cancel button; OK or any other value returns true.
            if (response == null) return false;
            if (response instanceof Integer && ((Integer)response).intValue() == JOptionPane.CANCEL_OPTION) return false;
            return true;
        }
    }
}
