/*
 * Swing form that edits one TimeControl through a microblock expression, a property path, an
 * editable flag and a time display format chosen from a fixed list. initialize builds the panel
 * once, and load binds a control and its view and fills the fields with the listeners detached.
 * Each later edit goes through valuesChanged to the TimeControlActuator, while save writes every
 * value at once. The display format list holds DisplayFormat entries whose message keys are
 * swapped for localized titles during build; the box shows those titles and the actuator receives
 * each entry's integer value.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.TimeControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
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

public class TimeControlEditor extends BasicEditorAbstract {

    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    /**
     * Reassigned in build to a box created from displayFormats; the listeners, sizing and all
     * later reads use that later instance.
     */
    private JComboBox displayFormatComboBox;

    /**
     * Null until load succeeds; valuesChanged and save pass it to the actuator as is.
     */
    private TimeControl control;
    private TimeControlActuator timeControlActuator;

    public TimeControlEditor(TimeControlActuator timeControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {

        super(setExpressionPopupMenu, languageInfo);
        this.timeControlActuator = timeControlActuator;
    }

    @Override
    public void initialize() {
        if(!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() { return control; }

    /**
     * Unlike the text toggle editor, fields are sized at the end, after the display format box has
     * been created from displayFormats and the listeners attached.
     */
    private void build(LanguageInfo languageInfo) {

        // fields
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        displayFormatComboBox = new ViewBuilderComboBox();

        // space
        add(Box.createRigidArea(new Dimension(0,10)));

        // labels
        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel displayFormatLabel = new JLabel(languageInfo.getText("editor.time-format"));

        //  size labels
        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(displayFormatLabel);

        // main center panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // labels
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(displayFormatLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // fields
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        // Must run before the box below is created so its entries already carry localized titles;
        // build runs once under the initialize guard, so each key is looked up a single time.
        initDisplayFormats(languageInfo);
        displayFormatComboBox = new ViewBuilderComboBox(displayFormats);
        fieldPanel.add(displayFormatComboBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        // main
        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0,10)));

        // add listeners
        addListener();

        // size fields
        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(displayFormatComboBox);
    }

    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        editableCheckBox.addActionListener(valueChangeListener);

        // setEditable is never called on this box, so unlike the property box it gets focus and
        // action listeners on the box itself and no key listener.
        displayFormatComboBox.addFocusListener(valueChangeListener);
        displayFormatComboBox.addActionListener(valueChangeListener);
    }

    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        editableCheckBox.removeActionListener(valueChangeListener);

        displayFormatComboBox.removeFocusListener(valueChangeListener);
        displayFormatComboBox.removeActionListener(valueChangeListener);
    }

    @Override
    public Class getEditClass() {
        return TimeControl.class;
    }

    @Override
    public boolean load(Object editedClass, View view, final BasicEditor rootEditor) {
        if(editedClass instanceof TimeControl) {
            // Detached while the fields are filled so the action events from setSelectedItem are
            // not sent back through the actuator.
            removeListener();

            this.view = view;
            control = ((TimeControl) editedClass);

            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();

            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();

            editableCheckBox.setSelected(control.isEditable());
            // The stored integer is mapped back to its DisplayFormat entry; a number that matches
            // no entry, such as 5, yields null.
            displayFormatComboBox.setSelectedItem(getDisplayFormat(control.getDisplayFormat()));

            // add listeners to the fields
            addListener();

            return true;
        }
        return false;
    }


    @Override
    public void save() {

        timeControlActuator.setExpression(microblockField.getText(), control, this, view);
        timeControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        timeControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        // Only a chosen entry is written; with no selection the control keeps its current display
        // format.
        if (displayFormatComboBox.getSelectedItem() != null) {
            timeControlActuator.setDisplayFormat(((DisplayFormat) displayFormatComboBox.getSelectedItem()).value, control, this, view);
        }
    }


    @Override
    public void valuesChanged(Object source) {

        // Each branch writes one value, chosen by which component raised the event.
        if (source == microblockField) {
            timeControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            timeControlActuator.setProperty((propertyComboBox.getSelectedItem() != null) ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            // Trimmed text is stored and also reselected so the box shows exactly what the control
            // received.
            String value = editedItem.toString().trim();
            timeControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            timeControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == displayFormatComboBox && displayFormatComboBox.getSelectedItem() != null) {
            timeControlActuator.setDisplayFormat(((DisplayFormat) displayFormatComboBox.getSelectedItem()).value, control, this, view);
        }
    }

    /**
     * Each entry pairs a message key with the number sent to the actuator. The four single-part
     * entries use 1, 2, 4 and 8, and every combined entry is their sum: hhmm is 1 + 2 = 3, mmssdd
     * is 2 + 4 + 8 = 14, hhmmssdd is 15. The array belongs to each editor instance, and
     * initDisplayFormats overwrites its titles.
     */
    private DisplayFormat[] displayFormats = new DisplayFormat[] {  new DisplayFormat("editor.time-format.hh", 1),
                                                                    new DisplayFormat("editor.time-format.hhmm", 3),
                                                                    new DisplayFormat("editor.time-format.hhmmss", 7),
                                                                    new DisplayFormat("editor.time-format.hhmmssdd", 15),
                                                                    new DisplayFormat("editor.time-format.mm", 2),
                                                                    new DisplayFormat("editor.time-format.mmss", 6),
                                                                    new DisplayFormat("editor.time-format.mmssdd", 14),
                                                                    new DisplayFormat("editor.time-format.ss", 4),
                                                                    new DisplayFormat("editor.time-format.ssdd", 12),
                                                                    new DisplayFormat("editor.time-format.dd", 8) };

    /**
     * Replaces each entry's title key in place with the text languageInfo returns for it and
     * returns the same array; it changes the shared entries rather than copying them, so it relies
     * on running once per editor.
     */
    private DisplayFormat[] initDisplayFormats(LanguageInfo languageInfo) {

        for(int index = 0; index < displayFormats.length; index++) {
            displayFormats[index].title = languageInfo.getText(displayFormats[index].title);
        }

        return displayFormats;
    }

    /**
     * Linear search by value through DisplayFormat's equals(int), which overloads rather than
     * overrides Object.equals and compares numbers only; for 6 it returns the mmss entry.
     */
    private DisplayFormat getDisplayFormat(int displayFormatNumber) {
        for(int index = 0; index < displayFormats.length; index++) {
            if(displayFormats[index].equals(displayFormatNumber)) {
                return displayFormats[index];
            }
        }
        return null;
    }

    /**
     * Entry shown in the display format box: toString supplies the visible title, and value is
     * what the actuator stores.
     */
    private class DisplayFormat {

        String title = null;
        int value = 0;

        public DisplayFormat(String title, int value) {
            this.title = title;
            this.value = value;
        }

        @Override
        public String toString() { return title; }

        public boolean equals(int displayFormatNumber) { return displayFormatNumber == this.value; }
    }

    private void validateMicroblockField() {
        // Validity mirrors gqlExpressionValidator's verdict on the raw, untrimmed text.
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox() {
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = (editedItem != null) ? editedItem.toString().trim() : "";
        // An empty or all-blank path counts as valid; anything else must pass cjvPathValidator.
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
