/*
 * Carries out the save-view callbacks in Swing. It picks the target file through a file chooser,
 * reports problems in option panes, and answers the save code's policy questions, such as which
 * groups to write and whether to overwrite. The active view's top-level entities are captured once
 * in the constructor and later decide serializeOut(Group). promptForFile offers every supported
 * format only when the view's permissions marker has the same author as the template marker, and
 * it appends the chosen filter's extension when the name lacks it.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.salamander.api.utility.StringUtility;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SwingSaveViewInteraction implements SaveViewInteraction
{
	private Component parent;
	private FileChooserAssistant fileChooserAssistant;
	private boolean saveAs = false;
	private LanguageInfo lookup;
	private ViewDirector viewDirector;
	private TemplateMarker templateMarker;
	/**
	 * This list stays null when no view was active at construction, and then serializeOut(Group)
	 * returns false for every group.
	 */
	private List groups;
	private final boolean retainRevHistory;

	public SwingSaveViewInteraction(
			Component parent,
			ViewDirector viewDirector,
			FileChooserAssistant fileChooserAssistant,
			LanguageInfo lookup,
			boolean saveAs,
			TemplateMarker templateMarker,
			boolean retainRevHistory)
	{
		this.parent = parent;
		this.fileChooserAssistant = fileChooserAssistant;
		this.saveAs = saveAs;
		this.lookup = lookup;
		this.viewDirector = viewDirector;
		this.templateMarker = templateMarker;
		this.retainRevHistory = retainRevHistory;

		View activeView = viewDirector.getActiveView();
		if (activeView != null)
		{
			groups = GroupFacilitator.getHighestLevelEntities(activeView.getControls());
		}
	}

	@Override
	public View getView()
	{
		return viewDirector.getActiveView();
	}


	@Override
	public File promptForFile()
	{
		FileChooserEx chooser = new FileChooserEx(lookup, false, viewDirector);

		if (isSaveAs())
		{
			chooser.setDialogTitle(lookup.getText("save-view-as-title"));
		}

		View view = viewDirector.getActiveView();

		Marker currentMarker = view.getPermissionsMarker();

		// if we own the document, unrestrict the file types
		if (templateMarker.getAuthorId().equals(currentMarker.getAuthorId()))
		{
			for (ViewFileFilter fileFilter : view.getViewInfo().getSupportedFileFilters())
			{
				chooser.addChoosableFileFilter((ExtensionFileFilter) fileFilter);
			}
		}
		else
		{
			chooser.addChoosableFileFilter((ExtensionFileFilter) view.getViewInfo().getDefaultFileFilter());
		}
		// The default filter is preselected in both branches, so the appended extension comes from
		// it unless the user picks another offered filter.
		chooser.setFileFilter((ExtensionFileFilter) view.getViewInfo().getDefaultFileFilter());
		if (view.isNamedView())
		{
			// The suggested name has its extension stripped, so a view named "Plant.ext" is
			// offered as "Plant", and the extension is added back after approval.
			chooser.setSelectedFile(new File(StringUtility.getFileNameWithoutExtension(view.getName())));
		}

		// This runs after the filters and name are set and before the home location is chosen, so
		// the fallback below reads whatever current directory this call leaves.
		fileChooserAssistant.initializeFileChooser(chooser, SwingSaveViewInteraction.class);

		if (view.getFile() != null && view.isNamedView())
		{
			chooser.setHomeLocation(view.getFile().getParentFile());
		}
		else
		{
			chooser.setHomeLocation(chooser.getCurrentDirectory());
		}

		File saveFile = null;

		if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = chooser.getSelectedFile();
			if (selectedFile != null)
			{
				saveFile = addExtensionIfNecessary(chooser, view, selectedFile);
				fileChooserAssistant.setLastVisitedDirectory(saveFile, SwingSaveViewInteraction.class);
			}
		}

		return saveFile;
	}

	private File addExtensionIfNecessary(FileChooserEx chooser, View view, File selectedFile)
	{
		// The filters added above are cast to ExtensionFileFilter, while the current one is cast
		// to ViewFileFilter, so each offered filter must be both.
		ViewFileFilter viewFileFilter = (ViewFileFilter) chooser.getFileFilter();
		String fileName = selectedFile.getName();

		// Determine the correct extension for this file
		String extension = viewFileFilter.getExtension();

		String savePath = selectedFile.getPath();

		// If the user has not included the extension, add the extension
		if (fileName != null && !fileName.endsWith(extension))
		{
			savePath += extension;
		}

		// Create a File using the correct file name
		File saveFile = new File(savePath);
		// The chosen filter is recorded as the view's last save format before any file is written.
		view.getViewInfo().setLastSaveInformation(viewFileFilter);

		return saveFile;
	}

	@Override
	public void warnUserFileIsReadOnly(File file)
	{
		String promptTemplate = lookup.getText("file.cannot-save.file-is-read-only-prompt");
		String title = lookup.getText("file.cannot-save.file-is-read-only-title");

		String realPrompt = MessageFormat.format(promptTemplate, file.getName());

		JOptionPane.showMessageDialog(parent, realPrompt, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file)
	{
		String pattern = lookup.getText("file.cannot-save.file-already-open-prompt");
		String message = MessageFormat.format(pattern, file.getAbsolutePath());
		String title = lookup.getText("file.cannot-save.title");

		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void informUserViewIsLockedCannotOverwrite(File file)
	{
		String pattern = lookup.getText("file.cannot-save.file-locked-prompt");
		String message = MessageFormat.format(pattern, file.getName());
		String title = lookup.getText("file.locked-view.title");

		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public boolean serializeOut(Entity entity)
	{
		return true;
	}

	@Override
	public boolean serializeOut(Group group)
	{
		return groups != null && groups.contains(group);
	}

	@Override
	public boolean nameViewFile()
	{
		return true;
	}

	@Override
	public boolean generatePreview()
	{
		return true;
	}

	@Override
	public boolean shouldOverwrite(File file)
	{
		// The HTML markup lets the option pane break the message across lines.
		String message = "<html>The file '" + file.getAbsolutePath() + "' already exists.<br><br>Overwrite?</html>";
		String title = "Overwrite File?";

		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) ==
			JOptionPane.YES_OPTION;
	}

	@Override
	public void notifySaveFailed(File file)
	{
		// The key prefix depends on what the director supports, giving keys such as
		// "alc.file.cannot-save.generic-error" or "carrier.file.cannot-save.generic-error".
		String cannotSave = "alc";
		if (viewDirector.doesSupportiVuViews())
		{
			cannotSave = "carrier";
		}

		String title = lookup.getText("file.cannot-save.generic-error-title");
		String message = lookup.getText(cannotSave + ".file.cannot-save.generic-error");

		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean cleanupUnusedResources()
	{
		return true;
	}

	@Override
	public boolean isInternalSerializeOut()
	{
		return false;
	}

	@Override
	public boolean isSaveAs()
	{
		return saveAs;
	}

	@Override
	public boolean retainRevHistory()
	{
		return retainRevHistory;
	}

	@Override
	public String getLastEditedByFlag()
	{
		return "End User";
	}

	@Override
	public boolean allowOverwriteOfLockedFile()
	{
		return false;
	}

	@Override
	public boolean isGeneratedByEquipmentBuilder()
	{
		return false;
	}

	@Override
	public void showErrors(ErrorsHolder errorsHolder)
	{
		// No dialog appears when the holder is empty. The parent must be a Window here, or the
		// cast throws ClassCastException.
		if (errorsHolder.hasErrors())
		{
			new SwingSaveViewErrorDialog((Window) parent, lookup, errorsHolder);
		}
	}
}
