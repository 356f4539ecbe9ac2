/*
 * Saves through the supplied interaction when triggered, handing it the association UI as an AWT
 * component; all of the save work happens inside the interaction's save method.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.event.ActionEvent;

public class SaveAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;
    private ImageAssociationControlInteraction interaction;

    public SaveAction(NodeImageAssociationUI ui, ImageAssociationControlInteraction interaction)
    {
        super("file.save", ui.getTextLookup());
        this.ui = ui;
        this.interaction = interaction;
    }

    public void actionPerformed(ActionEvent e)
    {
        interaction.save(ui.asComponent());
    }
}
