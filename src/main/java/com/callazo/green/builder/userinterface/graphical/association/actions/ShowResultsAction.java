/*
 * Toggles the image panel's output image and its labels together, then updates the panel.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.userinterface.graphical.association.ImagePanel;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class ShowResultsAction extends AbstractBuilderAction
{
    /**
     * Starts true and is kept here rather than read from the panel, so the first trigger hides
     * both; getValue reports this flag.
     */
    private boolean value = true;
    private NodeImageAssociationUI ui;

    public ShowResultsAction(LanguageInfo lookup, NodeImageAssociationUI ui)
    {
        super("image-association-view.show-result-image", lookup);
        this.ui = ui;
    }

    public void actionPerformed(ActionEvent e)
    {
        value = !value;

        ImagePanel imagePanel = (ImagePanel) ui.getImageComponent();
        imagePanel.showOutput(value);
        imagePanel.showLabels(value);
        imagePanel.update();
    }

    public boolean getValue()
    {
        return value;
    }

}
