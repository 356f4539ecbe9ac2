/*
 * Edits a radio button control through a path field, a value field and two checkboxes, editable
 * and show selected. initialize builds the widgets and asks the panel to lay them out. load fills
 * the widgets from the control while the shared change listener is detached, and only after that
 * stores the view and adapter. Each later focus, key or action event calls valuesChanged, which
 * calls save; save writes all four values through the actuator, so at least one successful load
 * must come first.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.RadioButtonControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.RadioButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TouchViewRadioButtonControlEditor extends AbstractBasicTouchViewEditor {
    private RadioButtonControlEditActuator editActuator;
    private TouchViewRadioButtonControlPanel panel;
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private ValidateableTextField pathField;
    private ValidateableTextField valueField;
    private JCheckBox editableCheckBox;
    private JCheckBox showSelectedCheckBox;
    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

    /**
     * Only stores collaborators; widgets are created in initialize.
     */
    public TouchViewRadioButtonControlEditor(RadioButtonControlEditActuator editActuator, TouchViewRadioButtonControlPanel panel, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory) {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.popupMenu = expressionPopupMenu;
    }

    /**
     * initialize must run before load, because load uses pathFieldDocumentListener, which is
     * created here.
     */
    public void initialize() {
        this.pathField = new ValidateableTextField();
        this.valueField = new ValidateableTextField();
        this.editableCheckBox = new JCheckBox();
        this.showSelectedCheckBox = new JCheckBox();
        this.mainPanel = this.panel.createPanel(this.pathField, this.editableCheckBox, this.valueField, this.showSelectedCheckBox, this.getLanguageInfo());
        // Gives the checkbox a known unchecked state before any control is loaded.
        this.showSelectedCheckBox.setSelected(false);
        this.pathField.addMouseListener(new ExpressionPopupMouseListener(this.pathField, this.popupMenu));
        this.addOnKeyListeners();
        this.setInitialized();
    }

    private void addOnKeyListeners() {
        // The generic validator serves only until load installs the validator for the loaded
        // control.
        this.pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(this.pathField, this.gqlExpressionValidator);
        this.pathField.getDocument().addDocumentListener(this.pathFieldDocumentListener);
    }

    public Class getEditClass() {
        return RadioButtonControlBase.class;
    }

    public Object getEditedObject() {
        return this.control;
    }

    public void valuesChanged(Object source) {
        this.save();
    }

    /**
     * Writes show selected, editable, path and value in that order. The casts require the wrapped
     * control to implement both Editable and PathUser, and the value is passed as raw text.
     */
    public void save() {
        this.editActuator.setShowSelected(this.showSelectedCheckBox.isSelected(), this.control, this, this.view);
        this.editActuator.setEditable(this.editableCheckBox.isSelected(), (Editable) this.control.getTouchViewControl(), this.control, this, this.view);
        this.editActuator.setPath(this.createPath(this.pathField.getText(), this.view), (PathUser) this.control.getTouchViewControl(), this.control, this, this.view);
        this.editActuator.setValue(this.valueField.getText(), this.control, this, this.view);
    }

    /**
     * Returns false unless editClass is a TouchViewControlAdapter wrapping a
     * RadioButtonControlBase; in that case the stored view and control are left unchanged.
     */
    public boolean load(Object editClass, View view, BasicEditor editor) {
        if (!(editClass instanceof TouchViewControlAdapter)) {
            return false;
        } else {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter)editClass;
            if (controlAdapter.getTouchViewControl() instanceof RadioButtonControlBase) {
                // Removing the listener first stops the setters below from triggering save while
                // view and control still point at the previous control.
                this.removeListener();
                RadioButtonControlBase control = (RadioButtonControlBase) controlAdapter.getTouchViewControl();
                this.panel.setPathLabelText(this.languageInfo.getText(pathFactory.getLabelResourceKey(control)));
                this.pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(control));

                this.setEditableCheckBoxState(control.isEditable());
                this.showSelectedCheckBox.setSelected(control.getShowSelected());
                this.setMicroblockPathValue(control.getPath());
                // Validates after the text is set, so the field's state reflects the new control's
                // validator.
                this.pathFieldDocumentListener.validate();
                this.setRadioButtonValue(control.getValue());
                // Assigned only after the widgets are filled, while no change listener is
                // attached.
                this.view = (TouchViewAdapter)view;
                this.control = controlAdapter;

                // Reattached last, so only user edits from here on reach save.
                this.addListener();
                return true;
            } else {
                return false;
            }
        }
    }

    public JComponent getInterface() {
        return this.mainPanel;
    }

    public String getHelp() {
        return null;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Must mirror removeListener exactly; Swing keeps duplicate listeners, so any listener left
     * unremoved would be added again on each load.
     */
    private void addListener() {
        this.pathField.addFocusListener(this.valueChangeListener);
        this.pathField.addKeyListener(valueChangeListener);
        this.valueField.addFocusListener(this.valueChangeListener);
        this.valueField.addKeyListener(valueChangeListener);
        this.editableCheckBox.addActionListener(this.valueChangeListener);
        this.showSelectedCheckBox.addActionListener(this.valueChangeListener);
    }

    private void removeListener() {
        this.pathField.removeFocusListener(this.valueChangeListener);
        this.pathField.removeKeyListener(valueChangeListener);
        this.valueField.removeFocusListener(this.valueChangeListener);
        this.valueField.removeKeyListener(valueChangeListener);
        this.editableCheckBox.removeActionListener(this.valueChangeListener);
        this.showSelectedCheckBox.removeActionListener(this.valueChangeListener);
    }

    private void setEditableCheckBoxState(boolean editable) {
        this.editableCheckBox.setSelected(editable);
    }

    private void setMicroblockPathValue(Path gqlPath) {
        // A null Path or null path string shows as an empty field.
        String microblockPath = gqlPath != null && gqlPath.getPath() != null ? gqlPath.getPath() : "";
        this.pathField.setText(microblockPath);
    }

    /**
     * A null value clears the field, since setText treats null as empty.
     */
    private void setRadioButtonValue(String value) {
        this.valueField.setText(value);
    }
}
