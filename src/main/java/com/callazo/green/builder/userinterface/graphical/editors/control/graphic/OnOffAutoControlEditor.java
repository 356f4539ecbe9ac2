/*
 * Swing editor panel for an on/off/auto control. build lays out labelled fields for the microblock
 * expression, editable flag, display type, order and state-text flag, plus an advanced-path box
 * holding automatic and manual expression/property pairs. load copies a control's values into
 * those fields. valuesChanged, given the widget that changed, writes just that value back through
 * the actuator, while save writes them all; each call passes the control, this editor and the
 * view. The advanced-path flag on the control decides which is enabled: the single expression
 * field or the four advanced ones. initialize must run before load, because load fills the widgets
 * that build creates.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.OnOffAutoOrder;
import com.callazo.green.builder.foundation.actuators.control.OnOffAutoControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class OnOffAutoControlEditor extends BasicEditorAbstract
{
    /**
     * Holds the microblock path; it is marked valid or invalid by the expression validator and is
     * disabled while the advanced path is on.
     */
    private ValidateableTextField expressionField;
    private JCheckBox editableCheckBox;
    /**
     * Filled with OnOffAutoType entries, whose toString shows the translated title while their
     * value is what gets stored on the control.
     */
    private JComboBox typeComboBox;
    private JCheckBox useAdvancedPathCheckBox;
    private JTextField automaticExpressionField;
    /**
     * Editable, so a property can be typed as well as picked; typed text is read through the combo
     * box's editor.
     */
    private JComboBox automaticPropertyComboBox;
    private JTextField manualExpressionField;
    private JComboBox manualPropertyComboBox;
    private JCheckBox usesLabelTextCheckBox;
    /**
     * Holds one OrderWrapper per OnOffAutoOrder constant, filled by populateOrderComboBox.
     */
    private JComboBox orderComboBox;

    /**
     * Set by load and null before it, so save, valuesChanged and enableEditFields all need a
     * successful load first.
     */
    private OnOffAutoControl control;
    private OnOffAutoControlActuator onOffAutoControlActuator;

    /**
     * Only stores collaborators; no widgets exist until initialize runs build.
     */
    public OnOffAutoControlEditor(OnOffAutoControlActuator onOffAutoControlActuator, LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);
        this.onOffAutoControlActuator = onOffAutoControlActuator;
    }

    public void initialize()
    {
        // The guard makes repeated calls harmless: the panel is built once and later calls do
        // nothing.
        if (! isInitialized())
        {
            // Stacks the top padding, the main panel and the bottom padding vertically.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            build(getLanguageInfo());
            setInitialized();
        }
    }

    public Object getEditedObject()
    {
        return control;
    }

    private void build(LanguageInfo languageInfo)
    {
        // Plain placeholders; typeComboBox and both property combo boxes are created again further
        // down with their item lists, and those later instances are the ones laid out and listened
        // to.
        expressionField = new ValidateableTextField();
        editableCheckBox = new JCheckBox();
        typeComboBox = new ViewBuilderComboBox();
        useAdvancedPathCheckBox = new JCheckBox();
        automaticExpressionField = new ViewBuilderTextField();
        automaticPropertyComboBox = new ViewBuilderComboBox();
        manualExpressionField = new ViewBuilderTextField();
        manualPropertyComboBox = new ViewBuilderComboBox();
        usesLabelTextCheckBox = new JCheckBox();
        orderComboBox = new ViewBuilderComboBox();

        add(Box.createRigidArea(new Dimension(0,10)));

        // Each caption is a LanguageInfo lookup by resource key; advancedPathString becomes the
        // titled border of the advanced panel rather than a label.
        JLabel expressionLabel       = new JLabel(languageInfo.getText("editor.microblock"));
        JLabel editableLabel         = new JLabel(languageInfo.getText("editor.editable"));
        JLabel typeLabel             = new JLabel(languageInfo.getText("editor.type"));
        JLabel useAdvancedPathLabel  = new JLabel(languageInfo.getText("editor.use-advanced-path"));
        String advancedPathString    = languageInfo.getText("editor.advanced-path");
        JLabel automaticExpressionLabel = new JLabel(languageInfo.getText("editor.auto-expression"));
        JLabel automaticPropertyLabel   = new JLabel(languageInfo.getText("editor.auto-property"));
        JLabel manualExpressionLabel    = new JLabel(languageInfo.getText("editor.manual-expression"));
        JLabel manualPropertyLabel      = new JLabel(languageInfo.getText("editor.manual-property"));
        JLabel usesLabelTextLabel       = new JLabel(languageInfo.getText("on-off-auto-use-state-text"));
        JLabel orderLabel               = new JLabel(languageInfo.getText("on-off-auto-order"));


        sizeLabel(expressionLabel);
        sizeLabel(editableLabel);
        sizeLabel(typeLabel);
        sizeLabel(useAdvancedPathLabel);
        sizeLabel(automaticExpressionLabel);
        sizeLabel(automaticPropertyLabel);
        sizeLabel(manualExpressionLabel);
        sizeLabel(manualPropertyLabel);
        sizeLabel(usesLabelTextLabel);
        sizeLabel(orderLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // A row of two columns, labels on the left and fields on the right, between 18-pixel
        // margins; rows pair up only by position, so both columns must add items in the same
        // order, including the matching 1- and 5-pixel rigid areas.
        JPanel normalPanel = new JPanel();
        normalPanel.setLayout(new BoxLayout(normalPanel, BoxLayout.X_AXIS));

        JPanel normalLabelPanel = new JPanel();
        normalLabelPanel.setLayout(new BoxLayout(normalLabelPanel, BoxLayout.Y_AXIS));
        normalLabelPanel.add(expressionLabel);
        normalLabelPanel.add(editableLabel);
        normalLabelPanel.add(Box.createRigidArea(new Dimension(0,1)));
        normalLabelPanel.add(typeLabel);
        normalLabelPanel.add(orderLabel);
        normalLabelPanel.add(Box.createRigidArea(new Dimension(0,5)));
        normalLabelPanel.add(usesLabelTextLabel);
        normalLabelPanel.add(useAdvancedPathLabel);

        JPanel normalFieldPanel = new JPanel();
        normalFieldPanel.setLayout(new BoxLayout(normalFieldPanel, BoxLayout.Y_AXIS));
        // The shared popup menu from the base class is attached to the expression field through
        // ExpressionPopupMouseListener.
        expressionField.addMouseListener(new ExpressionPopupMouseListener(expressionField, this.popupMenu));
        normalFieldPanel.add(expressionField);
        normalFieldPanel.add(editableCheckBox);
        normalFieldPanel.add(Box.createRigidArea(new Dimension(0,1)));
        // initOnOffAutoTypes swaps each entry's resource key for its translated text, so it must
        // run before the combo box is built from the array, otherwise the list would show raw
        // keys.
        initOnOffAutoTypes(languageInfo);
        typeComboBox = new ViewBuilderComboBox(onOffAutoTypes);
        normalFieldPanel.add(typeComboBox);
        normalFieldPanel.add(Box.createRigidArea(new Dimension(0,5)));
        // Fills the model of the orderComboBox created at the top of build.
        populateOrderComboBox();
        normalFieldPanel.add(orderComboBox);
        normalFieldPanel.add(usesLabelTextCheckBox);
        normalFieldPanel.add(useAdvancedPathCheckBox);

        normalPanel.add(Box.createRigidArea(new Dimension(18,0)));
        normalPanel.add(normalLabelPanel);
        normalPanel.add(Box.createRigidArea(new Dimension(10,0)));
        normalPanel.add(normalFieldPanel);
        normalPanel.add(Box.createRigidArea(new Dimension(18,0)));

        mainPanel.add(normalPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0,5)));

        // A titled box whose label column lists automatic expression, automatic property, manual
        // expression and manual property, in the same order as the field column.
        JPanel advancedPanel = new JPanel();
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
        advancedPanel.setBorder(BorderFactory.createTitledBorder(advancedPathString));

        JPanel advancedLablePanel = new JPanel();
        advancedLablePanel.setLayout(new BoxLayout(advancedLablePanel, BoxLayout.Y_AXIS));
        advancedLablePanel.add(automaticExpressionLabel);
        advancedLablePanel.add(automaticPropertyLabel);
        advancedLablePanel.add(manualExpressionLabel);
        advancedLablePanel.add(manualPropertyLabel);

        JPanel advancedFieldPanel = new JPanel();
        advancedFieldPanel.setLayout(new BoxLayout(advancedFieldPanel, BoxLayout.Y_AXIS));
        advancedFieldPanel.add(automaticExpressionField);
        // Each property combo box gets its own array from getPathPropertyComboBoxItems.
        automaticPropertyComboBox = new ViewBuilderComboBox(getPathPropertyComboBoxItems(languageInfo).toArray());
        automaticPropertyComboBox.setEditable(true);
        advancedFieldPanel.add(automaticPropertyComboBox);
        advancedFieldPanel.add(manualExpressionField);
        manualPropertyComboBox = new ViewBuilderComboBox(getPathPropertyComboBoxItems(languageInfo).toArray());
        manualPropertyComboBox.setEditable(true);
        advancedFieldPanel.add(manualPropertyComboBox);

        advancedPanel.add(Box.createRigidArea(new Dimension(10,0)));
        advancedPanel.add(advancedLablePanel);
        advancedPanel.add(Box.createRigidArea(new Dimension(10,0)));
        advancedPanel.add(advancedFieldPanel);
        advancedPanel.add(Box.createRigidArea(new Dimension(10,0)));

        mainPanel.add(advancedPanel);

        add(mainPanel);

        add(Box.createRigidArea(new Dimension(0,10)));

        // Listeners are added only after every widget has its final instance. For the editable
        // combo boxes the focus listener goes on the editor component, so valuesChanged can tell a
        // pick from the list (source is the combo box) from typed text (source is its editor
        // component).
        expressionField.addFocusListener(valueChangeListener);
        expressionField.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        typeComboBox.addFocusListener(valueChangeListener);
        typeComboBox.addActionListener(valueChangeListener);
        usesLabelTextCheckBox.addActionListener(valueChangeListener);
        orderComboBox.addFocusListener(valueChangeListener);
        orderComboBox.addActionListener(valueChangeListener);
        useAdvancedPathCheckBox.addActionListener(valueChangeListener);
        automaticExpressionField.addFocusListener(valueChangeListener);
        automaticExpressionField.addKeyListener(valueChangeListener);
        automaticPropertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        automaticPropertyComboBox.addActionListener(valueChangeListener);
        automaticPropertyComboBox.addKeyListener(valueChangeListener);
        manualExpressionField.addFocusListener(valueChangeListener);
        manualExpressionField.addKeyListener(valueChangeListener);
        manualPropertyComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        manualPropertyComboBox.addActionListener(valueChangeListener);
        manualPropertyComboBox.addKeyListener(valueChangeListener);


        sizeField(expressionField);
        sizeField(editableCheckBox);
        sizeField(typeComboBox);
        sizeField(useAdvancedPathCheckBox);
        sizeField(automaticExpressionField);
        sizeField(automaticPropertyComboBox);
        sizeField(manualExpressionField);
        sizeField(manualPropertyComboBox);
        sizeField(usesLabelTextCheckBox);
        sizeField(orderComboBox);
    }

    /**
     * The class this editor handles; registries such as ParameterizedControlEditorLibrarian use it
     * as a lookup key.
     */
    public Class getEditClass()
    {
        return OnOffAutoControl.class;
    }

    public boolean load(Object editedObject, View view, BasicEditor rootEditor)
    {
        // Any other object is rejected with false and leaves the editor's state untouched.
        if(editedObject instanceof OnOffAutoControl)
        {
            this.view = view;
            this.control = (OnOffAutoControl)editedObject;

            expressionField.setText(control.getMicroblockPath());
            validateExpressionField();
            editableCheckBox.setSelected(control.isEditable());
            // getOnOffAutoType falls back to the first entry, the dial type, when the stored value
            // matches none of the three.
            typeComboBox.setSelectedItem(getOnOffAutoType(control.getType()));
            useAdvancedPathCheckBox.setSelected(control.useAdvancedPath());
            // enableEditFields reads the flag from control, which is why control is assigned
            // before this call.
            enableEditFields();

            usesLabelTextCheckBox.setSelected(control.getUseStateText());
            // If no wrapper matches, the order selection is left as it was.
            setSelectedOrder(control.getOrder());

            automaticExpressionField.setText(control.getAutomaticExpression());
            automaticPropertyComboBox.setSelectedItem(control.getAutomaticProperty());
            manualExpressionField.setText(control.getManualExpression());
            manualPropertyComboBox.setSelectedItem(control.getManualProperty());


            return true;
        }
        else
            return false;
    }

    /**
     * Writes every field's current value back through the actuator. The type falls back to an
     * empty string when nothing is selected, and the property values come from the combo boxes'
     * editors, so text typed but not yet committed is included.
     */
    public void save()
    {
        onOffAutoControlActuator.setExpression(expressionField.getText(), control, this, view);
        onOffAutoControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        onOffAutoControlActuator.setType((typeComboBox.getSelectedItem() != null) ? ((OnOffAutoType)typeComboBox.getSelectedItem()).value : "", control, this, view);
        onOffAutoControlActuator.setUseAdvancedPath(useAdvancedPathCheckBox.isSelected(), control, this, view);
        onOffAutoControlActuator.setAutomaticExpression(automaticExpressionField.getText(), control, this, view);
        onOffAutoControlActuator.setAutomaticProperty(automaticPropertyComboBox.getEditor().getItem().toString(), control, this, view);
        onOffAutoControlActuator.setManualExpression(manualExpressionField.getText(), control, this, view);
        onOffAutoControlActuator.setManualProperty(manualPropertyComboBox.getEditor().getItem().toString(), control, this, view);
        onOffAutoControlActuator.setUseStateText(usesLabelTextCheckBox.isSelected(), control, this, view);
        onOffAutoControlActuator.setOrder(((OrderWrapper)orderComboBox.getSelectedItem()).getOrder(), control, this, view);
    }

    /**
     * Picks the branch by comparing the source's identity with each widget and writes only that
     * one value.
     */
    public void valuesChanged(Object source)
    {
        if (source == expressionField)
        {
            onOffAutoControlActuator.setExpression(expressionField.getText(), control, this, view);
            validateExpressionField();
        }
        else if (source == editableCheckBox)
        {
            onOffAutoControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
        }
        else if (source == typeComboBox)
        {
            onOffAutoControlActuator.setType((typeComboBox.getSelectedItem() != null ? ((OnOffAutoType)typeComboBox.getSelectedItem()).value : ""), control, this, view);
        }
        else if (source == useAdvancedPathCheckBox)
        {
            onOffAutoControlActuator.setUseAdvancedPath(useAdvancedPathCheckBox.isSelected(), control, this, view);
            // Refreshes the enabled fields right after the actuator call, since enableEditFields
            // reads the flag from control, not from the checkbox.
            enableEditFields();
        }
        else if (source == automaticExpressionField)
        {
            onOffAutoControlActuator.setAutomaticExpression(automaticExpressionField.getText(), control, this, view);
        }
        else if (source == automaticPropertyComboBox)
        {
            onOffAutoControlActuator.setAutomaticProperty(automaticPropertyComboBox.getSelectedItem().toString(), control, this, view);
        }
        else if (source == automaticPropertyComboBox.getEditor().getEditorComponent())
        {
            Object editedItem = automaticPropertyComboBox.getEditor().getItem();
            // Empty or null editor text is skipped, so clearing the editor does not blank the
            // stored property; a non-empty value is also selected so the combo box shows it.
            if ((editedItem != null) && (editedItem.toString().length() > 0))
            {
                onOffAutoControlActuator.setAutomaticProperty(editedItem.toString(), control, this, view);
                automaticPropertyComboBox.setSelectedItem(editedItem.toString());
            }
        }
        else if (source == manualExpressionField)
        {
            onOffAutoControlActuator.setManualExpression(manualExpressionField.getText(), control, this, view);
        }
        else if (source == manualPropertyComboBox)
        {
            onOffAutoControlActuator.setManualProperty(manualPropertyComboBox.getSelectedItem().toString(), control, this, view);
        }
        else if (source == manualPropertyComboBox.getEditor().getEditorComponent())
        {
            Object editedItem = manualPropertyComboBox.getEditor().getItem();
            // Same handling as the automatic property: empty text is ignored, anything else is
            // stored and selected.
            if ((editedItem != null) && (editedItem.toString().length() > 0))
            {
                onOffAutoControlActuator.setManualProperty(editedItem.toString(), control, this, view);
                manualPropertyComboBox.setSelectedItem(editedItem.toString());
            }
        }
        else if (source == useAdvancedPathCheckBox)
        {
            onOffAutoControlActuator.setUseAdvancedPath(useAdvancedPathCheckBox.isSelected(), control, this, view);
            enableEditFields();
        }
        else if (source == usesLabelTextCheckBox)
        {
            onOffAutoControlActuator.setUseStateText(usesLabelTextCheckBox.isSelected(), control, this, view);
        }
        else if (source == orderComboBox)
        {
            onOffAutoControlActuator.setOrder(((OrderWrapper)orderComboBox.getSelectedItem()).getOrder(), control, this, view);
        }
    }

    /**
     * With the advanced path on, the single expression field is disabled and the four advanced
     * fields are enabled; with it off, the reverse.
     */
    private void enableEditFields()
    {
        expressionField.setEnabled(! control.useAdvancedPath());
        automaticExpressionField.setEnabled(control.useAdvancedPath());
        automaticPropertyComboBox.setEnabled(control.useAdvancedPath());
        manualExpressionField.setEnabled(control.useAdvancedPath());
        manualPropertyComboBox.setEnabled(control.useAdvancedPath());
    }

    /**
     * Each title starts as a resource key that initOnOffAutoTypes replaces with translated text;
     * value is the string stored as the control's type.
     */
    private OnOffAutoType[] onOffAutoTypes = new OnOffAutoType[]
            {   new OnOffAutoType("editor.hoa.type.dial", "dial")
                    ,new OnOffAutoType("editor.hoa.type.vertical-panel", "vertical-panel")
                    ,new OnOffAutoType("editor.hoa.type.horizontal-panel", "horizontal-panel")
            };

    /**
     * Translates the titles in place and returns the same array.
     */
    private OnOffAutoType[] initOnOffAutoTypes(LanguageInfo languageInfo)
    {
        for (int i = 0; (i < onOffAutoTypes.length); i++)
        {
            onOffAutoTypes[i].title = languageInfo.getText(onOffAutoTypes[i].title);
        }
        return onOffAutoTypes;
    }

    /**
     * Linear search by stored value; for example "horizontal-panel" returns the third entry, while
     * an unknown value returns the first.
     */
    private OnOffAutoType getOnOffAutoType(String thermostatTypeValue)
    {
        for (int i = 0; (i < onOffAutoTypes.length); i++)
        {
            if (onOffAutoTypes[i].equals(thermostatTypeValue))
                return onOffAutoTypes[i];
        }
        return onOffAutoTypes[0];
    }

    /**
     * Pairs a display title with a stored value; toString supplies the text the combo box shows.
     */
    private class OnOffAutoType
    {
        String title = null;
        String value = null;

        public OnOffAutoType(String title, String value)
        {
            this.title = title;
            this.value = value;
        }

        public String toString()
        {
            return title;
        }

        /**
         * This overloads equals with a String parameter rather than overriding equals(Object); it
         * checks whether the given value equals this entry's value, which is what getOnOffAutoType
         * relies on.
         */
        public boolean equals(String onOffAutoValue)
        {
            return onOffAutoValue.equals(value);
        }

    }

    /**
     * Runs the base class's gqlExpressionValidator on the current text and sets the field's valid
     * flag from the result.
     */
    private void validateExpressionField()
    {
        expressionField.setIsValid(gqlExpressionValidator.validate(expressionField.getText()).isValid());
    }

    private void populateOrderComboBox()
    {
        // The listener is removed while the model is cleared and refilled, so those changes do not
        // reach valuesChanged; it is added again at the end.
        orderComboBox.removeActionListener(valueChangeListener);
        DefaultComboBoxModel model = (DefaultComboBoxModel)orderComboBox.getModel();
        model.removeAllElements();
        // Entries follow the declaration order of OnOffAutoOrder.values().
        OnOffAutoOrder[] orders = OnOffAutoOrder.values();
        for (int i = 0; i < orders.length; i++)
        {
            OnOffAutoOrder order = orders[i];
            model.addElement(new OrderWrapper(order));
        }
        orderComboBox.addActionListener(valueChangeListener);
    }

    /**
     * Pairs an order constant with its label, which is looked up once from the order's resource
     * key when the wrapper is made.
     */
    private class OrderWrapper
    {
        private OnOffAutoOrder order;
        private String toString;

        private OrderWrapper(OnOffAutoOrder order)
        {
            this.order = order;
            this.toString = OnOffAutoControlEditor.this.getLanguageInfo().getText(order.getResourceKey());
        }

        public OnOffAutoOrder getOrder()
        {
            return order;
        }

        public String toString()
        {
            return toString;
        }
    }

    /**
     * Walks the model and selects the first wrapper whose order is the same constant, compared by
     * identity, then stops.
     */
    private void setSelectedOrder(OnOffAutoOrder order)
    {
        for (int i = 0; i < orderComboBox.getModel().getSize(); i++)
        {
            OrderWrapper orderWrapper = (OrderWrapper)orderComboBox.getModel().getElementAt(i);
            if (orderWrapper.order == order)
            {
                orderComboBox.setSelectedItem(orderWrapper);
                return;
            }
        }
    }


}
