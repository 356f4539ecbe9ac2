package com.callazo.green.builder.userinterface.graphical.editors.view;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.LengthValidator;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.builder.userinterface.graphical.editors.Validate;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Dimension;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * An editor for the properties of a BACview view.
 */
public class BacviewViewPropertiesEditor extends BasicEditorAbstract implements NoTokenSaveEditor, Validateable {
    /**
     * The admin password must be exactly this many digits.
     */
    private final static int FIXED_PASSWORD_LENGTH = 4;

    private ValidateableTextField adminPasswordField;
    private JCheckBox s37BackwardCompatibilityCheckBox;
    private JCheckBox kpdBackwardCompatibilityCheckBox;
    private JRadioButton noneAdvanceScreensRadioButton;
    private JRadioButton exec6AdvanceScreensRadioButton;
    private JRadioButton execBAdvanceScreensRadioButton;

    private BacviewView bacviewView;
    private ValidateableTextFieldOnKeyDocumentListener adminPasswordFieldDocumentListener;


    /**
     * Creates the editor for the BACview view properties.  The only argument is how to lookup up language elements.
     */
    public BacviewViewPropertiesEditor(LanguageInfo lookup) {
        // The controls are built first and then seeded from the stored preferences, so a new
        // editor starts with the saved defaults.
        init(lookup);
    }

    /**
     * Initializes this object.
     * @param languageInfo A method for looking up values for the current language.
     */
    private void init(LanguageInfo languageInfo) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        build(languageInfo);
        retrieveSettings();
    }

    /**
     * Creates the contents of the editor.
     * @param languageInfo A method for looking up values for the current language.
     */
    private void build(LanguageInfo languageInfo) {

        // Create the panel for the administrator password field.
        JPanel adminPasswordPanel = new JPanel();
        adminPasswordPanel.setLayout(new BoxLayout(adminPasswordPanel, BoxLayout.X_AXIS));
        adminPasswordPanel.setAlignmentX(0f);

        JLabel adminPasswordFieldLabel = new JLabel(languageInfo.getText("bacview-admin-password-title"));
        sizeLabel(adminPasswordFieldLabel);
        adminPasswordField = new ValidateableTextField();
        // The document validators limit typing to digits and to at most four characters.
        NumericValidator numericValidator = new NumericValidator(adminPasswordField, null, false);
        LengthValidator lengthValidator = new LengthValidator(adminPasswordField, FIXED_PASSWORD_LENGTH);
        // Separate from the document validators, this one requires exactly four characters and is
        // checked on each key through the listener.
        LengthValidator sizeValidator = new LengthValidator(adminPasswordField, FIXED_PASSWORD_LENGTH, FIXED_PASSWORD_LENGTH, true);
        // Only the numeric and maximum-length checks gate insertion; sizeValidator is used only
        // for on-key feedback.
        adminPasswordField.setDocument(new DocumentValidator(new Validate[]{numericValidator, lengthValidator}));
        adminPasswordFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(adminPasswordField, sizeValidator);
        adminPasswordField.getDocument().addDocumentListener(adminPasswordFieldDocumentListener);

        sizeField(adminPasswordField);

        adminPasswordPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        adminPasswordPanel.add(adminPasswordFieldLabel);
        adminPasswordPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        adminPasswordPanel.add(adminPasswordField);
        adminPasswordPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        // Add the contents of the edit panel.
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(adminPasswordPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(createBackCompatabilityPanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(createAdvanvedScreenPanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(Box.createVerticalGlue());
    }

    /**
     * Creates the panel for the backward compatibility control.
     * @param languageInfo A method for looking up values for the current language.
     */
    private JPanel createBackCompatabilityPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("bacview-backward-compatibility")));
        panel.setAlignmentX(0f);

        String targetPreviousWebCTRLOptionLabel = languageInfo.getText("s37-bacview-backward-compatibility");
        s37BackwardCompatibilityCheckBox = new JCheckBox(targetPreviousWebCTRLOptionLabel);
        sizeField(s37BackwardCompatibilityCheckBox);
        panel.add(s37BackwardCompatibilityCheckBox);

        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        String targetExec6OptionLabel = languageInfo.getText("kpd-bacview-backward-compatibility");
        kpdBackwardCompatibilityCheckBox = new JCheckBox(targetExec6OptionLabel);
        sizeField(kpdBackwardCompatibilityCheckBox);
        panel.add(kpdBackwardCompatibilityCheckBox);

        return panel;
    }

    /**
     * Creates the panel for the advanced screen section.
     * @param languageInfo A method for looking up values for the current language.
     */
    private JPanel createAdvanvedScreenPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("bacview-advanced-screens")));
        panel.setAlignmentX(0f);

        // The group keeps the three advanced screen options mutually exclusive, with None as the
        // initial choice.
        ButtonGroup backCompatGroup = new ButtonGroup();
        String noneOptionLabel = languageInfo.getText("none-bacview-advanced-screens");
        noneAdvanceScreensRadioButton = new JRadioButton(noneOptionLabel);
        noneAdvanceScreensRadioButton.setSelected(true);
        backCompatGroup.add(noneAdvanceScreensRadioButton);
        sizeField(noneAdvanceScreensRadioButton);
        panel.add(noneAdvanceScreensRadioButton);

        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        String targetPreviousWebCTRLOptionLabel = languageInfo.getText("exec6-bacview-advanced-screens");
        exec6AdvanceScreensRadioButton = new JRadioButton(targetPreviousWebCTRLOptionLabel);
        backCompatGroup.add(exec6AdvanceScreensRadioButton);
        sizeField(exec6AdvanceScreensRadioButton);
        panel.add(exec6AdvanceScreensRadioButton);

        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        String targetExec6OptionLabel = languageInfo.getText("execb-bacview-advanced-screens");
        execBAdvanceScreensRadioButton = new JRadioButton(targetExec6OptionLabel);
        backCompatGroup.add(execBAdvanceScreensRadioButton);
        sizeField(execBAdvanceScreensRadioButton);
        panel.add(execBAdvanceScreensRadioButton);

        return panel;
    }

    /**
     * Loads the control values from the parent view properties object.
     * @param editedObject The parent object being edited.  The BacviewView will store the values.
     * @param view The currently active view or null if no view is active.
     * @param rootEditor The main editor that will provide multi-level undo/redo tokens to this editor.
     */
    public boolean load(Object editedObject, View view, BasicEditor rootEditor) {
        // Cleared first so a non BacviewView argument leaves no previous object to save into.
        bacviewView = null;

        if (editedObject instanceof BacviewView) {
            bacviewView = (BacviewView) editedObject;

            adminPasswordField.setText(bacviewView.getAdminPassword());
            // Setting the text programmatically is followed by an explicit validate so the field
            // shows its state for the loaded value.
            adminPasswordFieldDocumentListener.validate();
            s37BackwardCompatibilityCheckBox.setSelected(bacviewView.isS37Needed());
            kpdBackwardCompatibilityCheckBox.setSelected(bacviewView.isKPDNeeded());
            setAdvancedScreen(bacviewView.getAdvancedScreensSetting());
        }

        // Returns true even when the object is not a BacviewView and nothing was loaded.
        return true;
    }

    /**
     * Saves the data in the control to the edit object.
     */
    public boolean saveWithNoUndoRedoToken() {
        boolean changed = false;

        // Save the administrator password.
        if (!adminPasswordField.getText().equals(bacviewView.getAdminPassword())) {
            bacviewView.setAdminPassword(adminPasswordField.getText());
            changed = true;
        }

        // Save the s37 backward compatibility.
        if (s37BackwardCompatibilityCheckBox.isSelected() != bacviewView.isS37Needed()) {
            bacviewView.setS37Needed(s37BackwardCompatibilityCheckBox.isSelected());
            changed = true;
        }

        // Save the kpd backward compatibility.
        if (kpdBackwardCompatibilityCheckBox.isSelected() != bacviewView.isKPDNeeded()) {
            bacviewView.setKPDNeeded(kpdBackwardCompatibilityCheckBox.isSelected());
            changed = true;
        }

        // Save the advanced screen setting.
        BacviewView.AdvancedScreensSetting advancedScreensSetting = getAdvancedScreen();
        // Compared by identity, which works for enum constants.
        if (advancedScreensSetting != bacviewView.getAdvancedScreensSetting()) {
            bacviewView.setAdvancedScreensSetting(advancedScreensSetting);
            changed = true;
        }

        return changed;
    }

    public void save() {
       // The changed flag is dropped here; callers of save cannot see whether anything was
       // written.
       saveWithNoUndoRedoToken();
    }

    /**
     * Does nothing; this editor does not report value changes.
     */
    public void valuesChanged(Object source) {
    }

    /**
     * Gets the class handled by this editor
     * @return The class edited by this editor.
     */
    public Class getEditClass() {
        return BacviewView.class;
    }

    /**
     * Gets the object being edited by this editor if any.
     * @return The object that is being edited by this editor or null if none is available.
     */
    public Object getEditedObject() {
        return bacviewView;
    }

    /**
     * Checking for an error state in the editor.
     * @return true when the admin password is empty or has exactly the required number of digits.
     */
    public boolean isInputValid() {
        return adminPasswordField.getText().length() == 0 || adminPasswordField.getText().length() == FIXED_PASSWORD_LENGTH;
    }

    /**
     * A place for implementation-specific items that should be done in initialize() such as location management.
     */
    public void initialize() {

    }

    /**
     * Gets the help string for a link to the help text that would apply to this editor.
     * @return The help link for this editor.
     */
    public String getHelp() {
        return HelpLinks.HELP_LINK_12.toString();
    }

    /**
     * Stores the settings.
     */
    protected void finalize() throws Throwable {
        // Runs only when the garbage collector finalizes the editor, so the timing of the
        // preference write is not fixed.
        storeSettings();
    }

    /**
     * Sets the advanced screen button.
     * @param advanceScreenSetting The setting for the advanced screen.
     */
    private void setAdvancedScreen(BacviewView.AdvancedScreensSetting advanceScreenSetting) {
        if (advanceScreenSetting == BacviewView.AdvancedScreensSetting.ExecB) {
            execBAdvanceScreensRadioButton.setSelected(true);
        } else if (advanceScreenSetting == BacviewView.AdvancedScreensSetting.Exec6) {
            exec6AdvanceScreensRadioButton.setSelected(true);
        } else {
            noneAdvanceScreensRadioButton.setSelected(true);
        }
    }

    /**
     * Get which setting is currently selected for advanced screen.
     * @return The enumerated value associated with the selected button.
     */
    private BacviewView.AdvancedScreensSetting getAdvancedScreen() {
        if (execBAdvanceScreensRadioButton.isSelected()) {
            return BacviewView.AdvancedScreensSetting.ExecB;
        } else if (exec6AdvanceScreensRadioButton.isSelected()) {
            return BacviewView.AdvancedScreensSetting.Exec6;
        } else {
            return BacviewView.AdvancedScreensSetting.None;
        }
    }

    /** The preferences keys under which properties controlled by this dialog are persisted.  **/
    private static String S37_NEEDED_PREFERENCES_KEY = "S37 needed";
    private static String KPD_NEEDED_PREFERENCES_KEY = "KPD needed";
    private static String ADVANCED_SCREEN_PREFERENCES_KEY = "Advanced Screens";

    /**
     * Saves the default settings in a preference object.
     */
    private void storeSettings() {
        // Preferences are stored per user under this class's package node.
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // These fixed values are written regardless of what the controls currently show.
        boolean s37NeededPreference = false;
        boolean kpdNeededPreference = false;
        BacviewView.AdvancedScreensSetting advancedScreenSettingPreference = BacviewView.AdvancedScreensSetting.None;
        
        
        prefs.putBoolean(S37_NEEDED_PREFERENCES_KEY, s37NeededPreference);
        prefs.putBoolean(KPD_NEEDED_PREFERENCES_KEY, kpdNeededPreference);
        prefs.put(ADVANCED_SCREEN_PREFERENCES_KEY, advancedScreenSettingPreference.getValue());
    }

    /**
     * Retrieves all of the settings from a preference and assigns them to the appropriate elements.
     */
    private void retrieveSettings() {
        // Get the contents of the preferences.
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        boolean s37NeededPreference = prefs.getBoolean(S37_NEEDED_PREFERENCES_KEY, false);
        boolean kpdNeededPreference = prefs.getBoolean(KPD_NEEDED_PREFERENCES_KEY, false);
        // The stored string is turned back into a setting; when the key is absent, None's value is
        // used.
        BacviewView.AdvancedScreensSetting advancedScreenSettingPreference = BacviewView.AdvancedScreensSetting.getAdvancedScreen(
                prefs.get(ADVANCED_SCREEN_PREFERENCES_KEY, BacviewView.AdvancedScreensSetting.None.getValue()));

        s37BackwardCompatibilityCheckBox.setSelected(s37NeededPreference);
        kpdBackwardCompatibilityCheckBox.setSelected(kpdNeededPreference);
        setAdvancedScreen(advancedScreenSettingPreference);
    }

    public String getTitleResourceKey() {
        return "general.general-tab";
    }
}
