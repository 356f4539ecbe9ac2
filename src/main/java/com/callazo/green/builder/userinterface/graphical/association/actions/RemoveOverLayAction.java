/*
 * Removes the overlay image from the current image map when the action is triggered, then
 * refreshes the association preview so it is shown without the overlay.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.event.ActionEvent;

/**
 * This class represents the action of removing an overlay image.
 */
public class RemoveOverLayAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;
    
    public RemoveOverLayAction(NodeImageAssociationUI ui)
    {
        super("image-association-file.remove-overlay", ui.getTextLookup());
        this.ui = ui;
    }

    public void actionPerformed(ActionEvent e)
    {
        ImageMap map = ui.getOverlord().getImageMap();
        map.removeOverlayImage();

        // The refresh comes after the removal so the rebuilt preview no longer includes the
        // overlay.
        ui.updatePreviewImage();
    }
}
