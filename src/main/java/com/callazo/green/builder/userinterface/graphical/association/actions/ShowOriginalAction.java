/*
 * Flips the image panel between showing the original image and not, reading the current state from
 * the panel itself, then asks the panel to update.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.userinterface.graphical.association.ImagePanel;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class ShowOriginalAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;

    public ShowOriginalAction(LanguageInfo lookup, NodeImageAssociationUI ui)
    {
        super("image-association-view.show-original-image", lookup);
        this.ui = ui;
    }

    public void actionPerformed(ActionEvent e)
    {
        // getImageComponent must return an ImagePanel here, or the cast throws ClassCastException.
        ImagePanel imagePanel = (ImagePanel) ui.getImageComponent();
        imagePanel.showOriginal(!imagePanel.showOriginal());
        imagePanel.update();
    }
}
