/*
 * Builds the "Advanced" Swing tab of the microblock builder, which shows and edits the general
 * attributes of the current microblock definition. It reads those attributes through the current
 * MicroblockDefinitionEditor and writes user changes back to it. Check boxes write back on click,
 * combo boxes write back on model change, and text fields write back on focus loss. Three observer
 * registrations keep it in step: editor swaps refill and re-enable the controls, definition
 * changes refill them, and validity changes recolour fields and report an aggregate ErrorLevel to
 * the ErrorReporter. performCleanup undoes those registrations.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class AdvancedTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver, MicroblockDefinitionEditorService.ValidityChangeObserver {
    private JPanel mainPanel;
    private JFrame parent;
    private LanguageInfo languageInfo;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    /**
     * Null until an editor is supplied through editorChanged. Every write-back path except
     * saveRestrictionLevel checks it before use.
     */
    private MicroblockDefinitionEditor editor;
    private ErrorReporter errorReporter;
    private boolean isReadOnly;
    private JComboBox categoryComboBox;
    private JCheckBox hasEikonEquivalentCheckBox;
    private JCheckBox showsUpOnLogicPageCheckBox;
    private JCheckBox showsUpOnPropertyPageCheckBox;
    private JCheckBox showsUpInGeographicTreeCheckBox;
    private JCheckBox isAllowedInsideMultiblockCheckBox;
    private JCheckBox hasOwnDisplayNameCheckBox;
    private JCheckBox hasOwnCorePropertiesCheckBox;
    private JCheckBox isBACnetCheckBox;
    private JCheckBox isInProgressCheckBox;
    private JCheckBox writeOutPreviewImageCheckBox;
    private JTextField definitionNameField;
    private JTextField previewImageResourceKeyField;
    private JTextField displayNameResourceKeyField;
    private JTextField menuImageResourceKeyField;
    private JTextField formatVersionField;
    private JTextField defaultReferenceNameField;
    /**
     * Aggregate level last computed by updateValidity. It stays NONE until the first validity pass
     * runs.
     */
    private ErrorLevel errorLevel = ErrorLevel.NONE;
    private JComboBox restrictionLevelComboBox;
    /**
     * Kept in fields so populateFields can detach and reattach these listeners around programmatic
     * selection changes.
     */
    private ListDataListener restrictionLevelChangeListener;
    private ListDataListener categoryChangeListener;


    /**
     * enableAppropriately runs here while editor is still null, so every input starts disabled
     * until an editor arrives. The three observer registrations added at the end must be matched
     * by performCleanup.
     */
    public AdvancedTabPane(JFrame parent, LanguageInfo languageInfo,
                           CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                           ErrorReporter errorReporter, boolean isReadOnly) {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;

        mainPanel = new JPanel(new BorderLayout());

        setupUI();
        enableAppropriately();

        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    /**
     * Builds all controls and wires their listeners in one pass. The listeners refer to the editor
     * field, so they act on whichever editor is current when they fire, not on the one present at
     * setup.
     */
    private void setupUI() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        mainPanel.add(panel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // A JComboBox built from an array uses a DefaultComboBoxModel, whose setSelectedItem fires
        // contentsChanged. A listener on the model therefore sees user selections as well as
        // programmatic ones.
        categoryComboBox = new JComboBox(MicroblockCategory.values());
        // All three list events route to the same save. That save reads the model's current
        // selection, so it does not matter which event fired.
        categoryChangeListener = new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                saveMicroblockCategory();
            }

            public void intervalAdded(ListDataEvent e) {
                saveMicroblockCategory();
            }

            public void intervalRemoved(ListDataEvent e) {
                saveMicroblockCategory();
            }

        };
        categoryComboBox.getModel().addListDataListener(categoryChangeListener);

        // JCheckBox.setSelected does not fire an ActionEvent. These actions therefore run only on
        // user clicks, and populateFields can set the boxes without echoing values back into the
        // editor.
        hasEikonEquivalentCheckBox = new JCheckBox(new AbstractAction("Has Eikon equivalent") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setHasEikonEquivalent(hasEikonEquivalentCheckBox.isSelected());
                }
            }
        });

        showsUpOnLogicPageCheckBox = new JCheckBox(new AbstractAction("Visible on Logic Pages") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setShowsUpOnLogicPage(showsUpOnLogicPageCheckBox.isSelected());
                }
            }
        });
        
        showsUpOnPropertyPageCheckBox = new JCheckBox(new AbstractAction("Visible on Property Pages") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setShowsUpOnPropertyPage(showsUpOnPropertyPageCheckBox.isSelected());
                }
            }
        });

        showsUpInGeographicTreeCheckBox = new JCheckBox(new AbstractAction("Visible in geographic tree") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setShowsUpInGeographicTree(showsUpInGeographicTreeCheckBox.isSelected());
                }
            }
        });

        isAllowedInsideMultiblockCheckBox = new JCheckBox(new AbstractAction("Allowed inside custom microblocks") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setIsAllowedInMultiblocks(isAllowedInsideMultiblockCheckBox.isSelected());
                }
            }
        });

        hasOwnDisplayNameCheckBox = new JCheckBox(new AbstractAction("Has Own Display Name (Very Rare)") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    // Toggling this flag changes whether the display name resource key may be
                    // edited, so the enable state is recomputed right after the editor is updated.
                    editor.setHasOwnDisplayName(hasOwnDisplayNameCheckBox.isSelected());
                    enableAppropriately();
                }
            }
        });

        hasOwnCorePropertiesCheckBox = new JCheckBox(new AbstractAction("Has Own Core Properties (Very Rare)") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setHasOwnCoreProperties(hasOwnCorePropertiesCheckBox.isSelected());
                }
            }
        });

        isBACnetCheckBox = new JCheckBox(new AbstractAction("Is BACnet") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setIsBACnet(isBACnetCheckBox.isSelected());
                }
            }
        });

        // Each remaining check box follows the same pattern: on click, copy its selected state
        // into the matching editor setter when an editor is present.
        isInProgressCheckBox = new JCheckBox(new AbstractAction("Is In Progress (Makes certain integrity tests ignore this microblock)") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setIsInProgress(isInProgressCheckBox.isSelected());
                }
            }
        });

        writeOutPreviewImageCheckBox = new JCheckBox(new AbstractAction("Write Out Preview Image") {
            public void actionPerformed(ActionEvent e) {
                if (editor != null) {
                    editor.setWriteOutPreviewImage(writeOutPreviewImageCheckBox.isSelected());
                }
            }
        });

        restrictionLevelComboBox  = new JComboBox(RestrictionLevel.values());
        restrictionLevelChangeListener = new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                saveRestrictionLevel();
            }

            public void intervalAdded(ListDataEvent e) {
                saveRestrictionLevel();
            }

            public void intervalRemoved(ListDataEvent e) {
                saveRestrictionLevel();
            }

        };
        restrictionLevelComboBox.getModel().addListDataListener(restrictionLevelChangeListener);

        // Only displayNameResourceKeyField and defaultReferenceNameField get write-back listeners.
        // The preview and menu image key fields and the format version field are display only,
        // because enableAppropriately and the lines below keep them non-editable.
        displayNameResourceKeyField = new JTextField();
        previewImageResourceKeyField = new JTextField();
        menuImageResourceKeyField = new JTextField();
        defaultReferenceNameField = new JTextField();
        formatVersionField = new JTextField();
        formatVersionField.setEditable(false);

        // Text is committed only when focus leaves the field. A value typed but never blurred
        // before the editor changes is not saved.
        displayNameResourceKeyField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveDisplayNameResource();
            }
        });

        defaultReferenceNameField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setDefaultReferenceName(defaultReferenceNameField.getText());
                }
            }
        });

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(displayNameResourceKeyField, "Display Name Resource Key:"));

        panel.add(Box.createVerticalStrut(10));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(previewImageResourceKeyField, "Preview Image Resource Key:"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(menuImageResourceKeyField, "Menu Image Resource Key:"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(formatVersionField, "Definition Format Version:"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(defaultReferenceNameField, "Default Reference Name:"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(restrictionLevelComboBox, "Restriction Level"));
        panel.add(Box.createVerticalStrut(10));

        // Every header row except the category row is followed by a 10 pixel strut, so the check
        // boxes start directly under the category selector.
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(categoryComboBox, "Category"));


        // Each check box is wrapped so that BoxLayout's Y axis alignment does not centre it; see
        // getLeftJustifiedComponent.
        panel.add(getLeftJustifiedComponent(hasEikonEquivalentCheckBox));
        panel.add(getLeftJustifiedComponent(showsUpOnLogicPageCheckBox));
        panel.add(getLeftJustifiedComponent(showsUpOnPropertyPageCheckBox));
        panel.add(getLeftJustifiedComponent(showsUpInGeographicTreeCheckBox));
        panel.add(getLeftJustifiedComponent(isAllowedInsideMultiblockCheckBox));
        panel.add(getLeftJustifiedComponent(hasOwnDisplayNameCheckBox));
        panel.add(getLeftJustifiedComponent(hasOwnCorePropertiesCheckBox));
        panel.add(getLeftJustifiedComponent(isBACnetCheckBox));
        panel.add(getLeftJustifiedComponent(isInProgressCheckBox));
        panel.add(getLeftJustifiedComponent(writeOutPreviewImageCheckBox));

        // The glue absorbs spare vertical space, pushing the definition name panel to the bottom
        // of the tab.
        panel.add(Box.createVerticalGlue());

        panel.add(getDefinitionNamePanel());
    }

    /**
     * Places the component in a horizontal box followed by horizontal glue. The glue takes all
     * extra width, so the component sits at the left edge.
     */
    public static Component getLeftJustifiedComponent(Component component) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Also assigns definitionNameField as a side effect, so setupUI must call this before
     * updateValidity or populateFields can touch that field.
     */
    private Component getDefinitionNamePanel() {
        definitionNameField = new JTextField();
        // The field is never editable, yet a focus-loss listener still copies its text into the
        // editor whenever focus leaves it.
        definitionNameField.setEditable(false);
        definitionNameField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveDefinitionName();
            }
        });

        JPanel definitionPanel = new JPanel();
        definitionPanel.setLayout(new BoxLayout(definitionPanel, BoxLayout.X_AXIS));
        definitionPanel.add(definitionNameField);

        // Capping the height at 20 keeps the X axis BoxLayout from stretching the field
        // vertically, while the width stays unbounded.
        definitionNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Internal Definition Name:"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10));
        definitionPanel.setBorder(border);
        return definitionPanel;
    }

    /**
     * Copies the field's current text into the editor, or does nothing when there is no editor.
     */
    private void saveDefinitionName() {
        if (editor != null) {
            editor.setDefinitionName(definitionNameField.getText());
        }
    }

    /**
     * Uses the same null-guarded copy for the display name resource key.
     */
    private void saveDisplayNameResource() {
        if (editor != null) {
            editor.setDisplayNameResourceKey(displayNameResourceKeyField.getText());
        }
    }

    public Component getComponent() {
        return mainPanel;
    }

    public String getName() {
        return "Advanced";
    }

    public boolean isOnlyForAdvancedUsers() {
        return true;
    }

    /**
     * Detaches this pane from the three sources registered in the constructor. After this call it
     * no longer receives editor, definition or validity notifications.
     */
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);
    }

    public void setVisible(boolean isVisible) {

    }

    /**
     * Colours each validated field by the editor's per-field error level and derives the tab's
     * overall level from them. A failure in the definition name or the restriction level counts as
     * an error. A failure in the display name, preview image or menu image resource key counts
     * only as a warning. For example, a valid name and restriction level with a bad menu image key
     * gives WARNING.
     */
    private void updateValidity() {
        if (editor == null) {
            return;
        }
        boolean warningFound = false;
        boolean errorFound = false;

        if (editor.getDefinitionNameErrorLevel() == ErrorLevel.NONE) {
            if (!isReadOnly) {
                // A valid name gets a different background depending on whether the whole tab is
                // read-only.
                definitionNameField.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
            } else {
                definitionNameField.setBackground(MicroblockBuilderConstants.VALID_NON_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
            }
            // Clearing the tooltip removes the invalid-character hint that a previous failed
            // validation may have left.
            definitionNameField.setToolTipText(null);

        } else {
            definitionNameField.setBackground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR);
            definitionNameField.setToolTipText("Invalid characters. This can only contain letters, numbers, $, -,and _.");
            errorFound = true;
        }

        if (editor.getDisplayNameResourceKeyErrorLevel() == ErrorLevel.NONE) {
            // A valid display name key is shaded as editable only when the definition has its own
            // display name, which matches the editability rule in enableAppropriately.
            if (editor.hasOwnDisplayName()) {
                displayNameResourceKeyField.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
            } else {
                displayNameResourceKeyField.setBackground(MicroblockBuilderConstants.VALID_NON_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
            }
        } else {
            displayNameResourceKeyField.setBackground(MicroblockBuilderConstants.WARNING_HIGHLIGHT_BACKGROUND_COLOR);
            warningFound = true;
        }

        if (editor.getPreviewImageResourceKeyErrorLevel() == ErrorLevel.NONE) {
            previewImageResourceKeyField.setBackground(MicroblockBuilderConstants.VALID_NON_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
        } else {
            previewImageResourceKeyField.setBackground(MicroblockBuilderConstants.WARNING_HIGHLIGHT_BACKGROUND_COLOR);
            warningFound = true;
        }

        if (editor.getMenuImageResourceKeyErrorLevel() == ErrorLevel.NONE) {
            menuImageResourceKeyField.setBackground(MicroblockBuilderConstants.VALID_NON_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
        } else {
            menuImageResourceKeyField.setBackground(MicroblockBuilderConstants.WARNING_HIGHLIGHT_BACKGROUND_COLOR);
            warningFound = true;
        }

        if (editor.getRestrictionLevelErrorLevel() == ErrorLevel.NONE) {
            // Combo boxes signal validity through foreground colour rather than background.
            restrictionLevelComboBox.setForeground(Color.black);
        } else {
            restrictionLevelComboBox.setForeground(Color.RED);
            errorFound = true;
        }

        // Errors outrank warnings, so any error yields FATAL even when warnings are also present.
        if (errorFound) {
            errorLevel = ErrorLevel.FATAL;
        } else if (warningFound) {
            errorLevel = ErrorLevel.WARNING;
        } else {
            errorLevel = ErrorLevel.NONE;
        }
        // The pane passes itself as the source so the reporter can track this tab's level
        // separately from other tabs.
        errorReporter.setErrorLevel(this, errorLevel);
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }


    /**
     * The editor is stored before enableAppropriately runs, because that method derives the enable
     * state from it. A null editor leaves the fields holding their last values, but all of them
     * are disabled.
     */
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        enableAppropriately();
        if (editor == null) {
            return;
        }
        populateFields();
    }

    /**
     * Only massive and general attribute changes refresh the fields. Other change types leave the
     * displayed values as they are.
     */
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType) {
        if (editor == null) {
            return;
        }
        if ((changeType == MicroblockDefinitionEditorService.MASSIVE_CHANGE) ||
                (changeType == MicroblockDefinitionEditorService.GENERAL_ATTRIBUTE_CHANGE)) {
            populateFields();
        }
    }

    /**
     * Requires a non-null editor. Both callers check this first.
     */
    private void populateFields() {
        definitionNameField.setText(editor.getDefinitionName());

        hasEikonEquivalentCheckBox.setSelected(editor.hasEikonEquivalent());
        
        showsUpOnLogicPageCheckBox.setSelected(editor.showsUpOnLogicPage());

        showsUpOnPropertyPageCheckBox.setSelected(editor.showsUpOnPropertyPage());

        showsUpInGeographicTreeCheckBox.setSelected(editor.showsUpInGeographicTree());

        isAllowedInsideMultiblockCheckBox.setSelected(editor.isAllowedInMultiblocks());

        hasOwnDisplayNameCheckBox.setSelected(editor.hasOwnDisplayName());

        hasOwnCorePropertiesCheckBox.setSelected(editor.hasOwnCoreProperties());

        isBACnetCheckBox.setSelected(editor.isBACnet());

        isInProgressCheckBox.setSelected(editor.isInProgress());

        writeOutPreviewImageCheckBox.setSelected(editor.getWriteOutPreviewImage());

        displayNameResourceKeyField.setText(editor.getDisplayNameResourceKey());

        menuImageResourceKeyField.setText(editor.getMenuImageResourceKey());

        formatVersionField.setText(Integer.toString(editor.getDefinitionFormatVersion()));

        defaultReferenceNameField.setText(editor.getDefaultReferenceName());

        previewImageResourceKeyField.setText(editor.getPreviewImageResourceKey());

        // The listener is detached around setSelectedItem because DefaultComboBoxModel fires
        // contentsChanged on selection. Without this, refreshing the display would immediately
        // call saveRestrictionLevel and write the value straight back into the editor.
        restrictionLevelComboBox.getModel().removeListDataListener(restrictionLevelChangeListener);
        restrictionLevelComboBox.setSelectedItem(editor.getRestrictionLevel());
        restrictionLevelComboBox.getModel().addListDataListener(restrictionLevelChangeListener);

        // Category uses the same detach, select and reattach sequence, so loading values never
        // triggers saveMicroblockCategory.
        categoryComboBox.getModel().removeListDataListener(categoryChangeListener);
        categoryComboBox.setSelectedItem(editor.getCategory());
        categoryComboBox.getModel().addListDataListener(categoryChangeListener);

    }

    /**
     * Inputs are enabled only when an editor is present and the tab is not read-only. The text
     * fields are handled through editability instead, except defaultReferenceNameField, which is
     * also enabled or disabled.
     */
    private void enableAppropriately() {
        boolean isEnabled = editor != null && !isReadOnly;
        categoryComboBox.setEnabled(isEnabled);
        hasEikonEquivalentCheckBox.setEnabled(isEnabled);
        showsUpOnLogicPageCheckBox.setEnabled(isEnabled);
        showsUpOnPropertyPageCheckBox.setEnabled(isEnabled);
        showsUpInGeographicTreeCheckBox.setEnabled(isEnabled);
        isAllowedInsideMultiblockCheckBox.setEnabled(isEnabled);
        hasOwnDisplayNameCheckBox.setEnabled(isEnabled);
        hasOwnCorePropertiesCheckBox.setEnabled(isEnabled);
        isBACnetCheckBox.setEnabled(isEnabled);
        isInProgressCheckBox.setEnabled(isEnabled);
        writeOutPreviewImageCheckBox.setEnabled(isEnabled);
        restrictionLevelComboBox.setEnabled(isEnabled);
        defaultReferenceNameField.setEnabled(isEnabled);

        // The && short-circuits when isEnabled is false, so hasOwnDisplayName is called only when
        // editor is non-null.
        boolean canEditDisplayName = isEnabled && editor.hasOwnDisplayName();
        displayNameResourceKeyField.setEditable(canEditDisplayName);
        previewImageResourceKeyField.setEditable(false);
        menuImageResourceKeyField.setEditable(false);
    }

    /**
     * Ignores notifications for any editor other than the current one. Among matching
     * notifications, only GENERAL_VALIDATION triggers a recolour.
     */
    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel) {
        if ((this.editor == null) || (this.editor != editor)) {
            return;
        }
        if (validationType == MicroblockDefinitionEditorService.GENERAL_VALIDATION) {
            updateValidity();
        }
    }

    /**
     * This overload has no validation type, so any notification for the current editor triggers a
     * full recolour.
     */
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if ((this.editor == null) || (this.editor != editor)) {
            return;
        }
        updateValidity();
    }

    /**
     * Reads the selection from the model rather than the combo box and passes it to the editor
     * unchanged.
     */
    public void saveRestrictionLevel() {
        RestrictionLevel restrictionLevel = (RestrictionLevel)restrictionLevelComboBox.getModel().getSelectedItem();
        editor.setRestrictionLevel(restrictionLevel);
    }

    /**
     * Does nothing when there is no editor. Otherwise the model's selected category is cast back
     * to MicroblockCategory, since the model holds only MicroblockCategory values.
     */
    public void saveMicroblockCategory() {
        if(editor != null) {
            MicroblockCategory category = (MicroblockCategory)categoryComboBox.getModel().getSelectedItem();
            editor.setCategory(category);
        }
    }
}
