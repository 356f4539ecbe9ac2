/*
 * Edits where a button control links to. The target is either a screen picked from a combo box or,
 * for controls implementing OptionalLink, a BACnet device ID typed into a text field, with
 * optional custom link text. initialize builds the Swing components and on-key validators once.
 * load binds a control and view, has the panel builder lay out the link panel, fills the
 * components from the control, runs configureControls to set enabled states and any parameter
 * sub-editor, and then reattaches listeners. Each later change passes through valuesChanged, which
 * reconfigures components for the event source and then writes every value back through the
 * actuator.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.BACnetDeviceIdValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ParameterizedControlEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ButtonControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.ButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.LinkParameters;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentListener;

/**
 * Editor for the graphical representation of a TouchView Control.
 */
public class TouchViewButtonControlEditor extends AbstractBasicTouchViewEditor {

    private ButtonControlEditActuator editActuator;
    private TouchViewButtonControlPanel panel;
    /**
     * Supplies the sub-editor shown for screen choices that are LinkParameters.
     */
    private final ParameterizedControlEditorLibrarian parameterizedControlLibrarian;

    private TouchViewAdapter view;
    private TouchViewControlAdapter control;

    private JPanel mainPanel;
    private ValidateableComboBox linkToScreenComboBox;
    private JCheckBox useCustomLinkTextCheckBox;
    private ValidateableTextField bacnetDeviceIdTextField;
    private BACnetDeviceIdValidator bacnetDeviceIdValidator;
    private ValidateableTextField customLinkTextField;

    private JRadioButton linkToScreenRadioButton;
    private JRadioButton linkToBACnetDeviceIdRadioButton;

    private JLabel useCustomLinkLabel;
    private JLabel customLinkLabel;
    private ValidateableTextFieldOnKeyDocumentListener customLinkNameDocumentListener;

    /**
     * The embedded sub-editor panel for the current LinkParameters choice, or null when no such
     * panel is shown.
     */
    JPanel linkScreenParameterPanel;

    /**
     * Together with lastEditedControl, this decides whether changing the combo selection discards
     * the control's stored extended parameters.
     */
    private Object previouslySelectedLink;
    private TouchViewControlAdapter lastEditedControl;

    public TouchViewButtonControlEditor(
            ButtonControlEditActuator editActuator,
            TouchViewButtonControlPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory,
            ParameterizedControlEditorLibrarian parameterizedControlLibrarian) {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.parameterizedControlLibrarian = parameterizedControlLibrarian;
    }

    @Override
    public void initialize() {
        linkToScreenRadioButton = new JRadioButton();
        // The button group keeps exactly one radio selected, and the screen link is the starting
        // choice.
        linkToScreenRadioButton.setSelected(true);
        linkToBACnetDeviceIdRadioButton = new JRadioButton();
        ButtonGroup linkToButtonGroup = new ButtonGroup();
        linkToButtonGroup.add(linkToScreenRadioButton);
        linkToButtonGroup.add(linkToBACnetDeviceIdRadioButton);

        linkToScreenComboBox = new ValidateableComboBox();
        useCustomLinkTextCheckBox = new JCheckBox();
        bacnetDeviceIdTextField = new ValidateableTextField();
        customLinkTextField = new ValidateableTextField();
        useCustomLinkLabel = new JLabel();
        customLinkLabel = new JLabel();
        mainPanel = panel.createPanel();

        addOnKeyListeners();

        setInitialized();
    }

    private void addOnKeyListeners() {
        // The listener is kept in a field so that configureControls can switch custom-text
        // validation on and off.
        customLinkNameDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(customLinkTextField, super.touchViewPreviewTextValidator);
        customLinkTextField.getDocument().addDocumentListener(customLinkNameDocumentListener);

        bacnetDeviceIdValidator = new BACnetDeviceIdValidator(languageInfo);
        // Device ID validation runs on every keystroke, so this listener is not kept.
        DocumentListener pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(bacnetDeviceIdTextField, bacnetDeviceIdValidator);
        bacnetDeviceIdTextField.getDocument().addDocumentListener(pathFieldDocumentListener);
    }

    /**
     * Get the class to be edited.
     *
     * @return the class to be edited.
     */
    @Override
    public Class getEditClass() {
        // Advertises ButtonControlBase, and load repeats the check on the adapter's wrapped
        // control.
        return ButtonControlBase.class;
    }

    /**
     * Returns the object being edited.
     *
     * @return the object being edited
     */
    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Notifies the editor that a value has changed.
     * It is up to the editor to determine which control changed the value and how to respond to the change.
     *
     * @param source The source of the change.
     */
    @Override
    public void valuesChanged(Object source) {
        // Reconfiguring first makes enabled states and the sub-editor match the new selection
        // before the values are persisted.
        configureControls(source);
        save();
    }


    @SuppressWarnings("unchecked")
    private void configureControls(Object source) {
        final boolean linkingToBACnetDeviceId = linkToBACnetDeviceIdRadioButton.isSelected();

        final boolean sourceIslinkToRadioButtons = source == linkToBACnetDeviceIdRadioButton || source == linkToScreenRadioButton;
        // Enabled states of the combo and the device field are recomputed only for radio events;
        // load forces this branch by passing the screen radio.
        if (sourceIslinkToRadioButtons) {
            linkToScreenComboBox.setEnabled(linkToScreenRadioButton.isSelected());
            bacnetDeviceIdTextField.setEnabled((linkToBACnetDeviceIdRadioButton.isSelected()));
            if (linkingToBACnetDeviceId) {
                // A device ID link cannot use the custom-text checkbox, and the device field is
                // revalidated so its error state matches its current text.
                useCustomLinkTextCheckBox.setEnabled(false);

                boolean isValid = bacnetDeviceIdValidator.validate(bacnetDeviceIdTextField.getText()).isValid();
                bacnetDeviceIdTextField.setIsValid(isValid);
            } else {
                useCustomLinkTextCheckBox.setEnabled(true);

                // While a screen is the target, the device field is marked valid whatever it
                // contains.
                bacnetDeviceIdTextField.setIsValid(true);
            }
            useCustomLinkLabel.setEnabled(useCustomLinkTextCheckBox.isEnabled());
        }

        final boolean usingCustomLinkText = useCustomLinkTextCheckBox.isSelected();

        // For example, with the device ID selected and the checkbox unchecked, the field is
        // enabled but, through the next lines, not validated.
        customLinkTextField.setEnabled(usingCustomLinkText || linkingToBACnetDeviceId);
        customLinkLabel.setEnabled(customLinkTextField.isEnabled());
        customLinkNameDocumentListener.setValidationEnabled(usingCustomLinkText);

        // Only combo events rebuild the parameter sub-editor.
        if(source==linkToScreenComboBox) {
            ExtendedParametersLink exlink = (ExtendedParametersLink) control.getTouchViewControl();
            ValidateableComboBox comboBox = (ValidateableComboBox) source;
            // Assumes the combo holds a non-null ComboBoxItemDTO selection whenever it fires.
            ComboBoxItemDTO itemSelected = (ComboBoxItemDTO) comboBox.getSelectedItem();
            Object item = itemSelected.getItem();
            if(item instanceof LinkParameters){
                if (linkScreenParameterPanel != null) {
                    // Switching to a different LinkParameters item drops the old panel; stored
                    // parameters are cleared only when the same control was edited last. So after
                    // loading control B following edits to A, B's saved parameters survive even
                    // though the item differs from A's.
                    if (!item.equals(previouslySelectedLink)) {
                        mainPanel.remove(linkScreenParameterPanel);
                        linkScreenParameterPanel = null;
                        if (control.equals(lastEditedControl)) {
                            exlink.setExtendedLinkParameters(null);
                        }
                    }
                }
                // Each LinkParameters selection adds its sub-editor panel and loads it with this
                // control, so it reads the control's current extended parameters; the sub-editor
                // is passed as its own root editor.
                BasicEditor editor = this.parameterizedControlLibrarian.getEditor((LinkParameters) item);
                linkScreenParameterPanel = (JPanel) editor.getInterface();
                mainPanel.add(linkScreenParameterPanel);
                editor.load(control, view,editor);
            } else {
                // A plain screen choice removes any sub-editor and always clears the extended
                // parameters, including during load.
                if (linkScreenParameterPanel != null) {
                    mainPanel.remove(linkScreenParameterPanel);
                }
                exlink.setExtendedLinkParameters(null);
                linkScreenParameterPanel=null;
            }
            previouslySelectedLink = item;
            lastEditedControl = control;
            // Revalidate and repaint are needed for added or removed components to be laid out and
            // shown.
            mainPanel.revalidate();
            mainPanel.repaint();
        }

    }

    /**
     * Processes updates to the Control based on changes made to user editable components.
     */
    @Override
    public void save() {
        // Every value is written on each save regardless of the source; setLinkedScreenId requires
        // the control to implement ScreenLink.
        editActuator.setUseCustomLinkText(useCustomLinkTextCheckBox.isSelected(), control, this, view);
        editActuator.setCustomLinkText(customLinkTextField.getText(), control, this, view);
        editActuator.setLinkedScreenId(getLinkedScreenId(), (ScreenLink) control.getTouchViewControl(), control, this, view, true);
        // The device ID and link type exist only on OptionalLink controls.
        if (control.getTouchViewControl() instanceof OptionalLink) {
            editActuator.setLinkedBACnetDeviceId(bacnetDeviceIdTextField.getText(), (OptionalLink) control.getTouchViewControl(), control, this, view, true);
            editActuator.setOptionalLinkType(getOptionalLinkType(), (OptionalLink) control.getTouchViewControl(), control, this, view);
        }
    }

    @SuppressWarnings("unchecked")
    private String getLinkedScreenId() {
        // Returns an empty string when nothing is selected or the selected item holds no screen.
        if(linkToScreenComboBox.getSelectedItem() != null){
            final Screen linkedScreen = (Screen) ((ComboBoxItemDTO) linkToScreenComboBox.getSelectedItem()).getItem();
            if (linkedScreen != null)
                return linkedScreen.getId();
        }
        return "";
    }

    private OptionalLink.Type getOptionalLinkType() {
        // The screen link is the fallback whenever the device ID radio is not selected.
        if (linkToBACnetDeviceIdRadioButton.isSelected())
            return OptionalLink.Type.BACnetDeviceID;
        else
            return OptionalLink.Type.Screen;
    }

    /**
     * Load the content of the editor with the given object of the Edit class.
     *
     * @param editClass The object
     * @return true if the object was loaded into the editor, false otherwise.
     */
    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        if (!(editClass instanceof TouchViewControlAdapter)) return false;
        // Adapters whose wrapped control is not a ButtonControlBase are rejected.
        if (!(((TouchViewControlAdapter) editClass).getTouchViewControl() instanceof ButtonControlBase)) return false;

        // Listeners stay detached while the fields are filled; otherwise selecting a combo index,
        // which fires action events, would save halfway through the load.
        removeListener();

        this.view = (TouchViewAdapter) owningView;
        this.control = (TouchViewControlAdapter) editClass;

        ButtonControlBase buttonControlBase = (ButtonControlBase) this.control.getTouchViewControl();

        // The radios must be set before the panel is built and before configureControls reads
        // them.
        selectLinkTo(buttonControlBase);
        panel.createLinkPanel(this.view, mainPanel, this.control.getTouchViewControl(), linkToScreenRadioButton, linkToBACnetDeviceIdRadioButton,
                linkToScreenComboBox, bacnetDeviceIdTextField, useCustomLinkTextCheckBox, customLinkTextField, useCustomLinkLabel, customLinkLabel, languageInfo);

        linkToScreenComboBox.setRenderer(new ScreenNameCellRenderer(this.view));
        populateViewScreensTo(linkToScreenComboBox, this.view);
        // Assumes every ButtonControlBase edited here also implements ScreenLink.
        setScreenToLink(((ScreenLink) buttonControlBase).getLinkedScreenId());
        setCustomLinkFont(this.view.activeFontForControls());
        // The text comes from the language value director, keyed by the control's language value
        // key.
        setCustomLinkText(this.view.getTouchView().getLanguageValueDirector().retrieveLanguageValue(buttonControlBase.getLanguageValueKey()).getValue());
        customLinkNameDocumentListener.validate();
        setUseCustomLinkText(buttonControlBase.isUseCustomLinkText());
        if (buttonControlBase instanceof OptionalLink) {
            OptionalLink optionalLink = (OptionalLink) buttonControlBase;
            // When the control has no device ID path, the field keeps whatever text it already
            // had.
            if (optionalLink.getDeviceIdPath() != null) {
                setBACnetObjectId(optionalLink.getDeviceIdPath().getPath());
            }
        }
        // The first call runs the radio branch against the actual radio states; the second builds
        // or clears the sub-editor for the loaded screen.
        configureControls(linkToScreenRadioButton);
        configureControls(linkToScreenComboBox);

        addListener();

        return true;
    }

    private void selectLinkTo(ButtonControlBase buttonControlBase) {
        // Resetting to the screen link first stops a control without a device ID link from keeping
        // the previous control's radio choice.
        linkToScreenRadioButton.setSelected(true);
        if (buttonControlBase instanceof OptionalLink) {
            final OptionalLink optionLink = (OptionalLink) buttonControlBase;
            if (optionLink.getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID)
                linkToBACnetDeviceIdRadioButton.setSelected(true);
        }
    }

    private void setUseCustomLinkText(Boolean useCustomLinkText) {
        useCustomLinkTextCheckBox.setSelected(useCustomLinkText);
    }

    private void setCustomLinkText(String customLinkText) {
        customLinkTextField.setText(customLinkText);
    }

    private void setCustomLinkFont(Font font) {
        customLinkTextField.setFont(font);
    }

    private void setBACnetObjectId(String bacnetObjectId) {
        bacnetDeviceIdTextField.setText(bacnetObjectId);
    }

    private void setScreenToLink(String linkedScreenId) {
        // A null ID leaves the combo selection as it is, and an ID with no matching screen selects
        // the first entry.
        if (linkedScreenId == null) return;

        final Screen linkedScreen = view.getTouchView().findScreenById(linkedScreenId);
        if (linkedScreen != null) {
            for (int x = 0; x < linkToScreenComboBox.getItemCount(); x++) {
                // Linear search comparing screens by equals; the first match wins.
                if (linkedScreen.equals(((ComboBoxItemDTO) linkToScreenComboBox.getItemAt(x)).getItem())) {
                    linkToScreenComboBox.setSelectedIndex(x);
                    break;
                }
            }
        } else {
            linkToScreenComboBox.setSelectedIndex(0);
        }
    }

    /**
     * Returns the root component of the editor.
     *
     * @return the root component of the editor.
     */
    @Override
    public JComponent getInterface() {
        return mainPanel;
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Returns the view being edited.
     *
     * @return the view being edited.
     */
    @Override
    public View getView() {
        return view;
    }

    /**
     * The combo's editor component also reports focus loss; removeListener mirrors this set
     * exactly, so calling it before the first add does no harm.
     */
    private void addListener() {
        linkToScreenComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        linkToScreenComboBox.addActionListener(valueChangeListener);
        linkToScreenComboBox.addKeyListener(valueChangeListener);

        useCustomLinkTextCheckBox.addActionListener(valueChangeListener);
        customLinkTextField.addFocusListener(valueChangeListener);
        customLinkTextField.addActionListener(valueChangeListener);

        bacnetDeviceIdTextField.addFocusListener(valueChangeListener);
        bacnetDeviceIdTextField.addActionListener(valueChangeListener);

        linkToScreenRadioButton.addActionListener(valueChangeListener);
        linkToBACnetDeviceIdRadioButton.addActionListener(valueChangeListener);

    }

    private void removeListener() {
        linkToScreenComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        linkToScreenComboBox.removeActionListener(valueChangeListener);
        linkToScreenComboBox.removeKeyListener(valueChangeListener);

        useCustomLinkTextCheckBox.removeActionListener(valueChangeListener);
        customLinkTextField.removeActionListener(valueChangeListener);
        customLinkTextField.removeFocusListener(valueChangeListener);

        bacnetDeviceIdTextField.removeFocusListener(valueChangeListener);
        bacnetDeviceIdTextField.removeActionListener(valueChangeListener);

        linkToScreenRadioButton.removeActionListener(valueChangeListener);
        linkToBACnetDeviceIdRadioButton.removeActionListener(valueChangeListener);

    }
}
