/*
 * Implements the device type field's user prompts with Swing dialogs, all owned by the parent
 * component given at construction. Each prompt blocks until the user answers. Cancel or close
 * turns into null, or into false for the overwrite confirmation, so callers must treat null as the
 * user backing out. Errors are shown as message dialogs built from text that may contain line
 * breaks.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.core.main.Core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class DeviceTypeSwingInteraction implements AbstractDeviceTypeField.DeviceTypeInteraction
{
	/**
	 * Owner for every dialog opened here; dialogs are positioned relative to it.
	 */
	private Component parent;

	//-----------------------------------------------------------------------------------------
	public DeviceTypeSwingInteraction(Component parent)
	{

		this.parent = parent;
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public File promptUserForDriver()
	{
		// The chooser starts in the drivers folder under the core system directory, but the user
		// can still browse elsewhere.
		File programResourcesDir = Core.getSystemDirectory();
		JFileChooser chooser = new JFileChooser(new File(programResourcesDir, "drivers"));
		chooser.setMultiSelectionEnabled(false);

		// Extensions handed to the filter, which the chooser lists under the description Drivers.
		String[] driverFilter = new String[]{"driver", "driverx"};
		FileFilter simpleFileFilterx = new SimpleFileFilter(driverFilter, "Drivers");
		chooser.addChoosableFileFilter(simpleFileFilterx);
		// Adding the filter only lists it; setFileFilter also makes it the active one when the
		// dialog opens.
		chooser.setFileFilter(simpleFileFilterx);
		chooser.setApproveButtonText("Select");

		// Blocks until the user approves, cancels or an error occurs; anything but APPROVE_OPTION
		// returns null.
		int returnValue = chooser.showOpenDialog(parent);
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile();
		}
		else
		{
			return null;
		}
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public AbstractDeviceTypeField.DeviceTypeChoice promptUserForUserDefinedChoice(List<AbstractDeviceTypeField.DeviceTypeChoice> userDefinedChoices)
	{
		// The combo box works on a copy of the list in a new Vector, so it never changes the
		// caller's list; when the list is not empty, its first entry starts selected.
		JComboBox comboBox = new JComboBox(new Vector<AbstractDeviceTypeField.DeviceTypeChoice>(userDefinedChoices));
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(new MultilineLabel("Multiple device types match this driver.\nSelect which one you want."), BorderLayout.NORTH);
		panel.add(Box.createRigidArea(new Dimension(5, 5)), BorderLayout.CENTER);
		panel.add(comboBox, BorderLayout.SOUTH);

		// With null options the buttons come from OK_CANCEL_OPTION; closing the window returns
		// CLOSED_OPTION, which also yields null.
		int result = JOptionPane.showOptionDialog(parent, panel, "Custom Driver", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (result != JOptionPane.OK_OPTION)
			return null;
		// For an empty list nothing is selected, so null comes back even after OK.
		return (AbstractDeviceTypeField.DeviceTypeChoice)comboBox.getSelectedItem();
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public String promptUserForModelChoice(List<String> choiceFromDriver)
	{
		// Same dialog as the user-defined choice prompt but without an explanatory label; an empty
		// list likewise yields null.
		JComboBox<String> comboBox = new JComboBox<String>(new Vector<String>(choiceFromDriver));
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(Box.createRigidArea(new Dimension(5, 5)), BorderLayout.CENTER);
		panel.add(comboBox, BorderLayout.SOUTH);

		int result = JOptionPane.showOptionDialog(parent, panel, "Select Controller", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null,
				null);
		if (result != JOptionPane.OK_OPTION)
			return null;
		return (String)comboBox.getSelectedItem();
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public boolean promptToConfirmOverwriteFile(File file)
	{
		// Only an explicit Yes returns true; No or closing the dialog both mean do not overwrite.
		return JOptionPane.showConfirmDialog(parent, "The file '" + file.getName() + "' already exists in the '" + file.getParentFile()
				+ "' directory. Do you want to overwrite the existing file?", "Confirm File Replace", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void reportError(String message)
	{
		MultilineLabel multilineLabel = new MultilineLabel(message);
		JOptionPane.showMessageDialog(parent, multilineLabel, "Error", JOptionPane.ERROR_MESSAGE);
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public void reportCopyingError(File file, String errorMessage)
	{
		// Example: a failed copy of /tmp/a.driver with the reason disk full shows "Failed to copy
		// file '/tmp/a.driver'" and then "Reason: disk full" on the next line.
		String message = "Failed to copy file '" + file.getAbsolutePath() + "'\nReason: " + errorMessage;
		MultilineLabel multilineLabel = new MultilineLabel(message);
		// No title or message type is given, so JOptionPane's default information dialog is used,
		// unlike the Error dialog in reportError.
		JOptionPane.showMessageDialog(parent, multilineLabel);
	}
}
