/*
 * A menu action for one fixed label color. Triggering it makes that color the overlord's default
 * label color and stores its RGB value in user preferences under the package node of
 * ImageAssociationOverlord. Its menu text reads black when the color equals ImageAssociation.BLACK
 * and grey for any other color.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

public class SetDefaultLabelColorAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;
    private Color color;

    public SetDefaultLabelColorAction(NodeImageAssociationUI ui, Color color)
    {
        super("image-association-configure.set-default-label-color", ui.getTextLookup());

        this.ui = ui;
        this.color = color;

        setName();
    }

    public void actionPerformed(ActionEvent e)
    {
        ui.getOverlord().setDefaultLabelColor(color);

        Preferences prefs = Preferences.userNodeForPackage(ImageAssociationOverlord.class);
        // getRGB packs the alpha and RGB components into one int.
        prefs.putInt("default-label-color", color.getRGB());

        setName();
    }

    private void setName()
    {
        String text;
        // Any color other than BLACK, not only grey, gets the grey label.
        if (color.equals(ImageAssociation.BLACK))
            text = ui.getTextLookup().getText("image-association.label-color.black");
        else
            text = ui.getTextLookup().getText("image-association.label-color.grey");

        putValue(NAME, text);
    }
}
