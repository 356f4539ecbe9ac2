/*
 * Swing editor panel for a ZoneControl. build lays out four labelled inputs: a microblock path
 * text field, an editable preview-text combo box and two check boxes. load copies a control's
 * values into these inputs, and both save and valuesChanged push input values back through the
 * ZoneControlActuator along with the current view. initialize must run before load, save or
 * valuesChanged, because the inputs are only created in build. The shared valueChangeListener from
 * the base class sends focus, key and action events to valuesChanged, which uses the event source
 * to decide which single property to write.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.ZoneControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ZoneControlEditor extends BasicEditorAbstract
{
    private ValidateableTextField microblockField;
    private JComboBox             previewTextComboBox;
    private JCheckBox             showPrimeVariableCheckBox;
    private JCheckBox             showColorBlockCheckBox;
    /**
     * Null until load accepts a ZoneControl; save and valuesChanged pass it to the actuator
     * unchecked.
     */
    private ZoneControl           control;
    private ZoneControlActuator   controlActuator;

    public ZoneControlEditor(ZoneControlActuator controlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.controlActuator = controlActuator;
    }

    @Override
    public void initialize()
    {
        // The guard makes repeated calls harmless; running build twice would add a second set of
        // components to this panel.
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    private void build(LanguageInfo languageInfo)
    {
        microblockField = new ValidateableTextField();
        previewTextComboBox = new ViewBuilderComboBox<String>();
        showPrimeVariableCheckBox = new JCheckBox();
        showColorBlockCheckBox = new JCheckBox();

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"));
        JLabel showPrimeVariableLabel = new JLabel(languageInfo.getText("show-prime-variable"));
        JLabel showColorBlockLabel = new JLabel(languageInfo.getText("show-color-block"));
        sizeLabel(microblockPathLabel);
        sizeLabel(previewTextLabel);
        sizeLabel(showPrimeVariableLabel);
        sizeLabel(showColorBlockLabel);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // The 10-pixel rigid areas give fixed left, middle and right gaps between the label and
        // field columns.
        panel.add(Box.createRigidArea(new Dimension(10,0)));

        // Labels and fields sit in two separate vertical columns, so each label lines up with its
        // input only because both columns are filled in the same order.
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(microblockPathLabel);
        labelPanel.add(previewTextLabel);
        labelPanel.add(showPrimeVariableLabel);
        labelPanel.add(showColorBlockLabel);
        labelPanel.add(Box.createVerticalGlue());
        panel.add(labelPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        // Attaches the base class's popupMenu to the microblock field through an
        // ExpressionPopupMouseListener.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel.add(microblockField);
        previewTextComboBox.setModel(new DefaultComboBoxModel(getPreviewTextComboBoxItems(languageInfo).toArray()));
        // Being editable lets the user type a preview text that is not among the listed items.
        previewTextComboBox.setEditable(true);
        fieldPanel.add(previewTextComboBox);
        fieldPanel.add(showPrimeVariableCheckBox);
        fieldPanel.add(showColorBlockCheckBox);
        fieldPanel.add(Box.createVerticalGlue());
        panel.add(fieldPanel);
        panel.add(Box.createRigidArea(new Dimension(10,0)));

        add(Box.createRigidArea(new Dimension(0,10)));
        add(panel);
        add(Box.createRigidArea(new Dimension(0,10)));

        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        // For an editable combo box, focus goes to its editor component rather than the combo
        // itself, so focus loss is hooked there; valuesChanged treats that component as a separate
        // source.
        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
        showPrimeVariableCheckBox.addActionListener(valueChangeListener);
        showColorBlockCheckBox.addActionListener(valueChangeListener);

        sizeField(microblockField);
        sizeField(previewTextComboBox);
        sizeField(showPrimeVariableCheckBox);
        sizeField(showColorBlockCheckBox);
    }

    @Override
    public Class getEditClass()
    {
        return ZoneControl.class;
    }

    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
        // Other types are rejected without touching any state, returning false to the caller.
        if (editedClass instanceof ZoneControl) {
            this.view = view;
            control = (ZoneControl) editedClass;
            microblockField.setText(control.getMicroblockPath());
            // Validating right after loading marks a bad stored path at once instead of waiting
            // for an edit.
            validateMicroblockField();
            previewTextComboBox.setSelectedItem(control.getPreviewText());
            showPrimeVariableCheckBox.setSelected(control.isShowPrimeVariable());
            showColorBlockCheckBox.setSelected(control.isShowColorBlock());
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public void save()
    {
        controlActuator.setExpression(microblockField.getText(), control, this, view);
        // Reads the editor's item rather than the selection, so text typed but not yet committed
        // is still saved.
        controlActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
        controlActuator.setShowPrimeVariable(showPrimeVariableCheckBox.isSelected(), control, this, view);
        controlActuator.setShowColorBlock(showColorBlockCheckBox.isSelected(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source)
    {
        // Sources are matched by identity, so the event must carry the component itself.
        if (source == microblockField) {
            controlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        }
        else if (source == previewTextComboBox) {
            // A null selection is written as an empty string.
            controlActuator.setPreviewText(previewTextComboBox.getSelectedItem() != null ? previewTextComboBox.getSelectedItem().toString() : "", control, this, view);
        }
        else if (source == previewTextComboBox.getEditor().getEditorComponent()) {
            Object editedItem = previewTextComboBox.getEditor().getItem();
            // Empty edits are ignored: clearing the text and leaving the field keeps the previous
            // preview text, while typing "abc" writes "abc" and then selects it so the list shows
            // it.
            if (editedItem != null && editedItem.toString().length() > 0) {
                controlActuator.setPreviewText(editedItem.toString(), control, this, view);
                // JComboBox.setSelectedItem fires an action event, which can reach valuesChanged
                // again through the listener and write the same value a second time.
                previewTextComboBox.setSelectedItem(editedItem.toString());
            }
        }
        else if (source == showPrimeVariableCheckBox) {
            controlActuator.setShowPrimeVariable(showPrimeVariableCheckBox.isSelected(), control, this, view);
        }
        else if (source == showColorBlockCheckBox) {
            controlActuator.setShowColorBlock(showColorBlockCheckBox.isSelected(), control, this, view);
        }
    }
    private void validateMicroblockField()
    {
        // Only marks the field as valid or invalid; valuesChanged has already passed the text to
        // setExpression before this check runs.
        microblockField.setIsValid(cjvPathValidator.validate(microblockField.getText()).isValid());
    }
}
