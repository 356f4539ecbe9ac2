/*
 * Edits a DateControl in a Swing panel with a microblock expression field, an editable property
 * combo box, an editable checkbox and a show-day-of-week checkbox. initialize builds the panel
 * once, and load binds a control and view and fills the fields from it. User changes are
 * registered with the inherited valueChangeListener. valuesChanged sends each change at once to
 * DateControlActuator, and save sends all four values together. The two checkboxes are
 * independent: neither enables nor disables the other.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.DateControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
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

public class DateControlEditor extends BasicEditorAbstract {

    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox showDayOfWeekCheckBox;
    /**
     * Control bound by the last accepted load and null before that. It is passed to every actuator
     * call together with this editor and the view.
     */
    private DateControl control;

    /**
     * Receives every edit; this editor never changes the control directly, only through these
     * setter calls.
     */
    private DateControlActuator dateControlActuator;

    public DateControlEditor(DateControlActuator dateControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.dateControlActuator = dateControlActuator;
    }

    public Object getEditedObject() {
        return control;
    }

    /**
     * Guarded so build runs only on the first call. Every other method here uses the components
     * build creates, so initialize must come before load.
     */
    public void initialize() {
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    private void build(LanguageInfo languageInfo) {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        showDayOfWeekCheckBox = new JCheckBox();

        // A 10-pixel gap above and below frames one horizontal row made of a gap, the label
        // column, a gap, the field column and a gap. Each label lines up with the field at the
        // same index, so the add order must match in both columns.
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel showDayOfWeekLabel = new JLabel(languageInfo.getText("editor.has-day-of-week"));

        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(showDayOfWeekLabel);

        JPanel mainPanel = new JPanel();mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(showDayOfWeekLabel);
        // Glue at the bottom takes up extra height, so the rows stay at the top.
        labelPanel.add(Box.createVerticalGlue());

        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);

        // Filled with the inherited path property items but left editable, so free text is
        // possible and is checked by validatePropertyComboBox.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        fieldPanel.add(showDayOfWeekCheckBox);
        fieldPanel.add(Box.createVerticalGlue());

        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // The only registration made in build. load removes and re-adds the same set, so repeated
        // loads never stack duplicate listeners.
        addListener();

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(showDayOfWeekCheckBox);
    }

    /**
     * Focus events on the combo box editor component carry typed property text, and action events
     * on the combo box carry list picks. removeListener has to detach exactly this set.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        showDayOfWeekCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        showDayOfWeekCheckBox.removeActionListener(valueChangeListener);
    }

    public Class getEditClass() {
        return DateControl.class;
    }

    /**
     * Returns false without touching any field for other types. Listeners are off while the fields
     * are filled, because setSelectedItem fires an ActionEvent that would otherwise look like a
     * user edit.
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) { // loads a control definition to edit
        if (editedClass instanceof DateControl){
            removeListener();
            this.view = view;
            control = (DateControl) editedClass;
            microblockField.setText(control.getMicroblockPath());
            // Validation follows each fill immediately, so the marks agree with the loaded values.
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            showDayOfWeekCheckBox.setSelected(control.isDayOfWeekShown());
            addListener();
            return true;
        }
        else
            return false;
    }

    /**
     * Sends the four values in a fixed order. The property is read from the combo box editor text,
     * untrimmed, so uncommitted typed text is saved too.
     */
    public void save() {
        dateControlActuator.setExpression(microblockField.getText(), control, this, view);
        dateControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        dateControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        dateControlActuator.setDayOfWeekShown(showDayOfWeekCheckBox.isSelected(), control, this, view);
    }

    /**
     * Dispatches on source identity. A list pick on the combo box is sent as is, with null sent as
     * an empty string. Text from the editor component is trimmed, written back as the selection
     * and revalidated; for example, " x " becomes "x".
     */
    public void valuesChanged(Object source) {
        if (source == microblockField) {
            dateControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            dateControlActuator.setProperty((propertyComboBox.getSelectedItem()!=null?propertyComboBox.getSelectedItem().toString():""), control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            dateControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            dateControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == showDayOfWeekCheckBox) {
            dateControlActuator.setDayOfWeekShown(showDayOfWeekCheckBox.isSelected(), control, this, view);
        }
    }

    /**
     * Only flags the field using the inherited gqlExpressionValidator; the actuator has already
     * received the text by the time this runs.
     */
    private void validateMicroblockField(){
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    /**
     * Blank text is accepted; otherwise the trimmed editor text must pass the inherited
     * cjvPathValidator, so the mark follows what is displayed rather than the selection.
     */
    private void validatePropertyComboBox(){
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = (editedItem != null ? editedItem.toString().trim():"");
        propertyComboBox.setIsValid((editedItemsValue.length() == 0)||(cjvPathValidator.validate(editedItemsValue).isValid()));
    }
}
