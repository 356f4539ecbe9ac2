package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.foundation.view.View;

import javax.swing.ImageIcon;

public class CloseViewActuator extends ActuatorAbstract {

	private ViewDirector viewDirector = null;
	private SaveViewActuator saveActuator = null;

	@Override 
	public String getTitleResourceKey() {
		return "file.close";
	}

	@Override
	public ImageIcon getIcon() {
		return null;
	}

	@SuppressWarnings("unused")
	private CloseViewActuator(){}	// Force use of the constructor with arguments.

	public CloseViewActuator(final ViewDirector viewDirector, final SaveViewActuator saveActuator){
		this.viewDirector = viewDirector;
		this.saveActuator = saveActuator;
	}

	/**
	 * Observers are notified even when nothing was closed or no view director is present.
	 */
	public void activate(final CloseViewInteraction closeInteraction, final SaveViewInteraction saveInteraction, final boolean closeAll) {
		if(viewDirector != null){
			// The currently active view is the one examined for close.
			if(!closeAll){
				final View currentView = viewDirector.getActiveView();
				if(currentView != null){
					if(!currentView.isModified()){
						viewDirector.removeView(currentView);
					}
					else{
						// Prompt the user to save or not save the modified view.
						final int result = closeInteraction.confirmSave(currentView);
						// confirmSave results: 1 means close without saving and 0 means save then
						// close. Any other result leaves the view open.
						if(result == 1){	// Close without saving.
							viewDirector.removeView(currentView);
						}
						else if(result == 0){	// Save, then close.
							saveActuator.activate(saveInteraction);
							// Only close if the save cleared the modified flag.
							if(!currentView.isModified()){
								viewDirector.removeView(currentView);
							}
						}
					}
				}
			}
			else{	// Close all case.
				closeAllViews(viewDirector, saveActuator, closeInteraction, saveInteraction);
			}
		}

		super.notifyActivityFiredObservers();

	}

	/**
	 * Closes all open views, asking the user whether modified views should be saved first.
	 *
	 * @param viewDirector	The view director to use, this is the central viewDirector for the system.
	 * @param saveActuator	The actuator used to save views.
	 * @param closeInteraction the closing interaction used to obtain permission to close with (possible) modifications.
	 * @param saveInteraction	an interaction used to obtain names to be used on the initial save if a view hasn't yet been saved.
	 * @return	false if the user gave an unrecognized response (such as cancel) or a save left a view
	 * 			modified, true otherwise.
	 */
	public static boolean closeAllViews(final ViewDirector viewDirector, final SaveViewActuator saveActuator, final CloseViewInteraction closeInteraction, final SaveViewInteraction saveInteraction) {
		if(viewDirector != null){

			View oldView;
			int result;
			// Each iteration closes the currently active view.
			while(viewDirector.getActiveView() != null){
				final View currentView = viewDirector.getActiveView();

				if(currentView != null){
					if(!currentView.isModified()){
						viewDirector.removeView(currentView);
					}
					else{
						// Prompt the user to save or not save.
						// Only ask about the Save All/No to All if more than one view has been modified.
						result = closeInteraction.confirmSave(currentView, areMultipleViewsModified(viewDirector));
						if(result == 1){	// Close this view without saving.
							viewDirector.removeView(currentView);
						}
						else if(result == 3){
							// No to save for this view and all others.
							while (viewDirector.getActiveView() != null) {
								viewDirector.removeView(viewDirector.getActiveView());
							}
						}
						else if(result == 0){	// Save this view, then close it.
							// If saving left the view modified, stop and leave the remaining views open.
							saveActuator.activate(saveInteraction);
							if(currentView.isModified()){
								return(false);
							}
							viewDirector.removeView(currentView);
						}
						else if(result == 2){	// Save this view and all others, then close them.
							while (viewDirector.getActiveView() != null) {
								oldView = viewDirector.getActiveView();
								saveActuator.activate(saveInteraction);
								if(oldView.isModified()){
									return(false);
								}
								viewDirector.removeView(oldView);
							}
						}
						else{
							// An unrecognized response, such as cancel, stops the loop and leaves
							// the remaining views open.
							return(false);
						}
					}
				}
			}
		}
		return(true);
	}

	/**
	 * Check for more than one modified view in the list of loaded views.
	 * @param viewDirector	the common view director.
	 * @return	true if more than one view is modified, false otherwise.
	 */
	private static boolean areMultipleViewsModified(final ViewDirector viewDirector) {
		int modifiedViewCount = 0;
		final View[] views = viewDirector.getAllViews();
		// Counting stops at two because only "more than one" matters.
		for (int i = 0; i < views.length && modifiedViewCount < 2; i++) {
			if (views[i].isModified()) {
				modifiedViewCount++;
			}
		}
		return (modifiedViewCount > 1);
	}
}
