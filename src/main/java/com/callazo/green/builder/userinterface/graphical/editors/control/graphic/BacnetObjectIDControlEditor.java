/*
 * Edits a BacnetObjectIDControl in a Swing panel with four inputs: a microblock expression field,
 * an editable property combo box, an editable checkbox and an instance-number-only checkbox.
 * initialize builds the panel once. load binds a control and view and copies the control's values
 * into the fields. User changes are registered with the inherited valueChangeListener, and
 * valuesChanged dispatches on the event source to the matching BacnetObjectIDControlActuator
 * setter. save pushes all four values at once. The instance-number-only checkbox is enabled only
 * while the control is editable.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.BacnetObjectIDControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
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

public class BacnetObjectIDControlEditor extends BasicEditorAbstract {

    /**
     * Holds the microblock path text. validateMicroblockField checks it as an expression, and
     * build gives it the expression popup menu through ExpressionPopupMouseListener.
     */
    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox instanceNumberOnlyCheckBox;
    /**
     * Control bound by the last accepted load and null before that. Every actuator call passes it
     * together with this editor and the view.
     */
    private BacnetObjectIDControl control;

    private BacnetObjectIDControlActuator bacnetObjectIDControlActuator;

    public BacnetObjectIDControlEditor(BacnetObjectIDControlActuator bacnetObjectIDControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.bacnetObjectIDControlActuator = bacnetObjectIDControlActuator;
    }

    /**
     * Builds the components only on the first call. load, save and valuesChanged dereference those
     * components, so initialize has to run before any of them.
     */
    public void initialize() {
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    public Object getEditedObject() {
        return control;
    }

    private void build(LanguageInfo languageInfo) {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        instanceNumberOnlyCheckBox = new JCheckBox();

        // The layout has 10-pixel rigid gaps above and below one horizontal row. That row is a
        // gap, a label column, a gap, a field column and a gap. Labels and fields are paired only
        // by their position in the two columns, so rows must be added to both in the same order.
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel instanceNumberOnlyLabel = new JLabel(languageInfo.getText("editor.instance-only"));

        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(instanceNumberOnlyLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(instanceNumberOnlyLabel);
        // Vertical glue under the last label keeps the rows packed at the top when the panel is
        // taller than needed.
        labelPanel.add(Box.createVerticalGlue());

        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);

        // The combo box lists the inherited path property items but is editable, so typed text is
        // also accepted and later checked by validatePropertyComboBox.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        fieldPanel.add(instanceNumberOnlyCheckBox);
        fieldPanel.add(Box.createVerticalGlue());

        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // Listeners are registered once here. load later removes and re-adds this same set, so
        // after any number of loads each component holds a single registration.
        addListener();

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(instanceNumberOnlyCheckBox);
    }

    /**
     * The combo box's editor component gets a focus listener, which is how typed property text is
     * reported. The combo box itself gets action and key listeners for list selections.
     * removeListener must mirror this list exactly.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        instanceNumberOnlyCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        instanceNumberOnlyCheckBox.removeActionListener(valueChangeListener);
    }

    public Class getEditClass() {
        return BacnetObjectIDControl.class;
    }

    /**
     * Returns false and leaves the editor untouched for anything but a BacnetObjectIDControl.
     * Listeners are detached first because setSelectedItem on the combo box fires an ActionEvent,
     * which would otherwise reach the listener as if the user had edited the value.
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) { // loads a control definition to edit

        if (editedClass instanceof BacnetObjectIDControl) {
            removeListener();

            this.view = view;
            control = (BacnetObjectIDControl) editedClass;
            microblockField.setText(control.getMicroblockPath());
            // Each field is validated right after it is filled, so its valid/invalid mark matches
            // the loaded value.
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            instanceNumberOnlyCheckBox.setSelected(control.isInstanceNumberOnly());
            // Runs after the editable checkbox is set, so the enablement reflects the loaded
            // control.
            setInstanceNuberOnlyEnabled(control);
            addListener();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the control rather than the checkbox, so the result follows whatever editable value
     * the control holds at that moment. Disabling the checkbox does not clear its selection.
     */
    private void setInstanceNuberOnlyEnabled(BacnetObjectIDControl control) {
        if (control.isEditable()) instanceNumberOnlyCheckBox.setEnabled(true);
        else instanceNumberOnlyCheckBox.setEnabled(false);
    }

    /**
     * Writes all four values through the actuator in a fixed order. The property comes from the
     * combo box editor text, so typed text that was never committed as a selection is still saved,
     * untrimmed.
     */
    public void save() {
        bacnetObjectIDControlActuator.setExpression(microblockField.getText(), control, this, view);
        bacnetObjectIDControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        bacnetObjectIDControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        bacnetObjectIDControlActuator.setInstanceNumberOnly(instanceNumberOnlyCheckBox.isSelected(), control, this, view);
    }

    /**
     * Compares the source by identity. The combo box itself signals a list selection, which is
     * taken as is, with null mapped to an empty string. Its editor component signals typed text,
     * which is trimmed, written back as the selection and revalidated; for example, "  name " is
     * stored as "name".
     */
    public void valuesChanged(Object source) {

        if (source == microblockField) {
            bacnetObjectIDControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            bacnetObjectIDControlActuator.setProperty((propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : ""), control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            bacnetObjectIDControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            bacnetObjectIDControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
            // Re-evaluated after each editable toggle, so unchecking editable disables
            // instance-number-only at once.
            setInstanceNuberOnlyEnabled(control);
        } else if (source == instanceNumberOnlyCheckBox) {
            bacnetObjectIDControlActuator.setInstanceNumberOnly(instanceNumberOnlyCheckBox.isSelected(), control, this, view);
        }
    }

    /**
     * Sets the mark from the inherited gqlExpressionValidator's result on the current text. An
     * invalid value is flagged, not rejected, because the actuator has already received it in
     * valuesChanged.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    /**
     * An empty or whitespace-only property counts as valid; anything else must pass the inherited
     * cjvPathValidator. It reads the editor item rather than the selection, so it checks exactly
     * the text shown.
     */
    private void validatePropertyComboBox() {
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = (editedItem != null ? editedItem.toString().trim() : "");
        propertyComboBox.setIsValid((editedItemsValue.length() == 0) || (cjvPathValidator.validate(editedItemsValue).isValid()));
    }
}
