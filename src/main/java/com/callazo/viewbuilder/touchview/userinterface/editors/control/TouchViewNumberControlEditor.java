/*
 * Edits a number display control in a touch view through Swing widgets and writes every setting
 * back through a NumberControlEditActuator. initialize must run first: it creates the widgets
 * once, hands them to the panel for layout, and installs the input validators and the path field's
 * key listener. load then accepts an adapter that wraps a NumberControlBase. It detaches the
 * shared valueChangeListener, copies the control's settings into the widgets, and attaches the
 * listener again. valuesChanged and save read the widgets back and send each property to the
 * actuator, so they need a prior successful load. While the user types, MyDocumentListener
 * re-checks the number format text and marks the combo box valid or invalid.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.DecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.PositiveDecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.view.NumberFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.NumberControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.NumberControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.NumberControlLimits;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatCharacterValidator;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatValidator;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TouchViewNumberControlEditor extends AbstractBasicTouchViewEditor
{
    /**
     * Receives every edit, always together with the adapter, this editor and the owning view, so
     * the change is applied to the view's model.
     */
    private NumberControlEditActuator editActuator;
    /**
     * Builds the layout from the widgets created in initialize, and sets the path label text for
     * each loaded control.
     */
    private TouchViewNumberControlPanel panel;
    /**
     * Both view and control stay null until load succeeds; save and isForceable dereference
     * control, so they need a prior load.
     */
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private ValidateableTextField pathField;
    private ValidateableComboBox<String> numberFormatComboBox;
    private JCheckBox editableCheckBox;
    private JCheckBox showUnitsCheckBox;
    private JCheckBox autosizeCheckBox;
    private JLabel enableForceLabel;
    private JCheckBox enableForceCheckbox;
    private JComboBox<ComboBoxItemDTO<BACnetEngineeringUnits>> unitSelectionComboBox;
    private ValidateableTextField scalingFactorField;
    private ValidateableTextField maximumLimitField;
    private ValidateableTextField minimumLimitField;
    private JRadioButton useMicroblockLimitsField;
    private JRadioButton useCustomLimitsField;
    /**
     * Checks the whole format string, while the character validator installed in
     * addNumberFormatComboBoxValidators filters individual edits.
     */
    private TouchViewNumberFormatValidator numberFormatValidator;
    private MyDocumentListener myDocumentListener;
    /**
     * Fixed at construction; combined with the control's own type in isForceable.
     */
    private boolean licenseSupportsForce;
    /**
     * Created in addOnKeyListeners with the inherited expression validator; load swaps in a
     * validator that depends on the control's path type.
     */
    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

    /**
     * Only stores collaborators; no widget exists until initialize runs.
     */
    public TouchViewNumberControlEditor(NumberControlEditActuator actuator, TouchViewNumberControlPanel panel,
                                        JPopupMenu popupMenu, LanguageInfo languageInfo, PathFactory pathFactory, boolean licenseSupportsForce)
    {
        super(languageInfo, pathFactory);
        editActuator = actuator;
        this.panel = panel;
        this.popupMenu = popupMenu;
        this.licenseSupportsForce = licenseSupportsForce;
    }

    /**
     * Create the UI controls of the editor
     */
    @Override
    public void initialize()
    {
        pathField = new ValidateableTextField();
        numberFormatComboBox = new ValidateableComboBox<>(numberDisplayFormatOptions());
        editableCheckBox = new JCheckBox();
        enableForceLabel = new JLabel();
        enableForceCheckbox = new JCheckBox();
        showUnitsCheckBox = new JCheckBox();
        autosizeCheckBox = new JCheckBox();
        unitSelectionComboBox = new ViewBuilderComboBox<>(unitsOptions(getLanguageInfo()));
        scalingFactorField = new ValidateableTextField();
        maximumLimitField = new ValidateableTextField();
        minimumLimitField = new ValidateableTextField();
        useMicroblockLimitsField = new JRadioButton();
        useCustomLimitsField = new JRadioButton();
        myDocumentListener = new MyDocumentListener();
        // Attaches the popupMenu passed to the constructor to the path field through a mouse
        // listener.
        pathField.addMouseListener(new ExpressionPopupMouseListener(pathField, popupMenu));
        numberFormatValidator = new TouchViewNumberFormatValidator();

        // The group lets at most one of the two limit modes be selected at a time.
        ButtonGroup limitButtonGroup = new ButtonGroup();
        limitButtonGroup.add(useCustomLimitsField);
        limitButtonGroup.add(useMicroblockLimitsField);
        // Editable so the user can type a mask that is not in the list;
        // addNumberFormatComboBoxValidators relies on this to reach the editor's text field.
        numberFormatComboBox.setEditable(true);

        // The argument order must match the parameter order of createPanel, because several
        // arguments share a type.
        mainPanel = panel.createPanel(pathField, numberFormatComboBox, editableCheckBox, showUnitsCheckBox, unitSelectionComboBox, autosizeCheckBox,
                                      enableForceLabel, enableForceCheckbox, scalingFactorField, maximumLimitField, minimumLimitField, useMicroblockLimitsField,
                                      useCustomLimitsField, getLanguageInfo());

        // Validators replace the text fields' documents, so they must be installed before load
        // puts any text into those fields.
        addValidators();
        addOnKeyListeners();
        setInitialized();
    }

    /**
     * Add Validator for on key typing
     */
    private void addOnKeyListeners()
    {
        // Starts with the inherited expression validator; load replaces it for each control.
        pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(pathField, gqlExpressionValidator);
        pathField.getDocument().addDocumentListener(pathFieldDocumentListener);
    }

    /**
     * Adds validators to the relevant UI components.
     */
    private void addValidators()
    {
        addNumberFormatComboBoxValidators();
        // The scaling factor only accepts positive decimals, while the two limit fields accept any
        // input that DecimalValidator allows.
        scalingFactorField.setDocument(new DocumentValidator(new PositiveDecimalValidator(scalingFactorField,
                                                                                          null, false)));
        minimumLimitField.setDocument(new DocumentValidator(new DecimalValidator(minimumLimitField,
                                                                                 null, false)));
        maximumLimitField.setDocument(new DocumentValidator(new DecimalValidator(maximumLimitField,
                                                                                 null, false)));
    }

    private void addNumberFormatComboBoxValidators()
    {
        // Two stages: the character validator filters each edit inside the document, then
        // myDocumentListener re-validates the full text after every insert or removal.
        DocumentValidator numberFormatDocumentValidator = new DocumentValidator(new TouchViewNumberFormatCharacterValidator(numberFormatComboBox));
        numberFormatDocumentValidator.addDocumentListener(myDocumentListener);
        // The cast assumes the combo box editor's component is a JTextField.
        JTextField numberFormatTextField = (JTextField) numberFormatComboBox.getEditor().getEditorComponent();
        numberFormatTextField.setDocument(numberFormatDocumentValidator);
    }

    private void validateNumberFormatComboBoxInput()
    {
        JTextField numberFormatTextField = (JTextField) numberFormatComboBox.getEditor().getEditorComponent();
        String numberFormatComboBoxText = numberFormatTextField.getText();

        // This only marks the combo box as valid or invalid; save still reads the editor text
        // either way.
        numberFormatComboBox.setIsValid(numberFormatValidator.isValid(numberFormatComboBoxText));
    }

    /**
     * @return the class of objects that this editor can edit
     */
    @Override
    public Class getEditClass()
    {
        // load accepts an adapter whose wrapped control is of this class, not a bare
        // NumberControlBase.
        return NumberControlBase.class;
    }

    /**
     * Get the object being edited.
     *
     * @return object being edited
     */
    @Override
    public Object getEditedObject()
    {
        // This is the adapter, not the wrapped NumberControlBase, and it is null before the first
        // successful load.
        return control;
    }

    /**
     * A value within the UI components has changed, modify object in view through an actuator
     *
     * @param source the source of the value changed, can be null
     */
    @Override
    public void valuesChanged(Object source)
    {
        // Limit fields are enabled again before saving, so switching the radio button immediately
        // unlocks or locks the min and max inputs.
        configureLimitFields();
        save();
    }

    /**
     * Save changes through the editing actuator
     */
    @Override
    public void save()
    {
        // Each property goes to the actuator in its own call; the casts require the wrapped
        // control to implement Editable, PathUser and FixedWidthMode, or a ClassCastException is
        // thrown.
        editActuator.setEditable(editableCheckBox.isSelected(),
                (Editable)control.getTouchViewControl(),
                control,
                this, view);

        // When forcing is unavailable, the checkbox is hidden and its value is never sent.
        if(isForceable())
        {
            editActuator.setEnableForce(enableForceCheckbox.isSelected(),
                    (Forceable)control.getTouchViewControl(),
                    control,
                    this, view);
        }

        editActuator.setPath(createPath(pathField.getText(), view),
                (PathUser) control.getTouchViewControl(),
                control,
                this, view);

        // Sends the raw editor text, which may be a typed mask rather than one of the listed
        // options.
        editActuator.setNumberFormat(getSelectedNumberFormat(), control, this, view);

        editActuator.setScalingFactor(getScalingFactor(), control, this, view);

        editActuator.setLimits(getLimits(), control, this, view);

        editActuator.setShowUnits(showUnitsCheckBox.isSelected(), control, this, view);

        // Sends the enum carried by the selected DTO, not its localized label.
        editActuator.setPreviewUnits(unitSelectionComboBox.getItemAt(unitSelectionComboBox.getSelectedIndex()).getItem(), control, this, view);

        // Autosize is the inverse of fixed width: a checked box sends false.
        editActuator.setInFixedWidthMode(!autosizeCheckBox.isSelected(),
                (FixedWidthMode)control.getTouchViewControl(),
                control,
                this, view);
    }

    private NumberControlLimits getLimits()
    {
        // A fresh limits object is built on every save; when microblock limits are selected, the
        // custom min and max keep their NumberControlLimits defaults.
        NumberControlLimits limits = new NumberControlLimits();

        limits.setUseMicroblockLimits(useMicroblockLimitsField.isSelected());
        if (useCustomLimitsField.isSelected())
        {
            // Empty fields become 0.0; for example, an empty max and a min of "-5" give max 0.0
            // and min -5.0.
            limits.setCustomMax(makeValidFloat(maximumLimitField.getText(), 0.0f));
            limits.setCustomMin(makeValidFloat(minimumLimitField.getText(), 0.0f));
        }
        return limits;
    }

    private Float getScalingFactor()
    {
        // An empty field falls back to 1.0, so the value is left unscaled.
        return makeValidFloat(scalingFactorField.getText(), 1.0f);
    }

    private Float makeValidFloat(String floatString, float defaultFloat)
    {
        // Only null or empty text falls back to the default; any other text goes to new Float,
        // which throws NumberFormatException if it does not parse.
        return (floatString != null && floatString.length() >= 1) ? new Float(floatString) : defaultFloat;
    }

    private String getSelectedNumberFormat()
    {
        // getItem returns the typed text even when it has not been committed as the combo box's
        // selection.
        return (String) numberFormatComboBox.getEditor().getItem();
    }

    /**
     * Set the object to edit.
     *
     * @param editClass   the object being edited
     * @param owningView  the view this object came from
     * @param rootEditor
     * @return true if this editor can edit the object passed in
     */
    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        // Rejected objects leave the editor's state, listeners and current control unchanged.
        if(!(editClass instanceof TouchViewControlAdapter &&
             ((TouchViewControlAdapter)editClass).getTouchViewControl() instanceof NumberControlBase))
        {
            return false;
        }

        // Listeners come off before the widgets are filled, so the programmatic setText and
        // setSelected calls below cannot trigger a save of half-loaded values.
        removeListener();
        this.control = (TouchViewControlAdapter)editClass;
        this.view = (TouchViewAdapter)owningView;

        // This local shadows the field and holds the wrapped control, while this.control remains
        // the adapter.
        NumberControlBase control = (NumberControlBase)this.control.getTouchViewControl();

        // The label text comes from a language resource chosen by the path factory for this
        // control.
        panel.setPathLabelText(languageInfo.getText(pathFactory.getLabelResourceKey(control)));

        pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(control));

        setEditableCheckBoxState(control.isEditable());

        // This reads this.control, so it must come after that field is assigned above.
        boolean isForceable = isForceable();
        enableForceCheckbox.setVisible(isForceable);
        enableForceLabel.setVisible(isForceable);
        // The force flag is read from the adapter, unlike the other settings, which come from the
        // wrapped control.
        setEnableForceCheckBoxState(this.control.isEnableForce());

        setMicroblockPathValue(control.getPath());
        pathFieldDocumentListener.validate();  // Ensure that the style is set based on valid (or null) path.
        // The format string is stored in the view as a language value under the control's key, not
        // on the control itself.
        setNumberFormat(view.retrieveLanguageValue(control.getLanguageValueKey()).getValue());
        // Validates explicitly so the valid/invalid mark matches the loaded text.
        validateNumberFormatComboBoxInput();
        setScalingFactor(control.getScaleFactor());
        // A control in fixed-width mode shows autosize unchecked.
        autosizeCheckBox.setSelected(!control.getInFixedWidth());
        setLimits(control.getLimits());
        setShowUnitsCheckBoxState(control.isShowUnits());
        // A new DTO is built here, so the selection matches only if ComboBoxItemDTO's equals
        // treats it as equal to an entry in the list.
        setPreviewUnits(control.getPreviewUnits());

        // Attached only after every widget holds the loaded values.
        addListener();
        return true;
    }

    /**
     * @return the UI to be shown in the graphic view editing window
     */
    @Override
    public JComponent getInterface()
    {
        // Null until initialize has run.
        return mainPanel;
    }

    /**
     * @return path to the help document
     */
    @Override
    public String getHelp()
    {
        // No help document is provided for this editor.
        return null;
    }

    /**
     * @return the view the object came from
     */
    @Override
    public View getView()
    {
        return view;
    }

    /**
     * Add listeners to the UI components
     */
    private void addListener()
    {
        // Text fields get focus and key listeners so edits save while typing and on leaving the
        // field; the number format listener goes on the editor component because focus events
        // reach that component rather than the combo box itself.
        pathField.addFocusListener(valueChangeListener);
        pathField.addKeyListener(valueChangeListener);
        numberFormatComboBox.getEditor().getEditorComponent().addFocusListener(valueChangeListener);
        numberFormatComboBox.addActionListener(valueChangeListener);
        numberFormatComboBox.addKeyListener(valueChangeListener);
        editableCheckBox.addActionListener(valueChangeListener);
        enableForceCheckbox.addActionListener(valueChangeListener);
        showUnitsCheckBox.addActionListener(valueChangeListener);
        unitSelectionComboBox.addActionListener(valueChangeListener);
        useCustomLimitsField.addActionListener(valueChangeListener);
        useMicroblockLimitsField.addActionListener(valueChangeListener);
        minimumLimitField.addActionListener(valueChangeListener);
        minimumLimitField.addKeyListener(valueChangeListener);
        minimumLimitField.addFocusListener(valueChangeListener);
        maximumLimitField.addActionListener(valueChangeListener);
        maximumLimitField.addKeyListener(valueChangeListener);
        maximumLimitField.addFocusListener(valueChangeListener);
        scalingFactorField.addActionListener(valueChangeListener);
        scalingFactorField.addKeyListener(valueChangeListener);
        scalingFactorField.addFocusListener(valueChangeListener);
        autosizeCheckBox.addActionListener(valueChangeListener);
    }

    /**
     * Remove listeners to the UI components
     */
    private void removeListener()
    {
        // Must mirror addListener exactly, because Swing keeps duplicate registrations and each
        // load would otherwise stack extra saves per event.
        pathField.removeFocusListener(valueChangeListener);
        pathField.removeKeyListener(valueChangeListener);
        editableCheckBox.removeActionListener(valueChangeListener);
        enableForceCheckbox.removeActionListener(valueChangeListener);
        showUnitsCheckBox.removeActionListener(valueChangeListener);
        unitSelectionComboBox.removeActionListener(valueChangeListener);
        useCustomLimitsField.removeActionListener(valueChangeListener);
        useMicroblockLimitsField.removeActionListener(valueChangeListener);
        minimumLimitField.removeActionListener(valueChangeListener);
        minimumLimitField.removeKeyListener(valueChangeListener);
        minimumLimitField.removeFocusListener(valueChangeListener);
        maximumLimitField.removeActionListener(valueChangeListener);
        maximumLimitField.removeKeyListener(valueChangeListener);
        maximumLimitField.removeFocusListener(valueChangeListener);
        scalingFactorField.removeActionListener(valueChangeListener);
        scalingFactorField.removeKeyListener(valueChangeListener);
        scalingFactorField.removeFocusListener(valueChangeListener);
        numberFormatComboBox.getEditor().getEditorComponent().removeFocusListener(valueChangeListener);
        numberFormatComboBox.removeActionListener(valueChangeListener);
        numberFormatComboBox.removeKeyListener(valueChangeListener);
        autosizeCheckBox.removeActionListener(valueChangeListener);
    }

    private void setEditableCheckBoxState(boolean isSelected)
    {
        editableCheckBox.setSelected(isSelected);
    }

    private void setEnableForceCheckBoxState(boolean isSelected)
    {
        enableForceCheckbox.setSelected(isSelected);
    }

    private void setShowUnitsCheckBoxState(boolean isSelected)
    {
        showUnitsCheckBox.setSelected(isSelected);
    }

    private void setMicroblockPathValue(Path gqlPath)
    {
        // A null path or a null path string shows as an empty field.
        String microblockPath = (gqlPath != null && gqlPath.getPath() != null) ? gqlPath.getPath() : "";
        pathField.setText(microblockPath);
    }

    private void setNumberFormat(String numberFormat)
    {
        // Sets only the editor text; the option list and the selected index are untouched.
        numberFormatComboBox.getEditor().setItem(numberFormat);
    }

    private void setPreviewUnits(BACnetEngineeringUnits unit)
    {
        // The label is built the same way unitsOptions builds its entries, so the two can compare
        // equal.
        ComboBoxItemDTO<BACnetEngineeringUnits> unitsDto = new ComboBoxItemDTO<>(getLanguageInfo().getText(unit.getDisplayKey()), unit);
        unitSelectionComboBox.setSelectedItem(unitsDto);
    }

    private void setScalingFactor(Float scalingFactor)
    {
        // For example, 2.5f shows as "2.5" and 1.0f as "1.0".
        scalingFactorField.setText(scalingFactor.toString());
    }

    private void setLimits(NumberControlLimits limits)
    {
        // Both radios are set from the one flag, so exactly one of them ends up selected.
        useMicroblockLimitsField.setSelected(limits.getUseMicroblockLimits());
        useCustomLimitsField.setSelected(!limits.getUseMicroblockLimits());
        // In microblock mode the fields show "0.0" rather than the stored custom values; a custom
        // min of -10 shows as "-10.0".
        minimumLimitField.setText(limits.getUseMicroblockLimits() ? "0.0" : limits.getCustomMin().toString());
        maximumLimitField.setText(limits.getUseMicroblockLimits() ? "0.0" : limits.getCustomMax().toString());

        // Fields are enabled only in custom mode.
        configureLimitFields();
    }

    private void configureLimitFields()
    {
        minimumLimitField.setEnabled(useCustomLimitsField.isSelected());
        maximumLimitField.setEnabled(useCustomLimitsField.isSelected());
    }

    /**
     * One option per NumberFormat constant, in declaration order, showing each constant's format
     * mask.
     */
    private String[] numberDisplayFormatOptions()
    {
        List<String> displayNumberFormats = new ArrayList<>();
        for (NumberFormat numberFormat : NumberFormat.values())
        {
            displayNumberFormats.add(numberFormat.getFormatMask());
        }
        return displayNumberFormats.toArray(new String[displayNumberFormats.size()]);
    }

    /**
     * Lists only units the firmware supports, labeled with their localized names, in the order
     * getFirmwareSupportedUnits returns them.
     */
    private Vector<ComboBoxItemDTO<BACnetEngineeringUnits>> unitsOptions(LanguageInfo languageInfo)
    {
        Vector<ComboBoxItemDTO<BACnetEngineeringUnits>> unitNamesList = new Vector<>();
        java.util.List<BACnetEngineeringUnits> firmwareUnits = BACnetEngineeringUnits.getFirmwareSupportedUnits();

        for (BACnetEngineeringUnits unit : firmwareUnits)
        {
            unitNamesList.add(new ComboBoxItemDTO<BACnetEngineeringUnits>(languageInfo.getText(unit.getDisplayKey()), unit));
        }
        return unitNamesList;
    }

    /**
     * A control can be forced if the user has a license that supports forceability, and the control is actually forceable.
     * This checks both conditions.
     */
    private boolean isForceable()
    {
        // The license check runs first, so without license support the control type is never
        // tested.
        return licenseSupportsForce && control.getTouchViewControl() instanceof Forceable;
    }
    /**
     * Listens on the number format editor's document, which addNumberFormatComboBoxValidators
     * installs.
     */
    private class MyDocumentListener implements DocumentListener
    {
        /**
         * Attribute changes leave the text as it is, so there is nothing to re-validate.
         */
        @Override
        public void changedUpdate(DocumentEvent e)
        {
            //not interested in this event
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            // Runs after each character insertion that the character validator let through.
            validateNumberFormatComboBoxInput();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            // Deletions can also turn a valid mask into an invalid one, so they are checked too.
            validateNumberFormatComboBoxInput();
        }
    }
}
