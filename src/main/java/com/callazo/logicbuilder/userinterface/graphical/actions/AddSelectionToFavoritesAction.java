/*
 * Saves the selected part of the current logic block as a favorite symbol. A click checks that
 * there is a current block with a non-empty selection and a current program, then starts a
 * SwingWorker whose construct creates a favorites editor, adds the selection and saves. The editor
 * calls back through the inner interaction class: edit shows the symbol dialog on the event thread
 * and blocks the worker until the user answers, while the other callbacks report the outcome
 * through message boxes, the status display or ReportError. The symbol dialog is created on first
 * use and reused for later edits.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;
import com.callazo.logicbuilder.foundation.services.FavoritesService;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FavoriteSymbolDialog;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AddSelectionToFavoritesAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
	private BlockingParent blockingParent;
	private InternationalizationLord internationalizationLord;
	private FavoritesLord favoritesLord;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private ServiceDirector serviceDirector;
	private StatusDisplay statusDisplay;
	private ControlProgramLord controlProgramLord;

	/**
	 * Built lazily inside the event-thread runnable in edit and kept for every later add.
	 */
	private FavoriteSymbolDialog favoriteSymbolDialog;
	
	public AddSelectionToFavoritesAction(BlockingParent blockingParent, InternationalizationLord internationalizationLord,
				FavoritesLord favoritesLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
				StatusDisplay statusDisplay, ControlProgramLord controlProgramLord) {
		super(internationalizationLord.getCurrentApplicationLanguageInfo(), "add-selection-to-favorites", "favorites.gif",
				null, null, null);
		this.blockingParent = blockingParent;
		this.internationalizationLord = internationalizationLord;
		this.favoritesLord = favoritesLord;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.serviceDirector = serviceDirector;
		this.statusDisplay = statusDisplay;
		this.controlProgramLord = controlProgramLord;
	}
	
	public void actionPerformed(ActionEvent actionEvent) {
		// Three guards follow: no current block, an empty selection, or no current program each
		// end the click silently.
		final LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		if(logicBlock == null)
			return;
		
		if (logicBlock.getSelectionLord().isEmpty())
			return;
		
		final ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if (currentControlProgram == null)
			return;
		
		// Looked up on every click rather than cached.
		final FavoritesService favoritesService = serviceDirector.getService(FavoritesService.class);
		
		// The editing and saving run inside the worker's construct; edit relies on this being off
		// the event thread, since it uses invokeAndWait to reach the dialog.
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				FavoritesEditor favoritesEditor = favoritesService.createEditor(favoritesLord, null, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord);
				// The interaction is given the same program so that pre-serialization errors can
				// be reported against it.
				favoritesEditor.addFromControlProgram(currentControlProgram, logicBlock, 
								logicBlock.getSelectionLord(), new SwingAddFromControlProgramInteraction(currentControlProgram));
				// Saving comes after the add, so a favorite that the add rejected or that the user
				// cancelled is still followed by a save call.
				favoritesEditor.save();
				return null;
			}
		};
		
		worker.start();
	}

	/**
	 * Lets the anonymous runnable hand the dialog's answer back to edit, because a captured local
	 * must be final and cannot be reassigned.
	 */
	private class BooleanHolder {
		boolean value;
	}
	private class SwingAddFromControlProgramInteraction implements FavoritesEditor.AddFromControlProgramInteraction {

		ControlProgram controlProgram;

		public SwingAddFromControlProgramInteraction(ControlProgram controlProgram) {
			this.controlProgram = controlProgram;
		}
		
		@Override
		public boolean edit(final FavoritesEditor.WorkingFavoriteSymbol workingFavoriteSymbol) {
			// The value starts as false, so if invokeAndWait throws, edit reports that the symbol
			// was not accepted.
			final BooleanHolder booleanHolder = new BooleanHolder();
						
			try
			{
				// the dialog must be shown on the event thread; wait for the user's answer
				Runnable showEditDialog = new Runnable()
				{
					public void run()
					{
						if (favoriteSymbolDialog == null) {
							favoriteSymbolDialog = new FavoriteSymbolDialog(blockingParent);
						}
						booleanHolder.value = favoriteSymbolDialog.show(workingFavoriteSymbol, internationalizationLord.getCurrentApplicationLanguageInfo());
					}
				};

				// Blocks the worker until the runnable has finished on the event thread, so the
				// holder already has the dialog's answer when it is read below.
				SwingUtilities.invokeAndWait(showEditDialog);
			} 
			catch (Exception ex)
			{	
				ex.printStackTrace(); 
			}

			return booleanHolder.value;
		}

		@Override
		public void informUserNamesMustBeUnique(String suggestedFileName) {
			JOptionPane.showMessageDialog(blockingParent.getWindow(), "The name '" + suggestedFileName + "' is not unique. Please enter a unique name.");
		}

		@Override
		public void symbolAddedSuccessfully(
				FavoritesEditor.WorkingFavoriteSymbol workingFavoriteSymbol) {
			String statusDisplayText = internationalizationLord.getCurrentApplicationLanguageInfo().getText("Symbol_successfully_saved_to_0");
			// The saved file's absolute path fills the {0} placeholder of the localized message.
			Object[] objects = new String[] {workingFavoriteSymbol.getFile().getAbsolutePath()};
			String result = MessageFormat.format(statusDisplayText, objects);
			statusDisplay.displayStatusTemporarily(result);
		}

		@Override
		public void reportFailure() {
			JOptionPane.showMessageDialog(blockingParent.getWindow(), "An internal error occurred. Failed to add symbol");
		}

		@Override
		public void reportError(String errorMessage) {
			JOptionPane.showMessageDialog(blockingParent.getWindow(), errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
		}

		@Override
		public void reportPreSerializationError(ErrorHolder errorHolder) {
			// The single error holder is wrapped in an ErrorList because the display routine takes
			// a list, and the program is passed so the error can be tied to it.
			ReportError.displayError(blockingParent, internationalizationLord.getCurrentApplicationLanguageInfo(),
						new ErrorList(errorHolder), null, controlProgramLord, controlProgram);
		}

	}
}
