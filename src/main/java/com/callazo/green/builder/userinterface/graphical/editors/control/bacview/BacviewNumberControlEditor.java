/*
 * Provides a Swing editor panel for a BacviewNumberControl: a point-name expression, an editable
 * flag, digit counts on each side of the decimal point, leading-zero and degree-symbol flags, and
 * a min/max range. initialize builds the widgets once and must run before load. load copies the
 * control's values into the widgets and binds the control and view used afterwards. Each edit
 * reaches valuesChanged through the base class's shared valueChangeListener; valuesChanged sends
 * only the changed value to the actuator, while save sends all eight. All widgets are disabled
 * when the view's active screen is a system screen.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewNumberControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.DecimalValidator;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class BacviewNumberControlEditor extends BasicEditorAbstract
{
	//widgets
	private JTextField pointNameField;
	/**
	 * Digit counts and limits are plain text fields, and their text is passed to the actuator as a
	 * String.
	 */
	private JTextField digitsLeftOfDecimalField;
	private JTextField digitsRightOfDecimalField;
	private JTextField minLimitValueField;
	private JTextField maxLimitValueField;
	private JCheckBox editableCheckBox;
	private JCheckBox degreeSymbolCheckBox;
	private JCheckBox zeroPaddedCheckBox;

	//context
	private BacviewNumberControl control;
	/**
	 * Performs every change to the control; this editor itself only reads values from the control.
	 */
	private BacviewNumberControlActuator bacviewNumberControlActuator;


	public BacviewNumberControlEditor(BacviewNumberControlActuator bacviewNumberControlActuator, LanguageInfo languageInfo, JPopupMenu popupMenu)
	{
		// The popup menu handed to the base class is the one later attached to the point-name
		// field through an ExpressionPopupMouseListener.
		super(popupMenu, languageInfo);
		this.bacviewNumberControlActuator = bacviewNumberControlActuator;
	}

	@Override
	public void initialize()
	{
		// Guards against building the widgets twice; load, save and valuesChanged use fields
		// created in build, so initialize must come first.
		if (!isInitialized())
		{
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
		//widgets
		pointNameField = new ViewBuilderTextField();
		digitsLeftOfDecimalField = new ViewBuilderTextField();
		digitsRightOfDecimalField = new ViewBuilderTextField();
		minLimitValueField = new ViewBuilderTextField();
		maxLimitValueField = new ViewBuilderTextField();
		editableCheckBox = new JCheckBox();
		degreeSymbolCheckBox = new JCheckBox();
		zeroPaddedCheckBox = new JCheckBox();

		add(Box.createRigidArea(new Dimension(0, 10)));

		JLabel objectNameLabel = new JLabel(languageInfo.getText("bacview.editor.object.name.label"));
		JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"));
		JLabel leftDigitsLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.left-digits-label"));
		JLabel rightDigitsLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.right-digits-label"));
		JLabel displayDegreeSymbolLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.display-degree-symbol"));
		JLabel zeroPadLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.show-leading-zeros"));

		sizeLabel(objectNameLabel);
		sizeLabel(editableLabel);
		sizeLabel(leftDigitsLabel);
		sizeLabel(rightDigitsLabel);
		sizeLabel(displayDegreeSymbolLabel);
		sizeLabel(zeroPadLabel);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		// Labels and fields go into two parallel vertical panels in the same order (name,
		// editable, left digits, right digits, leading zeros, degree symbol), so each label lines
		// up with its widget by position; reordering one list without the other mislabels the
		// fields.
		labelPanel.add(objectNameLabel);
		labelPanel.add(editableLabel);
		labelPanel.add(leftDigitsLabel);
		labelPanel.add(rightDigitsLabel);
		labelPanel.add(zeroPadLabel);
		labelPanel.add(displayDegreeSymbolLabel);

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

		sizeField(pointNameField);
		sizeField(editableCheckBox);
		sizeField(degreeSymbolCheckBox);
		sizeField(zeroPaddedCheckBox);

		// Each digit field gets its own NumericValidator, built with that field, wrapped in a
		// DocumentValidator and installed as the field's document.
		NumericValidator numericValidator = new NumericValidator(digitsLeftOfDecimalField, null, false);
		digitsLeftOfDecimalField.setDocument(new DocumentValidator(numericValidator));
		sizeField(digitsLeftOfDecimalField);

		numericValidator = new NumericValidator(digitsRightOfDecimalField, null, false);
		digitsRightOfDecimalField.setDocument(new DocumentValidator(numericValidator));
		sizeField(digitsRightOfDecimalField);

		pointNameField.addMouseListener(new ExpressionPopupMouseListener(pointNameField, popupMenu));

		fieldPanel.add(pointNameField);
		fieldPanel.add(editableCheckBox);
		fieldPanel.add(digitsLeftOfDecimalField);
		fieldPanel.add(digitsRightOfDecimalField);
		fieldPanel.add(zeroPaddedCheckBox);
		fieldPanel.add(degreeSymbolCheckBox);

		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		mainPanel.add(labelPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		mainPanel.add(fieldPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

		add(Box.createRigidArea(new Dimension(0, 10)));
		add(mainPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));

		// The range panel sits below the main panel; the glue added next pushes all content to the
		// top of the editor.
		add(createLimitsPanel(languageInfo));
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(Box.createVerticalGlue());

		// Text fields report focus and key events, so a change arrives per keystroke; check boxes
		// report focus and action events, so a change arrives per click.
		pointNameField.addFocusListener(valueChangeListener);
		pointNameField.addKeyListener(valueChangeListener);
		editableCheckBox.addFocusListener(valueChangeListener);
		editableCheckBox.addActionListener(valueChangeListener);
		digitsLeftOfDecimalField.addFocusListener(valueChangeListener);
		digitsLeftOfDecimalField.addKeyListener(valueChangeListener);
		digitsRightOfDecimalField.addFocusListener(valueChangeListener);
		digitsRightOfDecimalField.addKeyListener(valueChangeListener);
		degreeSymbolCheckBox.addFocusListener(valueChangeListener);
		degreeSymbolCheckBox.addActionListener(valueChangeListener);
		minLimitValueField.addFocusListener(valueChangeListener);
		minLimitValueField.addKeyListener(valueChangeListener);
		maxLimitValueField.addFocusListener(valueChangeListener);
		maxLimitValueField.addKeyListener(valueChangeListener);
		zeroPaddedCheckBox.addFocusListener(valueChangeListener);
		zeroPaddedCheckBox.addActionListener(valueChangeListener);
	}

	/**
	 * Builds a titled-border panel with min and max rows in the same parallel label/field layout,
	 * and installs the limit fields' documents; it needs minLimitValueField and maxLimitValueField
	 * already constructed, as build does before calling it.
	 */
	public JPanel createLimitsPanel(LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("bacview.editor.number-control.range-label")));

		JLabel minLimitLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.limit-min-label"));
		sizeLabel(minLimitLabel);
		JLabel maxLimitLabel = new JLabel(languageInfo.getText("bacview.editor.number-control.limit-max-label"));
		sizeLabel(maxLimitLabel);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		labelPanel.add(minLimitLabel);
		labelPanel.add(maxLimitLabel);

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

		// The limits use DecimalValidator where the digit counts use NumericValidator, again with
		// a separate instance per field.
		DecimalValidator limitsValidator = new DecimalValidator(minLimitValueField, null, false);
		minLimitValueField.setDocument(new DocumentValidator(limitsValidator));
		sizeField(minLimitValueField);

		limitsValidator = new DecimalValidator(maxLimitValueField, null, false);
		maxLimitValueField.setDocument(new DocumentValidator(limitsValidator));
		sizeField(maxLimitValueField);

		fieldPanel.add(minLimitValueField);
		fieldPanel.add(maxLimitValueField);

		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(labelPanel);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(fieldPanel);

		return panel;
	}

	@Override
	public Class getEditClass()
	{
		return BacviewNumberControl.class;
	}

	@Override
	public void valuesChanged(Object source)
	{
		// Dispatches on the identity of the widget that raised the event, and a source matching
		// none of the eight widgets is ignored; for example, a click on zeroPaddedCheckBox reaches
		// only the sixth branch and sends its isSelected() value.
		if (source == pointNameField)
		{
			bacviewNumberControlActuator.setExpression(pointNameField.getText(), control, this, view);
		}
		else if (source == editableCheckBox)
		{
			bacviewNumberControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		}
		else if (source == digitsLeftOfDecimalField)
		{
			bacviewNumberControlActuator.setDigitsLeftOfDecimal(digitsLeftOfDecimalField.getText(), control, this, view);
		}
		else if (source == digitsRightOfDecimalField)
		{
			bacviewNumberControlActuator.setDigitsRightOfDecimal(digitsRightOfDecimalField.getText(), control, this, view);
		}
		else if (source == degreeSymbolCheckBox)
		{
			bacviewNumberControlActuator.setDisplayDegreeSymbol(degreeSymbolCheckBox.isSelected(), control, this, view);
		}
		else if (source == zeroPaddedCheckBox)
		{
			bacviewNumberControlActuator.setShowLeadingZeros(zeroPaddedCheckBox.isSelected(), control, this, view);
		}
		else if (source == minLimitValueField)
		{
			bacviewNumberControlActuator.setMinLimitValue(minLimitValueField.getText(), control, this, view);
		}
		else if (source == maxLimitValueField)
		{
			bacviewNumberControlActuator.setMaxLimitValue(maxLimitValueField.getText(), control, this, view);
		}
	}

	@Override
	public void save()
	{
		// Sends all eight values in this fixed order, whichever widget changed, using the same
		// actuator calls as valuesChanged.
		bacviewNumberControlActuator.setExpression(pointNameField.getText(), control, this, view);
		bacviewNumberControlActuator.setEditable(editableCheckBox.isSelected(), control, this, view);
		bacviewNumberControlActuator.setDisplayDegreeSymbol(degreeSymbolCheckBox.isSelected(), control, this, view);
		bacviewNumberControlActuator.setShowLeadingZeros(zeroPaddedCheckBox.isSelected(), control, this, view);
		bacviewNumberControlActuator.setDigitsLeftOfDecimal(digitsLeftOfDecimalField.getText(), control, this, view);
		bacviewNumberControlActuator.setDigitsRightOfDecimal(digitsRightOfDecimalField.getText(), control, this, view);
		bacviewNumberControlActuator.setMinLimitValue(minLimitValueField.getText(), control, this, view);
		bacviewNumberControlActuator.setMaxLimitValue(maxLimitValueField.getText(), control, this, view);
	}

	@Override
	public boolean load(Object editedClass, View view, BasicEditor rootEditor)
	{
		// Stays false for any object that is not a BacviewNumberControl, leaving the previously
		// bound control and view in place.
		boolean loadOccurred = false;

		if (editedClass instanceof BacviewNumberControl)
		{
			this.view = view;
			control = (BacviewNumberControl) editedClass;
			// The point-name field shows the control's microblock path, which is what
			// setExpression later receives back.
			pointNameField.setText(control.getMicroblockPath());
			degreeSymbolCheckBox.setSelected(control.displayDegreeSymbol());
			zeroPaddedCheckBox.setSelected(control.showLeadingZeros());
			// The digit counts are turned into text for display; for example, a count of 3 shows
			// as "3".
			digitsLeftOfDecimalField.setText(String.valueOf(control.getDigitsLeftOfDecimal()));
			digitsRightOfDecimalField.setText(String.valueOf(control.getDigitsRightOfDecimal()));
			editableCheckBox.setSelected(control.isEditable());
			// The limits are already strings and are shown as they are.
			minLimitValueField.setText(control.getMinLimitValue());
			maxLimitValueField.setText(control.getMaxLimitValue());

			loadOccurred = true;
		}
		// Runs even when nothing was loaded and treats the view as a BacviewView; a system active
		// screen gives enableControls(false), so every field and check box is greyed out.
		enableControls(!((BacviewView) view).getActiveScreen().isSystemScreen());
		return loadOccurred;
	}

	public static final String[] UNIT_FORMATS = {"--", "°", "±", "<", ">", "%"};

	private void enableControls(boolean enable)
	{
		// Switches all eight editing widgets together, so no single value stays editable on a
		// system screen.
		pointNameField.setEnabled(enable);
		digitsLeftOfDecimalField.setEnabled(enable);
		digitsRightOfDecimalField.setEnabled(enable);
		minLimitValueField.setEnabled(enable);
		maxLimitValueField.setEnabled(enable);
		editableCheckBox.setEnabled(enable);
		degreeSymbolCheckBox.setEnabled(enable);
		zeroPaddedCheckBox.setEnabled(enable);
	}
}
