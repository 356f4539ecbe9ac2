package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.SetpointControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControlBase;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SetpointControlEditor extends BasicEditorAbstract
{
    /**
     * Used to hold the editedClass object passed in to the load() method.
     */
    private SetpointControlBase control;

    /**
     * Widgets for editing the fields.
     */
    private ValidateableTextField microblockField;
    private JCheckBox editableCheckBox;
    private JComboBox setpointTypeComboBox;
    private JCheckBox showDemandsCheckBox;
    private JLabel showDemandsLabel;
    /**
     * This is the actuator that gets called when updating the editedClass
     */
    private SetpointControlActuator setpointControlActuator;

    /**
     * Constructor.
     *
     * @param setpointControlActuator
     * @param languageInfo
     * @param setExpressionPopupMenu
     */
    public SetpointControlEditor(SetpointControlActuator setpointControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.setpointControlActuator = setpointControlActuator;
    }

    /**
     * Create the GUI widgets once, using the language info for the texts.
     */
    public void initialize()
    {
        if (!isInitialized())
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(getLanguageInfo());

            setInitialized();
        }
    }

    /**
     * This should return the editedClass object passed in to the load method.
     *
     * @return editedClass from load method
     */
    public Object getEditedObject()
    {
        return control;
    }

    /**
     * Instantiates the widgets and positions them.
     */
    private void build(LanguageInfo languageInfo)
    {
        microblockField = new ValidateableTextField();
        editableCheckBox = new JCheckBox();
        // This box is replaced further down once the setpoint types are known, so listeners and
        // sizing must be attached after that replacement and never to this instance.
        setpointTypeComboBox = new ViewBuilderComboBox<>();
        showDemandsCheckBox = new JCheckBox();
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel setpointTypeLabel = new JLabel(languageInfo.getText("editor.mode"));
        showDemandsLabel = new JLabel(languageInfo.getText("editor.show-demands"));

        sizeLabel(microblockPathLabel);
        sizeLabel(editableLabel);
        sizeLabel(setpointTypeLabel);
        sizeLabel(showDemandsLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(setpointTypeLabel);
        labelPanel.add(showDemandsLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);

        fieldPanel.add(editableCheckBox);

        // The titles must be translated before the combo box is built, because each entry displays
        // its title through toString.
        initDisplayFormats(languageInfo);
        // This new box is the one that gets added to the panel and gets the listeners, so the
        // valuesChanged identity checks compare against this instance.
        setpointTypeComboBox = new ViewBuilderComboBox<>(setpointTypes);

        fieldPanel.add(setpointTypeComboBox);
        fieldPanel.add(showDemandsCheckBox);

        fieldPanel.add(Box.createVerticalGlue());

        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0, 10)));

        //add the change listener to each field
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        setpointTypeComboBox.addFocusListener(valueChangeListener);
        setpointTypeComboBox.addActionListener(valueChangeListener);
        showDemandsCheckBox.addActionListener(valueChangeListener);

        //size each field
        sizeField(microblockField);
        sizeField(editableCheckBox);
        sizeField(setpointTypeComboBox);
        sizeField(showDemandsCheckBox);

    }

    private void enableDependentFields(boolean enable)
    {
        editableCheckBox.setEnabled(enable);
        showDemandsCheckBox.setEnabled(enable);
    }

    /**
     * This should return the class that this editor GUI is able to load.
     *
     * @return class that this editor GUI is able to load
     */
    public Class getEditClass()
    {
        return SetpointControlBase.class;
    }

    /**
     * Sets the edited object and view and populates the widgets with the edited object's values.
     *
     * @param editedClass
     * @param view
     * @param rootEditor
     * @return true if the editedClass could be loaded
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        if (editedClass instanceof SetpointControlBase)
        {
            this.view = view;
            control = (SetpointControlBase) editedClass;

            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();
            editableCheckBox.setSelected(control.isEditable());
            // A stored value that matches neither "actual" nor "effective" selects null here.
            setpointTypeComboBox.setSelectedItem(getSetpointType(control.getSetpointType()));
            showDemandsCheckBox.setSelected(control.isDemands());

            //show demands only if the option is available
            showDemandsLabel.setVisible(control.hasDemandOption());
            showDemandsCheckBox.setVisible(control.hasDemandOption());

            // Editable and show demands are enabled only for the "actual" type. If the stored type
            // matches no entry, getSetpointType returns null, nothing gets selected and they are disabled.
            enableDependentFields(setpointTypeComboBox.getSelectedItem() != null && "actual".equals(((SetpointType) setpointTypeComboBox.getSelectedItem()).value));

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Maps all field editor values back to the edited object through the actuator.
     */
    public void save()
    {
        setpointControlActuator.setExpression(microblockField.getText(), control, this, view);
        setpointControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        // A null selection is saved as an empty string, not as null.
        setpointControlActuator.setSetpointType(setpointTypeComboBox.getSelectedItem() != null ? ((SetpointType) setpointTypeComboBox.getSelectedItem()).value : "", control, this, view);
        setpointControlActuator.setShowDemands(showDemandsCheckBox.isSelected(), control, this, view);
    }

    /**
     * Call the actuator based on which field editor was changed.
     *
     * @param source which was changed and caused this to be executed.
     */
    public void valuesChanged(Object source)
    {
        if (source == microblockField)
        {
            setpointControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == editableCheckBox)
        {
            setpointControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        }
        else if (source == setpointTypeComboBox)
        {
            setpointControlActuator.setSetpointType(setpointTypeComboBox.getSelectedItem() != null ? ((SetpointType) setpointTypeComboBox.getSelectedItem()).value : "", control, this, view);
        }
        else if (source == showDemandsCheckBox)
        {
            setpointControlActuator.setShowDemands(showDemandsCheckBox.isSelected(), control, this, view);
        }
        // This runs after every change, not only a type change, so the dependent fields always
        // follow the current selection. A null selection disables them.
        enableDependentFields(setpointTypeComboBox.getSelectedItem() != null && "actual".equals(((SetpointType) setpointTypeComboBox.getSelectedItem()).value));
    }

    /**
     * Pairs a display title with the stored value. The title starts as a language key and is
     * replaced with translated text on the first call to initDisplayFormats.
     */
    private class SetpointType
    {
        String title = null;
        String value = null;

        public SetpointType(String title, String value)
        {
            this.title = title;
            this.value = value;
        }

        public String toString()
        {
            return title;
        }

        /**
         * This overloads equals for a String argument rather than overriding equals(Object), so
         * only calls made with a String compare by value. The argument must not be null.
         */
        public boolean equals(String displayFormatNumber)
        {
            return displayFormatNumber.equals(value);
        }
    }

    /**
     * The entries are shared by the combo box and getSetpointType. Their values are the strings
     * stored on the control and tested against "actual".
     */
    private SetpointType[] setpointTypes = {new SetpointType("editor.mode.actual", "actual"), new SetpointType("editor.mode.effective", "effective")};

    /**
     * This rewrites the titles in place, so a second call would look up already-translated text as
     * a key. initialize calls it only once.
     */
    private SetpointType[] initDisplayFormats(LanguageInfo languageInfo)
    {
        for (SetpointType setpointType : setpointTypes)
        {
            setpointType.title = languageInfo.getText(setpointType.title);
        }
        return setpointTypes;
    }

    /**
     * Returns null when no entry's value matches, and also when the value is null.
     */
    private SetpointType getSetpointType(String setpointTypeValue)
    {
        for (SetpointType setpointType : setpointTypes)
        {
            if (setpointType.equals(setpointTypeValue))
                return setpointType;
        }
        return null;
    }

    /**
     * Marks the field invalid without blocking the change, since the actuator is called before
     * this check runs.
     */
    private void validateMicroblockField()
    {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }
}
