/*
 * Swing editor for a trend graph control with a single input, the trend location. It fills that
 * input from a TrendGraphControl and writes it back through setExpression on
 * TrendGraphControlActuator. initialize builds the form once, and load then sets the control and
 * view. After that, valuesChanged and save forward the field's text to the actuator. The location
 * is checked with cjvPathValidator, as a path rather than as an expression.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.TrendGraphControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TrendGraphControlEditor extends BasicEditorAbstract
{
    private ValidateableTextField microblockField;

    private TrendGraphControl control;
    /**
     * Actuator used for every write of the location.
     */
    private TrendGraphControlActuator trendGraphControl;

    public TrendGraphControlEditor(TrendGraphControlActuator trendGraphControl, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.trendGraphControl = trendGraphControl;
    }

    @Override
    public void initialize() {
        // Guards against building the form twice, which would add a second row and field.
        if(!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(getLanguageInfo());

            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    private void build(LanguageInfo languageInfo) {
        microblockField = new ValidateableTextField();

        // Vertical 10-pixel gaps above and below the row, plus 10-pixel gaps at its sides, frame
        // the single label and field pair.
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.trend-location"));
        sizeLabel(microblockPathLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        // Glue in both columns keeps the label and field at the top of their row.
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // Listeners are attached once here and never removed. load relies on Swing's setText
        // firing no focus or key events, so filling the field sends nothing to the actuator.
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        sizeField(microblockField);
    }

    @Override
    public Class getEditClass(){
        return TrendGraphControl.class;
    }

    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor){
        // Any other type is rejected with false, and the current control and view are kept.
        // rootEditor is not read.
        if (editedClass instanceof TrendGraphControl) {
            this.view = view;

            control = (TrendGraphControl) editedClass;

            microblockField.setText(control.getMicroblockPath());
            // Validates at once so the field's flag reflects the loaded location.
            validateMicroblockField();

            return true;
        }
        return false;
    }

    @Override
    public void save(){
        // Sends the current text whether or not it changed.
        trendGraphControl.setExpression(microblockField.getText(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source){
        // Only the location field is handled, and any other source is ignored. The text is written
        // first and validated afterwards, so an invalid location still reaches the actuator.
        if (source == microblockField){
            trendGraphControl.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
    }

    /**
     * The location is checked as a path with cjvPathValidator, while the toggle editor checks its
     * microblock field as an expression.
     */
    private void validateMicroblockField(){
        microblockField.setIsValid(cjvPathValidator.validate(microblockField.getText()).isValid());
    }
}
