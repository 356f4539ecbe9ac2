/*
 * Swing editor panel for a drop-list control: it lays out a "General" and an "Advanced" tab of
 * inputs, fills them from a DroplistControl on load, and writes changes back through a
 * DroplistControlActuator. initialize must run once to create the widgets before load, save or
 * valuesChanged are used. The inherited valueChangeListener routes focus, key and action events to
 * valuesChanged, which forwards only the value that changed, while save forwards all six at once.
 * Listeners are detached during load so that filling the widgets does not echo the values back to
 * the actuator. Two inherited validators mark the microblock and property inputs as valid or not.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.DroplistControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DroplistControlEditor extends BasicEditorAbstract {
    /**
     * Control currently being edited; it is null until the first successful load, so
     * getEditedObject returns null before then.
     */
    private DroplistControl control;
    /**
     * Every change to the control goes through this actuator, together with this editor and the
     * current view, rather than through setters on the control itself.
     */
    private DroplistControlActuator droplistControlActuator;

    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    private JComboBox previewTextComboBox;
    private JTextField attributeNameKeyField;
    private JTextField attributeNameDisplayField;

    public DroplistControlEditor(DroplistControlActuator droplistControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);
        this.droplistControlActuator = droplistControlActuator;
    }

    /**
     * Builds the widgets only once, because a repeat call sees the initialized flag and does
     * nothing. Every widget field stays null until this runs, so it must come before load, save
     * and valuesChanged.
     */
    public void initialize() {
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Creates and sizes the widgets, then places them in two tabs, each a row made of a label
     * column beside a field column. Rows line up only by position, so the order in which labels
     * are added must match the order in which fields are added. The change listeners are
     * registered once at the end.
     */
    private void build(LanguageInfo languageInfo) {
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox<>();
        editableCheckBox = new JCheckBox();
        previewTextComboBox = new ViewBuilderComboBox<>();
        attributeNameKeyField = new ViewBuilderTextField();
        attributeNameDisplayField = new ViewBuilderTextField();
        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"));
        JLabel attributeNameKeyLabel = new JLabel(languageInfo.getText("editor.attribute-name-key"));
        JLabel attributeNameDisplayLabel = new JLabel(languageInfo.getText("editor.attribute-name-display"));

        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(previewTextLabel);
        sizeLabel(attributeNameKeyLabel);
        sizeLabel(attributeNameDisplayLabel);

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(previewTextComboBox);
        sizeField(attributeNameKeyField);
        sizeField(attributeNameDisplayField);

        JTabbedPane tabPane = new JTabbedPane();
        add(tabPane);

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));
        tabPane.addTab("General", tab1);
        tab1.add(Box.createRigidArea(new Dimension(0, 10)));

        JPanel tab1Panel = new JPanel();
        tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.X_AXIS));
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new BoxLayout(labelPanel1, BoxLayout.Y_AXIS));
        labelPanel1.add(microblockPathLabel);
        labelPanel1.add(propertyLabel);
        labelPanel1.add(editableLabel);
        labelPanel1.add(previewTextLabel);
        labelPanel1.add(Box.createVerticalGlue());
        tab1Panel.add(labelPanel1);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel1 = new JPanel();
        fieldPanel1.setLayout(new BoxLayout(fieldPanel1, BoxLayout.Y_AXIS));
        // The inherited popup menu is attached to the microblock field through
        // ExpressionPopupMouseListener.
        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));
        fieldPanel1.add(microblockField);
        // Editable, so a property path that is not among the offered items can be typed; typed
        // text is read back through the combo's editor rather than through its selection.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);
        fieldPanel1.add(propertyComboBox);
        fieldPanel1.add(editableCheckBox);
        // Preview text also accepts free text beyond the offered items.
        previewTextComboBox.setModel(new DefaultComboBoxModel(getPreviewTextComboBoxItems(languageInfo).toArray()));
        previewTextComboBox.setEditable(true);
        fieldPanel1.add(previewTextComboBox);
        fieldPanel1.add(Box.createVerticalGlue());
        tab1Panel.add(fieldPanel1);
        tab1Panel.add(Box.createRigidArea(new Dimension(10, 0)));
        tab1.add(tab1Panel);

        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));
        tabPane.addTab("Advanced", tab2);
        tab2.add(Box.createRigidArea(new Dimension(0, 10)));

        JPanel tab2Panel = new JPanel();
        tab2Panel.setLayout(new BoxLayout(tab2Panel, BoxLayout.X_AXIS));
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel labelPanel2 = new JPanel();
        labelPanel2.setLayout(new BoxLayout(labelPanel2, BoxLayout.Y_AXIS));
        labelPanel2.add(attributeNameKeyLabel);
        labelPanel2.add(attributeNameDisplayLabel);
        labelPanel2.add(Box.createVerticalGlue());
        tab2Panel.add(labelPanel2);
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel fieldPanel2 = new JPanel();
        fieldPanel2.setLayout(new BoxLayout(fieldPanel2, BoxLayout.Y_AXIS));
        fieldPanel2.add(attributeNameKeyField);
        fieldPanel2.add(attributeNameDisplayField);
        fieldPanel2.add(Box.createVerticalGlue());
        tab2Panel.add(fieldPanel2);
        tab2Panel.add(Box.createRigidArea(new Dimension(10, 0)));
        tab2.add(tab2Panel);

        addListener();
    }

    /**
     * Registers the shared listener on each input. Editable combos get focus listening on their
     * editor component for typed text and action listening on the combo itself for picked items.
     * This must stay in step with removeListener, or load would leave duplicate registrations that
     * call the actuator twice per event.
     */
    private void addListener() {
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
        attributeNameKeyField.addFocusListener(valueChangeListener);
        attributeNameKeyField.addKeyListener(valueChangeListener);
        attributeNameDisplayField.addFocusListener(valueChangeListener);
        attributeNameDisplayField.addKeyListener(valueChangeListener);
    }

    /**
     * Mirror of addListener. It is called at the start of each load, where on the first load it
     * also removes the registrations made by build.
     */
    private void removeListener() {
        microblockField.removeFocusListener(valueChangeListener);
        microblockField.removeKeyListener(valueChangeListener);
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        previewTextComboBox.removeActionListener(valueChangeListener);
        previewTextComboBox.removeKeyListener(valueChangeListener);
        attributeNameKeyField.removeFocusListener(valueChangeListener);
        attributeNameKeyField.removeKeyListener(valueChangeListener);
        attributeNameDisplayField.removeFocusListener(valueChangeListener);
        attributeNameDisplayField.removeKeyListener(valueChangeListener);
    }

    @Override
    public Class getEditClass() {
        return DroplistControl.class;
    }

    /**
     * Accepts only a DroplistControl; anything else returns false and leaves the editor untouched.
     * Listeners are removed first because setSelectedItem fires action events that would otherwise
     * send the values just read straight back to the actuator. Each validation runs right after
     * its value is set, so the marks reflect the loaded control.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof DroplistControl) {
            removeListener();
            this.view = view;
            this.control = (DroplistControl)editedClass;
            microblockField.setText(control.getMicroblockPath());
            validateMicroblockField();
            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();
            editableCheckBox.setSelected(control.isEditable());
            previewTextComboBox.setSelectedItem(control.getPreviewText());
            attributeNameKeyField.setText(control.getAttributeNameKey());
            attributeNameDisplayField.setText(control.getAttributeNameDisplay());
            addListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pushes every field to the actuator in one pass. Combo values are taken from the editor's
     * current item, so text that has been typed but not yet committed is included, whereas
     * valuesChanged reads the selected item for action events.
     */
    @Override
    public void save() {
        droplistControlActuator.setExpression(microblockField.getText(), control, this, view);
        droplistControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        droplistControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        droplistControlActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
        droplistControlActuator.setAttributeNameKey(attributeNameKeyField.getText(), control, this, view);
        droplistControlActuator.setAttributeNameDisplay(attributeNameDisplayField.getText(), control, this, view);
    }

    /**
     * Forwards only the value of the widget that raised the event, matched by identity against
     * each widget. For the property combo, an action event sends the selected item, or an empty
     * string when nothing is selected.
     */
    public void valuesChanged(Object source) {
        if (source == microblockField) {
            droplistControlActuator.setExpression(microblockField.getText(), control, this, view);
            validateMicroblockField();
        } else if (source == propertyComboBox) {
            droplistControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == propertyComboBox.getEditor().getEditorComponent()) {
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            droplistControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();
        } else if (source == editableCheckBox) {
            droplistControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        } else if (source == previewTextComboBox) {
            droplistControlActuator.setPreviewText(previewTextComboBox.getSelectedItem() != null ? previewTextComboBox.getSelectedItem().toString() : "", control, this, view);
        } else if (source == previewTextComboBox.getEditor().getEditorComponent()) {
            Object editedItem = previewTextComboBox.getEditor().getItem();
            if (editedItem != null && editedItem.toString().length() > 0) {
                droplistControlActuator.setPreviewText(editedItem.toString(), control, this, view);
                previewTextComboBox.setSelectedItem(editedItem.toString());
            }
        }
        // These two checks sit outside the else-if chain, but because source can equal only one
        // widget the effect is the same as chaining them.
        if (source == attributeNameKeyField) {
            droplistControlActuator.setAttributeNameKey(attributeNameKeyField.getText(), control, this, view);
        }
        if (source == attributeNameDisplayField) {
            droplistControlActuator.setAttributeNameDisplay(attributeNameDisplayField.getText(), control, this, view);
        }
    }

    /**
     * Marks the microblock field with the result of the inherited expression validator, applied to
     * the raw, untrimmed text.
     */
    private void validateMicroblockField() {
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    /**
     * An empty or whitespace-only property counts as valid; otherwise the trimmed text must pass
     * the path validator. For example, "  " trims to "" and is accepted without calling the
     * validator.
     */
    private void validatePropertyComboBox() {
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
