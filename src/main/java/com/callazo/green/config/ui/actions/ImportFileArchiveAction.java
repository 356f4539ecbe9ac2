package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This implementation ImportFileArchiveAction extends the AbstractAction class
 */
public class ImportFileArchiveAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	/**
	 * Constructor for ImportFileArchiveAction objects.
	 *
	 * @param configMainFrame
	 */
	public ImportFileArchiveAction(ConfigMainFrame configMainFrame)
	{
		super("Import...");
		this.configMainFrame = configMainFrame;
	}

	/*
	 * Initialize the file chooser to be reused.
	 */
	private void initializeFileChooser()
	{
		// test for already created...
		if (chooser != null)
			return;

		// create the file chooser
		chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setApproveButtonText("Import");

		// set the filters options are...
		SimpleFileFilter filter = new SimpleFileFilter("zip", "Zip Archive");
		chooser.addChoosableFileFilter(filter);

		// set the title for the chooser
		chooser.setDialogTitle("Import Files");
	}

	/**
	 * Called on action
	 *
	 * @param e
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The chooser is created here on first use, not in the constructor.
		initializeFileChooser();

		// set the last position if exists
		if(lastAccessed != null)
		{
			// was used previously if the file still exists
			if(lastAccessed.exists())
				chooser.setSelectedFile(lastAccessed);
		}

		// display the dialog
		int returnVal = chooser.showOpenDialog(configMainFrame.getWindow());

		// okay if yes
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			lastAccessed = chooser.getSelectedFile();

			List<String> stringList = new ArrayList<String>();
			// Files the archive helper does not accept are skipped silently and produce no
			// messages.
			if (CJFileType.archive.getHelper().accept(lastAccessed))
				stringList = importSystemFiles(chooser.getSelectedFile());
			// was there anything
			if (stringList.size() != 0)
			{
				LanguageInfo languageInfo = configMainFrame.getInternationalizationLord().getCurrentApplicationLanguageInfo();
				String errorMessage = languageInfo.getText("File_differences_warn_user") + "\n";
				for (String item : stringList)
				{
					errorMessage = errorMessage + "\n" + item;
				}

				JOptionPane.showMessageDialog(null, errorMessage);
			}
		}
	}

	/**
	 * Extracts the given archive.
	 * @param archiveFile
	 * @return the messages reported by the extraction, empty if it could not be read
	 */
	private List<String> importSystemFiles(File archiveFile)
	{
		// A read failure is reported here and gives an empty list, so the caller shows no messages for it.
		try
		{
			CJFileHelper.Archive helper = (CJFileHelper.Archive) CJFileType.archive.getHelper();
			return helper.extractArchive(archiveFile);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(configMainFrame.getWindow(), "Import failed: " + e.getMessage(), "Import Files", JOptionPane.ERROR_MESSAGE);
			return new ArrayList<String>();
		}

	}

	private ConfigMainFrame configMainFrame;
	JFileChooser chooser;
	/**
	 * The last chosen file, used to preselect it next time; it is kept even when it is not an
	 * archive.
	 */
	File lastAccessed;
}
