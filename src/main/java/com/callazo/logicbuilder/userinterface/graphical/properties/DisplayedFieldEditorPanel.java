/*
 * Hosts the editor UI for the currently selected field in a BorderLayout panel, and rebuilds its
 * contents each time setEditor receives a non-null editor. The editor builds its UI through the
 * shared Interaction, which is reset first and then supplies the main component placed in the
 * center. A help row is added at the bottom only when enabled and the editor's definition has a
 * help ID. Across rebuilds the panel tries to keep the same tab selected in the first tabbed pane
 * it finds, falls back to a preferred tab name, and can focus the first text field it finds.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel to display everything about the currently-selected field.
 * Displays the field editor and, optionally, a help button.
 */
public class DisplayedFieldEditorPanel implements PropertyEditor {
    /*************************************************************************
     * UI-related and other objects valid only when form is current.
     */
    private JPanel displayedFieldEditorPanel = null;
    /**
     * Language info used to build the internationalized help action and button in setupUI.
     */
    private LanguageInfo applicationLanguageInfo = null;
    /**
     * Shared callback object that the editor builds its UI into; it is reset before each build and
     * then asked for the resulting main component.
     */
    private Interaction displayedFieldFactoryInteraction = null;
    /**
     * Row holding the centered help button; built once in setupUI and added to the SOUTH region
     * again on each rebuild that needs it.
     */
    private JPanel bottomPanel = null;
    private InternationalizedButton helpButton = null;
    /**
     * Read only while an editor is being set, so a change takes effect at the next setEditor call,
     * not on the UI already shown.
     */
    private boolean showHelpButton = false;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer = null;
    /**
     * Editor currently shown; null after resetPanel, and then showHelp does nothing.
     */
    private DisplayedFieldEditor displayedFieldEditor;

    /**
     * Tab title tried second when restoring the tab selection, after the title that was selected
     * before the rebuild.
     */
    private String preferredTabName = null;

    /**
     * Factory interaction extended with a reset hook and an accessor for the component the editor
     * built.
     */
    public interface Interaction extends DisplayedFieldFactory.Interaction {
        public void reset();
        public JComponent getMainComponent();
    }

    /*************************************************************************
    /*
     * Constructor for DisplayedFieldEditorPanel.
     *
     * Constructs all the swing GUI components for the form and binds them to actions.
     *
     */
    public DisplayedFieldEditorPanel(FrameParentHTMLViewer mainFrameParentHTMLViewer,
                                     LanguageInfo languageInfo, Interaction displayedFieldFactoryInteraction) {
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.applicationLanguageInfo = languageInfo;
        this.displayedFieldFactoryInteraction = displayedFieldFactoryInteraction;

        // Runs after the fields are assigned because the help action built in setupUI needs
        // applicationLanguageInfo.
        setupUI();
    }

    private void setupUI() {
        //set the layout manager of the main panel
        displayedFieldEditorPanel = new JPanel(new BorderLayout());

        //build the bottom panel which contains all the action buttons
        bottomPanel = new JPanel();
        // BoxLayout needs the container it lays out, so the panel is created first and its layout
        // set afterwards.
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        //create the help button
        helpButton = new InternationalizedButton(new InternationalizedAbstractAction(applicationLanguageInfo, "Help"){
            @Override
            public void actionPerformed(ActionEvent event){
                showHelp();
            }
        }, applicationLanguageInfo, 1);

        // Glue on both sides centers the help button horizontally in the row.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(helpButton);
        bottomPanel.add(Box.createHorizontalGlue());

        // Gives the row 10 pixels of padding above and below, and none at the sides.
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    }

    /**
     * Returns the main panel
     *
     */
    public JPanel getMainPanel(){
        return displayedFieldEditorPanel;
    }

    public void showHelpButton(boolean showHelpButton){
        this.showHelpButton = showHelpButton;
    }

    @Override
    public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus) {
        // Delegates with makeVisible set to true.
        setEditor(displayedFieldEditor, requestFocus, true);
    }

    @Override
    public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus, boolean makeVisible) {
        this.displayedFieldEditor = displayedFieldEditor;

        // The field is assigned before this check, so a null editor leaves the old UI on screen
        // while showHelp no longer has an editor to use.
        if (this.displayedFieldEditor==null) {
            return; // if given a null object, just maintain current state.
        }
        // The title must be read before removeAll, because the search walks the panel's current
        // children and the old tabbed pane is gone afterwards.
        String oldSelectedTabTitle = getSelectedTabTitle();

        displayedFieldEditorPanel.removeAll();

        // Reset comes before the build so that values from the previous editor's build do not
        // carry over into getMainComponent.
        displayedFieldFactoryInteraction.reset(); // tell it to reset any values it's holding

        displayedFieldEditor.buildEditorUI(displayedFieldFactoryInteraction);

        JComponent mainComponent = displayedFieldFactoryInteraction.getMainComponent();

        displayedFieldEditorPanel.add(mainComponent, BorderLayout.CENTER);

        addHelpButtonPanel(displayedFieldEditor);

        // Example: if a tab titled "Colors" was selected before and the new UI has a tab titled
        // "colors", it is selected again, because the match ignores case; otherwise
        // preferredTabName is tried, and the result is null if neither title matches.
        JTabbedPane selectedTab = setSelectedTabByTitle(oldSelectedTabTitle, preferredTabName);

        if (selectedTab==null) {
            // Still locates the tabbed pane, at most three levels deep, so that the text-field
            // search below is limited to it.
            selectedTab = getFirstTabbedPane(displayedFieldEditorPanel, 3);
        }

        if (requestFocus) {
            // The search scope is the tabbed pane when one was found, and otherwise the whole
            // panel, at most eight levels deep.
            JComponent parent = selectedTab==null ? displayedFieldEditorPanel : selectedTab;

            final JTextField textField = getFirstTextField(parent, 8);

            if (textField!=null) {
                // Deferred to the event queue, so selection and focus happen after this method has
                // returned and the panel has been validated.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Selecting all the text means typing replaces the current value.
                        textField.selectAll();
                        textField.requestFocus();
                    }
                });
            }
        }

        // Needed after removeAll and add so the layout is recomputed and the new children appear.
        displayedFieldEditorPanel.invalidate();
        displayedFieldEditorPanel.validate();
        displayedFieldEditorPanel.repaint();
    }

    private void addHelpButtonPanel(DisplayedFieldEditor displayedFieldEditor) {
        String helpID = null;
        // A null definition leaves helpID null, so no help row is added.
        Definition definition = displayedFieldEditor.getDefinition();

        if(definition != null)
            helpID = definition.getHelpID();

        // Both conditions must hold; with showHelpButton false the row stays out even when help
        // exists.
        if(showHelpButton && helpID != null){
            //show the help button panel
            displayedFieldEditorPanel.add(bottomPanel, BorderLayout.SOUTH);
        }
    }

    @Override
    public void resetPanel(){
        // Clearing the editor makes showHelp do nothing until the next setEditor call.
        displayedFieldEditor = null;

        // The size is read before the children are removed and then kept as the minimum, so the
        // emptied panel does not shrink below it in layouts that honor minimum sizes.
        Dimension size = displayedFieldEditorPanel.getSize();
        displayedFieldEditorPanel.removeAll();

        displayedFieldFactoryInteraction.reset();
        displayedFieldEditorPanel.setMinimumSize(size);
        displayedFieldEditorPanel.invalidate();
        displayedFieldEditorPanel.validate();
        displayedFieldEditorPanel.repaint();
    }

    /**
     * Does nothing; the wrapper class repaints only its preview pane.
     */
    @Override
    public void repaint() {
    }

    /**
     * Returns the title of the selected tab in the first tabbed pane found within three levels of
     * the panel, or null when there is none.
     */
    private String getSelectedTabTitle() {
        JTabbedPane firstTabbedPane = getFirstTabbedPane(displayedFieldEditorPanel, 3);
        if (firstTabbedPane==null) {
            return null;
        }
        int selectedIndex = firstTabbedPane.getSelectedIndex();
        String selectedTitle = firstTabbedPane.getTitleAt(selectedIndex);
        return selectedTitle;
    }

    /**
     * Tries the primary title and then the secondary one, and selects the first match; returns the
     * pane when a tab was selected, and otherwise null, without searching at all when both names
     * are null.
     */
    private JTabbedPane setSelectedTabByTitle(String primaryTabName, String secondaryTabName) {
        if (primaryTabName==null && secondaryTabName==null) {
            return null;
        }
        JTabbedPane firstTabbedPane = getFirstTabbedPane(displayedFieldEditorPanel, 3);
        if (firstTabbedPane==null) {
            return null;
        }
        if (getTabWithName(firstTabbedPane, primaryTabName)) {
            return firstTabbedPane;
        }
        if (getTabWithName(firstTabbedPane, secondaryTabName)) {
            return firstTabbedPane;
        }
        return null;
    }

    /**
     * Besides testing for a match, this also selects the matching tab; the comparison ignores
     * case, the first match in index order wins, and a null name never matches.
     */
    private boolean getTabWithName(JTabbedPane firstTabbedPane, String soughtTabName) {
        if (soughtTabName==null) {
            return false;
        }
        for (int index = 0; index < firstTabbedPane.getTabCount(); index++) {
            if (firstTabbedPane.getTitleAt(index).equalsIgnoreCase(soughtTabName)) {
                firstTabbedPane.setSelectedIndex(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order. levelsDeep counts the starting component, so 3 covers the
     * panel, its children and its grandchildren, and 1 checks only the component itself. Plain AWT
     * children are skipped, and the loop stops at the first non-null result.
     */
    private JTabbedPane getFirstTabbedPane(JComponent component, int levelsDeep) {
        if (levelsDeep==0) {
            return null;
        }
        if (component instanceof JTabbedPane) {
            return (JTabbedPane)component;
        }

        int componentCount = component.getComponentCount();
        JTabbedPane tabbedPane = null;
        for (int index = 0; index < componentCount && tabbedPane==null; index++) {
            Component subComponent = component.getComponent(index);
            if (subComponent instanceof JComponent) {
                tabbedPane = getFirstTabbedPane((JComponent)subComponent, levelsDeep-1);
            }
        }
        return tabbedPane;
    }

    /**
     * The same bounded depth-first search, for text fields; subclasses of JTextField also match
     * through instanceof.
     */
    private JTextField getFirstTextField(JComponent component, int levelsDeep) {
        if (levelsDeep==0) {
            return null;
        }
        if (component instanceof JTextField) {
            return (JTextField)component;
        }

        int componentCount = component.getComponentCount();
        JTextField textField = null;
        for (int index = 0; index < componentCount && textField==null; index++) {
            Component subComponent = component.getComponent(index);
            if (subComponent instanceof JComponent) {
                textField = getFirstTextField((JComponent)subComponent, levelsDeep-1);
            }
        }
        return textField;
    }

    /*************************************************************************
    /*
     * Method the help button is bound to.
     *
     * bring up the help page for the current editor's definition
     *
     */
    public void showHelp(){
        // Without an editor there is no definition to look up.
        if(displayedFieldEditor == null)
            return;

        String helpID = displayedFieldEditor.getDefinition().getHelpID();

        if(helpID == null)
            return;

        // Passes the definition's help ID to the main frame's HTML viewer.
        mainFrameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
    }

    public String getPreferredTabName() {
        return preferredTabName;
    }

    public void setPreferredTabName(String preferredTabName) {
        // Used only when the next editor is set; the current UI is not re-selected.
        this.preferredTabName = preferredTabName;
    }

}
