package com.callazo.green.builder.userinterface.graphical.statusbar;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 This class manages the creation of the appropriate UI components for non TouchView views and for TouchView views.
 It also manages the creation of the indicator panel components for non TouchView views and TouchView views.
 It also initializes the UI components for the indicator panels provided by the caller.

 */
public class StatusBarIndicator {

    /**
     * Outer container that holds whichever of the two indicator panels is currently shown; null
     * until createIndicatorsPanel() runs.
     */
    private JPanel indicatorsPanel;

    private JPanel nonTouchViewIndicatorsPanel;

    private JPanel touchViewIndicatorsPanel;

    private JLabel nonTouchViewShowHideIndicatorLabel;
    private JLabel enableDisableIndicatorLabel;
    private JLabel variableColorIndicatorLabel;
    private JLabel nonTouchViewLinkIndicatorLabel;

    private JLabel touchViewShowHideIndicatorLabel;
    private JLabel touchViewLinkIndicatorLabel;

    private StatusBarUICache statusBarUICache;



    /**
     * The cache must already hold the indicator labels (see StatusBarUICache.initialize()) before
     * initializeUIComponents() is called, or the lookups return null.
     */
    public StatusBarIndicator(StatusBarUICache statusBarUICache) {

        this.statusBarUICache = statusBarUICache;

    }

    /**
     * This method initializes all of the UI components that contained in the non TouchView and TouchView indicator panels.
     *
     * @param languageInfo source of the tooltip texts
     */
    public void initializeUIComponents(LanguageInfo languageInfo) {

        // Get the non TouchView component labels from the cache and cast.
        nonTouchViewLinkIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.NON_TOUCHVIEW_LINK_INDICATOR_LABEL);
        // Every indicator starts disabled; the update methods enable each one only when the
        // focused item has the matching trait.
        nonTouchViewLinkIndicatorLabel.setEnabled(false);
        nonTouchViewLinkIndicatorLabel.setIcon(VbImage.IMAGE_LINK.getIcon());
        nonTouchViewLinkIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.link"));

        // Get the TouchView component labels from the cache and cast.
        touchViewLinkIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.TOUCHVIEW_LINK_INDICATOR_LABEL);
        touchViewLinkIndicatorLabel.setEnabled(false);
        touchViewLinkIndicatorLabel.setIcon(VbImage.LINK_ICON_TOUCHVIEW_19X19.getIcon());
        touchViewLinkIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.link"));

        // Get the non TouchView component labels from the cache and cast.
        nonTouchViewShowHideIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.NON_TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL);
        nonTouchViewShowHideIndicatorLabel.setEnabled(false);
        nonTouchViewShowHideIndicatorLabel.setIcon(VbImage.IMAGE_CONDITIONAL.getIcon());
        nonTouchViewShowHideIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.conditional"));

        // Get the TouchView component labels from the cache and cast.
        touchViewShowHideIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL);
        touchViewShowHideIndicatorLabel.setEnabled(false);
        touchViewShowHideIndicatorLabel.setIcon(VbImage.CONDITIONAL_ICON_TOUCHVIEW_19X19.getIcon());
        touchViewShowHideIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.conditional"));


        // The enable/disable and variable color labels exist only in the non TouchView panel, so
        // they have no TouchView counterpart.
        enableDisableIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.ENABLE_DISABLE_INDICATOR_LABEL);
        enableDisableIndicatorLabel.setEnabled(false);
        enableDisableIndicatorLabel.setIcon(VbImage.IMAGE_ENABLE_DISABLE.getIcon());
        enableDisableIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.enabler"));

        variableColorIndicatorLabel = (JLabel) statusBarUICache.getComponent(StatusBarComponents.VARIABLE_COLOR_INDICATOR_LABEL);
        variableColorIndicatorLabel.setEnabled(false);
        variableColorIndicatorLabel.setIcon(VbImage.IMAGE_VARIABLE_COLOR.getIcon());
        variableColorIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.variable-color"));

    }

    /**
     * This method creates the non TouchView and TouchView indicator panels.
     *
     * @return the panel that holds the current indicator panel
     */
    public JPanel createIndicatorsPanel() {
        // Calling this again replaces the outer panel and both inner panels, so any earlier
        // returned panel stops receiving swaps.
        indicatorsPanel = new JPanel(new BorderLayout());

        // Both panels are built up front so swapIndicatorPanels() only re-parents an existing
        // panel instead of creating one per view change.
        createNonTouchViewIndicatorPanel();
        createTouchViewIndicatorPanel();

        return indicatorsPanel;
    }

    /**
     * This method creates the indicator panel for non TouchView  views.  This must be called after
     * initializeUIComponents() is called.
     *
     */
    private void createNonTouchViewIndicatorPanel() {
        nonTouchViewIndicatorsPanel = new JPanel();
        nonTouchViewIndicatorsPanel.setLayout(new BoxLayout(nonTouchViewIndicatorsPanel, BoxLayout.X_AXIS));
        nonTouchViewIndicatorsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Each label is followed by a 2 pixel strut and a leading strut precedes the first, so
        // icons never touch each other or the bevel border.
        nonTouchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        nonTouchViewIndicatorsPanel.add(nonTouchViewShowHideIndicatorLabel);
        nonTouchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        nonTouchViewIndicatorsPanel.add(enableDisableIndicatorLabel);
        nonTouchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        nonTouchViewIndicatorsPanel.add(variableColorIndicatorLabel);
        nonTouchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        nonTouchViewIndicatorsPanel.add(nonTouchViewLinkIndicatorLabel);
        nonTouchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));
    }

    /**
     * This method creates the indicator panel for TouchView views.  This must be called after
     * initializeUIComponents() is called.
     *
     */
    private void createTouchViewIndicatorPanel() {
        touchViewIndicatorsPanel = new JPanel();
        touchViewIndicatorsPanel.setLayout(new BoxLayout(touchViewIndicatorsPanel, BoxLayout.X_AXIS));
        touchViewIndicatorsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        touchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        touchViewIndicatorsPanel.add(touchViewShowHideIndicatorLabel);
        touchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));

        touchViewIndicatorsPanel.add(touchViewLinkIndicatorLabel);
        touchViewIndicatorsPanel.add(Box.createHorizontalStrut(2));
    }

    /**
     * This method updates the non TouchView indicators based on the entity and view.
     * @param view
     * @param focusedEntity
     */
    private void updateNonTouchViewIndicators(View view, Entity focusedEntity) {

        boolean hasShowHideConditional = false;
        boolean hasLink = false;
        boolean hasVariableColor = false;
        boolean hasEnableDisableConditional = false;

        // With no focused entity or no view, all four flags stay false and every indicator is
        // shown disabled.
        if (focusedEntity != null && view != null) {
            hasShowHideConditional = (focusedEntity.getTrait(Conditional.class) != null);
            hasEnableDisableConditional = (focusedEntity.getTrait(EnableConditional.class) != null);
            hasLink = (focusedEntity.getTrait(Link.class) != null);
            hasVariableColor = (focusedEntity.getTrait(VariableColor.class) != null);
        }

        nonTouchViewShowHideIndicatorLabel.setEnabled(hasShowHideConditional);
        enableDisableIndicatorLabel.setEnabled(hasEnableDisableConditional);
        variableColorIndicatorLabel.setEnabled(hasVariableColor);
        nonTouchViewLinkIndicatorLabel.setEnabled(hasLink);
    }

    /**
     * This method updates the TouchView indicators based on the focused TouchView control.
     *
     * @param view view to location status
     * @param focusedControlAdapter control within the view to located status
     */
    private void updateTouchViewIndicators(TouchViewAdapter view, TouchViewControlAdapter focusedControlAdapter) {

        boolean hasShowHideConditional = false;
        boolean hasLink = false;

        // With no focused control or no view, both TouchView indicators are shown disabled.
        if (focusedControlAdapter != null && view != null) {
            TouchViewControl focusedControl = focusedControlAdapter.getTouchViewControl();

            if (focusedControl instanceof ConditionalUser) {
                ConditionalUser focusedConditionalUserControl = (ConditionalUser) focusedControl;
                if (focusedConditionalUserControl.fetchUsingConditional()) {
                    hasShowHideConditional = true;
                }
            }

            // The cast relies on isScreenLink() being true only for controls that implement
            // ScreenLink; a mismatch throws ClassCastException.
            if (focusedControl.isScreenLink()) {
                ScreenLink focusedScreenLinkControl = (ScreenLink) focusedControl;
                String linkedScreenId = focusedScreenLinkControl.getLinkedScreenId();
                // An empty id or the "--disable_link--" marker both count as no link.
                // getLinkedScreenId() must not return null here, or length() throws.
                if (linkedScreenId.length() > 0 && !linkedScreenId.equals("--disable_link--")) {
                    hasLink = true;
                }
            }
        }

        touchViewShowHideIndicatorLabel.setEnabled(hasShowHideConditional);
        touchViewLinkIndicatorLabel.setEnabled(hasLink);

    }

    /**
     * This method updates all indicators based on the view and focused entity.
     *
     * @param view view to locate indicator status
     * @param entity entity within view to located indicator status
     */
    public void updateIndicators(View view, Entity entity) {
        // Inside a TouchView view, an entity that is not a TouchView control is still reported
        // through the non TouchView indicators.
        if (view != null && view instanceof TouchViewAdapter) {
            if (entity == null) {
                // A TouchView view with no focus clears only the two TouchView indicators; the non
                // TouchView labels keep their last state.
                updateTouchViewIndicators((TouchViewAdapter) view, null);
            } else {
                if (entity instanceof TouchViewControlAdapter) {
                    updateTouchViewIndicators((TouchViewAdapter) view, (TouchViewControlAdapter) entity);
                } else {
                    updateNonTouchViewIndicators(view, entity);
                }
            }

        } else {
            updateNonTouchViewIndicators(view, entity);
        }

    }

    /**
     * This method swaps out the non TouchView and TouchView indicator panels based on the current view and new view.
     *
     * @param currentView current view
     * @param newView new view
     */
    public void swapIndicatorPanels(View currentView, View newView) {
        // A null new view leaves the shown panel unchanged.
        if (newView != null) {
            Class<?> newViewClass = newView.getClass();
            Class<?> currentViewClass = null;
            if (currentView != null) {
                currentViewClass = currentView.getClass();
            }

            // Only an exact TouchViewAdapter class counts as TouchView here; subclasses are
            // treated as non TouchView views, unlike updateIndicators(), which uses instanceof.
            if ((currentViewClass != null && !currentViewClass.equals(TouchViewAdapter.class)) || newViewClass.equals(TouchViewAdapter.class)) {
                // The TouchView panel is installed only when switching into a TouchView view from
                // a non TouchView view or from no view; TouchView to TouchView leaves it in place.
                if ((currentViewClass == null || !currentViewClass.equals(TouchViewAdapter.class)) && newViewClass.equals(TouchViewAdapter.class)) {
                    setIndicatorPanel(touchViewIndicatorsPanel);
                }
            } else {
                // Reached only when the current view is null or a TouchView view and the new view
                // is not TouchView. Non TouchView to non TouchView causes no swap, so the non
                // TouchView panel must already be showing from an earlier swap.
                setIndicatorPanel(nonTouchViewIndicatorsPanel);
            }
        }
    }


    /**
     * This method will set the visible indicator panel to show the indicators panel based on the current view.
     *
      * @param panel panel to set and visible
     */
    private void setIndicatorPanel(JPanel panel) {
        // Clearing first keeps exactly one panel in the CENTER slot. The container is not
        // revalidated or repainted here.
        indicatorsPanel.removeAll();
        indicatorsPanel.add(panel, BorderLayout.CENTER);
    }




}
