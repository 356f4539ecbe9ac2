/*
 * Edits a single-line text control through a panel of four labelled widgets: microblock path,
 * property, editable flag and preview text. initialize builds the widgets once and must run before
 * load, which uses them. load detaches the change listeners, copies the control's values into the
 * widgets, validates the microblock and property entries, then reattaches the listeners. After
 * that, valuesChanged writes each user change to the control through the actuator, picking the
 * branch by the widget that changed. save writes all four values at once.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.SingleLineTextControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SingleLineTextControlEditor extends BasicEditorAbstract
{
    /**
     * Used to hold the editedClass object passed in to the load() method.
     */
    private SingleLineTextControl control;

    /**
     * Widgets for editing the fields.
     */
    private ValidateableTextField microblockField;
    /**
     * Editable combo box whose items come from getPathPropertyComboBoxItems; its typed text is
     * checked by validatePropertyComboBox.
     */
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    /**
     * Built as an editable ViewBuilderComboBox in build, so users can type preview text that is
     * not in the list.
     */
    private JComboBox previewTextComboBox;
    /**
     * This is the actuator that gets called when updating the editedClass
     */
    private SingleLineTextControlActuator singleLineTextControlActuator;

    /**
     * Returns the editedClass object passed in to the load method.
     *
     * @return editedClass from load method
     */
    public Object getEditedObject()
    {
        // Stays null until load accepts a SingleLineTextControl.
        return control;
    }

    /**
     * Constructor.
     *
     * @param singleLineTextControlActuator
     * @param languageInfo
     * @param setExpressionPopupMenu
     */
    public SingleLineTextControlEditor(SingleLineTextControlActuator singleLineTextControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.singleLineTextControlActuator = singleLineTextControlActuator;
    }

    /**
     * Create the GUI widgets once, using the language info for the texts.
     */
    public void initialize()
    {
        // The guard keeps repeated calls from building and adding a second set of widgets to the
        // panel.
        if (!isInitialized())
        {
            // Stacks the panel vertically: a 10-pixel spacer, the label and field row, then
            // another 10-pixel spacer.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(getLanguageInfo());

            setInitialized();
        }
    }

    /**
     * Instantiates the widgets and positions them.
     */
    private void build(LanguageInfo languageInfo)
    {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        previewTextComboBox = new ViewBuilderComboBox<>();
        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"));
        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(previewTextLabel);

        // Lays out left to right: a spacer, the label column, a spacer, the field column, and a
        // final spacer.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        // Labels are added in the same order as the fields below, so each label lines up with its
        // widget; the glue pushes both columns to the top.
        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(previewTextLabel);
        labelPanel.add(Box.createVerticalGlue());
        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));

        fieldPanel.add(microblockField);
        // Making the box editable lets users enter property paths that are not in the list.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        // Replaces the instance made at the top of build; addListener and sizeField run later, so
        // they act on this one.
        previewTextComboBox = new ViewBuilderComboBox(getPreviewTextComboBoxItems(languageInfo).toArray());
        previewTextComboBox.setEditable(true);
        fieldPanel.add(previewTextComboBox);
        fieldPanel.add(Box.createVerticalGlue());
        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0, 10)));

        //add the change listener to each field
        addListener();

        //size each field
        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(previewTextComboBox);
    }

    /**
     * The focus listeners go on each combo's editor component rather than the combo itself, so
     * losing focus after typing reports that component as the source, which valuesChanged handles
     * in its own branch. Action events report a chosen list item.
     */
    private void addListener()
    {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        editableCheckBox.addActionListener(valueChangeListener);

        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
    }

    /**
     * Must remove the listener from exactly the components addListener uses; otherwise load would
     * stack duplicate listeners each time it calls addListener again.
     */
    private void removeListener()
    {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);

        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        editableCheckBox.removeActionListener(valueChangeListener);

        previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        previewTextComboBox.removeActionListener(valueChangeListener);
        previewTextComboBox.removeKeyListener(valueChangeListener);
    }

    /**
     * This should return the class that this editor GUI is able to load.
     *
     * @return class that this editor GUI is able to load
     */
    public Class getEditClass()
    {
        return SingleLineTextControl.class;
    }

    /**
     * Sets the edited object and view and populates the widgets with the edited object's values.
     * Listeners are removed while the values are set.
     *
     * @param editedClass
     * @param view
     * @param rootEditor
     * @return true if the editedClass could be loaded
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        // For any other type, the method returns false and leaves the current control and view as
        // they were.
        if (editedClass instanceof SingleLineTextControl)
        {
            // Setting text and selections fires events; detaching first keeps the loaded values
            // from reaching valuesChanged and being sent back through the actuator.
            removeListener();

            this.view = view;
            control = (SingleLineTextControl) editedClass;

            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();
            // validatePropertyComboBox reads the editor's item, so it must run after the selection
            // is set.
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            previewTextComboBox.setSelectedItem(control.getPreviewText());

            addListener();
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
        singleLineTextControlActuator.setExpression(microblockField.getText(), control, this, view);
        // Reads the editor's current text rather than the selected item, so text that was typed
        // but not yet committed is still saved.
        singleLineTextControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        singleLineTextControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        singleLineTextControlActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
    }

    /**
     * Call the actuator based on which field editor was changed.
     *
     * @param source which was changed and caused this to be executed.
     */
    public void valuesChanged(Object source)
    {
        // The combo boxes have two branches each: the combo itself for a list selection, and its
        // editor component for typed text when focus leaves.
        if (source == microblockField)
        {
            singleLineTextControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == propertyComboBox)
        {
            // A null selection is sent as an empty string.
            singleLineTextControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        }
        else if (source == propertyComboBox.getEditor().getEditorComponent())
        {
            // Typed text is trimmed before use. For example, " temp " is sent to the actuator as
            // "temp", selected so the box shows it, then validated.
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            singleLineTextControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        }
        else if (source == editableCheckBox)
        {
            singleLineTextControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        }
        else if (source == previewTextComboBox)
        {
            singleLineTextControlActuator.setPreviewText(previewTextComboBox.getSelectedItem() != null ? previewTextComboBox.getSelectedItem().toString() : "", control, this, view);
        }
        else if (source == previewTextComboBox.getEditor().getEditorComponent())
        {
            Object editedItem = previewTextComboBox.getEditor().getItem();
            // Empty typed text is ignored, so clearing the box and leaving it sends nothing.
            // Unlike the property branch, this text is not trimmed.
            if (editedItem != null && editedItem.toString().length() > 0)
            {
                singleLineTextControlActuator.setPreviewText(editedItem.toString(), control, this, view);
                previewTextComboBox.setSelectedItem(editedItem.toString());
            }
        }
    }

    private void validateMicroblockField()
    {
        // Marks the field valid or invalid from the result of gqlExpressionValidator for the
        // current text.
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox()
    {
        Object editedItem = propertyComboBox.getEditor().getItem();
        // A null editor item counts as empty, and an empty or blank entry is valid without calling
        // the validator. For example, "   " trims to "" and is accepted, while " a.b " is checked
        // as "a.b".
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }

}
