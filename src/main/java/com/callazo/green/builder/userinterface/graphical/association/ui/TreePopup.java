package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click menu for the association tree. The label-style entry is shown only when the color
 * map supports labels.
 */
public class TreePopup extends AbstractMenuUI
{
    private JPopupMenu popupMenu = new JPopupMenu();
    private Component editLabelStyleSeparator;
    private JMenuItem editLabelStyleMenuItem;

    public JPopupMenu getPopup() {
        return popupMenu;
    }

    public TreePopup(ActionOverlord actionOverlord, LanguageInfo lookup)
    {
        super(actionOverlord, lookup);
    }

    /** Create a menu consisting of the entries we want to show, but won't individually disable/enable.
     * Save references to that entries we want to disable/enable.
     */
    public void initialize()
    {
        addMenuItem(popupMenu, actionOverlord.getRemoveSelectedAssociationsAction(), true);
        // The separator's reference is kept so it can be hidden along with the label-style item,
        // which avoids a doubled separator.
        editLabelStyleSeparator = popupMenu.add(new JPopupMenu.Separator());
        editLabelStyleMenuItem = addMenuItem(popupMenu, actionOverlord.getEditLabelStyleAction(), false);
        popupMenu.addSeparator();
        addMenuItem(popupMenu, actionOverlord.getExpandBranchAction(), true);
        addMenuItem(popupMenu, actionOverlord.getCollapseBranchAction(), true);
    }

    /**
     * Configure the menu to have the correct items and item states before it is shown.
     */
    public void aboutToShow(ColorMapFeatures colorMapFeatures)
    {
        boolean supportsLabels = colorMapFeatures.supports(ColorMapFeatures.Feature.Labels);

        // Visibility is recalculated every time the menu is about to show, because the features
        // can differ between selections.
        editLabelStyleSeparator.setVisible(supportsLabels);
        editLabelStyleMenuItem.setVisible(supportsLabels);
    }
}
