/*
 * Editor for an OnOffAutoControl: initialize builds the input components once and has
 * TouchViewOnOffAutoControlPanel lay them out, load copies a control's microblock path,
 * advanced-path flag, show state and automatic and manual paths into them, and save writes those
 * five values back through the OnOffAutoControlEditActuator. Calls need the order initialize, then
 * load, before any save, since load stores the view and control that save passes on. When an edit
 * is reported through valuesChanged, the editor re-applies which path fields are enabled and
 * validated and then saves. The advanced-path check box chooses between the single microblock path
 * and the automatic/manual pair.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.OnOffAutoControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.OnOffAutoControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class TouchViewOnOffAutoControlEditor extends AbstractBasicTouchViewEditor {

    /**
     * Applies each saved value to the control; every call receives the control, this editor and
     * the view.
     */
    private OnOffAutoControlEditActuator editActuator;
    /**
     * Set only by a successful load, and passed to every actuator call in save.
     */
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    /**
     * Lays out the form and keeps the two sub-panels that configureAdvancedFields switches on and
     * off.
     */
    private TouchViewOnOffAutoControlPanel panel;

    private LanguageInfo languageInfo;

    private JCheckBox useAdvancedCheckBox;
    private ValidateableTextField microblockField;
    private ValidateableTextField automaticPathField;
    private ValidateableTextField manualPathField;

    private JRadioButton onRadioButton;
    private JRadioButton offRadioButton;
    private JRadioButton autoRadioButton;

    private JLabel automaticPathLabel;
    private JLabel manualPathLabel;

    /**
     * One listener per path field, kept so load can run validate and configureAdvancedFields can
     * turn validation on or off for each field.
     */
    private ValidateableTextFieldOnKeyDocumentListener microblockPathDocumentListener;
    private ValidateableTextFieldOnKeyDocumentListener automaticPathDocumentListener;
    private ValidateableTextFieldOnKeyDocumentListener manualPathDocumentListener;

    private ExpressionPopupMouseListener automaticPathFieldPopupListener;
    private ExpressionPopupMouseListener manualPathFieldPopupListener;

    public TouchViewOnOffAutoControlEditor(OnOffAutoControlEditActuator editActuator, TouchViewOnOffAutoControlPanel panel,
                                                             JPopupMenu expressionPopupMenu, LanguageInfo languageInfo,
                                                             PathFactory pathFactory) {
        super(languageInfo, pathFactory);
        this.panel = panel;
        this.languageInfo = languageInfo;
        this.editActuator = editActuator;
        // popupMenu is inherited; it must be set here because initialize builds the popup
        // listeners from it.
        this.popupMenu = expressionPopupMenu;
    }

    @Override
    public void initialize() {

        useAdvancedCheckBox = new JCheckBox();
        microblockField = new ValidateableTextField();

        automaticPathLabel = new JLabel(languageInfo.getText("editor.auto-expression"), SwingConstants.RIGHT);
        automaticPathField = new ValidateableTextField();

        manualPathLabel = new JLabel(languageInfo.getText("editor.manual-expression"), SwingConstants.RIGHT);
        manualPathField = new ValidateableTextField();

        onRadioButton = new JRadioButton();
        offRadioButton = new JRadioButton();
        autoRadioButton = new JRadioButton();
        // The group makes the three buttons mutually exclusive; a local variable is enough because
        // each button's model keeps a reference to its group.
        ButtonGroup ooaButtonGroup = new ButtonGroup();
        ooaButtonGroup.add(onRadioButton);
        ooaButtonGroup.add(offRadioButton);
        ooaButtonGroup.add(autoRadioButton);

        // Must be created before addOnKeyListeners, which hands this validator to each document
        // listener.
        gqlExpressionValidator = new GQLExpressionValidator(languageInfo);

        // createPanel has to run before configureAdvancedFields is ever called, because the panel
        // stores the sub-panels that method enables and disables.
        mainPanel = panel.createPanel(microblockField,
                                                    useAdvancedCheckBox, automaticPathLabel,
                                                    automaticPathField, manualPathLabel, manualPathField,
                                                    onRadioButton, offRadioButton, autoRadioButton,
                                                    languageInfo);


        automaticPathFieldPopupListener = new ExpressionPopupMouseListener(automaticPathField, popupMenu);
        manualPathFieldPopupListener = new ExpressionPopupMouseListener(manualPathField, popupMenu);

        // Every path field, the microblock one included, opens the shared expression popup on
        // mouse events.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        automaticPathField.addMouseListener(automaticPathFieldPopupListener);
        manualPathField.addMouseListener(manualPathFieldPopupListener);


        addOnKeyListeners();
        setInitialized();
    }

    /**
     * Document listeners are attached once here and stay attached across loads, unlike
     * valueChangeListener, which load removes and adds again each time.
     */
    private void addOnKeyListeners() {

        microblockPathDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(microblockField, gqlExpressionValidator);
        microblockField.getDocument().addDocumentListener(microblockPathDocumentListener);

        automaticPathDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(automaticPathField, gqlExpressionValidator);
        automaticPathField.getDocument().addDocumentListener(automaticPathDocumentListener);

        manualPathDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(manualPathField, gqlExpressionValidator);
        manualPathField.getDocument().addDocumentListener(manualPathDocumentListener);
    }

    @Override
    public Class getEditClass() {
        return OnOffAutoControl.class;
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    @Override
    public void valuesChanged(Object source) {
        // The check box is read on every change, so toggling it swaps the enabled path panel and
        // the active validation before the values are saved.
        configureAdvancedFields(useAdvancedCheckBox.isSelected());
        save();
    }

    @Override
    public void save() {
        // Every value is written on each save, not only the one that changed.
        String gqlPathString = microblockField.getText();
        Path gqlPath = createPath(gqlPathString, view);
        // The control's touch view control is cast to PathUser, so a control not implementing it
        // fails here with a ClassCastException.
        editActuator.setPath(gqlPath, (PathUser) control.getTouchViewControl(), control, this, view);

        editActuator.setShowState(getShowState(), control, this, view);
        editActuator.setUseAdvancedPath(useAdvancedCheckBox.isSelected(), control, this, view);

        Path automaticPath = createPath(automaticPathField.getText(), view);
        editActuator.setAutomaticPath(automaticPath, control, this, view);

        Path manualPath = createPath(manualPathField.getText(), view);
        editActuator.setManualPath(manualPath, control, this, view);
    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        // Only a TouchViewControlAdapter whose control class is exactly OnOffAutoControl is
        // accepted; == rejects subclasses, and any other object returns false with the editor's
        // state left as it was.
        if ((editClass instanceof TouchViewControlAdapter) &&
                (((TouchViewControlAdapter) editClass).getControlClass() == OnOffAutoControl.class)) {

            // Removing first keeps valueChangeListener from being registered twice when load runs
            // again for another control; Swing accepts duplicate listeners, so each edit would
            // otherwise be reported once per earlier load.
            removeListener();
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
            OnOffAutoControl onOffAutoControl = (OnOffAutoControl) controlAdapter.getTouchViewControl();

            //order is important here. the values and the enable/disable state of the
            //components are set before the change listeners are added.

            setMicroblockPathValue(onOffAutoControl.getPath(), microblockField);
            // Validating right after setText makes the field's error marking match the text just
            // loaded.
            microblockPathDocumentListener.validate();

            setUseAdvancePathCheckBoxState(onOffAutoControl.isUseAdvancedPath());

            setShowState(onOffAutoControl.getShowState());
            setMicroblockPathValue(onOffAutoControl.getAutomaticGQLPath(), automaticPathField);
            automaticPathDocumentListener.validate();
            setMicroblockPathValue(onOffAutoControl.getManualGqlPath(), manualPathField);
            manualPathDocumentListener.validate();
            // Uses the loaded flag, which was copied into the check box just above, so panel state
            // and validation match the new control.
            configureAdvancedFields(onOffAutoControl.isUseAdvancedPath());

            // Stored only after the fields are filled, just before addListener, so by the time an
            // edit can lead to save these point at the newly loaded control.
            this.view = (TouchViewAdapter) owningView;
            this.control = (TouchViewControlAdapter) editClass;

            addListener();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public JComponent getInterface() {
        return mainPanel;
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public View getView() {
        return view;
    }

    private void addListener() {

        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        //add component change listener
        useAdvancedCheckBox.addActionListener(valueChangeListener);
        onRadioButton.addActionListener(valueChangeListener);
        offRadioButton.addActionListener(valueChangeListener);
        autoRadioButton.addActionListener(valueChangeListener);

        automaticPathField.addFocusListener(valueChangeListener);
        automaticPathField.addKeyListener(valueChangeListener);

        manualPathField.addFocusListener(valueChangeListener);
        manualPathField.addKeyListener(valueChangeListener);
    }

    private void removeListener() {

        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        //remove component change listener
        useAdvancedCheckBox.removeActionListener(valueChangeListener);
        onRadioButton.removeActionListener(valueChangeListener);
        offRadioButton.removeActionListener(valueChangeListener);
        autoRadioButton.removeActionListener(valueChangeListener);

        automaticPathField.removeFocusListener(valueChangeListener);
        automaticPathField.removeKeyListener(valueChangeListener);

        manualPathField.removeFocusListener(valueChangeListener);
        manualPathField.removeKeyListener(valueChangeListener);
    }


    /**
     * The two modes exclude each other: with useAdvanced true the advanced panel is enabled, the
     * microblock panel disabled and only the automatic and manual fields validated; false reverses
     * all three, so a field not in use is not marked invalid.
     */
    private void configureAdvancedFields(boolean useAdvanced) {
        panel.enableAdvancedPanel(useAdvanced);
        panel.enableMicroblockPathPanel(!useAdvanced);

        microblockPathDocumentListener.setValidationEnabled(!useAdvanced);
        automaticPathDocumentListener.setValidationEnabled(useAdvanced);
        manualPathDocumentListener.setValidationEnabled(useAdvanced);
    }

    private void setUseAdvancePathCheckBoxState(boolean editable) {
        useAdvancedCheckBox.setSelected(editable);
    }

    /**
     * A value matching none of the three leaves the selection as it was, possibly from a
     * previously loaded control.
     */
    private void setShowState(OnOffAutoControl.ShowState showState) {
        if (showState == OnOffAutoControl.ShowState.On) {
            onRadioButton.setSelected(true);
        }  else if (showState == OnOffAutoControl.ShowState.Off) {
            offRadioButton.setSelected(true);
        } else if  (showState == OnOffAutoControl.ShowState.Auto) {
            autoRadioButton.setSelected(true);
        }
    }

    /**
     * Off and Auto are tested first, so On is returned both when On is selected and when no button
     * is selected.
     */
    private OnOffAutoControl.ShowState getShowState() {
        if (offRadioButton.isSelected()) {
            return OnOffAutoControl.ShowState.Off;
        } else if (autoRadioButton.isSelected()) {
            return OnOffAutoControl.ShowState.Auto;
        } else {
            return OnOffAutoControl.ShowState.On;
        }
    }

    /**
     * A null Path or a Path with a null string shows an empty field, so a later save sends empty
     * text to createPath.
     */
    private void setMicroblockPathValue(Path gqlPath, ValidateableTextField textField) {
        String microblockPath = (gqlPath == null) || (gqlPath.getPath() == null) ? "" : gqlPath.getPath();
        textField.setText(microblockPath);
    }
}
