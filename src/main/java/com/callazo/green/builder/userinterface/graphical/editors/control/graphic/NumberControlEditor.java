/*
 * Swing editor for a NumberControl: it builds a two-tab form once, fills it from a loaded control,
 * and passes each edit to a NumberControlActuator along with the control, this editor and the
 * current view. load detaches the shared valueChangeListener while it writes the control's values
 * into the fields, then reattaches it, so those writes are not reported as edits. valuesChanged
 * takes the component that changed and calls the one actuator setter that matches it. save pushes
 * every field at once. initialize must run before load, because build creates the components that
 * load writes to.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.NumberControlActuator;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.builder.userinterface.graphical.editors.PositiveDecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Relies on members of BasicEditorAbstract: popupMenu, view, initialized, valueChangeListener,
 * gqlExpressionValidator and cjvPathValidator.
 */
public class NumberControlEditor extends BasicEditorAbstract {

    /**
     * Holds the microblock expression text; its valid flag is set only by validateMicroblockField.
     */
    private ValidateableTextField microblockField;
    /**
     * Editable, so a typed property not in the item list is accepted and then checked by
     * validatePropertyComboBox.
     */
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    /**
     * Declared as JTextField but built as ViewBuilderTextField; build gives each one a validating
     * document.
     */
    private JTextField maxRightDigitsField;
    private JTextField minLeftDigitsField;
    private JTextField expectLeftDigitsField;
    private JTextField scalingFactorField;
    private JCheckBox showPlusSignCheckBox;

    /**
     * Null until the first successful load; save, valuesChanged and the unit button all pass this
     * reference to their callees.
     */
    private NumberControl control;
    private NumberControlActuator numberControlActuator;
    /**
     * Opened by the button from createUnitControlButtonPanel, with the current control and view.
     */
    private CustomControlEditor unitControlEditor;

    /**
     * Builds no components; every field stays null until initialize runs build.
     */
    public NumberControlEditor(NumberControlActuator numberControlActuator, LanguageInfo languageInfo, CustomControlEditor unitControlEditor, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.numberControlActuator = numberControlActuator;
        this.unitControlEditor = unitControlEditor;
    }

    @Override
    public void initialize(){
        // The guard keeps the first-built components. A second build would add another tab pane to
        // this panel and replace fields that are still laid out in the first one.
        if (!isInitialized()) {
            // The layout must be set before build calls add(tabPane).
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(super.getLanguageInfo());
            initialized = true;
        }
    }

    @Override
    public Class getEditClass() {
        // load accepts only instances of this type.
        return NumberControl.class;
    }

    @Override
    public Object getEditedObject(){
        // Returns null until load has accepted a NumberControl.
        return control;
    }

    /**
     * Creates the components, lays them out in two tabs, installs validating documents, attaches
     * listeners and sizes the fields. Each label is added to its column in the same order as its
     * field, so the rows line up.
     */
    private void build(LanguageInfo languageInfo) {

        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        maxRightDigitsField = new ViewBuilderTextField();
        minLeftDigitsField = new ViewBuilderTextField();
        expectLeftDigitsField = new ViewBuilderTextField();
        scalingFactorField = new ViewBuilderTextField();
        showPlusSignCheckBox = new JCheckBox();

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel maxRightDigitsLabel = new JLabel(languageInfo.getText("editor.maximum-right-digits"));
        JLabel minLeftDigitsLabel = new JLabel(languageInfo.getText("editor.minimum-left-digits"));
        JLabel expectedLeftDigits = new JLabel(languageInfo.getText("editor.expected-left-digits"));
        JLabel scalingFactorLabel = new JLabel(languageInfo.getText("editor.scaling-factor"));
        JLabel showPlusSignLabel = new JLabel(languageInfo.getText("editor.show-plus"));
        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(maxRightDigitsLabel);
        sizeLabel(minLeftDigitsLabel);
        sizeLabel(expectedLeftDigits);
        sizeLabel(scalingFactorLabel);
        sizeLabel(showPlusSignLabel);

        JTabbedPane tabPane = new JTabbedPane();
        add(tabPane);

        // First tab, labeled General, contains the general settings.
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.general-tab"), tab1);

        // Put everything in an outer panel to provide margin room. Margins are added to the nested panels.
        JPanel tab1OuterPanel = new JPanel();
        tab1OuterPanel.setLayout(new BoxLayout(tab1OuterPanel, BoxLayout.Y_AXIS));

        // Put label and value panels in a single nested panel.
        JPanel tab1Panel = new JPanel();
        tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.X_AXIS));
        // Ten-pixel left margin; a matching right margin is added after the field column.
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        // Put all labels in a single panel to coordinate their widths.
        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.Y_AXIS));
        labelPanel1.add(microblockPathLabel);
        labelPanel1.add(propertyLabel);
        labelPanel1.add(editableLabel);
        labelPanel1.add(maxRightDigitsLabel);
        labelPanel1.add(minLeftDigitsLabel);
        labelPanel1.add(expectedLeftDigits);
        tab1Panel.add(labelPanel1);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        // Put all fields in a single panel to coordinate their widths.
        JPanel fieldPanel1 = new JPanel();
        fieldPanel1.setLayout(new BoxLayout(fieldPanel1, BoxLayout.Y_AXIS));
        // Attaches the inherited popupMenu to the microblock field through an
        // ExpressionPopupMouseListener.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel1.add(microblockField);
        // The item list comes from getPathPropertyComboBoxItems and is fixed at build time; later
        // loads only change the selection.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel1.add(propertyComboBox);
        fieldPanel1.add(editableCheckBox);
        fieldPanel1.add(maxRightDigitsField);
        fieldPanel1.add(minLeftDigitsField);
        fieldPanel1.add(expectLeftDigitsField);
        tab1Panel.add(fieldPanel1);

        // Add space on the right to match the space on the left.
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        // Add the margin space and value panels to the largest panel
        tab1OuterPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        tab1OuterPanel.add(tab1Panel);

        // Thirty-pixel gap between the form rows and the unit button.
        tab1OuterPanel.add(Box.createRigidArea(new Dimension(0, 30)));
        tab1OuterPanel.add(createUnitControlButtonPanel(languageInfo));

        // Add bottom separation below the buttons.
        tab1OuterPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        // Add all panels to the first tab.
        tab1.add(tab1OuterPanel);

        // Second tab contains the advanced settings.
        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));
        tabPane.addTab(languageInfo.getText("general.advanced-tab"), tab2);

        // Add a margin region between the tab border and the nested NumberControl-specific panel.
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));

        // Lay out the tab2 panels the same as the tab1 panels.
        JPanel tab2Panel = new JPanel();
        tab2Panel.setLayout(new BoxLayout(tab2Panel, BoxLayout.X_AXIS));
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel2 = new JPanel();
        labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.Y_AXIS));
        labelPanel2.add(scalingFactorLabel);
        labelPanel2.add(showPlusSignLabel);
        // Both advanced columns end in glue, so extra tab height goes below the two rows rather
        // than between them.
        labelPanel2.add(Box.createVerticalGlue());
        tab2Panel.add(labelPanel2);
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel2 = new JPanel();
        fieldPanel2.setLayout(new BoxLayout(fieldPanel2, BoxLayout.Y_AXIS));
        fieldPanel2.add(scalingFactorField);
        fieldPanel2.add(showPlusSignCheckBox);
        // Add vertical glue below the components.
        fieldPanel2.add(Box.createVerticalGlue());
        tab2Panel.add(fieldPanel2);
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));
        tab2.add(tab2Panel);

        // Each numeric field gets its own NumericValidator bound to that field, wrapped in a
        // DocumentValidator that replaces the field's document. The scaling factor uses a
        // PositiveDecimalValidator instead.
        NumericValidator numericValidator = new NumericValidator(maxRightDigitsField, null, false);
        maxRightDigitsField.setDocument(new DocumentValidator(numericValidator));
        numericValidator = new NumericValidator(minLeftDigitsField, null, false);
        minLeftDigitsField.setDocument(new DocumentValidator(numericValidator));
        numericValidator = new NumericValidator(expectLeftDigitsField, null, false);
        expectLeftDigitsField.setDocument(new DocumentValidator(numericValidator));
        PositiveDecimalValidator decimalValidator = new PositiveDecimalValidator(scalingFactorField, null, false);
        scalingFactorField.setDocument(new DocumentValidator(decimalValidator));

        // Listeners are attached here so that the first load has registrations to remove and
        // restore.
        addListener();

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(maxRightDigitsField);
        sizeField(minLeftDigitsField);
        sizeField(expectLeftDigitsField);
        sizeField(scalingFactorField);
        sizeField(showPlusSignCheckBox);
    }

    private void addListener(){

        // Text fields report on focus and key events. The combo box's editor component gets its
        // own focus listener because typed text lives there, which is why valuesChanged has a
        // separate branch for it. Check boxes report through action events only.
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        maxRightDigitsField.addFocusListener(valueChangeListener);
        maxRightDigitsField.addKeyListener(valueChangeListener);
        minLeftDigitsField.addFocusListener(valueChangeListener);
        minLeftDigitsField.addKeyListener(valueChangeListener);
        expectLeftDigitsField.addFocusListener(valueChangeListener);
        expectLeftDigitsField.addKeyListener(valueChangeListener);
        scalingFactorField.addFocusListener(valueChangeListener);
        scalingFactorField.addKeyListener(valueChangeListener);
        showPlusSignCheckBox.addActionListener(valueChangeListener);
    }

    /**
     * Must mirror addListener registration for registration. Anything left attached during load
     * could report load's own writes as edits; setSelectedItem on a JComboBox, for one, fires an
     * action event.
     */
    private void removeListener(){

        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        maxRightDigitsField.removeFocusListener(valueChangeListener);
        maxRightDigitsField.removeKeyListener(valueChangeListener);
        minLeftDigitsField.removeFocusListener(valueChangeListener);
        minLeftDigitsField.removeKeyListener(valueChangeListener);
        expectLeftDigitsField.removeFocusListener(valueChangeListener);
        expectLeftDigitsField.removeKeyListener(valueChangeListener);
        scalingFactorField.removeFocusListener(valueChangeListener);
        scalingFactorField.removeKeyListener(valueChangeListener);
        showPlusSignCheckBox.removeActionListener(valueChangeListener);
    }

    /**
     * Two horizontal glues center the button. The click handler reads control and view when it
     * runs, so it always uses the most recently loaded control, not the one present at build time.
     */
    private JPanel createUnitControlButtonPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        JButton associationButton = new JButton(languageInfo.getText("component.unit-editor.title"));
        panel.add(associationButton);
        panel.add(Box.createHorizontalGlue());
        associationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                unitControlEditor.edit(control, view);
            }
        });
        return panel;
    }

    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        // A non-NumberControl returns false and leaves the fields, control and view unchanged.
        if (editedClass instanceof NumberControl) {
            // Detaching first keeps the setText, setSelectedItem and setSelected calls below from
            // reaching the actuator.
            removeListener();
            this.view = view;
            control = (NumberControl) editedClass;
            microblockField.setText(control.getMicroblockPath());
            // Runs after setText, so the valid flag reflects the loaded expression.
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            // Numbers are shown as their String.valueOf text; for example, a maximum of 2 right
            // digits appears as "2".
            maxRightDigitsField.setText(String.valueOf(control.getMaximumRightDigits()));
            minLeftDigitsField.setText(String.valueOf(control.getMinimumLeftDigits()));
            expectLeftDigitsField.setText(String.valueOf(control.getExpectedLeftDigits()));
            scalingFactorField.setText(String.valueOf(control.getScalingFactor()));
            showPlusSignCheckBox.setSelected(control.isShowPlusSign());
            // Reattached only on the accepting path, which is also the only path that detached
            // them.
            addListener();
            return true;
        }
        return false;
    }

    @Override
    public void save() {
        // Sends every field through the actuator in a fixed order, whether or not it changed. The
        // property is read from the editor item, so typed text that was never committed is saved
        // too.
        numberControlActuator.setExpression(microblockField.getText(), control, this, view);
        numberControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        numberControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        numberControlActuator.setMaximumRightDigits(maxRightDigitsField.getText(), control, this, view);
        numberControlActuator.setMinimumLeftDigits(minLeftDigitsField.getText(), control, this, view);
        numberControlActuator.setExpectedLeftDigits(expectLeftDigitsField.getText(), control, this, view);
        numberControlActuator.setScalingFactor(scalingFactorField.getText(), control, this, view);
        numberControlActuator.setShowPlusSign(showPlusSignCheckBox.isSelected(), control, this, view);
    }

    // User input handler.
    @Override
    public void valuesChanged(Object source) {
        if (source == microblockField) {
            numberControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == propertyComboBox) {
            // Uses the committed selection; a null selection is sent as an empty string.
            numberControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        }
        else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            // Reads the typed text and trims it, so "  speed " becomes "speed". The trimmed value
            // goes to the actuator and then back into the combo box as the selection, and the
            // validity flag is refreshed against it. The setSelectedItem call fires an action
            // event on the combo box while listeners are attached.
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            numberControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        }
        else if (source == editableCheckBox) {
            // Check boxes send their boolean state; text fields below send raw text, leaving
            // parsing to the actuator.
            numberControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        }
        else if (source == maxRightDigitsField) {
            numberControlActuator.setMaximumRightDigits(maxRightDigitsField.getText(), control, this, view);
        }
        else if (source == minLeftDigitsField) {
            numberControlActuator.setMinimumLeftDigits(minLeftDigitsField.getText(), control, this, view);
        }
        else if (source == expectLeftDigitsField) {
            numberControlActuator.setExpectedLeftDigits(expectLeftDigitsField.getText(), control, this, view);
        }
        else if (source == scalingFactorField) {
            numberControlActuator.setScalingFactor(scalingFactorField.getText(), control, this, view);
        }
        else if (source == showPlusSignCheckBox) {
            numberControlActuator.setShowPlusSign(showPlusSignCheckBox.isSelected(), control, this, view);
        }
    }

    private void validateMicroblockField(){
        // The field's valid flag follows the gqlExpressionValidator result for the current text;
        // nothing here blocks the value from reaching the actuator.
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox(){
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        // Empty or whitespace-only text, such as "  ", trims to "" and counts as valid without
        // calling cjvPathValidator. A null editor item is treated the same way.
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
