/*
 * Edits a prime value control through a Swing form with four inputs: a path field, an editable
 * number format box, a show-units checkbox and a preview units box. initialize must run first: it
 * builds the widgets, has the panel lay them out, and creates the path document listener that load
 * later uses. load copies a control's values into the widgets while the shared value-change
 * listener is detached, then reattaches it. After that, every focus, key or action event on the
 * inputs ends in valuesChanged, which calls save, and save writes all four values back through the
 * edit actuator.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.view.NumberFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.PrimeValueControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.PrimeValueControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatCharacterValidator;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatValidator;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TouchViewPrimeValueControlEditor extends AbstractBasicTouchViewEditor {
    /**
     * Applies each edit to the model, always passing the adapter, this editor and the view along
     * with the new value.
     */
    private PrimeValueControlEditActuator editActuator;
    private TouchViewPrimeValueControlPanel panel;
    /**
     * Null until a successful load; save and getView use this view.
     */
    private TouchViewAdapter view;
    /**
     * Null until load and returned by getEditedObject; save reads the wrapped control through it,
     * so save needs a prior load.
     */
    private TouchViewControlAdapter control;
    private JPanel mainPanel;
    private ValidateableTextField pathField;
    private ValidateableComboBox numberFormatComboBox;
    private JCheckBox showUnitsCheckBox;
    private JComboBox<ComboBoxItemDTO<BACnetEngineeringUnits>> unitSelectionComboBox;
    /**
     * Checks the whole format text, while the character validator set up in
     * addNumberFormatComboBoxValidators acts on the document itself.
     */
    private TouchViewNumberFormatValidator numberFormatValidator;
    private TouchViewPrimeValueControlEditor.MyDocumentListener myDocumentListener;
    /**
     * Created in initialize with the generic expression validator; load swaps in a validator
     * chosen for each control.
     */
    private ValidateableTextFieldOnKeyDocumentListener pathFieldDocumentListener;

    /**
     * Only stores collaborators; no widget exists until initialize runs.
     */
    public TouchViewPrimeValueControlEditor(PrimeValueControlEditActuator editActuator, TouchViewPrimeValueControlPanel panel, JPopupMenu expressionPopupMenu, LanguageInfo languageInfo, PathFactory pathFactory) {
        super(languageInfo, pathFactory);
        this.editActuator = editActuator;
        this.panel = panel;
        this.popupMenu = expressionPopupMenu;
    }

    /**
     * The widgets must exist before createPanel receives them, and the panel must exist before the
     * validators and key listeners are attached.
     */
    public void initialize() {
        this.pathField = new ValidateableTextField();
        this.numberFormatComboBox = new ValidateableComboBox<>();
        this.showUnitsCheckBox = new JCheckBox();
        // The units are listed in the order getFirmwareSupportedUnits returns them, and each label
        // is translated once here.
        this.unitSelectionComboBox = new ViewBuilderComboBox<>(this.unitsOptions(this.getLanguageInfo()));
        this.myDocumentListener = new TouchViewPrimeValueControlEditor.MyDocumentListener();
        this.pathField.addMouseListener(new ExpressionPopupMouseListener(this.pathField, this.popupMenu));
        this.numberFormatValidator = new TouchViewNumberFormatValidator();
        // One entry for each NumberFormat constant, in declaration order; the box is editable, so
        // the user may also type a mask that is not in the list.
        this.numberFormatComboBox.setModel(new DefaultComboBoxModel<String>(this.numberDisplayFormatOptions()));
        this.numberFormatComboBox.setEditable(true);
        this.mainPanel = this.panel.createPanel(this.pathField, this.numberFormatComboBox, this.showUnitsCheckBox, this.unitSelectionComboBox, this.getLanguageInfo());
        this.addValidators();
        this.addOnKeyListeners();
        this.setInitialized();    // this call is required to indicate initialization occurred
    }

    private void addOnKeyListeners() {
        // The generic expression validator serves only until load replaces it with the validator
        // for the loaded control.
        this.pathFieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(this.pathField, this.gqlExpressionValidator);
        this.pathField.getDocument().addDocumentListener(this.pathFieldDocumentListener);
    }

    private void addValidators() {
        this.addNumberFormatComboBoxValidators();
    }

    private void addNumberFormatComboBoxValidators() {
        // The replacement document filters characters through the character validator, and
        // myDocumentListener then rechecks the full text after each insert or removal.
        DocumentValidator numberFormatComboBoxDocumentValidator = new DocumentValidator(new TouchViewNumberFormatCharacterValidator(this.numberFormatComboBox));
        numberFormatComboBoxDocumentValidator.addDocumentListener(this.myDocumentListener);
        // Fails with a ClassCastException if the box's editor component is not a JTextField.
        JTextField numberFormatComboBoxTextField = (JTextField)this.numberFormatComboBox.getEditor().getEditorComponent();
        // Listeners attached to the editor's previous document do not move to this one, so
        // anything that should follow the text must be added to the new document.
        numberFormatComboBoxTextField.setDocument(numberFormatComboBoxDocumentValidator);
    }

    // Validates the number format text whenever its document gains or loses characters.
    private void validateNumberFormatComboBoxInput() {
        JTextField numberFormatComboBoxTextField = (JTextField)this.numberFormatComboBox.getEditor().getEditorComponent();
        String numberFormatComboBoxText = numberFormatComboBoxTextField.getText();
        // Only the box's valid state changes; the text itself stays as typed.
        this.numberFormatComboBox.setIsValid(this.numberFormatValidator.isValid(numberFormatComboBoxText));
    }


    /**
     * load checks the loaded control against the same class.
     */
    public Class getEditClass() {
        return PrimeValueControlBase.class;
    }

    public Object getEditedObject() {
        return this.control;
    }

    /**
     * Every change event saves all four properties, not just the one that changed.
     */
    public void valuesChanged(Object source) {
        this.save();
    }

    public void save() {
        // createPath turns the field text into a Path for the current view; the cast requires the
        // wrapped control to implement PathUser.
        this.editActuator.setPath(this.createPath(this.pathField.getText(), this.view), (PathUser) this.control.getTouchViewControl(), this.control, this, this.view);
        this.editActuator.setNumberFormat(getSelectedNumberFormat(), this.control, this, this.view);
        this.editActuator.setShowUnits(this.showUnitsCheckBox.isSelected(), this.control, this, this.view);
        // Saves the domain value held by the selected entry, not its translated label.
        this.editActuator.setPreviewUnits(this.unitSelectionComboBox.getItemAt(unitSelectionComboBox.getSelectedIndex()).getItem(), this.control, this, this.view);
    }

    /**
     * Reads the editor's current text rather than the model's selection, so a typed mask is saved
     * before Enter commits it to the model.
     */
    private String getSelectedNumberFormat() {
        return (String) numberFormatComboBox.getEditor().getItem();
    }

    /**
     * Returns false unless editClass is a TouchViewControlAdapter wrapping a
     * PrimeValueControlBase. this.control is replaced before the inner check, so a false result
     * from that check still leaves the new adapter in place.
     */
    public boolean load(Object editClass, View view, BasicEditor editor) {
        if (!(editClass instanceof TouchViewControlAdapter)) {
            return false;
        } else {
            this.control = (TouchViewControlAdapter)editClass;
            if (!(this.control.getTouchViewControl() instanceof PrimeValueControlBase)) {
                return false;
            } else {
                // Detaching first keeps the setters below from reaching save; for example,
                // setSelectedItem on the units box fires an action event.
                this.removeListener();
                this.view = (TouchViewAdapter)view;
                PrimeValueControlBase primeValueControl = (PrimeValueControlBase)this.control.getTouchViewControl();
                // The label text comes from a resource key that pathFactory chooses for this
                // control type.
                this.panel.setPathLabelText(this.languageInfo.getText(pathFactory.getLabelResourceKey(primeValueControl)));
                this.pathFieldDocumentListener.setValidator(pathFactory.getPathValidator(primeValueControl));
                this.setMicroblockPathValue(primeValueControl.getPath());
                // Runs after the text is set, so the field's valid state reflects the loaded path
                // under the validator chosen for this control.
                this.pathFieldDocumentListener.validate();
                // The format is read from the view's language value under the control's key, not
                // from the control itself.
                this.setNumberFormat(this.view.retrieveLanguageValue(primeValueControl.getLanguageValueKey()).getValue());
                this.setShowUnitsCheckBoxState(primeValueControl.isShowUnits());
                this.setPreviewUnits(primeValueControl.getPreviewUnits());
                // Reattaching last means only user edits from here on trigger save.
                this.addListener();
                return true;
            }
        }
    }

    /**
     * Null until initialize has run.
     */
    public JComponent getInterface() {
        return this.mainPanel;
    }

    public String getHelp() {
        return null;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Must stay an exact mirror of removeListener; Swing accepts duplicate listeners, so any
     * listener added here but never removed would be added again on each load and fire once per
     * copy.
     */
    private void addListener() {
        this.pathField.addFocusListener(this.valueChangeListener);
        this.pathField.addKeyListener(valueChangeListener);
        // Focus goes to the box's editor text field, not to the box itself, so the focus listener
        // is attached there.
        this.numberFormatComboBox.getEditor().getEditorComponent().addFocusListener(this.valueChangeListener);
        this.numberFormatComboBox.addActionListener(this.valueChangeListener);
        this.numberFormatComboBox.addKeyListener(valueChangeListener);
        this.showUnitsCheckBox.addActionListener(this.valueChangeListener);
        this.unitSelectionComboBox.addActionListener(this.valueChangeListener);
    }

    private void removeListener() {
        this.pathField.removeFocusListener(this.valueChangeListener);
        this.pathField.removeKeyListener(valueChangeListener);
        this.numberFormatComboBox.getEditor().getEditorComponent().removeFocusListener(this.valueChangeListener);
        this.numberFormatComboBox.removeActionListener(this.valueChangeListener);
        this.numberFormatComboBox.removeKeyListener(valueChangeListener);
        this.showUnitsCheckBox.removeActionListener(this.valueChangeListener);
        this.unitSelectionComboBox.removeActionListener(this.valueChangeListener);
    }

    private void setShowUnitsCheckBoxState(boolean showUnits) {
        this.showUnitsCheckBox.setSelected(showUnits);
    }

    private void setMicroblockPathValue(Path gqlPath) {
        // A null Path or a null path string gives an empty field.
        String microblockPath = gqlPath != null && gqlPath.getPath() != null ? gqlPath.getPath() : "";
        this.pathField.setText(microblockPath);
    }

    /**
     * Sets the editor text directly, so the value need not match any listed mask.
     */
    private void setNumberFormat(String numberFormat) {
        numberFormatComboBox.getEditor().setItem(numberFormat);
    }

    private void setPreviewUnits(BACnetEngineeringUnits previewUnits) {
        // previewUnits must be non-null. A new DTO is built, so the selection changes only if the
        // box holds an item equal to it; otherwise the previous selection stays.
        ComboBoxItemDTO<BACnetEngineeringUnits> unitsDto = new ComboBoxItemDTO<>(this.getLanguageInfo().getText(previewUnits.getDisplayKey()), previewUnits);
        this.unitSelectionComboBox.setSelectedItem(unitsDto);
    }

    /**
     * With three NumberFormat constants, for example, this yields their three masks in that order.
     */
    private String[] numberDisplayFormatOptions() {
        List<String> displayNumberFormats = new ArrayList<>();
        for (NumberFormat numberFormat : NumberFormat.values()) {
            displayNumberFormats.add(numberFormat.getFormatMask());
        }
        return displayNumberFormats.toArray(new String[0]);
    }

    /**
     * A Vector is used because the combo box constructor in initialize takes one.
     */
    private Vector<ComboBoxItemDTO<BACnetEngineeringUnits>> unitsOptions(LanguageInfo languageInfo) {
        Vector<ComboBoxItemDTO<BACnetEngineeringUnits>> unitNamesList = new Vector<>();
        for (BACnetEngineeringUnits unit : BACnetEngineeringUnits.getFirmwareSupportedUnits()) {
            unitNamesList.add(new ComboBoxItemDTO<BACnetEngineeringUnits>(languageInfo.getText(unit.getDisplayKey()), unit));
        }
        return unitNamesList;
    }

    /**
     * Ignores attribute changes; only insertions and removals trigger validation.
     */
    private class MyDocumentListener implements DocumentListener {
        private MyDocumentListener() {
        }

        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
            TouchViewPrimeValueControlEditor.this.validateNumberFormatComboBoxInput();
        }

        public void removeUpdate(DocumentEvent e) {
            TouchViewPrimeValueControlEditor.this.validateNumberFormatComboBoxInput();
        }
    }
}
