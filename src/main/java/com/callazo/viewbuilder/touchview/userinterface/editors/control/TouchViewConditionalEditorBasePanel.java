package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.common.validators.BACnetPathValidator;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.DocumentAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.BACnetCustomConditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Comparator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.OperandType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;

/**
 * Prompts user for info to create or update a custom conditional.
 * This panel is meant to be placed in a dialog
 */
public class TouchViewConditionalEditorBasePanel {
	/**
	 * The actuator used to update the conditional. Upon hitting OK, {@link #save()} will invoke the
	 * appropriate method on {@link ConditionalActuator} (i.e., either add or update the conditional).
	 */
	private ConditionalActuator conditionalActuator;

	/**
	 * Creates the new conditional in {@link #save()}.
	 */
	private CustomConditionalFactory customConditionalFactory;

	/**
	 * For retrieving the strings in the current language
	 */
	private InternationalizationLord internationalizationLord;

	/**
	 * The parent dialog uses the same popup menu
	 */
	private JPopupMenu expressionPopupMenu;

	/**
	 * Attached to the value2 type radio buttons. Revalidates the fields when the type changes.
	 */
	private Value2TypeListener value2TypeListener;

	/**
	 * Attached to {@link #value1Field} and {@link #value2Field}. Handles validation.
	 */
	private FieldChangeListener fieldChangeListener;

	/**
	 * The view owning the conditional; passed to the factory and the actuator.
	 */
	private TouchViewAdapter owningView;

	/**
	 * Passed to {@link #conditionalActuator} when saving.
	 */
	private TouchViewControlAdapter controlAdapter;

	/**
	 * The object the new conditional is added to when only the selected item is to be changed.
	 */
	private ConditionalUser conditionalUser;
	
	/**
	 * The conditional we're editing, as passed into {@link #load(CustomConditionalBase, ConditionalUser, TouchViewAdapter, TouchViewControlAdapter)}.
	 */
	private CustomConditionalBase customConditional;

	/**
	 * Revalidates and updates the enabled states when the comparator changes. It is removed while
	 * the fields are loaded or reset.
	 */
	private ItemListener comparatorComboBoxListener;
	
	/**
	 * Handles interaction with the dialog containing the editor panel. 
	 * Disables/reenables the OK button when a change in validation status occurs.
	 *
	 */
	public interface ValidationListener {
		/**
		 * Indicates whether or not all the fields are valid.
		 * 
		 * @param allFieldsAreValid
		 */
		public void validationStatusChanged( boolean allFieldsAreValid);
	}
	
	/**
	 * The validation listener assigned to us in the constructor
	 */
	private ValidationListener validationListener;
	
	// UI elements
	
	/**
	 * The parent panel for all the other UI elements
	 */
	private JPanel mainPanel;

	/**
	 * The left-hand operand
	 */
	private ValidateableTextField value1Field;
	
	/**
	 * the right-hand operand
	 */
	private ValidateableTextField value2Field;
	
	/**
	 * The comparison operator (from the set of {@link Comparator}s)
	 */
	private ViewBuilderComboBox<Comparator> comparatorComboBox;

	/**
	 * If selected, {@link #value2Field} contains a number.
	 */
	private JRadioButton numberButton;

	/**
	 * If selected, {@link #value2Field} contains arbitrary text.
	 */
	private JRadioButton textButton;
	
	/**
	 * If selected, {@link #value2Field} contains a property path.
	 */
	private JRadioButton pathButton;

	/**
	 * Determines if a microblock property path is valid.
	 */
	private GQLExpressionValidator gqlExpressionValidator;
	
	/**
	 * Determines if a BACnet property path is valid.
	 */
	private BACnetPathValidator bacnetPathValidator;
	
	/**
	 * Handles validating {@link #value2Field} when the number button is selected
	 */
	private DecimalValidator numberValidator;
	
	/**
	 * If selected, the new conditional is added to {@link #conditionalUser} alone.
	 */
	private JRadioButton thisInstanceButton;
	
	/**
	 * If selected, the edited conditional is updated wherever it is used.
	 */
	private JRadioButton allInstancesButton;
	
	/**
	 * Handles opening the popup for path selection when the path button is selected.
	 */
	private ExpressionPopupMouseListener value2PopupListener;

	/**
	 * Contains {@link #value2Field} and all the buttons that apply to it
	 */
	private JPanel value2Panel;
	
	/**
	 * Contains all buttons that describe how to update the instance
	 */
	private JPanel updatePanel;

	/**
	 * Describes the type of path (GQL or BACnet) the user's entering in the value1Field
	 */
	private JLabel pathLabel = new JLabel();
	
	/**
	 * Builds the panel UI.
	 * @param conditionalActuator Manages conditionals
	 * @param expressionPopupMenu Allows browsing paths
	 * @param customConditionalFactory Creates conditionals
	 * @param validationListener Disables/reenables the OK button
	 */
	public TouchViewConditionalEditorBasePanel(ConditionalActuator conditionalActuator, 
			InternationalizationLord internationalizationLord,
			ValidationListener validationListener,
			JPopupMenu expressionPopupMenu, 
			CustomConditionalFactory customConditionalFactory) {
		super();
		
		this.conditionalActuator = conditionalActuator;
		this.customConditionalFactory = customConditionalFactory;
		this.internationalizationLord = internationalizationLord;
		this.expressionPopupMenu = expressionPopupMenu;	
		this.value2TypeListener = new Value2TypeListener();
		this.fieldChangeListener = new FieldChangeListener();
		this.validationListener = validationListener;

		init();
	}	
	
	/**
	 * Populates the fields from the given conditional.
	 * @param customConditional	The conditional being shown now.
	 * @param conditionalUser 	The object the new conditional is added to when only the selected item is changed.
	 * @param owningView The view owning the conditional.
	 * @param controlAdapter	The control adapter passed to the actuator when saving.
	 */
	public void load(CustomConditionalBase customConditional, ConditionalUser conditionalUser, TouchViewAdapter owningView, TouchViewControlAdapter controlAdapter) {	
		// Listeners come off first so that setting the fields below does not fire validation or
		// enable/disable handling against a half-loaded state, in particular before
		// customConditional is assigned.
		this.removeListeners();
		
		// inject base data
		this.owningView = owningView;
		this.controlAdapter = controlAdapter;
		this.conditionalUser = conditionalUser;
		// Must be set before configureUI, handleEnableDisable and validateFields, which all read
		// it to pick the path validator and to check whether the conditional is new.
		this.customConditional = customConditional;
		// A conditional with no path shows an empty field, which validateFields then marks
		// invalid.
		value1Field.setText(customConditional.getPath() != null ? customConditional.getPath().getPath() : "");
		comparatorComboBox.setSelectedItem(customConditional.getComparator());

		// inject value2Field stuff
		OperandType operandType = customConditional.getValue2Type();
		// Any operand type other than Number or Text selects the path button, so value2 is
		// validated as a path.
		JRadioButton typeButton = findButtonByOperandType(operandType);
		typeButton.setSelected(true);
		
		String value2Text = customConditional.getValue2();
		value2Field.setText(value2Text);
		
		// label the path inputs for BACnet or microblock paths
		this.configureUI(customConditional);
		
		// for boolean comparisons, disallows data entry in value2
		this.handleEnableDisable();
		
		// Validation runs once here explicitly because the listeners that would normally trigger
		// it are still detached.
		this.validateFields();
		
		// reenable listeners
		this.addListeners();
	}

	/**
	 * Sets the path label and path button text according to whether the conditional is BACnet.
	 * 
	 * @param conditional
	 */
	private void configureUI(CustomConditionalBase conditional) {

		// The same instanceof test drives getPathValidator, so the label shown and the validator
		// used always agree on BACnet versus microblock paths.
		if (conditional instanceof BACnetCustomConditional) {
			pathLabel.setText(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.path-to-bacnet-property"));
			pathButton.setText(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.path-to-bacnet-property-no-colon"));
		}
		else {
			pathLabel.setText(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.path-to-microblock-property"));
			pathButton.setText(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.path-to-microblock-property-no-colon"));
		}
		
		BasicEditorAbstract.sizeLabel(pathLabel);
	}
	
	/**
	 * Creates a new conditional from the fields. If the conditional is to be used only for the
	 * selected item, it is added to {@link #conditionalUser} through {@link #conditionalActuator}.
	 * Otherwise {@link #customConditional} is updated with it. The fields are reset afterwards.
	 */
	public void save() {
		// Read before resetControlValues, which forces thisInstanceButton back to selected.
		boolean addNew = this.thisInstanceButton.isSelected();

		// capture the data
		String value1Path = this.value1Field.getText();
		Comparator comparator = ((Comparator) this.comparatorComboBox.getSelectedItem());

		OperandType value2Type = this.getValue2Type();
		String value2 = this.value2Field.getText();

		// A fresh conditional is always built, even when updating; the existing one is passed to
		// the actuator alongside it rather than being modified here.
		CustomConditionalBase newConditional = this.customConditionalFactory.createCustomConditional(value1Path, comparator, value2Type, value2, this.owningView);
		
		if (addNew) {
			this.conditionalActuator.addConditional(this.conditionalUser, newConditional, this.controlAdapter, this, this.owningView);
		}
		else {
			// Passes the edited conditional as the one to replace, so the change applies wherever
			// it is used.
			this.conditionalActuator.updateConditional(this.customConditional, newConditional, this.controlAdapter, this, this.owningView);
		}
		
		// The fields are cleared after every save so the next load starts from defaults; listeners
		// are detached during the reset so no validation fires.
		this.resetControlValues();
	}
	
	/**
	 * @return	The panel containing the editor UI, which should be placed in the dialog.
	 */
	public JPanel getPanel() {
		return this.mainPanel;
	}

	/**
	 * Build the various sections of the UI and add them to {@link #mainPanel}.
	 */
	private void init() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(buildFirstValuePanel());
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(buildComparatorPanel());
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(buildSecondValuePanel());
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(buildUpdatePanel());

	}
	
	/**
	 * Build the left-hand-side of the expression. UI elements:
	 * <ul>
	 * 	<li>text field</li>
	 * 	<li>a popup for browsing paths.</li>
	 * </ul>
	 */
	private JComponent buildFirstValuePanel() {
		JPanel valuePanel = new JPanel();
		valuePanel.setLayout(new BoxLayout(valuePanel, BoxLayout.X_AXIS));
		valuePanel.setBorder(BorderFactory.createTitledBorder(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.value1")));
		
		// text field
		value1Field = new ValidateableTextField();
		
		// value1 always gets the path popup; value2 gets it only while the path type is selected,
		// which validateFields manages.
		value1Field.addMouseListener(new ExpressionPopupMouseListener(this.value1Field, this.expressionPopupMenu));
		
		BasicEditorAbstract.sizeField(value1Field);

		// add focus & change listeners
		value1Field.addFocusListener(this.fieldChangeListener);
		value1Field.addKeyListener(this.fieldChangeListener);
		
		// setup the label to describe the field
		pathLabel = new JLabel(this
				.internationalizationLord.getCurrentApplicationLanguageInfo()
				.getText("editor.path-to-microblock-property"));
		valuePanel.add(pathLabel);
		valuePanel.add(Box.createHorizontalStrut(5));
		valuePanel.add(value1Field);
		
		return valuePanel;
	}
	
	/**
	 * From top to bottom:
	 * <ul>
	 * 	<li>combo box (straighforward)</li>
	 * </ul>
	 */
	private JComponent buildComparatorPanel() {
		
		// main panel
		JPanel comparatorPanel = new JPanel();
		comparatorPanel.setLayout(new BoxLayout(comparatorPanel, BoxLayout.X_AXIS));
		comparatorPanel.setBorder(BorderFactory.createTitledBorder(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.operator")));
		
		// combo box
		this.comparatorComboBox = new ViewBuilderComboBox<Comparator>(Comparator.values());
		
		// Fixed height with a 120 pixel maximum width keeps the box from stretching across the
		// BoxLayout row.
		comparatorComboBox.setMaximumSize(new Dimension(120, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
		comparatorComboBox.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
		
		this.comparatorComboBoxListener = new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// An item change fires for both the deselected and the newly selected item; acting
				// only on SELECTED avoids running twice.
				if (e.getStateChange() == ItemEvent.SELECTED) {

					// if it's a boolean comparator, we should disallow changes to value2Field and allowed operand types
					TouchViewConditionalEditorBasePanel.this.validateFields();
					TouchViewConditionalEditorBasePanel.this.handleEnableDisable();

				}
			}
		};
		
		comparatorComboBox.addItemListener(this.comparatorComboBoxListener);
		comparatorPanel.add(Box.createHorizontalGlue());
		comparatorPanel.add(comparatorComboBox);
		comparatorPanel.add(Box.createHorizontalGlue());
		
		return comparatorPanel;
	}
	
	/**
	 * From top to bottom:
	 * <ul>
	 * 	<li>radio buttons to determine whether the property to compare to is another property path, a number, or arbitrary text </li>
	 * 	<li>a text field for the property path, number, or arbitrary text based on what buttons are selected</li>
	 * </ul>
	 */
	private JComponent buildSecondValuePanel() {
		
		// main panel
		value2Panel = new JPanel();
		value2Panel.setLayout(new BoxLayout(value2Panel, BoxLayout.X_AXIS));
		value2Panel.setBorder(BorderFactory.createTitledBorder(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.value2")));
		
		// radio buttons for the value2Property type
		this.numberButton = new JRadioButton(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.number-control.number-label"));
		this.textButton = new JRadioButton(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("editor.text.no.colon"));
		// Text is filled in by configureUI on load, since it depends on whether the conditional is
		// BACnet.
		this.pathButton = new JRadioButton();
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(numberButton);
		buttonGroup.add(textButton);
		buttonGroup.add(pathButton);
		
		// default option is numeric
		this.numberButton.setSelected(true);
		
		// text field
		this.value2Field = new ValidateableTextField();
		BasicEditorAbstract.sizeField(this.value2Field);
		
		// popup for path browsing
		value2PopupListener = new ExpressionPopupMouseListener(this.value2Field, this.expressionPopupMenu);
		
		// validators
		this.numberValidator = new DecimalValidator(value2Field, null, false);
		this.gqlExpressionValidator = new GQLExpressionValidator(this.internationalizationLord.getCurrentApplicationLanguageInfo());
		this.bacnetPathValidator = new BACnetPathValidator(this.internationalizationLord.getCurrentApplicationLanguageInfo());

		// add focus & change listeners
		this.value2Field.addFocusListener(this.fieldChangeListener);
		this.value2Field.addKeyListener(this.fieldChangeListener);
		
		JPanel radioButtonPanel = new JPanel();
		radioButtonPanel.setLayout(new BoxLayout( radioButtonPanel, BoxLayout.Y_AXIS));
		
		radioButtonPanel.add(numberButton);
		radioButtonPanel.add(textButton);
		radioButtonPanel.add(pathButton);
		
		value2Panel.add(radioButtonPanel);
		value2Panel.add(value2Field);
		
		// Starts disabled; handleEnableDisable sets the real state on each load.
		value2Panel.setEnabled(false);
		
		return value2Panel;
	}

	/**
	 * Lets the user choose whether the new conditional is added to the selected item only
	 * ({@link #thisInstanceButton}) or the edited conditional is updated wherever it is used
	 * ({@link #allInstancesButton}).
	 */
	private JComponent buildUpdatePanel() {
		updatePanel = new JPanel();
		updatePanel.setLayout(new BoxLayout( updatePanel, BoxLayout.X_AXIS));
		updatePanel.setBorder(BorderFactory.createTitledBorder(
				this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("conditional.apply-to.group.title")));
		
		thisInstanceButton = new JRadioButton(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("conditional.apply-to.group.selected-item-only"));
		allInstancesButton = new JRadioButton(this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("conditional.apply-to.group.wherever-used"));
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(this.thisInstanceButton);
		buttonGroup.add(this.allInstancesButton);
		
		// default to instance
		this.thisInstanceButton.setSelected(true);
		
		JPanel radioButtonPanel = new JPanel();
		radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS));
		
		radioButtonPanel.add(this.thisInstanceButton);
		radioButtonPanel.add(this.allInstancesButton);

		updatePanel.add(radioButtonPanel);
		updatePanel.add(Box.createHorizontalGlue());

		return updatePanel;
	}
	
	/**
	 * Disallow data entry into {@link #value2Field} and its type buttons for boolean comparators.
	 * Also disallows changing the scope for a new conditional.
	 */
	private void handleEnableDisable() {
		// disallow editing of value2Field for boolean comparators
		boolean isBooleanComparatorSelected = ((Comparator) this.comparatorComboBox.getSelectedItem()).isBoolean();
		
		// enable value2Panel if it's not a boolean comparator
		this.value2Panel.setEnabled(!isBooleanComparatorSelected);

		// allows users to input what kind of data they're inputting for value2
		numberButton.setEnabled(!isBooleanComparatorSelected);
		textButton.setEnabled(!isBooleanComparatorSelected);
		pathButton.setEnabled(!isBooleanComparatorSelected);
		
		value2Field.setEnabled(!isBooleanComparatorSelected);
		
		// disallow changing scope for a new conditional
		boolean isNewConditionalSelected = this.customConditional.fetchNew(); 
		
		this.updatePanel.setEnabled(!isNewConditionalSelected);
		this.thisInstanceButton.setEnabled(!isNewConditionalSelected);
		this.allInstancesButton.setEnabled(!isNewConditionalSelected);
	}
	
	private class Value2TypeListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			
			TouchViewConditionalEditorBasePanel.this.validateFields();
		}
	}
	
	/**
	 * Does validation on focus lost, info entered via keystrokes and text field change.
	 */
	private class FieldChangeListener extends DocumentAdapter implements FocusListener, KeyListener {

		@Override
		public void focusGained(FocusEvent e) {}
		
		@Override
		public void focusLost(FocusEvent e) {
			TouchViewConditionalEditorBasePanel.this.validateFields();
		}

		public void actUponChange(DocumentEvent e) {
			TouchViewConditionalEditorBasePanel.this.validateFields();
		}

		@Override
		public void keyTyped(KeyEvent e) {}

		@Override
		public void keyPressed(KeyEvent e) {}

		@Override
		public void keyReleased(KeyEvent e) {
			TouchViewConditionalEditorBasePanel.this.validateFields();
		}
	}

	// helpers

	/**
	 * Removes all the listeners
	 */
	private void removeListeners() {
		this.value1Field.removeFocusListener(this.fieldChangeListener);
		this.value1Field.removeKeyListener(this.fieldChangeListener);
		// Document listeners are added only by addListeners, never during construction, so before
		// the first load only focus and key events validate.
		this.value1Field.getDocument().removeDocumentListener(this.fieldChangeListener);

		this.comparatorComboBox.removeItemListener(this.comparatorComboBoxListener);

		numberButton.removeActionListener(this.value2TypeListener);
		textButton.removeActionListener(this.value2TypeListener);
		pathButton.removeActionListener(this.value2TypeListener);
		
		this.value2Field.removeFocusListener(this.fieldChangeListener);
		this.value2Field.removeKeyListener(this.fieldChangeListener);
		this.value2Field.getDocument().removeDocumentListener(this.fieldChangeListener);
		
	}
	
	/**
	 * Add all the listeners
	 */
	private void addListeners() {
		this.value1Field.addFocusListener(this.fieldChangeListener);
		this.value1Field.addKeyListener(this.fieldChangeListener);
		this.value1Field.getDocument().addDocumentListener(this.fieldChangeListener);

		this.comparatorComboBox.addItemListener(this.comparatorComboBoxListener);
		
		this.numberButton.addActionListener(this.value2TypeListener);
		this.textButton.addActionListener(this.value2TypeListener);
		this.pathButton.addActionListener(this.value2TypeListener);
		
		this.value2Field.addFocusListener(this.fieldChangeListener);
		this.value2Field.addKeyListener(this.fieldChangeListener);
		this.value2Field.getDocument().addDocumentListener(this.fieldChangeListener);
	}

	/**
	 * Resets all control values back to their defaults. This includes removing listeners and readding them.
	 */
	private void resetControlValues() {
		
		this.removeListeners();
		
		value1Field.setText("");
		
		// Index 0 is the first Comparator enum value, the same order the combo box was built from.
		comparatorComboBox.setSelectedIndex(0);

		// Number is the default operand type, matching the selection made when the panel is built.
		this.findButtonByOperandType(OperandType.Number).setSelected(true);
		value2Field.setText("");

		this.thisInstanceButton.setSelected(true);
		
		this.addListeners();
	}

	// predicates
	
	/**
	 * Any operand type other than number or text maps to the path button.
	 * 
	 * @param operandType
	 * @return the radio button for the operand type
	 */
	private JRadioButton findButtonByOperandType(OperandType operandType) {
		switch(operandType){
		case Number:
			return this.numberButton;
		case Text:
			return this.textButton;
		default:
			// Covers Path and any other operand type.
			return pathButton;
		}
	}

	/**
	 * Returns the type of operand from the radio buttons
	 * @return	The type of the right-hand side operand.
	 */
	private OperandType getValue2Type() {
		if (this.numberButton.isSelected()) {
			return OperandType.Number;
		}
		else if (this.textButton.isSelected()) {
			return OperandType.Text;
		}
		else {
			return OperandType.Path;
		}
	}
	
	
	/**
	 * Determines validity on a per-field basis, marks each field and tells {@link #validationListener}
	 * whether all fields are valid.
	 */
	private void validateFields() {
		// the left-hand operand must be a non-empty valid path
		boolean value1IsValid = !this.value1Field.getText().isEmpty() && this.getPathValidator().validate(this.value1Field.getText()).isValid();
 		
		this.value1Field.setIsValid( value1IsValid);
		
		// hide any previous number validation tip
		this.numberValidator.hideValidationTip();

		// boolean comparators need no right-hand operand
		boolean value2IsValid = true;

		// Removing the popup listener first keeps it from being attached twice, since
		// validateFields runs on every keystroke and only the path branch adds it back.
		this.value2Field.removeMouseListener(this.value2PopupListener);
		
		// With a boolean comparator value2 counts as valid whatever it holds, since the field is
		// disabled and its text is still passed on save.
		if (this.comparatorIsNotBooleanType()) {
			if (this.numberButton.isSelected()) {
				value2IsValid = !this.value2Field.getText().isEmpty() && this.numberValidator.isValid(this.value2Field.getText());
			}
			else if(this.textButton.isSelected()) {
				// Any non-empty text is accepted; only emptiness is checked.
				value2IsValid = !this.value2Field.getText().isEmpty();
			}
			else {
				value2IsValid = !this.value2Field.getText().isEmpty() && this.getPathValidator().validate(this.value2Field.getText()).isValid();
				this.value2Field.addMouseListener(this.value2PopupListener);
			}
		
		}
		
		this.value2Field.setIsValid(value2IsValid);
		
		// let the dialog know if we need to enable or disable the OK button
		boolean allFieldsAreValid = value1IsValid && value2IsValid;
		
		// Called on every validation, even when the result is unchanged, so the OK button always
		// reflects the latest state.
		this.validationListener.validationStatusChanged(allFieldsAreValid);
	}

	/**
	 * Both the left-hand and right-hand side operands can be paths. They should both be tested the same way.
	 * 
	 * @return the BACnet path validator for BACnet conditionals, the GQL one otherwise
	 */
	private Validator getPathValidator() {

		// Depends on customConditional, so before the first load this falls to the GQL validator.
		if (this.customConditional instanceof BACnetCustomConditional) {
			return this.bacnetPathValidator;
		}
		else {
			return this.gqlExpressionValidator;
		}
	}
	
	/**
	 * @return	True if the comparator is not a boolean type
	 */
	private boolean comparatorIsNotBooleanType() {
		return !((Comparator) this.comparatorComboBox.getSelectedItem()).isBoolean();
	}
}
