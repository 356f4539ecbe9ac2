/*
 * Shows a document-modal Swing dialog that lists the working resources held by a ResourceEditor
 * and lets the user add, remove or extract them, or open help. The constructor builds every
 * component once, and each show call attaches an editor, refreshes texts, refills the list and
 * restores the saved window settings before showing the dialog. The editor reports edits back
 * through resourcesChanged, which rebuilds the list from the editor. Files come in from a file
 * chooser or from a drop on the list; both pass through AddInteraction callbacks, while extraction
 * supplies the selection and destinations through ExtractionInteraction. OK saves the editor
 * before hiding, while Cancel and the window close button only hide; every path stores the window
 * settings.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.services.ResourceEditor;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.ViewResourcesAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BundledResourcesDialog
	implements ResourceEditor.ResourceInteraction, InternationalizationObserver
{
	/**
	 * Keys under which the add and extract file choosers remember their settings; all three are
	 * stored against ViewResourcesAction rather than this class.
	 */
	private static final String ADD_RESOURCE_PREF_ID = "add-resource-last-directory";
	private static final String EXTRACT_FILE_RESOURCE_PREF_ID = "extract-file-directory-last-directory";
	private static final String EXTRACT_DIRECTORY_RESOURCE_PREF_ID = "extract-directory-last-directory";

	/**
	 * Set by each show call and null before the first one, so closing with OK or refreshing the
	 * list needs show to have run.
	 */
	private ResourceEditor resourceEditor;

	private JDialog dialog;
	private JList list;
	private DefaultListModel model;
	private InternationalizedButton okButton;
	private InternationalizedButton cancelButton;
	private InternationalizedBuilderButton extractButton;
	private InternationalizedBuilderButton addButton;
	private InternationalizedBuilderButton removeButton;
	private InternationalizedBuilderButton helpButton;
	private LanguageInfo languageInfo;
	private FrameParentHTMLViewer frameParentHTMLViewer;

	/**
	 * Builds the whole UI here while the editor arrives later through show, so one instance can be
	 * shown again for another editor.
	 */
	public BundledResourcesDialog(final Window parent, final LanguageInfo languageInfo, FrameParentHTMLViewer frameParentHTMLViewer)
	{
		this.frameParentHTMLViewer = frameParentHTMLViewer;
		setupUI(parent, languageInfo);
	}

	private void setupUI(final Window parent, final LanguageInfo languageInfo)
	{
		this.languageInfo = languageInfo;
		// A modal dialog's setVisible(true) blocks the caller, so show returns only after close
		// hides the dialog.
		dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		// The default close is disabled so the close button goes through close(false), which
		// stores window settings but skips saving the editor.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e)
			{
				close(false);
			}
		});

		final JPanel panel = new JPanel(new BorderLayout());
		dialog.getContentPane().add(panel);
		// The centre panel creates the list and model and the other two create the buttons; all
		// must exist before languageInfoChanged runs in show.
		panel.add(getCenterPanel(), BorderLayout.CENTER);
		panel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);
		panel.add(getRightPanel(languageInfo), BorderLayout.EAST);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Starting size and position; show then restores settings under the same "bundle-dialog"
		// key that close saves under.
		dialog.setSize(500, 500);
		dialog.setLocationRelativeTo(parent);
	}

	public void show(final ResourceEditor resourceEditor, final LanguageInfo languageInfo)
	{
		this.resourceEditor = resourceEditor;
		// Reapplies texts on every showing, so a language switch while the dialog was hidden is
		// picked up.
		languageInfoChanged(languageInfo);
		// Refilled on each showing because the editor may differ from the last one.
		populateList();

		PreferencesAssistant.restoreSettings(dialog, "bundle-dialog", BundledResourcesDialog.class);

		dialog.setVisible(true);
	}

	private Component getCenterPanel()
	{
		final JPanel panel = new JPanel(new BorderLayout());

		model = new DefaultListModel();
		list = new JList(model);
		panel.add(new JScrollPane(list));

		// Files dropped on the list are handed to add(List) instead of the file chooser.
		list.setDropTarget(new DropTarget(list, new MyDropTargetListener()));

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e)
			{
				// Acts only once a selection gesture settles, so dragging across rows recomputes
				// the buttons once.
				if (!e.getValueIsAdjusting())
				{
					enableButtonsAppropriately();
				}
			}
		});

		return panel;
	}

	/**
	 * The four drag callbacks are empty; all the work and the accept or reject decision happen in
	 * drop.
	 */
	private class MyDropTargetListener
		implements DropTargetListener
	{
		public void dragEnter(final DropTargetDragEvent dtde)
		{
		}

		public void dragOver(final DropTargetDragEvent dtde)
		{
		}

		public void dropActionChanged(final DropTargetDragEvent dtde)
		{
		}

		public void dragExit(final DropTargetEvent dte)
		{
		}

		public void drop(final DropTargetDropEvent dtde)
		{
			final List<File> filesToAdd = getFiles(dtde);
			// Null means the source does not offer a link action; empty means no file-list flavor
			// was found or reading it failed.
			if (filesToAdd == null || filesToAdd.isEmpty())
				dtde.rejectDrop();
			else
			{
				add(filesToAdd);
			}
		}

		private List<File> getFiles(final DropTargetDropEvent event)
		{
			// Only drags whose source actions include ACTION_LINK are taken; a source offering
			// only copy or move gives a zero mask here, so null is returned and the drop is
			// rejected.
			if ((event.getSourceActions() & DnDConstants.ACTION_LINK) != 0)
			{
				event.acceptDrop(DnDConstants.ACTION_LINK);
				final List<File> files = getFiles(event.getTransferable(), event.getCurrentDataFlavors());
				event.dropComplete(false);
				return files;
			}
			else
			{
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		private List<File> getFiles(final Transferable transferable, final DataFlavor[] flavors)
		{
			final List<File> resultingFiles = new ArrayList<File>();
			try
			{
				// Files from each flavor equal to javaFileListFlavor are added, so a drag offering
				// a file list alongside text flavors contributes only its files.
				for (int flavorIndex = 0; flavorIndex < flavors.length; flavorIndex++)
				{
					final DataFlavor dataFlavor = flavors[flavorIndex];
					if (dataFlavor.equals(DataFlavor.javaFileListFlavor))
					{
						final List<File> fileList = (List<File>)transferable.getTransferData(dataFlavor);
						resultingFiles.addAll(fileList);
						// Can have a list flavor, but also have text flavors
					}
				}
			}
			catch (Exception e)
			{
				// this is bad.  Drag and drop won't work!
				e.printStackTrace();
			}
			// If the transfer throws, the files gathered before the failure are returned, possibly
			// none, which drop then rejects.
			return resultingFiles;
		}
	}

	private Component getBottomPanel(final LanguageInfo languageInfo)
	{
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText") {
			public void actionPerformed(final ActionEvent e)
			{
				close(true);
			}
		}, languageInfo, 1);
		cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
			public void actionPerformed(final ActionEvent e)
			{
				close(false);
			}
		}, languageInfo, 1);

		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	private Component getRightPanel(final LanguageInfo languageInfo)
	{
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

		// The three icon buttons carry only an icon resource; the help button also takes mnemonic
		// and tooltip keys.
		addButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "add.png", null, null, null) {
			public void actionPerformed(final ActionEvent e)
			{
				add();
			}
		}, languageInfo, 2);

		removeButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "remove.png", null, null, null) {
			public void actionPerformed(final ActionEvent e)
			{
				remove();
			}
		}, languageInfo, 2);

		extractButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/save.gif", null, null, null) {
			public void actionPerformed(final ActionEvent e)
			{
				extract();
			}
		}, languageInfo, 2);

        helpButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/help.gif", "help-mnemonic", "logicbuilder-help-tooltip", null) {
            public void actionPerformed(final ActionEvent e) {
            	displayHelp();
            }
        }, languageInfo, 2);

		panel.add(addButton);
		panel.add(Box.createVerticalStrut(10));
		panel.add(removeButton);
		panel.add(Box.createVerticalStrut(30));
		panel.add(extractButton);
		panel.add(Box.createVerticalStrut(30));
		panel.add(helpButton);
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	/**
	 * Only OK passes true and so saves the editor; window settings are stored either way before
	 * the dialog is hidden.
	 */
	private void close(final boolean saveSettings)
	{
		if (saveSettings)
		{
			resourceEditor.save();
		}
		PreferencesAssistant.saveSettings(dialog, "bundle-dialog", BundledResourcesDialog.class);
		dialog.setVisible(false);
	}

	/**
	 * Rebuilds the model from scratch, reading indices 0 to getSize-1 from the editor; clearing
	 * the model drops any selection, so the button state is recomputed at the end.
	 */
	private void populateList()
	{
		model.removeAllElements();
		final int count = resourceEditor.getSize();
		for (int index = 0; index < count; index++)
		{
			final ResourceEditor.WorkingResource workingResource = resourceEditor.get(index);
			model.addElement(workingResource);
		}
		enableButtonsAppropriately();
	}

	/**
	 * Called by the editor through ResourceInteraction after its contents change, for example
	 * after add or remove.
	 */
	public void resourcesChanged()
	{
		populateList();
	}

	/**
	 * Tells the editor which resources this dialog handles: true only for these six types,
	 * compared by reference.
	 */
	public boolean accept(final ResourceEditor.WorkingResource workingResource)
	{
		final ResourceType resourceType = workingResource.getResourceType();

		return resourceType == ResourceTypeConstants.VIEW_BUILDER_FILE
			|| resourceType == ResourceTypeConstants.VIEW_BUILDER_BACVIEW_FILE
			|| resourceType == ResourceTypeConstants.SEQUENCE_OF_OPERATIONS
			|| resourceType == ResourceTypeConstants.INTERNATIONALIZATION_FILE
			|| resourceType == ResourceTypeConstants.WEBCTRL_JSP_FILE
			|| resourceType == ResourceTypeConstants.USER_MISCELLANEOUS;
	}

	/**
	 * Relies on the dialog, list and all six buttons existing, so it only works after setupUI has
	 * run.
	 */
	public void languageInfoChanged(final LanguageInfo languageInfo)
	{
		dialog.setTitle(languageInfo.getText("bundled-resources-dialog-title"));
		okButton.languageInfoChanged(languageInfo);
		cancelButton.languageInfoChanged(languageInfo);
		extractButton.languageInfoChanged(languageInfo);
        helpButton.languageInfoChanged(languageInfo);
		addButton.languageInfoChanged(languageInfo);
		removeButton.languageInfoChanged(languageInfo);
		list.setFont(languageInfo.getFont());
	}

	/**
	 * The editor calls promptForFiles to get the files; returning null when the chooser is not
	 * approved lets it end the add.
	 */
	private void add()
	{
		resourceEditor.add(new ResourceEditor.AddInteraction() {
			public List<File> promptForFiles()
			{
				JFileChooser chooser;
				
				// Opens in the working directory, which the restored settings of the previous add
				// may then replace.
				chooser = new JFileChooser(System.getProperty("user.dir"));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(true);
				chooser.addChoosableFileFilter(new ExtensionFileFilter("JSP (.jsp)", ".jsp"));
				chooser.addChoosableFileFilter(new ExtensionFileFilter("International Resources (.native)", ".native"));
				PreferencesAssistant.restoreSettings(chooser, ADD_RESOURCE_PREF_ID, ViewResourcesAction.class);

				// Settings are saved whether the user approves or cancels, so the last visited
				// directory is kept.
				final int result = chooser.showOpenDialog(dialog);
				PreferencesAssistant.saveSettings(chooser, ADD_RESOURCE_PREF_ID, ViewResourcesAction.class, true);
				if (result != JFileChooser.APPROVE_OPTION) return null;
					
				final File[] files = chooser.getSelectedFiles();
				return Arrays.asList(files);
			}

			public DuplicationResult promptForDuplicate()
			{
				// Duplicates always replace the existing entry without asking the user.
				return ResourceEditor.AddInteraction.DuplicationResult.ReplaceExisting;
			}

			public boolean confirmOverwriteLanguageResource(final Locale locale)
			{
				return BundledResourcesDialog.this.confirmOverwriteLanguageResource(locale);
			}

			public ResourceType getResourceType(final File file)
			{
				// The type is taken from the file name by the editor's default mapping, for the
				// ".jsp" and ".native" files the filters offer and for any other name.
				return ResourceEditor.getDefaultResourceType(file.getName());
			}

			public boolean areHidden()
			{
				return false;
			}
		});
	}

	/**
	 * Same callbacks as the chooser path, except the files come straight from the drop, so no
	 * chooser appears.
	 */
	private void add(final List<File> files)
	{
		resourceEditor.add(new ResourceEditor.AddInteraction() {
			public List<File> promptForFiles()
			{
				return files;
			}

			public DuplicationResult promptForDuplicate()
			{
				return ResourceEditor.AddInteraction.DuplicationResult.ReplaceExisting;
			}

			public ResourceType getResourceType(final File file)
			{
				return ResourceEditor.getDefaultResourceType(file.getName());
			}

			public boolean areHidden()
			{
				return false;
			}

			public boolean confirmOverwriteLanguageResource(final Locale locale)
			{
				return BundledResourcesDialog.this.confirmOverwriteLanguageResource(locale);
			}
		});
	}

	/**
	 * The locale name is shown in the interface language, e.g. Locale.GERMAN appears as "German"
	 * under an English locale; only a Yes answer returns true, so No or closing the box keeps the
	 * existing resource.
	 */
	private boolean confirmOverwriteLanguageResource(final Locale locale)
	{
		final String message = "There is already a resource for the language '" + locale.getDisplayName(languageInfo.getLocale()) + "'. Overwrite existing resource?";
		final int result = JOptionPane.showConfirmDialog(dialog, message, "Overwrite Existing Language Resrouce", JOptionPane.YES_NO_OPTION);
		return result == JOptionPane.YES_OPTION;
	}

	/**
	 * Passes every selected entry at once; an empty selection yields an empty list.
	 */
	private void remove()
	{
		final List<ResourceEditor.WorkingResource> resources = getSelectedWorkingResources();
		resourceEditor.remove(resources);
	}

	private List<ResourceEditor.WorkingResource> getSelectedWorkingResources()
	{
		final List<ResourceEditor.WorkingResource> workingResources = new ArrayList<ResourceEditor.WorkingResource>();
		// Each cast holds because populateList puts only WorkingResource objects into the model.
		final Object[] objects = list.getSelectedValues();
		if (objects != null)
		{
			for (int index = 0; index < objects.length; index++)
			{
				final Object object = objects[index];
				workingResources.add((ResourceEditor.WorkingResource)object);
			}
		}
		return workingResources;
	}

	/**
	 * The editor decides which of the prompts it needs; each prompt returns null when its chooser
	 * is cancelled.
	 */
	private void extract()
	{
		resourceEditor.extract(new ResourceEditor.ExtractionInteraction() {

			public List<ResourceEditor.WorkingResource> getResourcesToExtract()
			{
				return getSelectedWorkingResources();
			}

			public File promptForDestinationDirectory()
			{
				final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setMultiSelectionEnabled(false);

				PreferencesAssistant.restoreSettings(chooser, EXTRACT_DIRECTORY_RESOURCE_PREF_ID, ViewResourcesAction.class);

				final int result = chooser.showSaveDialog(dialog);
				PreferencesAssistant.saveSettings(chooser, EXTRACT_DIRECTORY_RESOURCE_PREF_ID, ViewResourcesAction.class, false);
				if (result != JFileChooser.APPROVE_OPTION) return null;

				return chooser.getSelectedFile();
			}

			public File promptForDestinationFile(final String suggestedFileName)
			{
				final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(false);

				PreferencesAssistant.restoreSettings(chooser, EXTRACT_FILE_RESOURCE_PREF_ID, ViewResourcesAction.class);
				// Places the suggested name in the restored directory so the chooser opens with it
				// preselected there.
				chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), suggestedFileName));
				final int result = chooser.showSaveDialog(dialog);
				PreferencesAssistant.saveSettings(chooser, EXTRACT_FILE_RESOURCE_PREF_ID, ViewResourcesAction.class, true);
				if (result != JFileChooser.APPROVE_OPTION) return null;
					
				return chooser.getSelectedFile();
			}
		});

	}

	private void enableButtonsAppropriately()
	{
		// The lowest selected index is -1 only when nothing is selected, so Remove and Extract are
		// enabled only with at least one selected row.
		final boolean hasSelection = list.getSelectionModel().getMinSelectionIndex() != -1;
		removeButton.setEnabled(hasSelection);
		extractButton.setEnabled(hasSelection);
	}

	private void displayHelp()
	{
		// Opens the page keyed "bundled_resources" with this dialog as its owner window.
		frameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("bundled_resources", dialog);
	}
}
