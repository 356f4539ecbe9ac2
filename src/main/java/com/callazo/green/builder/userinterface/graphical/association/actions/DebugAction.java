/*
 * Opens a debugger window for the UI's image component, owned by the dialog given at construction.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.userinterface.graphical.association.Debugger;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class DebugAction extends AbstractBuilderAction
{
    public DebugAction(NodeImageAssociationUI ui, JDialog parent)
    {
        super("image-association-temporary.debugger", ui.getTextLookup());
        this.ui = ui;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        displayDebugDialog();
    }

    private void displayDebugDialog()
    {
        // The debugger is built on first use and kept in a field, so later invocations reuse the
        // same window.
        if (debugger == null)
        {
            debugger = new Debugger(ui, ui.getImageComponent(), parent);
        }
        // go() is called only while the window is hidden, so triggering again while it is open
        // does nothing.
        if (!debugger.isVisible())
            debugger.go();
    }

    private Debugger debugger = null;

    private NodeImageAssociationUI ui;
    private JDialog parent;
}
