/*
 * Builds the main menu bar panel for the association view and adjusts which entries are visible
 * for the features of the current color map. initialize creates the panel, fills a JMenuBar with
 * seven menus through the inherited createMenu and addMenuItem helpers, and places a close button
 * at the right end; addMenuItem also registers each action with the action overlord. Items,
 * separators and the configure menu whose visibility depends on features are kept in fields, and
 * aboutToShow toggles them before each display. initialize must run before getMenuPanel or
 * aboutToShow is used, since the fields stay null until then.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.builder.userinterface.graphical.association.actions.ShowResultsAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.ToggleAssociationIndicationAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The main Graphical Navigation Association menu UI.
 */
public class MainMenu extends AbstractMenuUI
{
    private JPanel menuPanel;
    private JMenu configureMenu;
    private JMenuItem createNavigationRegionMenuItem;
    private JMenuItem createLabelAssociationMenuItem;
    private JMenuItem manualOverrideRasterMenuItem;

    private JMenuItem addOverlayMenuItem;
    private JMenuItem removeOverlayMenuItem;
    private JMenuItem exportOverlayMenuItem;

    private JMenuItem scaledMergeMenuItem;
    private Component scaledMergeSeparator;

    /**
     * Separator above the manual creation items; aboutToShow copies its visibility to
     * separatorBeforeOverlay.
     */
    private Component separatorBelowLabelStyle;
    private Component separatorBeforeOverlay;

    /**
     * Supplied by the report properties toggle action rather than built here; aboutToShow resets
     * it to unselected.
     */
    private JCheckBoxMenuItem showReportPropertiesMenuItem;

    private Component editLabelStyleSeparator;
    private JMenuItem editLabelStyleMenuItem;

    public MainMenu(ActionOverlord actionOverlord, LanguageInfo lookup)
    {
        super(actionOverlord, lookup);
    }

    public void initialize()
    {
        // The menu bar is added without a constraint, so BorderLayout places it in the center,
        // where it fills the panel.
        menuPanel = new JPanel(new BorderLayout());
        JMenuBar menuBar = new JMenuBar();
        menuPanel.add(menuBar);

        // The same close action also appears in the File menu; the zero insets remove the button's
        // default margin around its content.
        JButton closeButton = new JButton(actionOverlord.getCloseAction());
        closeButton.setMargin(new Insets(0,0,0,0));

        menuBar.add(createFileMenu());
        menuBar.add(createEditMenu());
        menuBar.add(createViewMenu());
        menuBar.add(createTreeMenu());

        // Kept in a field because aboutToShow hides the whole menu when variable color regions are
        // unsupported.
        configureMenu = createConfigureMenu();
        menuBar.add(configureMenu);
        
        menuBar.add(createWindowMenu());
        menuBar.add(createHelpMenu());

        // The glue takes up the spare width, so the close button sits at the far right of the bar.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(closeButton);
    }

    public JPanel getMenuPanel()
    {
        return menuPanel;
    }

    private JMenu createFileMenu()
    {
        JMenu menu = createMenu("actions.image-association-file.menu-name");

        addMenuItem(menu, actionOverlord.getImportImageAction(), true);
        addMenuItem(menu, actionOverlord.getExportImageAction(), true);

        menu.addSeparator();

        // The merge item and the separator after it are stored so aboutToShow can hide both
        // together when scaled merge is unsupported; menu.add returns the separator it added.
        scaledMergeMenuItem = addMenuItem(menu, actionOverlord.getMergeAction(), true);
        scaledMergeSeparator = menu.add(new JPopupMenu.Separator());

        addMenuItem(menu, actionOverlord.getCloseAction(), true);
        return menu;
    }

    private JMenu createEditMenu()
    {
        JMenu menu = createMenu("actions.image-association-edit.menu-name");
        addMenuItem(menu, actionOverlord.getRemoveSelectedAssociationsAction(), true);

        editLabelStyleSeparator = menu.add(new JPopupMenu.Separator());
        // No mnemonic is looked up for this item, nor for the three overlay items below.
        editLabelStyleMenuItem = addMenuItem(menu, actionOverlord.getEditLabelStyleAction(), false);

        separatorBelowLabelStyle = menu.add(new JPopupMenu.Separator());
        createNavigationRegionMenuItem = addMenuItem(menu, actionOverlord.getCreateManualNavigationRegionAssociationAction(), true);
        createLabelAssociationMenuItem = addMenuItem(menu, actionOverlord.getCreateManualLabelAssociationOnlyAction(), true);
        manualOverrideRasterMenuItem = addMenuItem(menu, actionOverlord.getManualOverrideRasterAction(), true);

        separatorBeforeOverlay = menu.add(new JPopupMenu.Separator());
        addOverlayMenuItem = addMenuItem(menu, actionOverlord.getAddOverLayImageAction(), false);
        removeOverlayMenuItem = addMenuItem(menu, actionOverlord.getRemoveOverLayAction(), false);
        exportOverlayMenuItem = addMenuItem(menu, actionOverlord.getExportOverlayAction(), false);

        return menu;
    }

    private JMenu createViewMenu()
    {
        JMenu menu = createMenu("actions.image-association-view.menu-name");
        // Show-original starts checked, while show-results starts from the action's own current
        // value.
        addCheckMenuItem(menu, actionOverlord.getShowOriginalAction(), true, true);
        ShowResultsAction showResultsAction = actionOverlord.getShowResultsAction()
                ;
        addCheckMenuItem(menu, showResultsAction, showResultsAction.getValue(), true);
        return menu;
    }

    private JMenu createTreeMenu()
    {
        JMenu menu = createMenu("actions.image-association-tree.menu-name");
        ToggleAssociationIndicationAction toggleAssociationIndicationAction = actionOverlord.getToggleAssociationIndicationAction(); 
        // The check state starts from the action's current value rather than a fixed default.
        addCheckMenuItem(menu, toggleAssociationIndicationAction, toggleAssociationIndicationAction.getValue(), true);

        menu.addSeparator();
        addMenuItem(menu, actionOverlord.getExpandTreeAction(), true);
        addMenuItem(menu, actionOverlord.getExpandBranchAction(), true);

        menu.addSeparator();
        addMenuItem(menu, actionOverlord.getCollapseTreeAction(), true);
        addMenuItem(menu, actionOverlord.getCollapseBranchAction(), true);

        return menu;
    }

    private JMenu createConfigureMenu()
    {
        JMenu menu = createMenu("actions.image-association-configure.menu-name");
        // The only entry in this menu, added without a mnemonic lookup.
        addMenuItem(menu, actionOverlord.getBoundaryDetectionAction(), false);

        return menu;
    }

    /**
     * Create the window menu. This handles any subwindow's showing through the menu like the 
     * report properties window.
     * @return the new window menu
     */
    private JMenu createWindowMenu()
    {
        JMenu menu = createMenu("actions.image-association-window.menu-name");
        // Taken from the toggle action instead of going through addMenuItem, so it is not
        // registered with the overlord here and gets no mnemonic lookup.
        showReportPropertiesMenuItem = actionOverlord.getToggleReportPropertiesWindowAction().getMenuItem();
        menu.add(showReportPropertiesMenuItem);
        return menu;
    }

    private JMenu createHelpMenu()
    {
        JMenu menu = createMenu("actions.image-association-help.menu-name");
        addMenuItem(menu, actionOverlord.getHelpAction(), true);
        return menu;
    }

    public void aboutToShow(ColorMapFeatures colorMapFeatures)
    {
        // The configure menu, holding only boundary detection, is visible only when variable color
        // regions are supported.
        configureMenu.setVisible(colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions));
        
        boolean supportsScaledMerge = colorMapFeatures.supports(ColorMapFeatures.Feature.ScaledMerge);
        scaledMergeMenuItem.setVisible(supportsScaledMerge);
        scaledMergeSeparator.setVisible(supportsScaledMerge);

        boolean supportsNavigation = colorMapFeatures.supports(ColorMapFeatures.Feature.NavigationRegions);
        createNavigationRegionMenuItem.setVisible(supportsNavigation);

        boolean supportsLabels = colorMapFeatures.supports(ColorMapFeatures.Feature.Labels);
        createLabelAssociationMenuItem.setVisible(supportsLabels);

        editLabelStyleSeparator.setVisible(supportsLabels);
        editLabelStyleMenuItem.setVisible(supportsLabels);

        boolean supportsVariableColor = colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions);
        manualOverrideRasterMenuItem.setVisible(supportsVariableColor);

        // Hide the separator if all of the rest are hidden
        boolean somethingVisible = supportsNavigation || supportsLabels || supportsVariableColor;
        // Both edit menu separators follow whether any manual creation item is visible. For
        // example, with only Overlay supported, somethingVisible is false, so both separators are
        // hidden; the label style separator and item are hidden too, so the overlay items follow
        // the remove item directly.
        separatorBelowLabelStyle.setVisible(somethingVisible);
        separatorBeforeOverlay.setVisible(separatorBelowLabelStyle.isVisible());

        boolean supportsOverlay = colorMapFeatures.supports(ColorMapFeatures.Feature.Overlay);
        addOverlayMenuItem.setVisible(supportsOverlay);
        removeOverlayMenuItem.setVisible(supportsOverlay);
        exportOverlayMenuItem.setVisible(supportsOverlay);

        // Each display starts with the report properties item unchecked, whatever its state was
        // before.
        showReportPropertiesMenuItem.setSelected(false);
    }
}
