/*
 * Swing editor panel for a duration control: a single column of labelled inputs for the microblock
 * expression, property path, scaling factor and three flags, loaded from a DurationControl and
 * written back through a DurationControlActuator. initialize must run once before load, save or
 * valuesChanged, since it creates every widget. The inherited valueChangeListener sends focus, key
 * and action events to valuesChanged, which forwards the one changed value, while save forwards
 * all six. load detaches the listeners while it fills the widgets so the loaded values are not
 * echoed back to the actuator.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.DurationControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class DurationControlEditor extends BasicEditorAbstract {
    /**
     * Duration control being edited; it is null until a successful load.
     */
    private DurationControl control;
    /**
     * All changes to the control pass through this actuator along with this editor and the current
     * view.
     */
    private DurationControlActuator durationControlActuator;

    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private ValidateableComboBox scalingFactorComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox showHoursCheckBox;
    private JCheckBox showSecondsCheckBox;

    public DurationControlEditor(DurationControlActuator durationControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.durationControlActuator = durationControlActuator;
    }

    /**
     * Runs its body only once per editor. The language info is handed to ScalingFactor before
     * build places ScalingFactor.values() into the scaling combo, and that order is kept here.
     */
    public void initialize() {
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            ScalingFactor.initLanguage(getLanguageInfo());
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Lays out one row made of a label column beside a field column, with spacers around it. Rows
     * align only by position, so the label order (microblock, property, scaling factor, editable,
     * hours, seconds) must match the field order. Fields are sized after the listeners are
     * registered.
     */
    private void build(LanguageInfo languageInfo) {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox<>();
        scalingFactorComboBox = new ValidateableComboBox<>();
        editableCheckBox = new JCheckBox();
        showHoursCheckBox = new JCheckBox();
        showSecondsCheckBox = new JCheckBox();

        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel showHoursLabel = new JLabel(languageInfo.getText("editor.show-hours"));
        JLabel showSecopndsLabel = new JLabel(languageInfo.getText("editor.show-seconds"));
        JLabel scalingFactorLabel = new JLabel(languageInfo.getText("editor.microblock-unit"));

        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(showHoursLabel);
        sizeLabel(showSecopndsLabel);
        sizeLabel(scalingFactorLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(scalingFactorLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(showHoursLabel);
        labelPanel.add(showSecopndsLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        // The scaling combo is not made editable and its model holds only ScalingFactor values,
        // which is what lets save and valuesChanged cast its selection to ScalingFactor.
        scalingFactorComboBox.setModel(new DefaultComboBoxModel(ScalingFactor.values()));
        fieldPanel.add(scalingFactorComboBox);
        fieldPanel.add(editableCheckBox);
        fieldPanel.add(showHoursCheckBox);
        fieldPanel.add(showSecondsCheckBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        addListener();

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(showHoursCheckBox);
        sizeField(showSecondsCheckBox);
        sizeField(scalingFactorComboBox);
    }

    /**
     * The scaling combo gets the same three registrations as the property combo, but valuesChanged
     * acts only on events whose source is the combo itself, not its editor component. This method
     * must match removeListener so that load keeps one registration per widget.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);
        scalingFactorComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        scalingFactorComboBox.addActionListener(valueChangeListener);
        scalingFactorComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        showHoursCheckBox.addActionListener(valueChangeListener);
        showSecondsCheckBox.addActionListener(valueChangeListener);
    }

    /**
     * Called at the start of each load; on the first load it also removes the registrations that
     * build made.
     */
    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);
        scalingFactorComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        scalingFactorComboBox.removeActionListener(valueChangeListener);
        scalingFactorComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        showHoursCheckBox.removeActionListener(valueChangeListener);
        showSecondsCheckBox.removeActionListener(valueChangeListener);
    }

    @Override
    public Class getEditClass() {
        return DurationControl.class;
    }

    /**
     * Returns false for anything but a DurationControl and leaves the editor unchanged. Listeners
     * are off while the values are set because setSelectedItem fires action events that would
     * otherwise call the actuator with the values just read. Both validations run right after
     * their values are set.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof DurationControl) {
            removeListener();
            this.view = view;
            this.control = (DurationControl)editedClass;
            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            scalingFactorComboBox.setSelectedItem(control.getScalingFactor());
            editableCheckBox.setSelected(control.isEditable());
            showHoursCheckBox.setSelected(control.isShowHours());
            showSecondsCheckBox.setSelected(control.isShowSeconds());
            addListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes all six values in one pass. The property value is the editor's current text, so typed
     * but uncommitted input is kept, and the scaling factor is the combo's current selection.
     */
    @Override
    public void save() {
        durationControlActuator.setExpression(microblockField.getText(), control, this, view);
        durationControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        durationControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        durationControlActuator.setShowHours(showHoursCheckBox.isSelected(), control, this, view);
        durationControlActuator.setShowSeconds(showSecondsCheckBox.isSelected(), control, this, view);
        durationControlActuator.setScalingFactor((ScalingFactor)scalingFactorComboBox.getSelectedItem(), control, this, view);
    }

    /**
     * Dispatches on the identity of the event source and forwards only that widget's value. A
     * picked property sends its text, or an empty string when nothing is selected.
     */
    public void valuesChanged(Object source) {
        if (source == microblockField) {
            durationControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            durationControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            durationControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            durationControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == showHoursCheckBox) {
            durationControlActuator.setShowHours(showHoursCheckBox.isSelected(), control, this, view);
        } else if (source == showSecondsCheckBox) {
            durationControlActuator.setShowSeconds(showSecondsCheckBox.isSelected(), control, this, view);
        } else if (source == scalingFactorComboBox) {
            durationControlActuator.setScalingFactor((ScalingFactor)scalingFactorComboBox.getSelectedItem(), control, this, view);
        }
    }

    /**
     * The validity mark follows the inherited expression validator, applied to the raw microblock
     * text.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    /**
     * Empty or blank text counts as valid; any other text must pass the inherited path validator
     * after trimming.
     */
    private void validatePropertyComboBox() {
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
