/*
 * Builds the right-click popup for the image panel and, before each display, shows or hides its
 * feature-dependent entries according to the supported ColorMapFeatures. The constructor creates
 * the empty JPopupMenu, and initialize fills it through the inherited addMenuItem helper, which
 * also registers each action with the action overlord. aboutToShow only toggles the visibility of
 * the items and separators that initialize stored in fields. initialize must run before
 * aboutToShow, since those fields stay null until then.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * ImagePopup manages the popup menu for the Navigation Association image panel.
 */
public class ImagePopup extends AbstractMenuUI
{
    private JPopupMenu popupMenu;

    private JMenuItem createManualVariableColorRegionMenuItem;

    private Component zoneDetectionTypeSeparator;
    private JMenuItem zoneDetectionTypeMenuItem;

    private Component editLabelStyleSeparator;
    private JMenuItem editLabelStyleMenuItem;

    /**
     * Create the image popup menu UI.
     * @param actionOverlord reference to the action overlord
     * @param lookup language information
     */
    public ImagePopup(ActionOverlord actionOverlord, LanguageInfo lookup)
    {
        super(actionOverlord, lookup);
        popupMenu = new JPopupMenu();
    }

    public JPopupMenu getPopup()
    {
        return popupMenu;
    }

    /**
     * Initialized the popup menu.
     */
    public void initialize()
    {
        addMenuItem(popupMenu, actionOverlord.getCreateAssociationAction(), true);

        // Added without a mnemonic lookup, and kept in a field so aboutToShow can hide it when
        // variable color regions are unsupported.
        createManualVariableColorRegionMenuItem = addMenuItem(popupMenu, actionOverlord.getCreateManualVariableColorRegionOnlyAction(), false);

        popupMenu.addSeparator();

        addMenuItem(popupMenu, actionOverlord.getRemoveSelectedAssociationsAction(), true);

        // popupMenu.add returns the component it added, so the separator reference is kept and
        // hidden together with the label style item that follows it.
        editLabelStyleSeparator = popupMenu.add(new JPopupMenu.Separator());
        editLabelStyleMenuItem = addMenuItem(popupMenu, actionOverlord.getEditLabelStyleAction(), false);

        zoneDetectionTypeSeparator = popupMenu.add(new JPopupMenu.Separator());
        zoneDetectionTypeMenuItem = addMenuItem(popupMenu, actionOverlord.getZoneDetectionTypeColorAssignmentAction(), true);
    }

    /**
     * Call before each display; only visibility changes, so it can run repeatedly. For example,
     * features supporting labels but not variable color regions show the label style separator and
     * item, and hide the manual region item plus the zone detection separator and item.
     */
    public void aboutToShow(ColorMapFeatures colorMapFeatures)
    {
        boolean supportsNavigation = colorMapFeatures.supports(ColorMapFeatures.Feature.NavigationRegions);
        boolean supportsVariableColor = colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions);
        boolean supportsLabels = colorMapFeatures.supports(ColorMapFeatures.Feature.Labels);

        createManualVariableColorRegionMenuItem.setVisible(supportsVariableColor);

        zoneDetectionTypeSeparator.setVisible(supportsVariableColor);
        zoneDetectionTypeMenuItem.setVisible(supportsVariableColor);

        editLabelStyleSeparator.setVisible(supportsLabels);
        editLabelStyleMenuItem.setVisible(supportsLabels);
    }
}
