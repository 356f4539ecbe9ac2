/*
 * Swing form panel for editing a multi-line text control's settings: a microblock expression, a
 * property path, three flags, visible row and column counts, and preview text. initialize builds
 * the widgets once. load copies a control's values into them with listeners detached. After that,
 * each user edit reaches valuesChanged, which forwards that one value to the actuator, while save
 * pushes every widget's value at once. The control and view stored by load are shared by
 * valuesChanged and save, so initialize must run before load, and load before either of them.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.MultiLineTextControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.NumericBoundsCheckedValidator;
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
import javax.swing.JTextField;

public class MultiLineTextControlEditor extends BasicEditorAbstract {
    /**
     * Holds an expression that validateMicroblockField checks with the inherited
     * gqlExpressionValidator, showing the result on the field.
     */
    private ValidateableTextField microblockField;
    private ValidateableComboBox propertyComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox isTextWrappedCheckBox;
    private JCheckBox isScrollingProvidedCheckBox;
    private JTextField visibleRowCountField;
    private JTextField visibleColumnCountField;
    private JComboBox previewTextComboBox;
    /**
     * The control being edited; it stays null until load accepts a MultiLineTextControl.
     */
    private MultiLineTextControl control;
    /**
     * Receives every change together with the control, this editor and the current view.
     */
    private MultiLineTextControlActuator multiLineTextControlActuator;

    /**
     * The popup menu goes to the superclass; build later attaches the inherited popupMenu to the
     * microblock field.
     */
    public MultiLineTextControlEditor(MultiLineTextControlActuator multiLineTextControlActuator,
                                      LanguageInfo languageInfo,
                                      JPopupMenu setExpressionPopupMenu){
       super(setExpressionPopupMenu, languageInfo);
       this.multiLineTextControlActuator = multiLineTextControlActuator;
    }

    @Override
    public void initialize(){
        // The guard makes layout and widget creation happen once, however often initialize is
        // called.
        if(!isInitialized()) {
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    /**
     * Builds a two-column form: labels on the left, matching fields on the right, with 10-pixel
     * margins around them.
     */
    private void build(LanguageInfo languageInfo){
        microblockField = new ValidateableTextField();
        propertyComboBox = new ValidateableComboBox();
        editableCheckBox = new JCheckBox();
        isTextWrappedCheckBox = new JCheckBox();
        isScrollingProvidedCheckBox = new JCheckBox();
        visibleRowCountField = new ViewBuilderTextField();
        visibleColumnCountField = new ViewBuilderTextField();
        previewTextComboBox = new ViewBuilderComboBox();

        add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel microblockPathLabel = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
        JLabel isTextWrappedLabel = new JLabel(languageInfo.getText("editor.wrapping"));
        JLabel isScrollingProvidedLabel = new JLabel(languageInfo.getText("editor.scrolling"));
        JLabel visibleRowCountLabel = new JLabel(languageInfo.getText("editor.visible-rows"));
        JLabel visibleColumnCountLabel = new JLabel(languageInfo.getText("editor.visible-columns"));
        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"));

        //correctly sized the labels...the field sizes will be set at the end.
        sizeLabel(microblockPathLabel);
        sizeLabel(propertyLabel);
        sizeLabel(editableLabel);
        sizeLabel(isTextWrappedLabel);
        sizeLabel(isScrollingProvidedLabel);
        sizeLabel(visibleRowCountLabel);
        sizeLabel(visibleColumnCountLabel);
        sizeLabel(previewTextLabel);

        // Rows line up only by position: the n-th label pairs with the n-th field. Adding,
        // removing or reordering a row must be done in both panels.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        //All labels go into the label panel
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));

        labelPanel.add(microblockPathLabel);
        labelPanel.add(propertyLabel);
        labelPanel.add(editableLabel);
        labelPanel.add(isTextWrappedLabel);
        labelPanel.add(isScrollingProvidedLabel);
        labelPanel.add(visibleRowCountLabel);
        labelPanel.add(visibleColumnCountLabel);
        labelPanel.add(previewTextLabel);
        // Glue takes up spare height so the rows stay packed at the top.
        labelPanel.add(Box.createVerticalGlue());

        mainPanel.add(labelPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        //All fields go into the field panel
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        microblockField.addMouseListener(new ExpressionPopupMouseListener(microblockField, popupMenu));

        fieldPanel.add(microblockField);

        // Editable, so a path not among the suggested items can still be typed;
        // validatePropertyComboBox checks what was typed.
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        propertyComboBox.setEditable(true);

        fieldPanel.add(propertyComboBox);
        fieldPanel.add(editableCheckBox);
        fieldPanel.add(isTextWrappedCheckBox);
        fieldPanel.add(isScrollingProvidedCheckBox);
        fieldPanel.add(visibleRowCountField);
        fieldPanel.add(visibleColumnCountField);

        // The preview box is created here with its suggested items and made editable so free text
        // can be entered.
        previewTextComboBox = new ViewBuilderComboBox(getPreviewTextComboBoxItems(languageInfo).toArray());
        previewTextComboBox.setEditable(true);

        fieldPanel.add(previewTextComboBox);

        fieldPanel.add(Box.createVerticalGlue());

        mainPanel.add(fieldPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0, 10)));

        // The field's document is replaced by a DocumentValidator backed by a bounds check on 0
        // and 301, so typed text is checked as it enters the document. The same applies to the
        // column field below.
        NumericBoundsCheckedValidator numericBoundsCheckedValidator = new NumericBoundsCheckedValidator(visibleRowCountField, 0, 301);
        visibleRowCountField.setDocument(new DocumentValidator(numericBoundsCheckedValidator));

        numericBoundsCheckedValidator = new NumericBoundsCheckedValidator(visibleColumnCountField, 0, 301);
        visibleColumnCountField.setDocument(new DocumentValidator(numericBoundsCheckedValidator));

        // add listeners to the fields
        addListener();

        sizeField(microblockField);
        sizeField(propertyComboBox);
        sizeField(editableCheckBox);
        sizeField(isTextWrappedCheckBox);
        sizeField(isScrollingProvidedCheckBox);
        sizeField(visibleRowCountField);
        sizeField(visibleColumnCountField);
        sizeField(previewTextComboBox);
    }

    /**
     * Add listeners to all components.
     */
    private void addListener() {
        //microblockField
        microblockField.addFocusListener(valueChangeListener);
        microblockField.addKeyListener(valueChangeListener);

        //propertyComboBox
        propertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        // Focus events come from the editor component registered above, so valuesChanged sees that
        // component as the source; action events come from the combo box itself.
        propertyComboBox.addActionListener(valueChangeListener);
        propertyComboBox.addKeyListener(valueChangeListener);

        //editableCheckBox
        editableCheckBox.addActionListener(valueChangeListener);

        //isTextWrappedCheckBox
        isTextWrappedCheckBox.addActionListener(valueChangeListener);

        //isScrollingProvidedCheckBox
        isScrollingProvidedCheckBox.addActionListener(valueChangeListener);

        //visibleRowCountField
        visibleRowCountField.addFocusListener(valueChangeListener);
        visibleRowCountField.addKeyListener(valueChangeListener);

        //visibleColumnCountField
        visibleColumnCountField.addFocusListener(valueChangeListener);
        visibleColumnCountField.addKeyListener(valueChangeListener);

        //previewTextComboBox
        previewTextComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        previewTextComboBox.addActionListener(valueChangeListener);
        previewTextComboBox.addKeyListener(valueChangeListener);
    }

    /**
     * Remove listeners from all components.
     */
    private void removeListener() {
        //microblockField
        microblockField.removeFocusListener(valueChangeListener);
        // Must mirror addListener exactly. A listener added twice would be registered twice and
        // fire twice per event, and one left out here would fire during load.
        microblockField.removeKeyListener(valueChangeListener);

        //propertyComboBox
        propertyComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        propertyComboBox.removeActionListener(valueChangeListener);
        propertyComboBox.removeKeyListener(valueChangeListener);

        //editableCheckBox
        editableCheckBox.removeActionListener(valueChangeListener);

        //isTextWrappedCheckBox
        isTextWrappedCheckBox.removeActionListener(valueChangeListener);

        //isScrollingProvidedCheckBox
        isScrollingProvidedCheckBox.removeActionListener(valueChangeListener);

        //visibleRowCountField
        visibleRowCountField.removeFocusListener(valueChangeListener);
        visibleRowCountField.removeKeyListener(valueChangeListener);

        //visibleColumnCountField
        visibleColumnCountField.removeFocusListener(valueChangeListener);
        visibleColumnCountField.removeKeyListener(valueChangeListener);

        //previewTextComboBox
        previewTextComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        previewTextComboBox.removeActionListener(valueChangeListener);
        previewTextComboBox.removeKeyListener(valueChangeListener);
    }


    @Override
    public Class getEditClass() {
        // Matches the instanceof check in load.
        return MultiLineTextControl.class;
    }

    /**
     * Returns false and changes nothing for any object that is not a MultiLineTextControl. The
     * widgets must already exist, so initialize must have run first.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor){
        if (editedClass instanceof MultiLineTextControl) {
            //ensure listeners are turned off while we setup the fields.
            removeListener();

            // Stored before any widget is touched, because valuesChanged and save read control and
            // view.
            this.view = view;
            control = (MultiLineTextControl)editedClass;
            microblockField.setText(control.getMicroblockPath());
            // Validates at once so that an invalid stored expression is marked as soon as the
            // control is shown.
            validateMicroblockField();

            propertyComboBox.setSelectedItem(control.getProperty());
            validatePropertyComboBox();

            editableCheckBox.setSelected(control.isEditable());
            isTextWrappedCheckBox.setSelected(control.isTextWrapped());
            isScrollingProvidedCheckBox.setSelected(control.isScrollingProvided());

            // Counts are shown as decimal text, e.g. 5 becomes "5", and this text passes through
            // the DocumentValidator installed in build.
            visibleRowCountField.setText(String.valueOf(control.getVisibleRowCount()));
            visibleColumnCountField.setText(String.valueOf(control.getVisibleColumnCount()));

            // On an editable JComboBox, setSelectedItem accepts a value that is not in the list,
            // so any stored preview text is displayed.
            previewTextComboBox.setSelectedItem(control.getPreviewText());

            //All listeners are turned back on
            addListener();

            // True tells the caller that this editor accepted the object.
            return true;
        }
        return false;
    }

    @Override
    public void save(){
        // Sends every widget, in the same order each time. The combo boxes are read through their
        // editors, so typed text that was never committed as a selection is included. The row and
        // column counts go as raw text for the actuator to handle.
        multiLineTextControlActuator.setExpression(microblockField.getText(), control, this, view);
        multiLineTextControlActuator.setProperty(propertyComboBox.getEditor().getItem().toString(), control, this, view);
        multiLineTextControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        multiLineTextControlActuator.setTextWrapped(isTextWrappedCheckBox.isSelected(), control, this, view);
        multiLineTextControlActuator.setScrollingProvided(isScrollingProvidedCheckBox.isSelected(), control, this, view);
        multiLineTextControlActuator.setVisibleRowCount(visibleRowCountField.getText(), control, this, view);
        multiLineTextControlActuator.setVisibleColumnCount(visibleColumnCountField.getText(), control, this, view);
        multiLineTextControlActuator.setPreviewText(previewTextComboBox.getEditor().getItem().toString(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source) {
        // Branches compare the source by identity, so each widget maps to exactly one actuator
        // setter.
        if(source == microblockField) {
            multiLineTextControlActuator.setExpression(microblockField.getText(),control, this, view);
            validateMicroblockField();

        } else if(source == propertyComboBox){
            // Handles action events on the box itself; a null selection is sent as an empty
            // string.
            multiLineTextControlActuator.setProperty(propertyComboBox.getSelectedItem() != null ? propertyComboBox.getSelectedItem().toString() : "", control, this, view);

        } else if(source == propertyComboBox.getEditor().getEditorComponent()){
            // Handles focus events from the property editor text. The text is trimmed, e.g. "
            // name " becomes "name", then sent, made the selection and revalidated, so the box
            // shows exactly the value that was stored.
            Object editedItem = propertyComboBox.getEditor().getItem();
            String value = editedItem.toString().trim();
            multiLineTextControlActuator.setProperty(value, control, this, view);
            propertyComboBox.setSelectedItem(value);
            validatePropertyComboBox();

        } else if (source == editableCheckBox){
            multiLineTextControlActuator.setEditable(editableCheckBox.isSelected(),control, this, view);

        } else if (source == isTextWrappedCheckBox){
            multiLineTextControlActuator.setTextWrapped(isTextWrappedCheckBox.isSelected(),control, this, view);

        }  else if (source == isScrollingProvidedCheckBox){
            multiLineTextControlActuator.setScrollingProvided(isScrollingProvidedCheckBox.isSelected(),control, this, view);

        } else if(source == visibleRowCountField){
            // The text is passed on unparsed; the actuator receives whatever the document
            // accepted.
            multiLineTextControlActuator.setVisibleRowCount(visibleRowCountField.getText(), control, this, view);

        } else if(source == visibleColumnCountField){
            multiLineTextControlActuator.setVisibleColumnCount(visibleColumnCountField.getText(), control, this, view);

        } else if(source == previewTextComboBox){
            // Same pattern as the property box: a null selection is sent as an empty string.
            multiLineTextControlActuator.setPreviewText(previewTextComboBox.getSelectedItem() != null ? previewTextComboBox.getSelectedItem().toString() : "", control, this, view);

        } else if(source == previewTextComboBox.getEditor().getEditorComponent()){
            Object editedItem = previewTextComboBox.getEditor().getItem();
            // Unlike the property branch, empty editor text is ignored here and the text is not
            // trimmed, so clearing the editor leaves the previous preview text in place.
            if(editedItem != null && editedItem.toString().length() > 0){
                multiLineTextControlActuator.setPreviewText(editedItem.toString(), control, this, view);
                previewTextComboBox.setSelectedItem(editedItem.toString());
            }
        }
    }


    private void validateMicroblockField(){
        // Only marks the field; the text was already sent to the actuator.
        microblockField.setIsValid(gqlExpressionValidator.validate(microblockField.getText()).isValid());
    }

    private void validatePropertyComboBox(){
        Object editedItem = propertyComboBox.getEditor().getItem();
        String editedItemsValue = editedItem != null ? editedItem.toString().trim() : "";
        // An empty or blank entry counts as valid, e.g. "   " trims to "" and passes. Any other
        // text must pass cjvPathValidator after trimming.
        propertyComboBox.setIsValid(editedItemsValue.length() == 0 || cjvPathValidator.validate(editedItemsValue).isValid());
    }
}
