/*
 * Shows one text-list value in a Swing editor panel and lets the user choose between static text
 * and a path, edit the text, and save the result through the actuator. The constructor builds
 * nested panels (selectedPanel, then groupBoxPanel, then controlsPanel with the radio row and text
 * field), and load fills them from the value. A document listener checks the text on each edit,
 * with a validator chosen by the selected radio button; valuesChanged swaps that validator and
 * then saves. Clicks anywhere in the panel, and radio button actions, are forwarded to an outside
 * listener and toggle the expression popup on the text field.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist;

import com.callazo.green.builder.common.validators.BACnetPathValidator;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.BACnetTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.GQLTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ValuePreviewPanel extends BasicEditorAbstract {
    protected static final Border selectedBorder       = BorderFactory.createLineBorder(new Color(70,152,226), 3);
    /**
     * Has the same 3-pixel insets as the width of selectedBorder, so changing the selection swaps
     * the border without shifting the layout.
     */
    protected static final Border emptyBorder = BorderFactory.createEmptyBorder(3,3,3,3);
    protected TouchViewControlAdapter touchViewControlAdapter;
    protected TouchViewAdapter        touchViewAdapter;
    private TextListControlActuator textListControlActuator;
    /**
     * Passed unchanged to the actuator on every save.
     */
    private BasicEditor             changedByEditor;
    private JRadioButton            staticTextRadioButton;
    private JRadioButton            microblockPathRadioButton;
    private ValidateableTextField   valueTextField;
    private BACnetPathValidator     bacnetPathValidator;
    protected JPanel controlsPanel;
    protected JPanel textFieldPanel;
    protected JPanel selectedPanel;
    /**
     * Set through setMouseListener and cleared to null by removeMouseListener; it receives
     * forwarded clicks whose source is the edited TextListValue.
     */
    private MouseListener mouseListener;
    protected TextListValue textListValue;
    protected JPanel groupBoxPanel;
    /**
     * Created at declaration because init registers it on the radio buttons; myMouseListener is
     * created in init because it needs the text field.
     */
    protected MyButtonListener myButtonListener = new MyButtonListener();
    protected MyMouseListener myMouseListener;
    /**
     * Lets setSelected change the border only when the state really changes.
     */
    protected boolean isSelected = false;
    /**
     * Created in addOnKeyListeners; load and valuesChanged replace its validator.
     */
    private ValidateableTextFieldOnKeyDocumentListener valueTextFieldDocumentListener;

    public ValuePreviewPanel(TextListValue textListValue, String groupBoxLabel,
                          TouchViewControlAdapter touchViewControlAdapter,
                          TouchViewAdapter touchViewAdapter,
                          TextListControlActuator textListControlActuator,
                          BasicEditor changedByEditor,
                          JPopupMenu popupMenu,
                          LanguageInfo languageInfo) {
        super(languageInfo);

        this.touchViewControlAdapter = touchViewControlAdapter;
        this.touchViewAdapter        = touchViewAdapter;
        this.textListControlActuator = textListControlActuator;
        this.changedByEditor         = changedByEditor;
        // popupMenu is inherited and must be set before init, because building MyMouseListener in
        // init reads it.
        this.popupMenu               = popupMenu;
        this.gqlExpressionValidator  = new GQLExpressionValidator(getLanguageInfo());
        this.bacnetPathValidator     = new BACnetPathValidator(getLanguageInfo());

        // init must run before load, since load writes into the radio buttons, text field and
        // document listener that init creates.
        init(groupBoxLabel);
        load(textListValue);
    }

    private void init(String groupBoxLabel) {
        valueTextField = new ValidateableTextField();
        // One instance is shared by every sub-panel below, so a click on any part of the panel is
        // handled the same way.
        myMouseListener     = new MyMouseListener(valueTextField);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        addMouseListener(myMouseListener);

        selectedPanel = new JPanel();
        selectedPanel.setLayout(new BoxLayout(selectedPanel, BoxLayout.Y_AXIS));
        selectedPanel.setBorder(emptyBorder);
        selectedPanel.addMouseListener(myMouseListener);

        groupBoxPanel = new JPanel();
        groupBoxPanel.setLayout(new BoxLayout(groupBoxPanel, BoxLayout.Y_AXIS));
        groupBoxPanel.setBorder(BorderFactory.createTitledBorder(groupBoxLabel));
        groupBoxPanel.addMouseListener(myMouseListener);

        controlsPanel = new JPanel();
        controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.Y_AXIS));
        controlsPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
        controlsPanel.addMouseListener(myMouseListener);

        textFieldPanel = new JPanel();
        textFieldPanel.setLayout(new BoxLayout(textFieldPanel, BoxLayout.X_AXIS));
        textFieldPanel.addMouseListener(myMouseListener);

        //group box panel contents
        final JPanel valueTypePanel = new JPanel();
        valueTypePanel.setLayout(new BoxLayout(valueTypePanel, BoxLayout.X_AXIS));
        valueTypePanel.addMouseListener(myMouseListener);

        ButtonGroup valueTypeButtonGroup = new ButtonGroup();

        staticTextRadioButton = new JRadioButton("Static Text");
        staticTextRadioButton.addActionListener(myButtonListener);
        microblockPathRadioButton = new JRadioButton();
        microblockPathRadioButton.addActionListener(myButtonListener);

        valueTypeButtonGroup.add(staticTextRadioButton);
        valueTypeButtonGroup.add(microblockPathRadioButton);

        valueTypePanel.add(staticTextRadioButton);
        // 12-pixel gap between the radio buttons; it gets the mouse listener so a click in the gap
        // also counts as a click on the panel.
        final Component separator = Box.createRigidArea(new Dimension(12,0));
        separator.addMouseListener(myMouseListener);
        valueTypePanel.add(separator);
        valueTypePanel.add(microblockPathRadioButton);
        final Component horizontalGlue = Box.createHorizontalGlue();
        valueTypePanel.add(horizontalGlue);

        valueTextField.addMouseListener(myMouseListener);
        BasicEditorAbstract.sizeField(valueTextField);
        textFieldPanel.add(valueTextField);

        controlsPanel.add(valueTypePanel);
        controlsPanel.add(textFieldPanel);

        //finish hierarchy
        groupBoxPanel.add(controlsPanel);
        selectedPanel.add(groupBoxPanel);
        add(selectedPanel);

        // The listener starts with the preview-text validator; load then switches it to a path
        // validator when the path option is selected.
        addOnKeyListeners();
    }

    private void addOnKeyListeners() {
        valueTextFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(valueTextField, touchViewPreviewTextValidator);
        valueTextField.getDocument().addDocumentListener(valueTextFieldDocumentListener);
    }

    public void load(TextListValue textListValue) {
        // Detaches the inherited valueChangeListener so the radio and text updates made here are
        // not reported to it; addListeners reattaches it at the end.
        removeListeners();
        this.textListValue = textListValue;
        // Any type other than StaticText selects the path option.
        if (textListValue.getType() == TextListValue.Type.StaticText)
            staticTextRadioButton.setSelected(true);
        else
            microblockPathRadioButton.setSelected(true);
        String valueString;
        if (textListValue.getType() == TextListValue.Type.StaticText) {
            // Static text is looked up through its language value key; a path value shows its path
            // string, or an empty field when the path is null.
            LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(textListValue.getLanguageValueKey());
            valueString = languageValue.getValue();
        } else {
            if(textListValue.getPath() != null)
                valueString = textListValue.getPath().getPath();
            else
                valueString = "";
        }
        valueTextField.setFont(touchViewAdapter.activeFontForControls());
        valueTextField.setText(valueString);

        // The validator is chosen before validate() so the loaded text is checked by the rule for
        // its type; for example, a path-type BACnetTextListValue is checked with
        // bacnetPathValidator.
        setValueFieldDocumentListener();
        valueTextFieldDocumentListener.validate();
        configureUI();
        addListeners();
    }

    /**
     * The label of the path radio button depends on the concrete value class, and the button is
     * resized afterwards because its text has changed.
     */
    private void configureUI() {
        if(textListValue instanceof BACnetTextListValue) {
            microblockPathRadioButton.setText(getLanguageInfo().getText("editor.path-to-bacnet-property-no-colon"));
        } else {
            microblockPathRadioButton.setText(getLanguageInfo().getText("editor.path-to-microblock-property-no-colon"));
        }
        BasicEditorAbstract.sizeField(microblockPathRadioButton);
    }

    void setSelected(boolean isSelected) {
        // Calling this twice with the same value does nothing the second time.
        if (this.isSelected != isSelected) {
            this.isSelected = isSelected;
            if (isSelected())
                selectedPanel.setBorder(selectedBorder);
            else
                selectedPanel.setBorder(emptyBorder);
        }
    }

    boolean isSelected() {
        return isSelected;
    }

    /**
     * Left empty; all setup happens in the constructor.
     */
    @Override
    public void initialize() {
    }

    protected class MyMouseListener extends MouseAdapter {
        private ExpressionPopupMouseListener expressionPopupListener;

        public MyMouseListener(JTextField valueTextField) {
            expressionPopupListener = new ExpressionPopupMouseListener(valueTextField, popupMenu);
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // The event's source is replaced with the edited value so the outside listener can
            // tell which value was clicked; this changes the event object that was passed in.
            mouseEvent.setSource(textListValue);
            if(mouseListener != null)
                mouseListener.mouseClicked(mouseEvent);

            // Removing before adding keeps at most one registration of the popup listener, because
            // Swing accepts the same listener more than once. The popup is attached only while the
            // path option is selected.
            if(microblockPathRadioButton.isSelected()) {
                valueTextField.removeMouseListener(expressionPopupListener);
                valueTextField.addMouseListener(expressionPopupListener);
            } else {
                valueTextField.removeMouseListener(expressionPopupListener);
            }
        }
    }

    public void setMouseListener(MouseListener mouseListener) {
        this.mouseListener = mouseListener;
    }

    public void removeMouseListener() {
        this.mouseListener = null;
    }

    /**
     * Turns each radio button action into a synthetic MOUSE_CLICKED event with zero time,
     * modifiers and position. This means choosing a radio button also notifies the outside
     * listener and updates the popup attachment.
     */
    private class MyButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // forward radio button clicks as a mouse click on the panel
            MouseEvent mouseEvent = new MouseEvent((Component) actionEvent.getSource(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 0, false);
            myMouseListener.mouseClicked(mouseEvent);
        }
    }

    @Override
    public Class getEditClass() {
        return GQLTextListValue.class;
    }

    @Override
    public Object getEditedObject() {
        return this.textListValue;
    }

    @Override
    public void valuesChanged(Object source) {
        // The validator is switched first, to match the current radio choice, and only then is the
        // value saved.
        setValueFieldDocumentListener();
        save();
    }

    @Override
    public void save() {
        // The type is set first and the value second; both calls receive the current field text
        // and the same adapters and editor.
        TextListValue.Type type = staticTextRadioButton.isSelected() ? TextListValue.Type.StaticText : TextListValue.Type.Path;
        textListControlActuator.setType(type, valueTextField.getText(), textListValue, touchViewControlAdapter, changedByEditor, touchViewAdapter);
        textListControlActuator.setValue(valueTextField.getText(), textListValue, touchViewControlAdapter, changedByEditor, touchViewAdapter);
    }

    private void setValueFieldDocumentListener() {
        // With the path option selected this is the BACnet or the GQL validator, chosen by
        // getPathValidator; with static text it is the inherited preview-text validator.
        Validator validator = microblockPathRadioButton.isSelected() ? getPathValidator() : touchViewPreviewTextValidator;
        valueTextFieldDocumentListener.setValidator(validator);
    }

    private Validator getPathValidator() {
        if(textListValue instanceof BACnetTextListValue) {
            return bacnetPathValidator;
        } else {
            return gqlExpressionValidator;
        }
    }

    @Override
    public boolean load(Object propertyToEdit, View view, BasicEditor parentEditor) {
        // Always returns false; this panel is filled only through load(TextListValue).
        return false;
    }

    /**
     * Registers the same four hooks that removeListeners removes, so each load leaves exactly one
     * set attached.
     */
    private void addListeners() {
        this.valueTextField.addFocusListener(valueChangeListener);
        this.valueTextField.addKeyListener(valueChangeListener);
        this.staticTextRadioButton.addActionListener(valueChangeListener);
        this.microblockPathRadioButton.addActionListener(valueChangeListener);
    }

    private void removeListeners() {
        this.valueTextField.removeFocusListener(valueChangeListener);
        this.valueTextField.removeKeyListener(valueChangeListener);
        this.staticTextRadioButton.removeActionListener(valueChangeListener);
        this.microblockPathRadioButton.removeActionListener(valueChangeListener);
    }
}
