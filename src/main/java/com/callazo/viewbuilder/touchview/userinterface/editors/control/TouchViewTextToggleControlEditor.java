/*
 * Edits a touch-view text toggle control: a path expression field, a preview-text combo box, and
 * check boxes for editable, autosize and, when licensed, force. `initialize` builds the widgets
 * and their panel through `TouchViewTextToggleControlPanel` and attaches document listeners that
 * validate as the user types. `initialize` must run before `load`, because `load` uses those
 * listeners. `load` fills the widgets from the chosen control and view while the inherited change
 * listener is detached. Afterwards any edit triggers `save`, which writes every value back through
 * the edit actuator.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextToggleControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextToggleControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableComboBoxOnKeyDocumentListener;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Creates the control's UI customizable attributes panel.
 */
public class TouchViewTextToggleControlEditor extends AbstractBasicTouchViewEditor
{
    /**
     * Fixed at construction. When false, the force controls are hidden and never saved, whatever
     * the control supports.
     */
    private final boolean licenseSupportsForce;
    private TextToggleControlEditActuator editActuator;
    private TouchViewControlAdapter control;
    private TouchViewAdapter view;

    private TouchViewTextToggleControlPanel panel;

    private JPanel mainPanel;

    // View elements
    private ValidateableTextField microblockField;
    private ValidateableComboBox previewTextComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox autosizeCheckBox;
    private JLabel enableForceLabel;
    private JCheckBox enableForceCheckBox;

    // Validators
    private ValidateableTextFieldOnKeyDocumentListener microblockFieldDocumentListener;
    private ValidateableComboBoxOnKeyDocumentListener previewTextDocumentListener;

    public TouchViewTextToggleControlEditor(TextToggleControlEditActuator editActuator, TouchViewTextToggleControlPanel panel, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory, boolean licenseSupportsForce)
    {
        super(languageInfo, pathFactory);

        this.editActuator = editActuator;
        this.panel = panel;
        this.popupMenu = expressionPopupMenu;
        this.licenseSupportsForce = licenseSupportsForce;
    }

    public void initialize()
    {
        // create view elements
        microblockField = new ValidateableTextField();
        previewTextComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        autosizeCheckBox = new JCheckBox();
        enableForceLabel = new JLabel();
        enableForceCheckBox = new JCheckBox();

        // create panel
        mainPanel = panel.createPanel(microblockField, editableCheckBox, previewTextComboBox, autosizeCheckBox, enableForceLabel, enableForceCheckBox, getLanguageInfo());

        previewTextComboBox.setModel(new DefaultComboBoxModel(getPreviewTextComboBoxItems(getLanguageInfo()).toArray()));
        previewTextComboBox.setEditable(true);

        // Lets the user open the shared expression popup menu from the path field with the mouse.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));

        // add on key document listeners to validate as user types
        addOnKeyListeners();

        setInitialized();
    }

    /**
     * These document listeners are added once and never removed, so validation feedback keeps
     * running even while `valueChangeListener` is detached during `load`.
     */
    private void addOnKeyListeners()
    {
        microblockFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(microblockField, gqlExpressionValidator);
        microblockField.getDocument().addDocumentListener(microblockFieldDocumentListener);

        previewTextDocumentListener = new ValidateableComboBoxOnKeyDocumentListener(previewTextComboBox, touchViewPreviewTextValidator);
        // The preview validator listens to the combo box editor's own document, so it sees each
        // typed character. This cast requires the editor component to be a `JTextField`.
        final JTextField previewTextField = (JTextField) previewTextComboBox.getEditor().getEditorComponent();
        previewTextField.getDocument().addDocumentListener(previewTextDocumentListener);
    }


    public Class getEditClass()
    {
        return TextToggleControlBase.class;
    }

    public Object getEditedObject()
    {
        return control;
    }

    public void valuesChanged(Object source)
    {
        save();
    }

    /**
     * Precondition: a successful `load`. The casts to `Editable`, `PathUser` and `FixedWidthMode`
     * assume the loaded control implements each of these.
     */
    public void save()
    {
        // Submit changes using our Action updater.
        editActuator.setEditable(editableCheckBox.isSelected(), (Editable) control.getTouchViewControl(), control, this, view);

        // Force is saved only when the license allows it and the control implements `Forceable`;
        // otherwise that setter is skipped entirely.
        if (isForceable())
        {
            editActuator.setEnableForce(enableForceCheckBox.isSelected(), (Forceable) control.getTouchViewControl(), control, this, view);
        }
        editActuator.setPath(createPath(microblockField.getText(), view), (PathUser)control.getTouchViewControl(), control, this, view);
        // Reads the editor's current item rather than the selected item, so text typed but not yet
        // committed in the combo box is saved too.
        editActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
        // Autosize is the inverse of fixed width. A checked autosize box therefore saves
        // `setInFixedWidthMode(false)`.
        editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(), (FixedWidthMode)control.getTouchViewControl(), control, this, view);
    }

    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        if (editClass instanceof TouchViewControlAdapter)
        {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) owningView;

            if (controlAdapter.getTouchViewControl() instanceof TextToggleControlBase)
            {
                // Remove listeners so setting the fields doesn't trigger a save().
                removeListener();

                // The field must be set here, before `isForceable` is called, because that method
                // reads `control` from the field.
                control = controlAdapter;

                // This local `control` shadows the field: it is the wrapped
                // `TextToggleControlBase`, whereas the field holds the adapter.
                TextToggleControlBase control = (TextToggleControlBase) controlAdapter.getTouchViewControl();
                // The path label and the path validator are swapped per control, so different
                // toggle kinds can use different wording and path rules in the same field.
                panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(control)));
                microblockFieldDocumentListener.setValidator(pathFactory.getPathValidator(control));

                setEditableCheckBoxState(control.isEditable());

                final boolean isForceable = isForceable();
                enableForceCheckBox.setVisible(isForceable);
                enableForceLabel.setVisible(isForceable);
                setEnableForceCheckBoxState(controlAdapter.isEnableForce());

                setMicroblockPathValue(control.getPath());

                // Validate so that contents can be evaluated and shown on load (so author knows they are valid).
                microblockFieldDocumentListener.validate();

                LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(control.getLanguageValueKey());
                // The font is set before the text, so the preview renders in the view's active
                // control font.
                setPreviewTextFont(touchViewAdapter.activeFontForControls());
                setPreviewTextValue(languageValue.getValue());
                previewTextDocumentListener.validate();

                autosizeCheckBox.setSelected(!control.getInFixedWidth());

                // The field is reassigned only here. Until then, `view` still holds the previously
                // loaded view, which nothing reads while listeners are detached.
                view = (TouchViewAdapter) owningView;

                // Re-add the listeners now that we're all set up.
                addListener();

                return true;
            }
        }

        return false;
    }

    @Override
    public JComponent getInterface()
    {
        return mainPanel;
    }

    public String getHelp()
    {
        return null;
    }

    @Override
    public View getView()
    {
        return view;
    }

    private void addListener()
    {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        // Focus is tracked on the editor component as well as on the combo box, because typing in
        // an editable combo box happens in that editor component.
        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        autosizeCheckBox.addActionListener(valueChangeListener);
        enableForceCheckBox.addActionListener(valueChangeListener);
    }

    private void removeListener()
    {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        previewTextComboBox.removeFocusListener(valueChangeListener);
        previewTextComboBox.removeActionListener(valueChangeListener);
        previewTextComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        autosizeCheckBox.removeActionListener(valueChangeListener);
        enableForceCheckBox.removeActionListener(valueChangeListener);
    }

    private void setEditableCheckBoxState(boolean editable)
    {
        editableCheckBox.setSelected(editable);
    }

    private void setEnableForceCheckBoxState(boolean enableForce)
    {
        enableForceCheckBox.setSelected(enableForce);
    }

    private void setMicroblockPathValue(Path gqlPath)
    {
        // A missing path, or a path with no string, shows as an empty field rather than the text
        // "null".
        final String microblockPereExpression = gqlPath == null || gqlPath.getPath() == null ? "" : gqlPath.getPath();

        microblockField.setText(microblockPereExpression);
    }

    private void setPreviewTextValue(String previewText)
    {
        previewTextComboBox.setSelectedItem(previewText);
    }

    private void setPreviewTextFont(Font font)
    {
        previewTextComboBox.setFont(font);
    }

    private boolean isForceable()
    {
        return licenseSupportsForce && (control.getTouchViewControl() instanceof Forceable);
    }

}
