/*
 * Declares what a file selection dialog offers: showing an open or save dialog over a parent
 * component, presetting the directory and selected file, reading the chosen file back, and
 * attaching a description, a description interaction and an accessory component.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JComponent;

/**
 * A dialog that lets the user select a file.
 */

public interface FileChooser
{
	int showDialog(Component toParentWindowComponent, String title) throws HeadlessException;

	void setSelectedFile(File currentFileForUser);

	void setFileDescriptionInteraction(FileDescriptionInteraction fileDescriptionInteraction);

	void setDescription(String description);

	String getDescription();

	void setCurrentDirectory(File currentFolder);

	int showSaveDialog(Component toParentWindowComponent);

	File getSelectedFile();

	void setAccessory(JComponent jComponent);
}
