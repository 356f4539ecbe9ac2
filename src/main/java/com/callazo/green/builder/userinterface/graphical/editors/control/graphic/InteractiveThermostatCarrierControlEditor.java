/*
 * Builds a Swing form for editing the microblock expression and thermostat type of an
 * InteractiveThermostatCarrierControl, and passes each change through an
 * InteractiveThermostatControlActuator. initialize must run before load, because build creates the
 * text field and combo box that load fills. load then binds the control and view that every later
 * actuator call uses. Edits reach the actuator as they happen through valuesChanged, and save
 * sends both current values again at once. The microblock field is checked as a GQL expression
 * after each load or text edit, and a type change can rewrite the path to the new type's default.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.InteractiveThermostatControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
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

public class InteractiveThermostatCarrierControlEditor extends BasicEditorAbstract {
    /**
     * Holds the microblock path expression; validateMicroblockField sets its valid flag from the
     * current text.
     */
    private ValidateableTextField microblockField;
    /**
     * Null until a successful load; getEditedObject returns it and every actuator call passes it.
     */
    private InteractiveThermostatCarrierControl control;
    private InteractiveThermostatControlActuator interactiveThermostatControlActuator;
    /**
     * Declared as a raw JComboBox; its items are InteractiveThermostatControl.Type values, which
     * save and valuesChanged cast back on read.
     */
    private JComboBox thermostatTypeComboBox;

    public InteractiveThermostatCarrierControlEditor(InteractiveThermostatControlActuator interactiveThermostatControlActuator,
                                            LanguageInfo languageInfo,
                                            JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.interactiveThermostatControlActuator = interactiveThermostatControlActuator;
    }

    /**
     * The isInitialized guard makes repeated calls harmless; without it, build would add a second
     * set of components to this panel.
     */
    public void initialize() {
        if(!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }

    }

    public Object getEditedObject() {
        return control;
    }


    /**
     * Stacks a 10 px spacer, one row and another 10 px spacer vertically. The row holds a 10 px
     * margin, the label column, a 10 px gap, the field column and a 10 px margin. Labels and
     * fields are added in the same order, so each label pairs with its control by position.
     */
    private void build(LanguageInfo languageInfo)
    {
        microblockField = new ValidateableTextField();
        
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel= new JLabel(languageInfo.getText("editor.microblock"));
        JLabel thermostatTypeLabel = new JLabel(languageInfo.getText("editor.thermostat-type"));
        sizeLabel(microblockPathLabel);
        sizeLabel(thermostatTypeLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(thermostatTypeLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        // Lists only the types that getValidTypes returns for the carrier class, so its choices
        // can differ from the other thermostat editor's.
        thermostatTypeComboBox = new ViewBuilderComboBox<>(InteractiveThermostatControl.Type.getValidTypes(InteractiveThermostatCarrierControl.class));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));

        fieldPanel.add(microblockField);
        fieldPanel.add(thermostatTypeComboBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));
        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // Text-field key and focus events and combo focus and action events all go to the one
        // shared valueChangeListener; valuesChanged tells the sources apart by identity.
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        thermostatTypeComboBox.addFocusListener(valueChangeListener);
        thermostatTypeComboBox.addActionListener(valueChangeListener);

        sizeField(microblockField);
        sizeField(thermostatTypeComboBox);
    }



    public Class getEditClass() {
        return InteractiveThermostatCarrierControl.class;
    }

    /**
     * Accepts only carrier controls. Any other object, including null, returns false and leaves
     * the bound control and view unchanged, so the caller can try another editor.
     */
    public boolean load(Object type, View view, BasicEditor rootEditor) {
        if(type instanceof InteractiveThermostatCarrierControl) {
            this.view = view;
            control = (InteractiveThermostatCarrierControl) type;
            microblockField.setText(control.getMicroblockPath());
            // Validating right after setText makes the flag reflect the loaded expression rather
            // than the previously loaded control's.
            validateMicroblockField();
            thermostatTypeComboBox.setSelectedItem(control.getType());
            return true;

        }
        return false;
    }

    /**
     * Sends the expression first and the type second, each with this editor and the view bound by
     * load.
     */
    public void save() {
        interactiveThermostatControlActuator.setExpression(microblockField.getText(), control, this, view);
        interactiveThermostatControlActuator.setType((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem(), control, this, view);
    }

    /**
     * Text edits update the expression and then re-validate it; a combo change updates the type
     * instead.
     */
    public void valuesChanged(Object source) {
        if(source == microblockField) {
            interactiveThermostatControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == thermostatTypeComboBox){
            interactiveThermostatControlActuator.setType((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem(), control, this, view);
            // Only a path that isDefaultPath recognizes is replaced by the newly selected type's
            // default, so a path typed by hand survives a type change.
            if(InteractiveThermostatControl.Type.isDefaultPath(microblockField.getText())){
                microblockField.setText(((InteractiveThermostatControl.Type) thermostatTypeComboBox.getSelectedItem()).getDefaultPath());
            }
        }
    }

    /**
     * The actuator receives the expression before this check runs, so an invalid expression is
     * still stored and only the field is marked.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

}
