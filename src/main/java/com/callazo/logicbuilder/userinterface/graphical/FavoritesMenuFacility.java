/*
 * Keeps a Favorites menu in step with the favorites list, the application language and the active
 * control program, and merges a chosen favorite's file into the current logic block. The
 * constructor looks up services, builds the menu and registers this object as an observer, after
 * which rebuildMenu reruns on every favorites change and replaces all items. Choosing an item
 * loads the favorite's file in a SwingWorker's construct step, then in finished starts a merge
 * into the program and block captured at click time and installs the returned editor's
 * interpreter. Favorite items are enabled only while an unlocked program is current.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbol;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FavoritesService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.OrganizeFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Builds and maintains the favorites menu, merging a chosen favorite into the
 * current logic block.
 */

public class FavoritesMenuFacility
	implements InternationalizationObserver, FavoritesService.FavoritesObserver, ActiveControlProgramObserver
{
	private InternationalizedMenu menu;
	/**
	 * Holds only the favorite items, never the organize item, so language updates and enabling
	 * touch just these; it is cleared and refilled on each rebuild.
	 */
	private List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
	private InternationalizedMenuItem  organizeFavoritesMenuItem;
	private BlockingParent blockingParent;
	private UIEditorLord uiEditorLord;
	private EditorInterpretorLord editorInterpretorLord;
	private EditorInteraction interaction;
	private ControlProgramLord controlProgramLord;
	private ControlProgramUI controlProgramUI;
	private InternationalizationLord internationalizationLord;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private FileSerializationService fileSerializationService;
	private MergeService mergeService;
	/**
	 * Created on the first successful import and reused by every later merge.
	 */
	private SwingMergeInteraction swingMergeInteraction;
	private ServiceDirector serviceDirector;
	private LogicBlockCanvas logicBlockCanvas;
	private FileChooserAssistant fileChooserAssistant;
	private ActionLord actionLord;

	public FavoritesMenuFacility(BlockingParent blockingParent, UIEditorLord uiEditorLord,
		EditorInterpretorLord editorInterpretorLord, EditorInteraction interaction,
		ControlProgramViewInfoLord controlProgramViewInfoLord,
		ControlProgramLord controlProgramLord, ControlProgramUI controlProgramUI,
		ServiceDirector serviceDirector,
		InternationalizationLord internationalizationLord, FavoritesLord favoritesLord,
		ActionLord actionLord,
		LogicBlockCanvas logicBlockCanvas, FileChooserAssistant fileChooserAssistant)
	{
		this.blockingParent = blockingParent;
		this.uiEditorLord = uiEditorLord;
		this.editorInterpretorLord = editorInterpretorLord;
		this.interaction = interaction;
		this.controlProgramLord = controlProgramLord;
		this.controlProgramUI = controlProgramUI;
		this.internationalizationLord = internationalizationLord;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.serviceDirector = serviceDirector;
		this.logicBlockCanvas = logicBlockCanvas;
		this.fileChooserAssistant = fileChooserAssistant;

		// Both services are looked up once here and reused by every later import and merge.
		fileSerializationService = serviceDirector.getService(FileSerializationService.class);
		mergeService = serviceDirector.getService(MergeService.class);

		// Must be assigned before setupUI runs, because setupUI takes the organize action from it;
		// setupUI also relies on internationalizationLord and serviceDirector assigned above.
		this.actionLord = actionLord;

		setupUI(favoritesLord);
		// From here on, activation and program-list changes rerun enableAppropriately.
		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
	}

	public InternationalizedMenu getMenu() {return menu;}

	private void setupUI(FavoritesLord favoritesLord)
	{
		menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "favorite-menu", "favorites-menu-mnemonic");

		OrganizeFavoritesAction organizeFavoritesAction = actionLord.getAction(OrganizeFavoritesAction.class);
		organizeFavoritesMenuItem = new InternationalizedMenuItem(organizeFavoritesAction,
				internationalizationLord.getCurrentApplicationLanguageInfo(),
				3);

		// After these registrations, a language change retranslates the menu and refonts its
		// items, and a favorites change rebuilds the menu from the new list.
		internationalizationLord.addInternationalizationObserver(this, true);
		FavoritesService favoritesService = serviceDirector.getService(FavoritesService.class);
		favoritesService.addFavoritesObserver(this, true);

		// Initial fill, using the favorites known at construction.
		rebuildMenu(favoritesLord);
	}

	private void rebuildMenu(FavoritesLord favoritesLord)
	{
		// Removes every entry, the organize item included, which is added back first below;
		// menuItems is cleared so it never keeps items from a previous build.
		menu.removeAll();
		menuItems.clear();

		Font font = internationalizationLord.getCurrentApplicationLanguageInfo().getFont();
		ImageIcon blankIcon = internationalizationLord.getCurrentApplicationLanguageInfo().getImageIcon(
			"resources/toolbar/empty.gif");

		menu.add(organizeFavoritesMenuItem);
		menu.addSeparator();

		// One item per favorite, in the iterator's order, after the organize item and separator;
		// an empty list leaves just those two entries.
		for(Iterator iterator = favoritesLord.iterator(); iterator.hasNext();)
		{
			FavoriteSymbol favoriteSymbol = (FavoriteSymbol)iterator.next();
			addFavoriteSymbol(favoriteSymbol, font, blankIcon);
		}

		// Brings the freshly created items in line with the current program's state.
		enableAppropriately();
	}

	private void addFavoriteSymbol(FavoriteSymbol favoriteSymbol, Font font, ImageIcon blankIcon)
	{
		// Each item gets its own action bound to one favorite, and the action's name, the
		// favorite's name, becomes the item's label.
		AddFavoriteAction action = new AddFavoriteAction(favoriteSymbol);

		JMenuItem menuItem = new JMenuItem(action);
		menuItem.setFont(font);
		menuItem.setIcon(blankIcon);

		// A present favorite shows its description as a tooltip only when the description is not
		// empty; a missing one gets a localized message with the file's absolute path as its
		// single format argument, and its action is disabled.
		if(favoriteSymbol.isPresent())
		{
			if(!favoriteSymbol.getDescription().equals("")) menuItem.setToolTipText(favoriteSymbol.getDescription());
		}
		else
		{
			String format= internationalizationLord.getCurrentApplicationLanguageInfo().getText("missing-favorite-file-tooltip");
			String message= MessageFormat.format(format, new Object[]{favoriteSymbol.getFile().getAbsolutePath()});

			menuItem.setToolTipText(message);
			action.setEnabled(false);
		}

		menu.add(menuItem);
		menuItems.add(menuItem);
	}

	/**
	 * Menu action that hands its stored favorite to addFavorites when chosen.
	 */
	private class AddFavoriteAction extends AbstractAction
	{
		private FavoriteSymbol favoriteSymbol;

		public AddFavoriteAction(FavoriteSymbol favoriteSymbol)
		{
			super(favoriteSymbol.getName());
			this.favoriteSymbol = favoriteSymbol;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			addFavorites(favoriteSymbol);
		}
	}

	@Override
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		// The menu and organize item retranslate themselves, while favorite items show the
		// favorites' own names, so only their font changes.
		menu.languageInfoChanged(languageInfo);
		organizeFavoritesMenuItem.languageInfoChanged(languageInfo);

		for(JMenuItem menuItem : menuItems)
			menuItem.setFont(languageInfo.getFont());
	}

	@Override
	public void favoritesModified(FavoritesLord favoritesLord)
	{
		// Rebuilds from scratch rather than patching, so added, removed or reordered favorites all
		// show up.
		rebuildMenu(favoritesLord);
	}

	public void addFavorites(final FavoriteSymbol favoriteSymbol)
	{
		// Program and block are read at click time and captured as finals, so the merge targets
		// them even if another program becomes active while the file loads; if either is null,
		// nothing happens.
		final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if(currentControlProgram == null) return;

		final LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		if(logicBlock == null) return;

		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				// Builds a serialization interaction for the favorite's file; this local name
				// hides the EditorInteraction field only inside construct.
				SwingSpecificFileSerializeInUnknownInteraction interaction =
					new SwingSpecificFileSerializeInUnknownInteraction(blockingParent, null,
						favoriteSymbol.getFile(), internationalizationLord.getCurrentApplicationLanguageInfo(),
						logicBlockCanvas,
						null, null, fileChooserAssistant, controlProgramLord);

				// Reads the file; a null result reaches finished through getValue and stops the
				// import there.
				ControlProgram importedControlProgram = fileSerializationService.serializeInUnknownFileType(
					new Class[] {}, internationalizationLord.getCurrentApplicationLanguageInfo(), false, interaction,
					internationalizationLord, SerializationContext.EndUser);
				if(importedControlProgram == null) return null;
				return importedControlProgram;
			}

			public void finished()
			{
				ControlProgram importedControlProgram = (ControlProgram)getValue();
				if(importedControlProgram == null) return;

				// Needs the window and services, so it is built lazily on the first finished call
				// that has an imported program.
				if(swingMergeInteraction == null)
					swingMergeInteraction = new SwingMergeInteraction(blockingParent.getWindow(),
						controlProgramUI, controlProgramViewInfoLord, serviceDirector, internationalizationLord);

				// Supplies the undo/redo label in whichever language is asked for, with the
				// favorite's name as its argument.
				CompoundMemento.Description description = new CompoundMemento.Description()
				{
					@Override
					public String getDescription(LanguageInfo languageInfo)
					{
						return languageInfo.getText("imported_favorite_undo_redo", new Object[]{favoriteSymbol.getName()});
					}
				};

				// Merges the imported program's logic block and value sets into the captured block
				// and program, recording the change in the current program's undo lord;
				// interaction here is the EditorInteraction field, not the serialization
				// interaction.
				MergeEditor editor = mergeService.beginMerge(swingMergeInteraction, importedControlProgram,
					currentControlProgram, importedControlProgram.getLogicBlock(),
					importedControlProgram.getValueSetLord(), logicBlock,
					currentControlProgram.getValueSetLord(), currentControlProgram.getUndoLord(),
					currentControlProgram, interaction, true, description, internationalizationLord
						.getCurrentApplicationLanguageInfo());
				// Only a non-null editor gets an interpreter installed; with null, finished ends
				// here.
				if(editor != null)
				{
					UIEditorInterpreter uiEditorInterpreter = uiEditorLord.getEditorInterpretor(editor);
					editorInterpretorLord.setEditorInterpreter(uiEditorInterpreter);
				}
			}
		};

		// Starts the worker and returns at once, so addFavorites does not wait for the load or the
		// merge.
		worker.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver
	 * #controlProgramActivated
	 * (com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo
	 * )
	 */
	@Override
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
	{
		// A different program may differ in lock state, so the items are re-evaluated.
		enableAppropriately();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver
	 * #availableControlProgramsChanged()
	 */
	@Override
	public void availableControlProgramsChanged()
	{
		enableAppropriately();
	}

	/**
	 * Enables the favorite items only when a control program is open and not locked from the user.
	 */
	private void enableAppropriately()
	{
		// Starts disabled, so with no current program every favorite item is off; a current
		// program with isLockedFromUser true also gives false, and only an unlocked one gives
		// true. The organize item is not in menuItems and is never changed here.
		boolean enableItems = false;

		ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if(controlProgram != null)
		{
			enableItems = !controlProgram.isLockedFromUser();
		}

		for(Iterator<JMenuItem> iterator = menuItems.iterator(); iterator.hasNext();)
		{
			JMenuItem item = iterator.next();
			item.setEnabled(enableItems);
		}
	}
}
