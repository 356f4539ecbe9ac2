package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.userinterface.graphical.FileChooser;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class provides a place to put knowledge of serialization related widgets.
 */
public class SerializationUtilities {

	/**
	 * This code warns the user of a problem with the given file, using the text of the
	 * given resource as the message pattern.
	 *
	 * @param languageInfo language manager
	 * @param file         the file in question
	 * @param resource     resource key of the message pattern
	 */
	public static void warnUserOfProblemWithFile(final BlockingParent blockingParent, final File file, final LanguageInfo languageInfo, final String resource) {
		try {
			// invokeAndWait blocks the caller until the dialog call returns, so the warning is
			// shown before the caller goes on; calling this from the event dispatch thread itself
			// makes invokeAndWait throw, which is only printed here.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					String fileErrorMessage = languageInfo.getText(resource);
					// The resource text is a MessageFormat pattern whose {0} receives the absolute
					// path; a single quote in the pattern is taken as quoting, not as a literal.
					String message = MessageFormat.format(fileErrorMessage, file.getAbsolutePath());
					GenericMessageDialog.displayMessage(blockingParent, languageInfo, message);
				}
			});
		} catch (Throwable t) {
			// Any failure, including an interrupt while waiting, is printed and swallowed, so the
			// caller cannot tell whether the user saw the message.
			t.printStackTrace();
		}
	}


	/**
	 * This code implements a situation where the serialization system determined that it cannot
	 * save to the given file because it is already open.
	 *
	 * @param parent       the parent window
	 * @param languageInfo language manager
	 * @param file         the file in question
	 */
	public static void informUserCannotSaveToAlreadyOpenFile(final JFrame parent, final File file, final LanguageInfo languageInfo) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The pattern is looked up under a fixed key, unlike
					// warnUserOfProblemWithFile, which takes the key from its caller.
					String message = languageInfo.getText("This_file_is_currently_open_Cl");
					Object[] fileName = new Object[]{file.getAbsolutePath()};
					message = MessageFormat.format(message, fileName);
					GenericMessageDialog.displayMessage(parent, languageInfo, message);
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * This method creates a progress dialog that is used during saving
	 *
	 * @param fileName               the name of the file you are saving (used in the dialog)
	 * @param blockingParent         the parent of the dialog when it is created
	 * @param languageInfo           language manager
	 * @param descriptionResourceKey resource key of the description pattern
	 * @return the progress dialog ready to be used for saving
	 */
	public static ProgressDialog createSaveProgressDialog(final String fileName, final BlockingParent blockingParent, final LanguageInfo languageInfo, final String descriptionResourceKey) {
		// The dialog is built on the calling thread, but its text is set and it is shown on the
		// event dispatch thread.
		final ProgressDialog progressDialog = new ProgressDialog(blockingParent, languageInfo);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					String description = languageInfo.getText(descriptionResourceKey);
					description = MessageFormat.format(description, fileName);
					progressDialog.setDescription(description);
					progressDialog.setTitle(languageInfo.getText("Saving_File_Title"));
					progressDialog.show();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The dialog is returned even if showing it failed, so the caller always gets a non-null
		// dialog that may not be visible.
		return progressDialog;
	}


	/**
	 * This method creates a progress dialog that is used during opening.
	 *
	 * @param fileName       file name being opened (used in format message of progress dialog)
	 * @param blockingParent parent window
	 * @param languageInfo   language manager
	 * @return the progress dialog ready to be used for opening
	 */
	public static ProgressDialog createOpenProgressDialog(final String fileName, final BlockingParent blockingParent, final LanguageInfo languageInfo) {
		// As with the save dialog, construction happens on the calling thread and only the setup
		// and show run on the event dispatch thread.
		final ProgressDialog progressDialog = new ProgressDialog(blockingParent, languageInfo);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					String description = formatOpeningControlProgramMessage(fileName, languageInfo);
					progressDialog.setTitle(languageInfo.getText("Opening_File_Title"));
					progressDialog.setDescription(description);
					progressDialog.show();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Returned even when the Swing step threw; the failure has only been printed.
		return progressDialog;
	}

	/**
	 * This method formats an opening Control Program message with the given file name
	 *
	 * @param fileName     file name to use in message
	 * @param languageInfo language manager
	 * @return formatted message
	 */
	public static String formatOpeningControlProgramMessage(String fileName, LanguageInfo languageInfo) {
		String message = languageInfo.getText("Opening_Control_Program");
		String formattedMessage = MessageFormat.format(message, fileName);
		return formattedMessage;
	}

	/**
	 * This internal class is just a way to pass information to Swing and have a
	 * return value back.  It is only used by the promptForOutFile method.
	 */
	private static class PromptForOutFileRunnable implements Runnable {

		private FileChooser chooser;
		private ControlProgram controlProgram;
		private List fileFilters;
		private LanguageInfo languageInfo;
		/**
		 * Written by run on the event dispatch thread and read by promptForOutFile after
		 * invokeAndWait returns; it stays null on cancel.
		 */
		private FileAndFormat fileAndFormat;
		private BlockingParent blockingParent;
		private File initialFile;

		public PromptForOutFileRunnable(BlockingParent blockingParent, FileChooser chooser, ControlProgram controlProgram, List fileFilters, LanguageInfo languageInfo, final File initialFile) {
			this.chooser = chooser;
			this.controlProgram = controlProgram;
			this.fileFilters = fileFilters;
			this.languageInfo = languageInfo;
			this.blockingParent = blockingParent;
			this.initialFile = initialFile;
		}

		public void run() {
			fileAndFormat = promptForOutFileInternal(blockingParent, chooser, controlProgram, fileFilters, languageInfo, initialFile);
		}

	}

	/**
	 * @param chooser                 the file chooser to use for the prompt
	 * @param controlProgram          the program to be saved
	 * @param fileFilters             the set of file filters for the selection process
	 * @param languageInfo            language Manager
	 * @return the file to save to, or null if the prompt was canceled
	 */
	public static FileAndFormat promptForOutFile(BlockingParent blockingParent, FileChooser chooser, ControlProgram controlProgram, List fileFilters, LanguageInfo languageInfo, final File initialFile) {
		// invokeAndWait cannot be called from the event dispatch thread, so that case runs the
		// prompt directly instead.
		if (SwingUtilities.isEventDispatchThread()) {
			// already on the event dispatch thread, prompt directly
			return promptForOutFileInternal(blockingParent, chooser, controlProgram, fileFilters, languageInfo, initialFile);
		} else {
			try {
				PromptForOutFileRunnable runnable = new PromptForOutFileRunnable(blockingParent, chooser, controlProgram, fileFilters, languageInfo, initialFile);
				SwingUtilities.invokeAndWait(runnable);
				// Null here means the user canceled or did not approve the save dialog.
				return runnable.fileAndFormat;
			} catch (Exception e) {
				// treated as no file chosen, without printing
				return null;
			}
		}
	}

	private static FileAndFormat promptForOutFileInternal(BlockingParent blockingParent, FileChooser chooser, ControlProgram controlProgram, List fileFilters, LanguageInfo languageInfo, final File initialFile) {
		// add the file filters
		SwingFileFilter.addFileFilters((JFileChooser) chooser, languageInfo, fileFilters, controlProgram.getLastFileSerializerClass());
		// A given initial file takes precedence over the title-based suggestion.
		if (initialFile != null) {
			// pick up the initial chooser information from the initial file
			chooser.setCurrentDirectory(initialFile.getParentFile());
			// Only the bare name is set, because the directory was already set on the line above.
			chooser.setSelectedFile(new File(initialFile.getName()));
		} else {
			// suggest a file name from the control program title
			if (controlProgram.getTitle() != null) {
				String title = controlProgram.getTitle();
				// Drops only the last extension, so "pump.v2.logic" becomes "pump.v2".
				title = getFileNameSansExtension(title);
				chooser.setSelectedFile(new File(title));
			}
		}

		// prompt the user
		if (chooser.showSaveDialog(blockingParent.getWindow()) == JFileChooser.APPROVE_OPTION) {
			// The chooser's description is copied onto the program before the file is returned.
			controlProgram.setDescription(chooser.getDescription());
			return new FileAndFormat(chooser.getSelectedFile(), SwingFileFilter.getSelectedFileFilterSerializerClass((JFileChooser) chooser));
		}
		// Reached when the dialog is canceled or closed without approval.
		return null;
	}

	// remove the extension
	private static String getFileNameSansExtension(String fileNameOnly) {
		int indexOfDot = fileNameOnly.lastIndexOf('.');
		if (indexOfDot == -1) {
			return fileNameOnly;
		}
		return fileNameOnly.substring(0, indexOfDot);
	}


	private static class PromptForInFileRunnable implements Runnable {

		private JFileChooser chooser;
		private List<FileFilterEx> fileFilters;
		private LanguageInfo languageInfo;
		/**
		 * Left null unless the open dialog is approved, which the caller reports as a cancel.
		 */
		private FileAndFormat fileAndFormat;
		private BlockingParent blockingParent;

		public PromptForInFileRunnable(BlockingParent blockingParent, JFileChooser chooser, List<FileFilterEx> fileFilters, LanguageInfo languageInfo) {
			this.chooser = chooser;
			this.fileFilters = fileFilters;
			this.languageInfo = languageInfo;
			this.blockingParent = blockingParent;
		}

		public void run() {
			// add the file filters
			SwingFileFilter.addFileFilters(chooser, languageInfo, fileFilters, null);
			// prompt the user
			if (chooser.showOpenDialog(blockingParent.getWindow()) == JFileChooser.APPROVE_OPTION) {
				fileAndFormat = new FileAndFormat(chooser.getSelectedFile(), SwingFileFilter.getSelectedFileFilterSerializerClass(chooser));
			}
		}

	}

	/**
	 * Returns null if the prompt was canceled
	 *
	 * @return FileAndFormat
	 */
	public static FileAndFormat promptForInFile(BlockingParent blockingParent, JFileChooser chooser, List<FileFilterEx> fileFilters, LanguageInfo languageInfo) {
		try {
			PromptForInFileRunnable runnable = new PromptForInFileRunnable(blockingParent, chooser, fileFilters, languageInfo);
			// As in promptForOutFile, the prompt runs directly when already on the event dispatch
			// thread, because invokeAndWait would throw there.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeAndWait(runnable);
			} else {
				runnable.run();
			}
			return runnable.fileAndFormat;
		} catch (Exception e) {
			// Unlike promptForOutFile, a failure here is printed before being treated as a cancel.
			e.printStackTrace();
			return null;
		}

	}

}
