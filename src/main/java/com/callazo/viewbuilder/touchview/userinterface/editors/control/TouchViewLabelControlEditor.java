/*
 * Edits the text of a label control in a touch view. initialize must run first to build the text
 * field and its panel. load then accepts only a TouchViewControlAdapter wrapping a LabelControl,
 * binds it and its owning view, fills the field with the language value found by the control's
 * key, and applies the view's control font. The inherited valueChangeListener watches the field
 * for focus and action events. valuesChanged calls save, which hands the field text to
 * LabelControlEditActuator unless the control is a header control, whose field is disabled.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.LabelControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.LabelControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class TouchViewLabelControlEditor extends AbstractBasicTouchViewEditor {
    private TouchViewControlAdapter control;
    private TouchViewAdapter view;
    private LabelControlEditActuator labelControlEditActuator;
    private TouchViewLabelControlPanel panel;
    private JComponent mainComponent;
    private JTextField labelTextField;
    /**
     * Recomputed on every successful load. When true, the field is disabled and save sends nothing
     * to the actuator.
     */
    private Boolean isHeaderControl = false;

    public TouchViewLabelControlEditor(
            LabelControlEditActuator labelControlEditActuator,
            TouchViewLabelControlPanel panel,
            LanguageInfo languageInfo,
            PathFactory pathFactory) {
        super(languageInfo, pathFactory);
        this.labelControlEditActuator = labelControlEditActuator;
        this.panel = panel;
    }

    public void initialize() {
        // The field is created here, not in the constructor, so load and the other field methods
        // need initialize to have run first; before that, labelTextField is null.
        labelTextField = new ViewBuilderTextField(getLanguageInfo().getText("label-control-text-field"));
        mainComponent = panel.createPanel(labelTextField, getLanguageInfo());
        setInitialized();
    }

    public Class getEditClass() {
        return LabelControl.class;
    }

    public Object getEditedObject() {
        return control;
    }

    public void valuesChanged(Object source) {
        save();
    }

    /**
     * Passes the current field text, the bound control, this editor and the view to the actuator,
     * which carries out the update.
     */
    public void save() {
        if (!isHeaderControl) {
            labelControlEditActuator.updateLanguageValue(getTextValueFromField(), control, this, view);
        }
    }

    /**
     * Returns false without changing any editor state for anything other than an adapter whose
     * control class is LabelControl. Returns true once the new control is bound and shown.
     */
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        if (!(editClass instanceof TouchViewControlAdapter)) return false;
        TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter)editClass;
        if (controlAdapter.getControlClass() != LabelControl.class) return false;
        // Detaching first leaves exactly one registration after addListeners at the end. Without
        // it, each load would add another copy, and one edit would trigger several saves.
        removeListeners();
        LabelControl labelControl = (LabelControl)controlAdapter.getTouchViewControl();
        view = (TouchViewAdapter) owningView;
        control = controlAdapter;
        LanguageValueKey languageValueKey =  labelControl.getLanguageValueKey();
        LanguageValue languageValue = view.retrieveLanguageValue(languageValueKey);
        // The header test checks the wrapped control, not the adapter, so a HeaderControl that
        // reports LabelControl as its class is loaded but treated as read-only.
        isHeaderControl = (controlAdapter.getTouchViewControl() instanceof HeaderControl) ? true : false;
        // Header controls get a disabled field, which lines up with save skipping them.
        labelTextField.setEnabled(!isHeaderControl);
        // The field takes the view's active control font, so the text looks as it will on the
        // control.
        setLabelTextFieldFont(view.activeFontForControls());
        setLabelTextFieldState(languageValue.getValue());
        addListeners();
        return true;
    }

    private void addListeners() {
        labelTextField.addFocusListener(valueChangeListener);
        labelTextField.addActionListener(valueChangeListener);
    }

    private void removeListeners() {
        labelTextField.removeFocusListener(valueChangeListener);
        labelTextField.removeActionListener(valueChangeListener);
    }

    private void setLabelTextFieldState(String value) {
        this.labelTextField.setText(value);
    }

    private void setLabelTextFieldFont(Font font) {
        this.labelTextField.setFont(font);
    }

    public JComponent getInterface() {
        return mainComponent;
    }

    public String getHelp() {
        return null;
    }

    public View getView() {
        return view;
    }

    private String getTextValueFromField() {
        return labelTextField.getText();
    }
}
