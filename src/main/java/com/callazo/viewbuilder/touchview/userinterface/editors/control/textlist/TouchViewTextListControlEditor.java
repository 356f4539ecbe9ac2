/*
 * Edits a text-list control as a vertical stack: the default value preview, a panel of conditional
 * values, and a general section with a preview text field and an autosize check box. load unhooks
 * listeners from the previous control and view and rebuilds the value stack for the new control.
 * It then fills the general fields and only afterwards rehooks the change listener, so filling
 * them never triggers a save. Edits to the preview field or check box reach valuesChanged, which
 * writes both settings through the actuator. Whether the default or a conditional value is
 * selected is kept in step by a listener on the control and by a mouse listener that selects index
 * -1.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalsChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.OptionalLinkTextListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStyleEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * Registered with the loaded view's touch view as a conditionals listener, so changes to that
 * view's conditionals refresh the conditional values panel.
 */
public class TouchViewTextListControlEditor extends BasicEditorAbstract implements ConditionalsChangeListener {
    private TouchViewAdapter                       touchViewAdapter;
    private TouchViewControlAdapter                control;
    private TextListControlActuator                textListControlActuator;
    private TextListControlBase                    textListControl;
    private LanguageInfo                           languageInfo;
    private BasicEditor                            rootEditor;
    private ValidateableTextField                  previewTextField;
    private ValuePreviewPanel                      defaultValuePanel;
    private ConditionalValuePanel                  conditionalValuePanel;
    private JPanel                                 valuesPanel;
    private ValidateableTextFieldOnKeyDocumentListener previewTextFieldDocumentListener;
    private JLabel                                 previewTextLabel;
    private JLabel                                 autosizeLabel;
    private JCheckBox                              autosizeCheckBox;

    public TouchViewTextListControlEditor(JFrame parentFrame, LanguageInfo languageInfo,
                                          TextListControlActuator textListControlActuator,
                                          TouchViewControlStyleEditor touchViewControlStyleEditor,
                                          ConditionalActuator conditionalActuator,
                                          TouchViewConditionalEditorDialog conditionalDialog,
                                          JPopupMenu expressionPopupMenu,
                                          CustomConditionalFactory customConditionalFactory) {
        // These fields and popupMenu must be set before init, which hands them to the conditional
        // values panel it creates.
        this.languageInfo = languageInfo;
        this.textListControlActuator = textListControlActuator;
        popupMenu = expressionPopupMenu;
        init(parentFrame, touchViewControlStyleEditor, conditionalActuator, conditionalDialog, customConditionalFactory);
    }

    private void init(JFrame parentFrame, TouchViewControlStyleEditor touchViewControlStyleEditor,
                      ConditionalActuator conditionalActuator, TouchViewConditionalEditorDialog conditionalDialog,
                      CustomConditionalFactory customConditionalFactory) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Built once with no control (the second argument is null) and reused across loads; load
        // supplies the control each time.
        conditionalValuePanel = new ConditionalValuePanel(this, null, textListControlActuator,
                languageInfo, conditionalActuator, conditionalDialog, popupMenu, parentFrame,
                touchViewControlStyleEditor, customConditionalFactory);

        valuesPanel = new JPanel();
        valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));
        add(valuesPanel);

        // createGeneralPanel creates previewTextField, so it must run before addOnKeyListeners,
        // which would otherwise dereference a null field.
        add(createGeneralPanel());

        addOnKeyListeners();
    }

    private void addOnKeyListeners() {
        // Validates the preview text on each document change using the inherited validator; unlike
        // the value-change listener, this one is added once and never removed, so it also runs
        // while load fills the field.
        previewTextFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(previewTextField, touchViewPreviewTextValidator);
        previewTextField.getDocument().addDocumentListener(previewTextFieldDocumentListener);
    }

    public void conditionalsChanged() {
        conditionalValuePanel.updateConditionalValues();
    }

    public void initialize() {}

    public boolean load(Object editClass, View owningView, BasicEditor rootEditor) {
        // Detaching the value-change listener first keeps the setText and setSelected calls below
        // from reaching valuesChanged and saving into a control.
        removeListeners();

        if (defaultValuePanel != null) {
            defaultValuePanel.removeMouseListener();
            remove(defaultValuePanel);
        }

        // Clears the default panel, spacer and conditional panel from the previous load before
        // they are added again.
        valuesPanel.removeAll();

        this.rootEditor = rootEditor;

        // Unhooks from the previously loaded control and view so their events stop reaching this
        // editor, and so reloading the same control does not register twice.
        if (textListControl != null)
            textListControl.removeConditionalValuesChangeListener(myConditionalValuesChangeListener);

        if (touchViewAdapter != null)
            touchViewAdapter.getTouchView().removeConditionalsChangeListener(this);

        // Only a control adapter wrapping a TextListControlBase is loaded; any other object falls
        // through to return false, and the fields keep referring to the previous control.
        if (editClass instanceof TouchViewControlAdapter &&
                ((TouchViewControlAdapter)editClass).getTouchViewControl() instanceof TextListControlBase) {
            touchViewAdapter = (TouchViewAdapter)owningView;
            touchViewAdapter.getTouchView().addConditionalsChangeListener(this);
            control = (TouchViewControlAdapter)editClass;
            textListControl = (TextListControlBase)control.getTouchViewControl();
            textListControl.addConditionalValuesChangeListener(myConditionalValuesChangeListener);
            LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(textListControl.getLanguageValueKey());
            previewTextField.setFont(touchViewAdapter.activeFontForControls());
            previewTextField.setText(languageValue.getValue());
            previewTextFieldDocumentListener.validate();

            defaultValuePanel = new ValuePreviewPanel(textListControl.getDefaultValue(),
                    languageInfo.getText("touchview.text-list-control-editor.default-value"),
                    control, touchViewAdapter, textListControlActuator, this, popupMenu, languageInfo);
            defaultValuePanel.setMouseListener(myMouseListener);
            valuesPanel.add(defaultValuePanel);

            // Index -1 means the default value is selected. Replaying a change from -2 to -1 takes
            // the listener's first branch: if the new default panel is not yet selected, it
            // becomes selected and only the first of the four buttons is enabled. A previous index
            // of -2 matches no branch, so nothing else changes.
            if (textListControl.getSelectedConditionalValueIndex() == -1) {
                myConditionalValuesChangeListener.conditionalValueSelectionChanged(textListControl, -1, -2);
            }

            valuesPanel.add(Box.createVerticalStrut(5));

            conditionalValuePanel.load(control, touchViewAdapter, rootEditor);
            valuesPanel.add(conditionalValuePanel);

            final String textType;
            // The label wording depends on the control's subclass: OptionalLinkTextListControl
            // gets one property-path text and every other text list gets the other, inserted into
            // the preview label's message.
            if (textListControl instanceof OptionalLinkTextListControl)
                textType = languageInfo.getText("editor.path-to-bacnet-property-no-colon");
            else
                textType = languageInfo.getText("editor.path-to-microblock-property-no-colon");
            previewTextLabel.setText(languageInfo.getText("touchview.text-list-control-editor.preview-text-label",
                                         new Object[] { textType }));

            autosizeLabel.setText(languageInfo.getText("touchview.control-editor.autosize-label"));

            // Autosize is shown as the inverse of the control's fixed-width flag.
            autosizeCheckBox.setSelected(!textListControl.getInFixedWidth());

            validate();
            repaint();

            // Listeners go back on only after every field holds the new control's values.
            addListeners();

            return true;
        }

        // Reached for any other edit object; listeners are still restored so the fields keep
        // reporting changes.
        validate();
        repaint();

        addListeners();

        return false;
    }

    /**
     * Reports the wrapped control type, while load expects the adapter around it.
     */
    public Class getEditClass() {
        return TextListControlBase.class;
    }

    public Object getEditedObject() {
        return control;
    }


    /**
     * Other sources are ignored; a change from either field writes both settings, not only the one
     * that changed.
     */
    public void valuesChanged(Object source) {
        if (source == previewTextField
            || source == autosizeCheckBox)
            save();
    }

    public void save() {
        textListControlActuator.setPreviewText(previewTextField.getText(), control, this, touchViewAdapter);
        // "In Fixed Width" is the inverse of the Auto size check box
        textListControlActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode) control.getTouchViewControl(), control, this, touchViewAdapter);
    }

    private JComponent createGeneralPanel() {
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));
        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        // Puts an etched outline around the whole section, with 5 pixels of padding inside it.
        generalPanel.setBorder(BorderFactory.createCompoundBorder(etchedBorder, emptyBorder));

        JPanel previewTextLabelPanel = new JPanel();
        previewTextLabelPanel.setLayout(new BoxLayout(previewTextLabelPanel, BoxLayout.Y_AXIS));
        previewTextLabelPanel.setBorder(BorderFactory.createEmptyBorder(5, 7, 8, 7));
        previewTextLabelPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        previewTextLabel = new JLabel();
        previewTextLabelPanel.add(previewTextLabel);
        previewTextLabelPanel.add(Box.createRigidArea(new Dimension(0,5)));

        // Created once here, like both labels; load only changes their contents, so these
        // components live as long as the editor.
        previewTextField = new ValidateableTextField();
        sizeField(previewTextField);
        previewTextLabelPanel.add(previewTextField);

        generalPanel.add(previewTextLabelPanel);

        JPanel autoSizePanel = new JPanel();
        autoSizePanel.setLayout(new BoxLayout(autoSizePanel, BoxLayout.X_AXIS));
        autoSizePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        autoSizePanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));

        autosizeLabel = new JLabel();
        autosizeCheckBox = new JCheckBox();

        autoSizePanel.add(autosizeLabel);
        autoSizePanel.add(Box.createRigidArea(new Dimension(5,0)));
        autoSizePanel.add(autosizeCheckBox);
        // Glue absorbs the spare width so the label and check box stay at the left.
        autoSizePanel.add(Box.createHorizontalGlue());

        generalPanel.add(autoSizePanel);

        return generalPanel;
    }

    /**
     * Only selection changes matter to this editor; additions, removals and moves are ignored.
     */
    private class MyConditionalValuesChangeListener implements TextListControlBase.ConditionalValuesChangeListener {
        public void conditionalValueAdded(TextListControlBase textListControl, int conditionalValueIndex) {}
        public void conditionalValueRemoved(TextListControlBase textListControl, int originalConditionalValueIndex) {}
        public void conditionalValueMovedUp(TextListControlBase textListControl, int originalConditionalValueIndex, int newConditionalValueIndex) {}
        public void conditionalValueMovedDown(TextListControlBase textListControl, int originalConditionalValueIndex, int newConditionalValueIndex) {}

        public void conditionalValueSelectionChanged(TextListControlBase textListControl, int newConditionalValueIndex, int previousConditionalValueIndex) {
            // Index -1 is the default value. Moving from 2 to -1 selects the default panel and
            // enables only the first button, while moving from -1 to 2 deselects it and enables
            // all four. Moving from 1 to 3 matches neither branch, and the isSelected checks keep
            // a repeated event from toggling the panel again.
            if (newConditionalValueIndex == -1 && !defaultValuePanel.isSelected()) {
                defaultValuePanel.setSelected(true);
                conditionalValuePanel.enableButtons(true, false, false, false);
            } else if (previousConditionalValueIndex == -1 && defaultValuePanel.isSelected()) {
                defaultValuePanel.setSelected(false);
                conditionalValuePanel.enableButtons(true, true, true, true);
            }
        }
    }

    /**
     * Kept in one field so the same instance can be removed from one control and added to the
     * next.
     */
    private MyConditionalValuesChangeListener myConditionalValuesChangeListener = new MyConditionalValuesChangeListener();

    private class MyMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A click asks the actuator to select index -1, the default value, on the loaded
            // control, with rootEditor as the editor making the change.
            textListControlActuator.setSelectedConditionalValueIndex(-1, control, rootEditor, touchViewAdapter);
        }
    }

    /**
     * Handed to the default value panel in load; it is protected, so subclasses and classes in
     * this package can reach it.
     */
    protected MyMouseListener myMouseListener = new MyMouseListener();


    private void addListeners() {
        // One valueChangeListener is registered for focus, key, document and action events;
        // removeListeners must undo all four to keep them paired.
        previewTextField.addFocusListener(valueChangeListener);
        previewTextField.addKeyListener(valueChangeListener);
        previewTextField.getDocument().addDocumentListener(valueChangeListener);

        autosizeCheckBox.addActionListener(valueChangeListener);
    }


    private void removeListeners() {
        previewTextField.removeFocusListener(valueChangeListener);
        previewTextField.removeKeyListener(valueChangeListener);
        previewTextField.getDocument().removeDocumentListener(valueChangeListener);

        autosizeCheckBox.removeActionListener(valueChangeListener);
    }

}
