package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This panel allows the user to alter the search parameters of the find and replace dialog.
 * It encapsulates the panel that displays the check-boxes.
 */
public class ExtraSearchPanel implements InternationalizationObserver {
    private JPanel mainPanel;

    /**
     * Labels given here are replaced by localized text in the constructor before the panel is
     * shown.
     */
    private JCheckBox searchMicroblocksCheckBox = new JCheckBox("Microblocks");

    private JCheckBox searchLabelsCheckBox = new JCheckBox("Labels");

    private JCheckBox searchInsideMultiblocksCheckBox = new JCheckBox("Multiblocks' Logic");

    private JCheckBox searchTextFiguresCheckBox = new JCheckBox("Text Figures");

    private TitledBorder titledBorder = BorderFactory.createTitledBorder("Search:");


    /**
     * Provides access to the main UI component to be displayed
     */
    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * Creates the main UI component
     */
    public ExtraSearchPanel(LanguageInfo languageInfo) {
        // Text and fonts must be set before setupUI so the titled border and boxes are laid out
        // with localized strings.
        languageInfoChanged(languageInfo);
        setupUI();
        // Restored after the UI is built; the multiblock box is restored even when it is not
        // shown.
        restoreSettings();
    }

    /**
     * Helper method to create the UI
     */
    private void setupUI() {
        mainPanel = new JPanel(new BorderLayout());
        // The BorderLayout passed to the constructor is replaced at once by a horizontal
        // BoxLayout, which cannot be built before the panel exists.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.setBorder(titledBorder);

        mainPanel.add(createColumnPanel(new JComponent[]{searchMicroblocksCheckBox}));
        mainPanel.add(Box.createHorizontalStrut(5));
        mainPanel.add(createColumnPanel(new JComponent[]{searchLabelsCheckBox}));
        mainPanel.add(Box.createHorizontalStrut(5));
        mainPanel.add(createColumnPanel(new JComponent[]{searchTextFiguresCheckBox}));

        // Only show multiblocks in developer mode
        if (DeveloperMode.getInstance().isDeveloperModeEnabled()) {
            mainPanel.add(Box.createHorizontalStrut(5));
            mainPanel.add(createColumnPanel(new JComponent[]{searchInsideMultiblocksCheckBox}));
        }
        // Trailing glue keeps the columns packed to the left when the panel is wider than they
        // need.
        mainPanel.add(Box.createHorizontalGlue());
    }

    /**
     * Helper method to arrange the controls in a column
     *
     * @param components - an array of controls or panels to be stacked vertically
     * @return a JPanel containing all the controls from top to bottom.
     */
    private JPanel createColumnPanel(JComponent[] components) {
        JPanel columnPanel = new JPanel();
        columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
        for (int i = 0; i < components.length; i++) {
            JComponent component = components[i];
            columnPanel.add(component);
        }
        // Glue at the bottom keeps each column's controls at the top.
        columnPanel.add(Box.createVerticalGlue());
        return columnPanel;
    }

    /**
     * Return the values for the various search properties
     */
    public boolean searchInsideMultiblocks() {
        // Outside developer mode this box is hidden but still keeps its restored value, which
        // defaults to true.
        return searchInsideMultiblocksCheckBox.isSelected();
    }

    public boolean searchLabels() {
        return searchLabelsCheckBox.isSelected();
    }

    public boolean searchTextFigures() {
        return searchTextFiguresCheckBox.isSelected();
    }

    public boolean searchMicroblocks() {
        return searchMicroblocksCheckBox.isSelected();
    }

    /**
     * Hook for any functionality just prior to the main panel being destroyed.
     */
    public void closing() {
        saveSettings();
    }

    /**
     * After the panel is created, restore the settings as they were when the
     * user last closed the panel.
     */
    private void restoreSettings() {
        // Every box defaults to checked when no preference has been saved yet.
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        boolean searchLabels = prefs.getBoolean("searchLabels", true);
        boolean searchMicroblocks = prefs.getBoolean("searchMicroblocks", true);
        boolean searchInsideMultiblocks = prefs.getBoolean("searchInsideMultiblocks", true);
        boolean searchInsideTextFigures = prefs.getBoolean("searchTextFigures", true);

        searchLabelsCheckBox.setSelected(searchLabels);
        searchTextFiguresCheckBox.setSelected(searchInsideTextFigures);
        searchMicroblocksCheckBox.setSelected(searchMicroblocks);
        searchInsideMultiblocksCheckBox.setSelected(searchInsideMultiblocks);
    }

    /**
     * As the panel is closing, save the settings so they can be restored next time the
     * dialog comes up.
     */
    private void saveSettings() {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        // Keys must match those read in restoreSettings or settings will not carry over between
        // sessions.
        prefs.putBoolean("searchLabels", searchLabelsCheckBox.isSelected());
        prefs.putBoolean("searchMicroblocks", searchMicroblocksCheckBox.isSelected());
        prefs.putBoolean("searchInsideMultiblocks", searchInsideMultiblocksCheckBox.isSelected());
        prefs.putBoolean("searchTextFigures", searchTextFiguresCheckBox.isSelected());
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        searchMicroblocksCheckBox.setText(languageInfo.getText("find-replace-microblocks"));
        searchLabelsCheckBox.setText(languageInfo.getText("find-replace-labels"));
        searchTextFiguresCheckBox.setText(languageInfo.getText("find-replace-text"));
        searchInsideMultiblocksCheckBox.setText(languageInfo.getText("find-replace-multiblock-logic"));
        titledBorder.setTitle(languageInfo.getText("find-replace-search-inside"));

        searchMicroblocksCheckBox.setFont(languageInfo.getFont());
        searchLabelsCheckBox.setFont(languageInfo.getFont());
        searchTextFiguresCheckBox.setFont(languageInfo.getFont());
        searchInsideMultiblocksCheckBox.setFont(languageInfo.getFont());
    }

}
