/*
 * Flips a static flag on AssociationTreeCellRenderer that controls whether assigned entries are
 * indicated, then repaints all components. Because the flag lives in the renderer class, getValue
 * reads it there, and every instance of this action shares it.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTreeCellRenderer;

import java.awt.event.ActionEvent;

public class ToggleAssociationIndicationAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;

    public ToggleAssociationIndicationAction(NodeImageAssociationUI ui)
    {
        super("image-association-tree.indicate-associations", ui.getTextLookup());
        this.ui = ui;
    }

    public void actionPerformed(ActionEvent e)
    {
        AssociationTreeCellRenderer.indicateAssigned(!AssociationTreeCellRenderer.indicateAssigned());
        ui.repaintAllComponents();
    }

    public boolean getValue()
    {
        return AssociationTreeCellRenderer.indicateAssigned();
    }
}
