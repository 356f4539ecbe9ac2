/*
 * A preferences tab holding one checkbox that is saved as a boolean under a fixed key in the
 * controller's site-builder preferences. setupUI rebuilds the tab's contents and reloads the
 * checkbox from the stored value, and onApply writes the checkbox back. The static getter turns
 * missing preferences or a missing entry into true, so other code that reads the setting gets the
 * same default as the tab.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreferencesGeneralPanel extends BasicBasePanel
{
    /**
     * The store method and the static getter both use this key, so the value written by onApply is
     * the one that other code reads back.
     */
    public static final String ENCOURAGE_GLOBAL_REFERENCE_NAMES_KEY = "Encourage Global Reference Names";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // private data
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private JCheckBox encourageGlobalReferenceNamesCheckBox = new JCheckBox("Make default reference names global (#refname).");
    /**
     * Kept so that setupUI and the store and restore methods can reach the controller, its
     * preferences and the database state each time they run.
     */
    private ConfigMainFrame configMainFrame;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * Sets up the panel layout
     */
    public PreferencesGeneralPanel(ConfigMainFrame configMainFrame)
    {
        this.configMainFrame = configMainFrame;

        // A vertical box puts the checkbox row above the note row.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // implement BasicBasePanel stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores the current settings.
     */
    @Override
    public void onApply()
    {
        // The tab dialog calls this only for tabs that have been set up, and only after every such
        // tab has passed isValidPanel.
        storeGeneralPreferences();
    }

    /**
     * This need to be always valid
     *
     * @return true
     */
    public boolean isValidPanel()
    {
        // No state of this tab can be invalid, so the dialog's validation pass never stops here or
        // selects this tab.
        return true;
    }

    @Override
    public String getUIHelpID()
    {
       return HelpLinks.HELP_LINK_26.toString();
    }

    /**
     * Standard method to set up the main UI components.
     */
    public void setupUI()
    {
        // Clearing first is needed because the tab dialog calls setupUI again on every initialized
        // tab after Apply; without it the rows would be added twice. The checkbox field itself is
        // reused across rebuilds.
        removeAll();

        // first add all objects
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.X_AXIS));
        checkBoxPanel.add(encourageGlobalReferenceNamesCheckBox);
        // The glue takes up the spare width, so the checkbox stays at the left edge.
        checkBoxPanel.add(Box.createHorizontalGlue());

        JPanel changingLabelPanel = new JPanel();
        changingLabelPanel.setLayout(new BoxLayout(changingLabelPanel, BoxLayout.X_AXIS));

        JLabel instructionsLabel = new JLabel();
        instructionsLabel.setText("Changing this option will not affect existing reference names.");

        // The 15-pixel gap indents the note under the checkbox text.
        changingLabelPanel.add(Box.createRigidArea(new Dimension(15,0)));
        changingLabelPanel.add(instructionsLabel);

        add(checkBoxPanel);
        add(changingLabelPanel);

        // This reloads the stored value, so edits that were not applied are discarded on each
        // rebuild. After Apply the stored value equals what was just applied.
        restoreGeneralPreferences();

        enableThem(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded());
    }


    @Override
    public String toString()
    {
        // The tab dialog uses this text as the tab title.
        return "General";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // private implementation methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void enableThem(boolean enable)
    {

    }

    /**
     * Store the general sheet preferences.
     */
    private void storeGeneralPreferences()
    {
        SiteBuilderPreferences preferences = configMainFrame.getSiteBuilderController().getPreferences();
        // With no preferences object nothing is written, and the checkbox state goes nowhere.
        if (preferences != null)
            preferences.put(ENCOURAGE_GLOBAL_REFERENCE_NAMES_KEY, encourageGlobalReferenceNamesCheckBox.isSelected());
    }

    /**
     * Restore the general sheet preferences: called from setupUI
     */
    private void restoreGeneralPreferences()
    {
        // Going through the static getter means that null preferences or a missing entry leave the
        // box checked.
        encourageGlobalReferenceNamesCheckBox.setSelected(
                getEncourageGlobalReferenceNamesPreference(configMainFrame.getSiteBuilderController().getPreferences()));
    }

    /**
     * Get the preference associated with the encourage names preference.
     * @param preferences the preferences to read, may be null
     * @return the stored preference, or true if none is stored
     */
    public static boolean getEncourageGlobalReferenceNamesPreference(SiteBuilderPreferences preferences)
    {
        if (preferences != null)
        {
            // This expects the Boolean written by storeGeneralPreferences; any other type stored
            // under this key throws ClassCastException.
            Boolean encourageGlobalReferenceNames = (Boolean) preferences.get(ENCOURAGE_GLOBAL_REFERENCE_NAMES_KEY);

            // A null here means the key was never stored, so the method falls through to the
            // default of true.
            if (encourageGlobalReferenceNames != null)
                return encourageGlobalReferenceNames.booleanValue();
        }

        // default is true
        return true;
    }
}
