package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.BuilderToggleButton;
import com.callazo.green.common.FlatToggleButton;
import com.callazo.green.common.FlatToolBar;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Toolbar class that will manage the toolbar for the Green Navigation Association UI.
 */
public class AssociationsToolbar
{
    /**
     * Stays null until initialize() runs, and getToolbar() returns this field.
     */
    private FlatToolBar toolbar;

    private ActionOverlord actionOverlord;
    private LanguageInfo lookup;

    /**
     * These separators and buttons are kept so aboutToShow can hide them per color map feature.
     * They are only set after initialize().
     */
    private Component navigationSeparator;
    private Component variableColorSeparator;
    private Component overlaySeparator;
    private Component overlayPanel;

    private Component variableColorButton;
    private Component navigationRegionButton;

    private FlatToggleButton toggleReportPropertiesButton;

    /**
     * Create an AssociationsToolbar.
     * @param actionOverlord reference to the action overlord
     * @param lookup language lookup
     */
    public AssociationsToolbar(ActionOverlord actionOverlord, LanguageInfo lookup)
    {
        this.actionOverlord = actionOverlord;
        this.lookup = lookup;
    }

    /**
     * Get the initialized toolbar to show in the UI.
     * @return the initialized toolbar
     * @see #initialize()
     */
    public JToolBar getToolbar()
    {
        return toolbar;
    }

    /**
     * Initialized the toolbar. This will create all buttons and add them to the toolbar.
     */
    public void initialize()
    {
        toolbar = new FlatToolBar();
        // The BoxLayout on the X axis, together with the trailing glue, packs the controls to the
        // left.
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        toolbar.setFloatable(false);

        // The import button has no stored reference because it is shown for every color map.
        addToolbarButton(actionOverlord.getImportImageAction(), VbImage.IMAGE_MAP_IMPORT);

        // Each separator is stored with the control after it, so they are hidden or shown as a
        // pair.
        navigationSeparator = toolbar.addFlatSeparator();
        navigationRegionButton = addToolbarButton(actionOverlord.getCreateManualNavigationRegionAssociationAction(), VbImage.IMAGE_MAP_NAVIGATION);

        variableColorSeparator = toolbar.addFlatSeparator();
        variableColorButton = addToolbarButton(actionOverlord.getCreateManualLabelAssociationOnlyAction(), VbImage.IMAGE_MAP_LABEL);

        toolbar.addFlatSeparator();
        addToolbarButton(actionOverlord.getRemoveSelectedAssociationsAction(), VbImage.IMAGE_DELETE);

        overlaySeparator = toolbar.addFlatSeparator();
        // The overlay control is a panel holding a plain button, not a builder button. Its action
        // is wired as a listener and is not registered with the overlord here.
        overlayPanel = toolbar.add(createToggleOverlayPanel());

        toolbar.addFlatSeparator();
        // This button comes from the action itself, so it is added directly instead of through
        // addToolbarButton.
        toggleReportPropertiesButton = actionOverlord.getToggleReportPropertiesWindowAction().getButton();
        addComponent(toggleReportPropertiesButton);

        toolbar.add(Box.createHorizontalGlue());
    }

    /**
     * Add a toolbar button based on the provided action and icon. This method will automatically add the action to 
     * the overlord if the specified icon is not null.
     * @param action the action to add to the toolbar
     * @param image icon to set for the action or null if the button should not be shown
     * @return the created button, or a horizontal strut if no icon was given
     */
    private Component addToolbarButton(AbstractBuilderAction action, VbImage image)
    {
        if (image == null)
            return Box.createHorizontalStrut(5);
        JButton button = new BuilderButton(action);
        toolbar.add(button);
        button.setIcon(image.getIcon());
        // The text is cleared after the action sets it, so only the icon shows. The label text
        // becomes the tool tip when one exists.
        button.setText(null);
        actionOverlord.add(action);
        String toolTip = getToolTip(action.getResourceKey());
        // An empty or missing tool tip leaves whatever tool tip the action already set.
        if (toolTip != null && !toolTip.isEmpty())
            button.setToolTipText(toolTip);
        return button;
    }

    /**
     * Add a toggle button to the toolbar given an action and icon. The action is added to the 
     * action overlord only if the icon is not null.
     * @param action action to attach to the button
     * @param image icon to display in the toolbar
     * @param selectedByDefault determines the default selected state of the button
     * @return the created toggle button, or null if no icon was given
     */
    private BuilderToggleButton addToggleToolbarButton(AbstractBuilderAction action, VbImage image, boolean selectedByDefault)
    {
        if (image != null)
        {
            BuilderToggleButton button = new FlatToggleButton(action, true, true);
            toolbar.add(button);
            button.setIcon(image.getIcon());
            button.setText(null);                                                                     
            actionOverlord.add(action);
            String toolTip = getToolTip(action.getResourceKey());
            if (toolTip != null && !toolTip.isEmpty())
                button.setToolTipText(toolTip);
            // The selection is applied last so it overrides any state the button took from the
            // action.
            button.setSelected(selectedByDefault);
            return button;
        }
        return null;
    }

    /**
    * Adds the given component to the toolbar.
     * @param component the component to add
     */
    private void addComponent(JComponent component)
    {
        toolbar.add(component);
    }

    /**
     * Creates the toggle overlay button panel. The returned panel will have a horizontal strut on 
     * the left side before the button.
     * @return the overlay panel
     */
    private JPanel createToggleOverlayPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // A 10 pixel gap separates the overlay button from the separator before it.
        panel.add(Box.createHorizontalStrut(10));

        JButton button = new JButton(lookup.getText("actions.image-association.toggle-overlay"));
        button.addActionListener(actionOverlord.getToggleOverlayAction());
        panel.add(button);
        return panel;
    }

    /**
     * Helper method to get the tool tip from the lookup given the specified resource key.
     * @param resourceKey resource key to get the tool tip from
     * @return the tool tip for the resource key
     */
    private String getToolTip(String resourceKey)
    {
        // For example, key "x.y" is looked up as "tooltips.x.y".
        return lookup.getText("tooltips"+"."+resourceKey);
    }

    /**
     * Must run after initialize(), because every stored component is dereferenced here. It shows
     * or hides the feature-specific controls and resets the report properties toggle to unselected
     * each time.
     */
    public void aboutToShow(ColorMapFeatures colorMapFeatures)
    {
        boolean supportsNavigationRegion = colorMapFeatures.supports(ColorMapFeatures.Feature.NavigationRegions);
        navigationSeparator.setVisible(supportsNavigationRegion);
        navigationRegionButton.setVisible(supportsNavigationRegion);

        boolean supportsVariableColor = colorMapFeatures.supports(ColorMapFeatures.Feature.VariableColorRegions);
        variableColorSeparator.setVisible(supportsVariableColor);
        variableColorButton.setVisible(supportsVariableColor);

        boolean supportsOverlay = colorMapFeatures.supports(ColorMapFeatures.Feature.Overlay);
        overlaySeparator.setVisible(supportsOverlay);
        overlayPanel.setVisible(supportsOverlay);

        toggleReportPropertiesButton.setSelected(false);
    }
}
