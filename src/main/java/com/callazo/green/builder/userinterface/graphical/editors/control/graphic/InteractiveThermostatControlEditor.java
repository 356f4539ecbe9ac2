/*
 * Builds a Swing form for editing the microblock expression and thermostat type of an
 * InteractiveThermostatControl, and routes every change through an
 * InteractiveThermostatControlActuator. initialize builds the components once and must come before
 * load. load binds the control and view, fills both fields, and only then attaches the change
 * listeners. Later edits flow through valuesChanged to the actuator, and save sends both current
 * values together. The microblock text is re-checked as a GQL expression after each load or edit,
 * and switching type can replace a default path with the new type's default.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.InteractiveThermostatControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class InteractiveThermostatControlEditor extends BasicEditorAbstract {

    private ValidateableTextField microblockField;
    /**
     * Declared as a raw JComboBox holding InteractiveThermostatControl.Type values; readers cast
     * the selected item back to Type.
     */
    private JComboBox thermostatTypeComboBox;


    /**
     * Returns null until load has accepted a control.
     */
    public Object getEditedObject() {
        return control;
    }

    private InteractiveThermostatControl control;
    /**
     * Receives every expression and type change together with this editor and the bound view.
     */
    private InteractiveThermostatControlActuator interactiveThermostatControlActuator;

    public InteractiveThermostatControlEditor(InteractiveThermostatControlActuator interactiveThermostatControlActuator,
                                         LanguageInfo languageInfo,
                                         JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.interactiveThermostatControlActuator = interactiveThermostatControlActuator;
    }

    /**
     * Guarded so build runs only once; a second run would duplicate every component on the panel.
     */
    public void initialize() {
        if(!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }

    }

    /**
     * Lays out a vertical stack of a 10 px spacer, one row and another 10 px spacer. The row holds
     * a 10 px margin, the label column, a 10 px gap, the field column and a final margin, with
     * labels and fields paired by insertion order. No change listeners are attached here; load
     * attaches them.
     */
    private void build(LanguageInfo languageInfo)
    {
        microblockField = new ValidateableTextField();

        add(Box.createRigidArea(new Dimension(0, 10)));


        JLabel microblockPathLabel = new JLabel(languageInfo
                .getText("editor.microblock"));

        JLabel thermostatTypeLabel = new JLabel(languageInfo
                .getText("editor.thermostat-type"));

        sizeLabel(microblockPathLabel);
        sizeLabel(thermostatTypeLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(thermostatTypeLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));

        fieldPanel.add(microblockField);
        // Populated only with the types that getValidTypes reports for
        // InteractiveThermostatControl.class.
        thermostatTypeComboBox = new ViewBuilderComboBox<>(InteractiveThermostatControl.Type.getValidTypes(InteractiveThermostatControl.class));
        fieldPanel.add(thermostatTypeComboBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));


        sizeField(microblockField);
        sizeField(thermostatTypeComboBox);
    }



    public Class getEditClass() {
        return InteractiveThermostatControl.class;
    }

    /**
     * Removing the listeners before filling the fields stops the combo's action event, which fires
     * when setSelectedItem changes the selection, from calling valuesChanged and sending the
     * loaded type back through the actuator. Removal before addition also keeps one registration
     * per load. The first load removes nothing and adds one set, and each later load removes that
     * set before adding a new one. Non-matching input, including null, returns false and changes
     * nothing.
     */
    public boolean load(Object type, View view, BasicEditor rootEditor) {
        if(type instanceof InteractiveThermostatControl) {
            removeListeners();
            this.view = view;
            control = (InteractiveThermostatControl) type;
            microblockField.setText(control.getMicroblockPath());
            // Run before the listeners return, so the valid flag matches the newly loaded
            // expression.
            validateMicroblockField();
            thermostatTypeComboBox.setSelectedItem(control.getType());
            addListeners();
            return true;
        }
        return false;
    }

    /**
     * Must mirror removeListeners exactly; a listener added here but not removed there would pile
     * up across loads.
     */
    private void addListeners() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        thermostatTypeComboBox.addFocusListener(valueChangeListener);
        thermostatTypeComboBox.addActionListener(valueChangeListener);
    }

    private void removeListeners() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        thermostatTypeComboBox.removeFocusListener(valueChangeListener);
        thermostatTypeComboBox.removeActionListener(valueChangeListener);
    }

    /**
     * Sends the expression first and the type second to the actuator, both against the control and
     * view bound by load.
     */
    public void save() {
        interactiveThermostatControlActuator.setExpression(microblockField.getText(), control, this, view);
        interactiveThermostatControlActuator.setType((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem(), control, this, view);
    }

    /**
     * Dispatches by component identity: text edits store the expression and re-validate it, while
     * a combo change stores the new type.
     */
    public void valuesChanged(Object source) {
        if(source == microblockField) {
            interactiveThermostatControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == thermostatTypeComboBox){
            interactiveThermostatControlActuator.setType((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem(), control, this, view);
            // Replaces the path only when isDefaultPath recognizes the current text, so a custom
            // expression is kept across type changes.
            if(InteractiveThermostatControl.Type.isDefaultPath(microblockField.getText())){
                microblockField.setText(((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem()).getDefaultPath());
            }
        }
    }

    /**
     * Only sets the field's valid flag; the expression has already gone to the actuator whether or
     * not it passes.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

}
