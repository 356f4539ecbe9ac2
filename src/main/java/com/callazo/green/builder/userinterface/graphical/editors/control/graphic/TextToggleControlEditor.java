/*
 * Swing form that edits one TextToggleControl through four rows: a microblock expression, a
 * property path, an editable flag and a preview text. initialize builds the panel once. load then
 * binds a control and its view and fills the fields while the shared valueChangeListener is
 * detached. Later edits reach valuesChanged, which sends each changed value to the
 * TextToggleControlActuator at once and revalidates the two text inputs. save pushes all four
 * values together, and every write goes through the actuator with this editor and the current view
 * rather than onto the control directly.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.TextToggleControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TextToggleControlEditor extends BasicEditorAbstract {

    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    /**
     * Declared as a plain JComboBox but built as a ViewBuilderComboBox in build; it holds the
     * preview text, which may be picked from the list or typed.
     */
    private JComboBox previewTextComboBox;

    /**
     * Control bound by the last successful load; it stays null until then, and save and
     * valuesChanged hand it to the actuator as is.
     */
    private TextToggleControl control;
    private TextToggleControlActuator textToggleControlActuator;

    public TextToggleControlEditor(TextToggleControlActuator textToggleControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.textToggleControlActuator = textToggleControlActuator;
    }

    @Override
    public void initialize() {
        // Guard that makes repeated calls harmless: without it a second call would add a second
        // set of components and register valueChangeListener again.
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Creates the components, stacks labels and fields in two parallel columns, and attaches the
     * listeners last, so no event can reach valuesChanged before every field exists.
     */
    private void build(LanguageInfo languageInfo) {

        // fields
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        previewTextComboBox = new ViewBuilderComboBox();

        // labels
        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"));

        //  size labels
        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(previewTextLabel);

        //  size fields
        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(previewTextComboBox);

        // main center panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // labels
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        // Labels are paired with fields only by position, so a new row needs its label and its
        // field added at the same place in both columns.
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(previewTextLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // fields
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);
        // Suggested property paths come from getPathPropertyComboBoxItems; making the box editable
        // still lets the user type any path, which validatePropertyComboBox then checks.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        previewTextComboBox.setModel(new DefaultComboBoxModel(getPreviewTextComboBoxItems(languageInfo).toArray()));
        previewTextComboBox.setEditable(true);
        fieldPanel.add(previewTextComboBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // main

        add(Box.createRigidArea(new Dimension(0, 10)));
        add(mainPanel);

        // add listener
        addListener();
    }

    /**
     * Registers the one shared valueChangeListener on every input; valuesChanged later tells the
     * inputs apart by comparing the event source.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        // For an editable combo box the typing happens in its editor component, so focus loss
        // there is what commits a typed value, separately from the action events of the box
        // itself.
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        editableCheckBox.addActionListener(valueChangeListener);

        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
    }

    /**
     * Must remove exactly what addListener adds; Swing keeps duplicate registrations, so a missed
     * pair would deliver each event twice after the next load.
     */
    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        editableCheckBox.removeActionListener(valueChangeListener);

        previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        previewTextComboBox.removeActionListener(valueChangeListener);
        previewTextComboBox.removeKeyListener(valueChangeListener);
    }

    @Override
    public Class getEditClass() {
        return TextToggleControl.class;
    }

    @Override
    public boolean load(Object editedClass, View view, final BasicEditor rootEditor) {
        if (editedClass instanceof TextToggleControl) {
            // Detached while the fields are filled, because setSelectedItem on the combo boxes
            // fires action events that would otherwise be sent back through the actuator as if the
            // user had edited them.
            removeListener();

            this.view = view;
            control = ((TextToggleControl) editedClass);

            // Both text inputs are revalidated right after being filled, so a control that already
            // holds a bad expression or path shows as invalid on load.
            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            previewTextComboBox.setSelectedItem(control.getPreviewText());

            // add listeners to the fields
            addListener();

            return true;
        }
        return false;
    }

    @Override
    public void save() {
        // The combo boxes are read from their editors, so text typed but not yet committed as the
        // selection is saved too.
        textToggleControlActuator.setExpression(microblockField.getText(), control, this, view);
        textToggleControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        textToggleControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        textToggleControlActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
    }


    @Override
    public void valuesChanged(Object source) {

        // Source identity decides which single value is written: the combo box itself for a list
        // choice, its editor component for typed text.
        if (source == microblockField) {
            textToggleControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            textToggleControlActuator.setProperty((propertyComboBox.getSelectedItem() != null) ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            // Typed text is trimmed before it is stored and put back as the selection, so "  a.b "
            // is saved and shown as "a.b".
            String value = editedItem.toString().trim();
            textToggleControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            textToggleControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == previewTextComboBox) {
            textToggleControlActuator.setPreviewText((previewTextComboBox.getSelectedItem() != null) ? previewTextComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == previewTextComboBox.getEditor().getEditorComponent()) {
            Object editedItem = previewTextComboBox.getEditor().getItem();
            // Unlike the property branch, empty preview text is ignored here and the previous
            // value stays on the control; non-empty text is stored untrimmed.
            if (editedItem != null && editedItem.toString().length() > 0) {
                textToggleControlActuator.setPreviewText(editedItem.toString(), control, this, view);
                previewTextComboBox.setSelectedItem(editedItem.toString());
            }
        }
    }

    private void validateMicroblockField() {
        // The field's valid state comes straight from gqlExpressionValidator applied to the
        // current text.
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox() {
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = (editedItem != null) ? editedItem.toString().trim() : "";
        // Blank means valid: "  " trims to length 0 and skips cjvPathValidator, while any other
        // text must pass it.
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
