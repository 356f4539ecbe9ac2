/*
 * Swing property editor for an inline text control, built around a single text field. It builds
 * the label and field once, loads the control's value for the locale of the view's language font
 * relation, and writes edits back through InlineTextControlActuator on save() or on change events
 * from the field. It keeps its own initialized flag and overrides isInitialized() to report that
 * flag.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.InlineTextControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InlineTextControlEditor extends BasicEditorAbstract
{
    /**
     * Set by initialize() and reported by isInitialized(), separately from the base class's
     * initialization state.
     */
    private boolean initialized;
    private InlineTextControlActuator inlineTextControlActuator;
    private InlineTextControl control;

    @Override
    public Object getEditedObject() {
        return control;
    }

    private JTextField textField;

    public InlineTextControlEditor (InlineTextControlActuator inlineTextControlActuator, LanguageInfo languageInfo) {
        super(languageInfo);
        // Created in the constructor rather than in build(), so the field exists before
        // initialize() runs.
        textField = new ViewBuilderTextField();
        this.inlineTextControlActuator = inlineTextControlActuator;
    }

    public void initialize() {
        if (!initialized) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Class getEditClass() {
        return com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl.class;
    }

    private void build(LanguageInfo languageInfo) {
        JLabel textLabel = new JLabel(languageInfo.getText("editor.text"));
        sizeLabel(textLabel);

        sizeField(textField);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(textLabel);
        // Vertical glue in both the label and field columns keeps them pinned to the top of the
        // panel.
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        fieldPanel.add(textField);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(Box.createRigidArea(new Dimension(0, 10)));
        add(mainPanel);

        // Focus and key events go to the base class valueChangeListener, and valuesChanged()
        // receives the field as the source.
        textField.addFocusListener(valueChangeListener);
        textField.addKeyListener(valueChangeListener);
    }

    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof InlineTextControl) {
            this.view = view;
            control = (InlineTextControl)editedClass;
            // Shows only the value for the locale taken from the view's language font relation.
            textField.setText(control.getValue(view.getLanguageFontRelation().getLocale()));
            return true;
        } else {
            return false;
        }
    }

    public void save() {
        // Sends the whole field text through the actuator for the control and view bound by
        // load().
        inlineTextControlActuator.setText(textField.getText(), control, this, view);
    }

    public void valuesChanged(Object source) {
        // Only the text field is handled; any other source is ignored.
        if (source == textField) {
            inlineTextControlActuator.setText(textField.getText(), control, this, view);
        }
    }
}
