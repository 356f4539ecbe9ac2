package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.event.ActionEvent;

/**
 * A class to represent the toggle overlay action.  In short
 * this class tells the image map to display the overlay base
 * image or not on the image preview panel.
 */
public class ToggleOverlayAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;

    public ToggleOverlayAction(NodeImageAssociationUI ui)
    {
        super("image-association.toggle-overlay", ui.getTextLookup());
        this.ui = ui;
    }

    public void actionPerformed(ActionEvent e)
    {
        ImageMap imageMap = ui.getOverlord().getImageMap();
        // With no image map nothing is toggled, but the preview is still refreshed.
        if (imageMap != null)
            imageMap.setShowOverlay(!imageMap.showOverLay());

        ui.updatePreviewImage();
    }
}
