/*
 * Supplies the export-specific choices for the shared library-selection step: the entry and
 * description stay editable, and the Next button is enabled only once a library file and a
 * non-blank entry name are set. The validate method decides whether the wizard may advance. When
 * the chosen library file already exists, it first checks product and version compatibility. It
 * then looks for an entry with the same name and asks the user whether to overwrite it, and a
 * refusal keeps the user on this step.
 */
package com.callazo.green.config.utility.library.exporting;

import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.library.AbstractSelectLibraryStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Step in exporting a node to an entry of a library file.
 */
public class ExportSelectLibraryStep extends AbstractSelectLibraryStep
{

	public ExportSelectLibraryStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryEntryOverlord overlord,
								   CoreNode parentNode, LibraryInfo libraryContainer, LibraryEntry initialEntry) 
	{
		super(configMainFrame, stepManager, overlord, parentNode, libraryContainer, initialEntry);
	}

	/**
	 * Fills the shared LibraryInfo for export with the chosen entry and the node being exported.
	 */
	protected void instantiateLibraryInfo(LibraryEntry entry, CoreNode node)
	{
		libraryContainer.instantiateForExport(entry, node);
	}

	protected String getInitialEntry()
	{
		return null;
	}

	protected String getInstructionsFormat()
	{
		return "Export node ({0}) and its children to library.";
	}

	
	/**
	 * Yields an empty string rather than null when nothing is selected, so callers always get
	 * text.
	 */
	protected String getInitialSelectedEntry()
	{
		if ( getSelectedEntry() == null )
			return("");
		return(getSelectedEntry().getEntryName());
	}

	protected boolean areEntryAndDescriptionEditable()
	{
		return true;
	}

	/**
	 * Does nothing.
	 */
	protected void autoSelectEntry()
	{

	}

	protected String getNodeTypeText()
	{    
		return(NodeType.toString(parentNode.getNodeType()));
	}

	/**
	 * One instance listens on both the entry editor and the description area, and any key release
	 * there clears the inherited autoSelect flag.
	 */
	private class MyStinkinKeyAdapter extends KeyAdapter
	{
		public void keyReleased(KeyEvent ke)
		{
			autoSelect = false;
		}
	}

	// Typing in the entry or description turns off auto-selection.
	protected void setupListeners()
	{
		super.setupListeners();

		MyStinkinKeyAdapter mska = new MyStinkinKeyAdapter();
		entryComboBox.getEditor().getEditorComponent().addKeyListener(mska);
		descriptionArea.addKeyListener(mska);
	}

	/**
	 * Next stays disabled when there is no library file, the editor item is null, or its text is
	 * exactly empty; a name of a single space counts as filled in and enables Next.
	 */
	protected void enableNextAppropriately()
	{
		if ( getLibraryFile() == null || entryComboBox.getEditor().getItem() == null ||
				entryComboBox.getEditor().getItem().toString().equals("") )
		{
			stepManager.enableNextButton(false);
		}
		else
		{
			stepManager.enableNextButton(true);
		}
	}

	protected short getNodeType()
	{
		return(parentNode.getNodeType());
	}

	/**
	 * Ensures that the version of the library is compatible with the setup
	 * for this objects library info.
	 */
	protected boolean validate()
	{
		boolean continueToNext = true;
		LibraryEntry entry = getSelectedEntry();

		// A library file that does not exist yet skips both checks and lets the step continue,
		// since it has no version or entries to clash with.
		if ( entry.getLibraryFile().exists() )
		{
			continueToNext = true;

			// The checks short-circuit, so a failed version check means the overwrite prompt is
			// never shown.
			continueToNext = continueToNext &&
					validateLibraryProductAndVersion(mainPanel, entry.getLibraryFile());

			continueToNext = continueToNext && validateUniqueEntry(entry.getLibraryFile(),
					entry.getEntryName());
		}

		return(continueToNext);
	}

	/**
	 * Opens the file read-only and closes it in finally. If the file cannot be opened as a
	 * library, the exception is swallowed and true is returned, so validateUniqueEntry treats the
	 * name as taken and shows the overwrite prompt.
	 */
	public static boolean doesEntryExist(File libraryFile, String entryName)
	{
		ZipLibrary zipLib = null;
		try
		{
			zipLib = new ZipLibrary(libraryFile.getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
			return(doesEntryExist(zipLib, entryName));
		}catch(LibraryInvalidException lie){}
		finally
		{
			if (zipLib != null)
			{
				zipLib.close();
				zipLib = null;
			}
		}
		return true;		// If we get here, something is wrong.
	}

	/**
	 * Linear scan with exact, case-sensitive name matching; a library with no entries returns
	 * false.
	 */
	public static boolean doesEntryExist(ZipLibrary zipLib, String entryName)
	{
		for (Iterator it = zipLib.getEntries().iterator(); it.hasNext();)
		{
			ZipLibrary.Entry entry = (ZipLibrary.Entry) it.next();
			if ( entry.getName().equals(entryName))
			{
				return(true);
			}
		}
		return false;
	}

	private boolean promptToOverwrite(JPanel panel, File libraryFile, String entryName)
	{
		// In MessageFormat, a doubled single quote prints one quote, so each argument appears
		// quoted; the file name is inserted without its extension.
		final String MESSAGE_FORMAT = "The entry ''{0}'' already exists in the library file ''{1}''.\n" +
				"Do you want to overwrite this entry? Any other existing entries will be left intact.";
		final String TITLE = "Overwrite Entry?";

		Object[] formatArgs = new Object[] { entryName,
				ConfigUtility.removeFileNameExtension(
						libraryFile.getName())};

		String message = MessageFormat.format(MESSAGE_FORMAT, formatArgs);

		if ( JOptionPane.showConfirmDialog(panel, message, TITLE,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ==
				JOptionPane.YES_OPTION)
		{    // they want to overwrite...
			return(true);
		}
		else    // they don't want to overwrite, so stay on this page...
			return(false);
	}
	/**
	 * Returns true when the name is free or the user agrees to overwrite. On refusal it returns
	 * false and puts focus back on the entry box so another name can be typed.
	 */
	private boolean validateUniqueEntry(File libraryFile, String entryName)
	{
		boolean isUnique = !doesEntryExist(libraryFile, entryName);
		if (!isUnique)
		{
			if ( promptToOverwrite(mainPanel, libraryFile, entryName) == false )
			{  // the user does not want to overwrite!: stay on this page!
				entryComboBox.requestFocus();
				isUnique = false;
			}
			else
			{  // the user wants to overwrite! continue!
				isUnique = true;
			}
		}
		return(isUnique);
	}
}
