/*
 * Base for the touch view creation dialogs. It builds a modal dialog with two screen-size radio
 * buttons plus OK and Cancel, records the chosen form factor and whether the user confirmed, and
 * saves the choice as JSON under a preference key given by the subclass, so the next dialog opens
 * with it. Subclasses call init, then showEditor, then read creationResponse and
 * getFormFactorType. setFormFactorType keeps the formFactorType field and defaultPropertiesMap in
 * step.
 */
package com.callazo.viewbuilder.userinterface.view;

import com.callazo.green.builder.foundation.interaction.ViewCreationInteraction;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public abstract class OriginalTouchCreationEditor implements ViewCreationInteraction {
    private final Component parent;
    private final LanguageInfo lookup;
    private final PreferencesContainer preferences;

    private JDialog dialog;
    /**
     * Set by the OK and Cancel listeners; subclasses reset it to CANCEL before each showing.
     */
    protected CreationResponse creationResponse = CreationResponse.CANCEL;

    /**
     * Guards init so preferences are read and the dialog is built once per editor; later calls
     * reuse the same dialog and buttons.
     */
    private boolean hasInitialized = false;
    
    protected enum FormFactorType{Original, Plus};
    private FormFactorType formFactorType;

    /**
     * A string map written out as JSON; the form factor is stored by enum name, e.g.
     * {"form-factor-type":"Plus"}.
     */
    private HashMap<String, String> defaultPropertiesMap = new HashMap<String, String>();

    private static final String DEFAULT_FORM_FACTOR_TYPE_KEY = "form-factor-type";

    private final String creationEditorDefaultsKey;
    private final String dialogTitleResourceKey;


    protected OriginalTouchCreationEditor(Component parent, LanguageInfo lookup, PreferencesContainer preferences, String creationEditorDefaultsKey, String dialogTitleResourceKey) {
        this.parent = parent;
        this.lookup = lookup;
        this.preferences = preferences;

        this.creationEditorDefaultsKey = creationEditorDefaultsKey;
        this.dialogTitleResourceKey = dialogTitleResourceKey;

        // Seeds both the field and the map with Original, so the panel finds a key when no
        // preference has been saved.
        setFormFactorType(FormFactorType.Original);
    }

    protected void showEditor() {
        // setVisible(true) on this modal dialog blocks until a button listener hides it.
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    protected void hideEditor() {
        dialog.setVisible(false);
    }

    protected void init() {
        if (hasInitialized) {
            return;
        }
        hasInitialized = true;

        // Preferences are read first because the radio buttons take their starting selection from
        // the map.
        readDefaultProperties();
        setupUI();
    }

    private void setupUI() {
        String title = lookup.getText(dialogTitleResourceKey);

        // The parent must be a JFrame or this cast throws; the true flag makes the dialog modal.
        dialog = new JDialog((JFrame)parent, title, true);
        dialog.setSize(450, 250);

        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
        dialog.getContentPane().add(dialogPanel);

        // Vertical stack: an 8-pixel top gap, the size panel, glue that pushes the buttons down in
        // the 450x250 dialog, then a 10-pixel bottom gap.
        dialogPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        dialogPanel.add(createFormFactorTypePanel());
        dialogPanel.add(Box.createVerticalGlue());
        dialogPanel.add(createOkCancelPanel());
        dialogPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    }

    // ===== Form factor type selection panel ======
    
    private JPanel createFormFactorTypePanel() {
        String defaultFormFactorTypeString = defaultPropertiesMap.get(DEFAULT_FORM_FACTOR_TYPE_KEY);
        // valueOf needs the exact enum name: "Plus" selects the plus button, and an unknown name
        // throws IllegalArgumentException. This local, not the field, sets the starting selection.
        FormFactorType formFactorType = FormFactorType.valueOf(defaultFormFactorTypeString);

        ButtonGroup buttonGroup = new ButtonGroup();

        JRadioButton originalButton = new JRadioButton(lookup.getText("touchview.creation-editor.screen-size.4-inch.label"));
        originalButton.setSelected(formFactorType == FormFactorType.Original);
        originalButton.addActionListener(originalButtonListener);

        JRadioButton plusButton = new JRadioButton(lookup.getText("touchview.creation-editor.screen-size.5-inch.label"));
        plusButton.setSelected(formFactorType == FormFactorType.Plus);
        plusButton.addActionListener(plusButtonListener);

        // Grouping makes the two buttons mutually exclusive.
        buttonGroup.add(originalButton);
        buttonGroup.add(plusButton);

        // Setup the panel that holds the radio buttons.
        JPanel radioButtonPanel = new JPanel();
        radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.X_AXIS));

        Border outsideBorder = BorderFactory.createEmptyBorder(0, 8, 0, 8);
        Border titleBorder = BorderFactory.createTitledBorder(lookup.getText("touchview.creation-editor.screen-size.title"));
        radioButtonPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, titleBorder));

        radioButtonPanel.add(Box.createHorizontalGlue());
        radioButtonPanel.add(originalButton);
        radioButtonPanel.add(plusButton);
        radioButtonPanel.add(Box.createHorizontalGlue());

        return radioButtonPanel;
    }

    /**
     * Each radio listener updates the field and the map at once, but the map reaches the
     * preferences only when OK or Cancel runs writeDefaultProperties.
     */
    private ActionListener originalButtonListener = (ActionEvent e) -> {
        setFormFactorType(FormFactorType.Original);
    };

    private ActionListener plusButtonListener = (ActionEvent e) -> {
        setFormFactorType(FormFactorType.Plus);
    };

    private void setFormFactorType(FormFactorType formFactorType) {
        this.formFactorType = formFactorType;

        defaultPropertiesMap.put(DEFAULT_FORM_FACTOR_TYPE_KEY, this.formFactorType.name());
    }

    protected FormFactorType getFormFactorType() {
        return formFactorType;
    }

    // ===== OK and Cancel panel ======

    private JComponent createOkCancelPanel() {
        JPanel okCancelPanel = new JPanel();
        okCancelPanel.setLayout(new BoxLayout(okCancelPanel, BoxLayout.X_AXIS));

        JButton okButton = new JButton(lookup.getText("touchview.ok.button.title"));
        okButton.addActionListener(okButtonListener);

        JButton cancelButton = new JButton(lookup.getText("touchview.cancel.button.title"));
        cancelButton.addActionListener(cancelButtonListener);

        okCancelPanel.add(okButton);
        okCancelPanel.add(Box.createRigidArea(new Dimension(8, 0)));
        okCancelPanel.add(cancelButton);

        return okCancelPanel;
    }

    private ActionListener okButtonListener = (ActionEvent ev) -> {
        dialogButtonAction(CreationResponse.OK);
    };

    private ActionListener cancelButtonListener = (ActionEvent ev) -> {
        dialogButtonAction(CreationResponse.CANCEL);
    };

    private void dialogButtonAction(CreationResponse creationResponse) {
        // Stored before hiding, because hiding ends the blocked showEditor call and the subclass
        // then reads this value.
        this.creationResponse = creationResponse;

        hideEditor();

        // Cancel saves too, so a size picked and then cancelled becomes the next default.
        writeDefaultProperties();
    }

    private void writeDefaultProperties() {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectWriter objectWriter = objectMapper.writer();

            // A serialisation failure is only printed, leaving the previously saved preference
            // unchanged.
            String defaultPropertiesString = objectWriter.writeValueAsString(defaultPropertiesMap);
            preferences.setPropertyValue(creationEditorDefaultsKey, defaultPropertiesString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
	private void readDefaultProperties() {
        String defaultPropertiesString = preferences.getPropertyValueString(creationEditorDefaultsKey);
        // With nothing saved, the map keeps the Original entry set by the constructor.
        if (defaultPropertiesString == null || defaultPropertiesString.isEmpty()) {
            return;
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader objectReader = objectMapper.reader(defaultPropertiesMap.getClass());
            // The parsed map replaces the constructor's map. The field follows only when the key
            // is present and non-empty, e.g. "Plus" sets formFactorType to Plus.
            defaultPropertiesMap = objectReader.readValue(defaultPropertiesString);

            String formFactorTypeString = defaultPropertiesMap.get(DEFAULT_FORM_FACTOR_TYPE_KEY);
            if (formFactorTypeString != null && !formFactorTypeString.isEmpty()) {
                formFactorType = FormFactorType.valueOf(defaultPropertiesMap.get(DEFAULT_FORM_FACTOR_TYPE_KEY));
            }
        } catch (JsonProcessingException e1) {
            // On bad JSON the assignment above never happens, so the constructor's map and field
            // stay as they were.
            e1.printStackTrace();
        }
    }
}
