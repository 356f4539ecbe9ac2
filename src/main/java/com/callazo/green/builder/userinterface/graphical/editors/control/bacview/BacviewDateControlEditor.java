/*
 * Provides a Swing editor panel with one combo box for choosing the date format of a
 * BacviewDateControl. initialize builds the widgets once. load then binds a control and view and
 * shows the control's current format. Each selection change, and save, pass the selected format,
 * the control, this editor and the view to the actuator, which does the update. The combo is
 * disabled when the view's active screen is a system screen.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.bacview;

import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewDateControlActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BacviewDateControlEditor extends BasicEditorAbstract
{
	//widgets
	private JComboBox dateFormatComboBox;

	//context
	private BacviewDateControl control;
	/**
	 * Performs the change to the control; this editor only reads from the control.
	 */
	private BacviewDateControlActuator bacviewDateControlActuator;


	public BacviewDateControlEditor(BacviewDateControlActuator bacviewDateControlActuator, LanguageInfo languageInfo)
	{
		super(languageInfo);
		this.bacviewDateControlActuator = bacviewDateControlActuator;
	}

	@Override
	public void initialize()
	{
		// Keeps repeated initialize calls from adding a second set of widgets; load, save and
		// valuesChanged use the combo built here, so initialize must run before them.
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
		dateFormatComboBox = new ViewBuilderComboBox<>();

		add(Box.createRigidArea(new Dimension(0, 10)));

		JLabel dateFormatLabel = new JLabel(languageInfo.getText("bacview.editor.date.control.format"));
		sizeLabel(dateFormatLabel);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		labelPanel.add(dateFormatLabel);
		labelPanel.add(Box.createVerticalGlue());

		mainPanel.add(labelPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

		// The choices are whatever BacviewDateFormat.getAvailableFormats() returns, which is also
		// what save and valuesChanged cast the selection back to.
		dateFormatComboBox = new ViewBuilderComboBox<>(BacviewDateFormat.getAvailableFormats());

		fieldPanel.add(dateFormatComboBox);
		fieldPanel.add(Box.createVerticalGlue());

		mainPanel.add(fieldPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

		add(mainPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));

		// Focus and action events both go to the base class's shared valueChangeListener;
		// valuesChanged then matches the source against this combo.
		dateFormatComboBox.addFocusListener(valueChangeListener);
		dateFormatComboBox.addActionListener(valueChangeListener);

		sizeField(dateFormatComboBox);
	}

	@Override
	public Class getEditClass()
	{
		return BacviewDateControl.class;
	}

	@Override
	public boolean load(Object editedClass, View view, BasicEditor rootEditor)
	{
		// Stays false for any object that is not a BacviewDateControl, leaving the previous
		// control and view bound.
		boolean loadOccurred = false;

		if (editedClass instanceof BacviewDateControl)
		{
			this.view = view;
			control = (BacviewDateControl) editedClass;
			// view and control are assigned first, so any listener reacting to the new selection
			// already works against the newly loaded control.
			dateFormatComboBox.setSelectedItem(control.getBacviewDateFormat());

			loadOccurred = true;
			
		}
		// Runs even when nothing was loaded and treats the view as a BacviewView; for example, a
		// system active screen gives enableControls(false) and greys out the combo.
		enableControls(!((BacviewView) view).getActiveScreen().isSystemScreen());
		return loadOccurred;
	}

	@Override
	public void save()
	{
		// Sends the current selection through the actuator with the same call valuesChanged makes,
		// rather than writing to the control directly.
		bacviewDateControlActuator.setDateFormat((BacviewDateFormat) dateFormatComboBox.getSelectedItem(), control, this, view);
	}

	@Override
	public void valuesChanged(Object source)
	{
		if (source == dateFormatComboBox)
		{
			bacviewDateControlActuator.setDateFormat((BacviewDateFormat) dateFormatComboBox.getSelectedItem(), control, this, view);
		}
	}

	private void enableControls(boolean enable)
	{
		dateFormatComboBox.setEnabled(enable);
	}
}
