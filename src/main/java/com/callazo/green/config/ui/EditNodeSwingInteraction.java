/*
 * Opens node property editors in one reused dialog on the Swing event thread and reports errors in
 * message boxes. It sets a wait cursor before queuing the work and resets it once that work
 * finishes.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.ui.properties.NodePropertyDialog;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesSwingEditor;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing type interaction handling invoking the node property editor based on a tree node.
 */
public class EditNodeSwingInteraction implements EditNodePropertiesTask.EditNodeInteraction, AddNodeTask.AddNodeInteraction
{
    private Window window;
    private CurrentFont currentFont;
    /**
     * Created lazily by getNodePropertyDialog and then reused for every edit;
     * CreatePropertyEditorSwingUIInteraction also uses it as a dialog parent.
     */
    private NodePropertyDialog nodePropertyDialog;

    public EditNodeSwingInteraction(Window window, CurrentFont currentFont)
    {
        this.window = window;
        this.currentFont = currentFont;
    }

    public void edit(final PropertiesEditorUI propertiesEditorUI)
    {
        window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Shows the dialog later on the event dispatch thread, then restores the cursor.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // A null editor shows nothing, but the cursor is still restored.
                if (propertiesEditorUI != null) {
                    nodePropertyDialog = getNodePropertyDialog();
                    try {
                        // The cast requires a Swing editor; any other PropertiesEditorUI throws
                        // ClassCastException here, which is caught below like any other exception.
                        nodePropertyDialog.show((PropertiesSwingEditor) propertiesEditorUI);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(window,
                                "An unexpected error occurred. The node could not be edited.", "Internal Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Runs after both success and failure, so the wait cursor is not left on.
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }});
    }

    public void reportError(String error)
    {
        JOptionPane.showMessageDialog(window, error, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public NodePropertyDialog getNodePropertyDialog()
    {
        if (nodePropertyDialog == null)
            nodePropertyDialog = new NodePropertyDialog(window);
        // The font is reapplied on every call, not only at creation, so a font changed through
        // CurrentFont reaches the existing dialog the next time it is fetched.
        nodePropertyDialog.setFont(currentFont.getFont());
        return nodePropertyDialog;
    }
}
