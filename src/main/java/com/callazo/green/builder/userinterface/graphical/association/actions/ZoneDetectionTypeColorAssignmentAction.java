/*
 * Supplies a context action for the image association editor. It takes the color under the last
 * clicked point and stores it in one of the overlord's two color lists, chosen by the current zone
 * detection type. It also listens for changes of that type and swaps its label between the
 * border-color and ignore-color texts, so the wording matches what firing will do.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ZoneDetectionType;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;

/**
 * Adds the color at the last clicked point to the border colors when in BorderColor
 * detection mode, otherwise to the ignored colors.
 */
public class ZoneDetectionTypeColorAssignmentAction extends AbstractBuilderAction implements ImageAssociationOverlord.ZoneDetectionTypeListener {

    private NodeImageAssociationUI ui;

    public ZoneDetectionTypeColorAssignmentAction(NodeImageAssociationUI ui) {
        super("image-association-edit.ignore-color", ui.getTextLookup());
        this.ui = ui;
        this.ui.getOverlord().addZoneDetectionTypeListener(this, true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ignoreThisColor(ui.getLastClickedPoint());
    }

    private void ignoreThisColor(Point point) {
        // Color(int) keeps only the low 24 RGB bits and is opaque, so any alpha in the sampled
        // value is dropped before the comparison.
        Color colorToIgnore = new Color(ui.getOverlord().getColorAt(point));
        if (ui.getOverlord().getZoneDetectionType() == ZoneDetectionType.ZoneBorderColor) {
            // The contains check keeps each color at most once per list; Color equality compares
            // RGB values, so a second click on the same shade adds nothing.
            if (!ui.getOverlord().getBorderColors().contains(colorToIgnore))
                ui.getOverlord().getBorderColors().add(colorToIgnore);
        } else {
            if (!ui.getOverlord().getIgnoredColors().contains(colorToIgnore))
                ui.getOverlord().getIgnoredColors().add(colorToIgnore);
        }
    }

    @Override
    public void zoneDetectionTypeChanged(ZoneDetectionType newZoneDetectionType) {
        if (newZoneDetectionType == ZoneDetectionType.ZoneBorderColor)
            setText("image-association-edit.make-this-a-border-color", ui.getTextLookup());
        else
            setText("image-association-edit.ignore-color", ui.getTextLookup());
    }
}
