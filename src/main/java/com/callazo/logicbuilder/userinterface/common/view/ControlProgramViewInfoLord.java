package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.CurrentControlProgramContainer;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.ZoomFacility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps track of the current Control Program and related view info.
 */
public class ControlProgramViewInfoLord implements ControlProgramObserver, CurrentControlProgramContainer {
	/**
	 * List of Control Program View Info structures, one per open Control Program
	 */
	private List<ControlProgramViewInfo> controlProgramViewInfoList = new ArrayList<ControlProgramViewInfo>();
		
	/**
	 * The current Control Program View Info that is active in the UI or null if
	 * no Control Program is open
	 */
	private ControlProgramViewInfo currentControlProgramViewInfo = null;
	
	/**
	 * Manages observers
	 */
	private ObservableOverlord observableOverlord = new ObservableOverlord();
	
	/**
	 * The main UI for the Control Program Editor
	 */
	private ControlProgramUI controlProgramUI;
	
	/**
	 * List of Most Recently Used Files
	 */
	private MostRecentlyUsedList mostRecentlyUsed = new MostRecentlyUsedList(MRU_SIZE);
	
	/**
	 * Size of the Most Recently Used Files list
	 */
	private static int MRU_SIZE = 5;
	
	/**
	 * The service director passed to each new Control Program View Info
	 */
	private ServiceDirector serviceDirector;
	
	/**
	 * Zoom facility used to communicate the current zoom level
	 */
	private ZoomFacility zoomFacility;
	
	/**
	 * Object that is used to observe interesting validation events
	 */
	private ValidationObservable validationObservable;
	
	/**
	 * Initialize the ControlProgramViewInfoLord
	 * 
	 * @param serviceDirector				service director
	 * @param zoomFacility					zoom facility
	 * @param validationObservable			object that is used to observe interesting validation
	 * 											events
	 */
	public void initialize(ServiceDirector serviceDirector, ZoomFacility zoomFacility,
			ValidationObservable validationObservable) {
		this.serviceDirector = serviceDirector;
		this.zoomFacility = zoomFacility;
		this.validationObservable = validationObservable;
	}
	
	/**
	 * Get the control program info for the provided controlProgram
	 * @param controlProgram the ControlProgram for which we want the view info.
	 * @return the ControlProgramViewInfo for the ControlProgram.
	 */
	public ControlProgramViewInfo getControlProgramViewInfo(ControlProgram controlProgram) {
		// Matching is by identity, not equals, so a distinct but equal Control Program is not
		// found. A null argument finds nothing, since every stored info came from a non-null
		// program.
		ControlProgramViewInfo controlProgramViewInfo = null;
		Iterator iterator = controlProgramViewInfoList.iterator();
		// The loop stops at the first match; the list never holds two infos for the same program
		// because addControlProgram checks here first.
		while (iterator.hasNext() && controlProgramViewInfo == null) {
			controlProgramViewInfo = (ControlProgramViewInfo) iterator.next();
			if (controlProgramViewInfo.getControlProgram() != controlProgram) {
				controlProgramViewInfo = null;
			}
		}
		return controlProgramViewInfo;
	}
	
	/**
	 * Returns whether there is a ControlProgramViewInfo for the ControlProgram.
	 * @param controlProgram
	 * @return whether there is a ControlProgramViewInfo for the ControlProgram
	 */
	public boolean hasControlProgram(ControlProgram controlProgram) {
		return (getControlProgramViewInfo(controlProgram) != null);
	}
	
	/**
	 * Set the main Control Program UI for the Editor
	 * 
	 * @param controlProgramUI the main Control Program UI for the Editor
	 */
	public void setControlProgramUI(ControlProgramUI controlProgramUI) {
		this.controlProgramUI = controlProgramUI;
	}
	
	/**
	 * Return the main Control Program UI for the Editor
	 * 
	 * @return the main Control Program UI for the Editor
	 */
	public ControlProgramUI getControlProgramUI() {
		return controlProgramUI;
	}
	
	/**
	 * Add the Control Program to the Control Program View Info list.  If the
	 * Control Program is already in the list, this ControlProgramViewInfo will
	 * be returned.
	 * 
	 * @param controlProgram			the Control Program to add
	 * @return the newly added or existing Control Program View Info, or null if
	 * 			the Control Program is null
	 */
	private ControlProgramViewInfo addControlProgram(ControlProgram controlProgram) {
		if (controlProgram == null) {
			return null;
		}
			
		ControlProgramViewInfo controlProgramViewInfo = getControlProgramViewInfo(controlProgram);
		if (controlProgramViewInfo == null) {
			// The first value set identifier is taken as the default; a Control Program with no
			// value sets would throw here.
			ValueSetIdentifier valueSetIdentifier = 
				controlProgram.getValueSetLord().getValueSetIdentifiers().get(0);
			controlProgramViewInfo = new ControlProgramViewInfo(controlProgram, valueSetIdentifier, 
					serviceDirector, validationObservable);
			// A new info takes the current global zoom level so that opening a program does not
			// reset the zoom the user sees.
			if (zoomFacility != null) {
				controlProgramViewInfo.getCurrentViewInfo().setZoomFactor(zoomFacility.getCurrentZoomLevel());
			}
			addControlProgramInternal(controlProgramViewInfo);
		}
		return controlProgramViewInfo;
	}	
	
	/**
	 * Add the given Control Program View Info to the list and notify observers
	 * 
	 * @param controlProgramViewInfo			the Control Program View Info to add
	 */
	private void addControlProgramInternal(ControlProgramViewInfo controlProgramViewInfo) {
		controlProgramViewInfoList.add(controlProgramViewInfo);	
		// Only the available-list notification is sent; the new program does not become current
		// until setCurrentControlProgramViewInfo is called.
		observableOverlord.notifyObservers(new AvailableControlProgramsChangedNotification());
	}
	
	/**
	 * Remove the given Control Program from the list of active Control Programs.
	 * The available control programs changed event will be triggered and the last
	 * remaining Control Program View Info (or null) becomes the current one.
	 * 
	 * @param controlProgram			the Control Program to remove
	 */
	public void removeControlProgram(ControlProgram controlProgram) {
		ControlProgramViewInfo controlProgramViewInfo = getControlProgramViewInfo(controlProgram);
		if (controlProgramViewInfo != null) {
			// The info is released before removal so its validation delegate stops even though no
			// one can reach it afterwards.
			controlProgramViewInfo.aboutToBeRemoved();
			controlProgramViewInfoList.remove(controlProgramViewInfo);	
		}
		// The last info in the list becomes current whether or not the removed one was current, so
		// closing a background program still switches the active one. With three open and the
		// first closed, the third becomes current.
		if (controlProgramViewInfoList.size() == 0) {
			currentControlProgramViewInfo = null;
		} else {
			currentControlProgramViewInfo = 
				controlProgramViewInfoList.get(controlProgramViewInfoList.size() - 1);	
		}
		// The list change is announced before the activation so observers see the new list when
		// told which program is active.
		observableOverlord.notifyObservers(new AvailableControlProgramsChangedNotification());
		observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
	}
	
	/**
	 * Set the given Control Program as the new Current Control Program.  If a 
	 * Control Program View Info for this Control Program cannot be found
	 * a new one will be created.  If the given Control Program is null, then
	 * the current Control Program View Info will be set to null.  The current
	 * LogicBlockViewInfo for the previous Control Program View Info will be 
	 * saved first.
	 * <P>
	 * <STRONG>NOTE:</STRONG> If the controlProgram passed in is the same as 
	 * currentControlProgramViewInfo's controlProgram then this method will do
	 * nothing.
	 * 
	 * @param controlProgram			the Control Program to set
	 */
	public void setCurrentControlProgram(ControlProgram controlProgram) {
		// Returning early also skips the zoom refresh and the activation notification for the
		// program already current.
		if (currentControlProgramViewInfo != null && 
				controlProgram == currentControlProgramViewInfo.getControlProgram()) {
			return;
		}
		
		ControlProgramViewInfo controlProgramViewInfo = getControlProgramViewInfo(controlProgram);
		if (controlProgramViewInfo == null) {
			// A null program goes through addControlProgram, returns null and so clears the
			// current info.
			controlProgramViewInfo = addControlProgram(controlProgram);
		} else {
			// An existing info gets the current global zoom so switching programs keeps the zoom
			// level the user has chosen.
			if (zoomFacility != null) {
				controlProgramViewInfo.getCurrentViewInfo().setZoomFactor(zoomFacility.getCurrentZoomLevel());
			}
		}
		setCurrentControlProgramViewInfo(controlProgramViewInfo);
	}
	
	/**
	 * Make the Next Control Program the Current Control Program.
	 * 
	 * @see #setCurrentControlProgram(ControlProgram)
	 */
	public void nextControlProgram() {
		if (currentControlProgramViewInfo == null) {
			return;
		}
		// The index wraps around: with three infos and the last current, 2 + 1 = 3 wraps to 0.
		int index = controlProgramViewInfoList.indexOf(currentControlProgramViewInfo) + 1;
		if (index >= controlProgramViewInfoList.size()) {
			index = 0;
		}
		ControlProgramViewInfo nextControlProgramViewInfo = controlProgramViewInfoList.get(index);
		setCurrentControlProgram(nextControlProgramViewInfo.getControlProgram());
	}
	
	/**
	 * Make the Previous Control Program the Current Control Program.
	 * 
	 * @see #setCurrentControlProgram(ControlProgram)
	 */
	public void previousControlProgram() {
		if (currentControlProgramViewInfo == null) {
			return;
		}
		int index = controlProgramViewInfoList.indexOf(currentControlProgramViewInfo) - 1;
		// With the first info current, 0 - 1 = -1 wraps to size - 1, the last.
		if (index <= -1) {
			index = controlProgramViewInfoList.size() - 1;
		}
		ControlProgramViewInfo nextControlProgramViewInfo = controlProgramViewInfoList.get(index);
		setCurrentControlProgram(nextControlProgramViewInfo.getControlProgram());
	}
	
	/**
	 * Save the current information about the currently active ControlProgramViewInfo.
	 * 
	 * Some state information (expansion, scrolled position, zoom factor) held by the
	 * ControlProgramUI and must be saved (so as to preserve it) when changing
	 * to a Multiblock or other Control Program.
	 * 
	 */
	private void savePreviousControlProgramUIInfo() {
		// Reads the live UI state into the info that is still current, so it must run before
		// currentControlProgramViewInfo or the navigator's position changes; afterwards it would
		// overwrite the new view's info.
		if (currentControlProgramViewInfo == null || controlProgramUI == null) {
			return;
		}
		LogicBlockViewInfo logicBlockViewInfo = currentControlProgramViewInfo.getCurrentViewInfo();
		logicBlockViewInfo.setScrollPosition(controlProgramUI.getCurrentView().getLocation());
		logicBlockViewInfo.setZoomFactor(controlProgramUI.getCurrentZoomFactor());
		logicBlockViewInfo.setExpansionInfo(
				controlProgramUI.getLeftExpansion(), 
				controlProgramUI.getRightExpansion(), 
				controlProgramUI.getTopExpansion(), 
				controlProgramUI.getBottomExpansion());
	}
	
	/**
	 * Inform the LORD that the state information has changed.
	 */
	public void stateInformationChanged() {
		savePreviousControlProgramUIInfo();
	}

	
	/**
	 * Set the relevant view information on the ControlProgramUI for the current ControlProgramViewInfo.
	 * 
	 * Some state information (expansion, scrolled position, zoom factor) held by the
	 * ControlProgramUI and must be reset based on the currentControlProgramViewInfo 
	 * (so as to preserve it) when changing to another Control Program.
	 * 
	 */
	private void setNewControlProgramViewInfo() {
		if (currentControlProgramViewInfo == null || controlProgramUI == null) {
			return;
		}
		LogicBlockViewInfo logicBlockViewInfo = currentControlProgramViewInfo.getCurrentViewInfo();
		// Pushes the stored view info into the UI; it must run after the current info is replaced
		// so the UI shows the new program, not the old one.
		controlProgramUI.setCurrentViewInfo(logicBlockViewInfo);
	}
	
	/**
	 * Return the current active ControlProgram.
	 * 
	 * @return the current active ControlProgram, or null if there is none.
	 */
	@Override
	public ControlProgram getCurrentControlProgram() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getControlProgram();
	}
	
	/**
	 * Return the LogicBlock being viewed in the current active ControlProgram.
	 * @return the LogicBlock being viewed in the current active ControlProgram.
	 */
	public LogicBlock getCurrentLogicBlock() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getCurrentLogicBlock();
	}

	
	/**
	 * Step into the given Multiblock.
	 * 
	 * @param multiblock			the Multiblock to step into
	 */
	public void stepIntoMultiblock(Multiblock multiblock) {
		if (currentControlProgramViewInfo == null) {
			return;
		}
		// The UI state is saved against the outer block before stepping in, so returning later
		// restores it.
		savePreviousControlProgramUIInfo();
		currentControlProgramViewInfo.stepIntoMultiblock(multiblock);
		observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
	}
	
	/**
	 * Step out of the current Multiblock in the given Control Program
	 * 
	 * @param controlProgramViewInfo		control program to step out of
	 */
	public void stepOutOfMultiblock(ControlProgramViewInfo controlProgramViewInfo) {
		if (controlProgramViewInfo == null) {
			return;
		}
		savePreviousControlProgramUIInfo();
		controlProgramViewInfo.stepOutOfMultiblock();
		// The activation notification carries the current info, which may differ from the info
		// passed in.
		observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
	}
	
	/**
	 * Returns the language information of the current ControlProgram.
	 * @return the language information of the current ControlProgram.
	 */
	public LanguageInfo getCurrentControlProgramLanguageInfo() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getControlProgramLanguageInfo();
	}
	
	/**
	 * Returns the current ControlProgramViewInfo.
	 * 
	 * @return the current ControlProgramViewInfo.
	 */
	public ControlProgramViewInfo getCurrentControlProgramViewInfo() {
		return currentControlProgramViewInfo;
	}

	/**
	 * Set the given ControlProgramViewInfo as the current one.
	 * 
	 * @param newControlProgramViewInfo The ControlProgramViewInfo that should become current.
	 */
	public void setCurrentControlProgramViewInfo(
			ControlProgramViewInfo newControlProgramViewInfo) {
		savePreviousControlProgramUIInfo();
		currentControlProgramViewInfo = newControlProgramViewInfo;
		setNewControlProgramViewInfo();
		observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
	}
	
	/**
	 * Step out of Multiblocks to the given destinationMultiblock.
	 * 
	 * @param destinationMultiblock 		the Multiblock to end up at
	 */
	public void stepOutToMultiblock(Multiblock destinationMultiblock, ControlProgramViewInfo controlProgramViewInfo) {
		// If already at the destination nothing is saved or sent, so the UI state is not
		// overwritten with itself and observers are not woken.
		if (controlProgramViewInfo.getCurrentLogicBlock() == destinationMultiblock.getLogicBlock()) {
			return; // Already here
		}
		savePreviousControlProgramUIInfo();
		controlProgramViewInfo.stepOutToMultiblock(destinationMultiblock);
		// Observers are told only when the changed info is the current one, since only that one is
		// on screen.
		if (controlProgramViewInfo == currentControlProgramViewInfo) {
			observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
		}
	}

	/**
	 * Step out of all Multiblocks to the root Control Program.
	 */
	public void stepOutToControlProgram(ControlProgramViewInfo controlProgramViewInfo) {
		// Unlike stepOutToMultiblock there is no already-there check and no null check; a null
		// info throws after the UI state is saved.
		savePreviousControlProgramUIInfo();
		controlProgramViewInfo.stepOutToControlProgram();
		if (controlProgramViewInfo == currentControlProgramViewInfo) {
			observableOverlord.notifyObservers(new ActivateControlProgramNotification(currentControlProgramViewInfo));
		}
	}
	
	/**
	 * Return an Iterator of all the open Control Programs.
	 * 
	 * @return an Iterator of all the open control Programs.
	 */
	public Iterator iterator() {
		// The iterator reads the live list; removing through it or opening and closing programs
		// during iteration changes the list it walks.
		return controlProgramViewInfoList.iterator();
	}
	
	/**
	 * Add the given observer (which is of type {@link ActiveControlProgramObserver}).
	 * The observer will be told when the current Control Program changes and when the
	 * list of available Control Programs changes.
	 * 
	 * @param observer						the observer
	 * @param inEventQueue					whether the observer should operate in an event queue or not
	 */
	public void addActiveControlProgramObserver(ActiveControlProgramObserver observer, boolean inEventQueue) {
		observableOverlord.addObserver(observer, inEventQueue);
	}
	
	/**
	 * Remove the given observer.
	 * 
	 * @param observer						the observer to remove
	 */
	public void removeActiveControlProgramObserver(ActiveControlProgramObserver observer) {
		observableOverlord.removeObserver(observer);
	}
	
	/**
	 * @see ControlProgramObserver#controlProgramOpened(ControlProgram)
	 */
	@Override
	public void controlProgramOpened(ControlProgram controlProgram) {
		addControlProgram(controlProgram);
	}
	
	/**
	 * @see ControlProgramObserver#controlProgramSaved(ControlProgram)
	 */
	@Override
	public void controlProgramSaved(ControlProgram controlProgram) {
	}
	
	/** 
	 * @see ControlProgramObserver#controlProgramModifiedFlagChanged(ControlProgram)
	 */
	@Override
	public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {
	}
	
	/**
	 * @see ControlProgramObserver#controlProgramClosed(ControlProgram)
	 */
	@Override
	public void controlProgramClosed(ControlProgram controlProgram) {
		removeControlProgram(controlProgram);
	}
	
	/**
	 * @return the list of Multiblocks that are currently stepped into
	 */
	public List<Multiblock> getCurrentMultiblockPath() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getMultiblockPath();		
	}
	
	/**
	 * @return the ValueSetIdentifier of the current ControlProgram.
	 */
	public ValueSetIdentifier getCurrentValueSetIdentifier() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getValueSetIdentifier();
	}
	
	/**
	 * @return the Locale of the current ControlProgram.
	 */
	public Locale getCurrentLocale() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getLocale();
	}
	
	/**
	 * @return the LanguageInfo of the current ControlProgram.
	 */
	public LanguageInfo getCurrentLanguageInfo() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getControlProgramLanguageInfo();
	}
	
	/**
	 * Get the list of most recently used files
	 * @return list of most recently used files (never null)
	 */
	public MostRecentlyUsedList getMostRecentlyUsedList() {
		return mostRecentlyUsed;
	}
	
	/**
	 * Add the given file to the Most Recently Used List
	 * 
	 * @param file			file to add to most recently used list
	 */
	public void addMostRecentlyUsedFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}			
		// Lower-casing the name lets the extension checks match regardless of case.
		String fileName = file.getName().toLowerCase();
		// Files with these two extensions are kept out of the list unless developer mode is on.
		if ((fileName.endsWith(".eiw") || fileName.endsWith(".sym")) && !DeveloperMode.getInstance().isDeveloperModeEnabled()) {
			return;
		}			
		mostRecentlyUsed.addFile(file);
	}
	
	/**
	 * Get the ControlProgram of a given root logic block
	 * @param logicBlock root logic block to find associated Control Program
	 * @return Control Program associated with the given logic block or null if it could not be found.
	 */
	public ControlProgram getControlProgramFromRootLogicBlock(LogicBlock logicBlock) {
		Iterator<ControlProgramViewInfo> iterator = controlProgramViewInfoList.iterator();
		while(iterator.hasNext()) {
			ControlProgramViewInfo controlProgramViewInfo = iterator.next();
			ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
			// Matching is by identity against each program's root logic block; a nested block
			// matches nothing and gives null.
			if (controlProgram.getLogicBlock() == logicBlock) {
				return controlProgram;
			}
		}
		
		return null;
	}
	
	/**
	 * @return the current Multiblock or null if there is none
	 */
	public Multiblock getCurrentMultiblock() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getCurrentMultiblock();		
	}
	
	/**
	 * Get the number of current opened control programs
	 * @return current number of opened control programs
	 */
	public int getOpenedControlPrograms() {
		return controlProgramViewInfoList.size();
	}
	
	/**
	 * @return the ControlProgramPropertyValidation for the current Control Program.
	 * 		or null no Control Program currently active 
	 */
	public ControlProgramPropertyValidation getCurrentControlProgramPropertyValidation() {
		if (currentControlProgramViewInfo == null) {
			return null;
		}
		return currentControlProgramViewInfo.getControlProgramPropertyValidation();
	}

	/**
	 * Returns the ControlProgramPropertyValidation for the given Control Program
	 * 
	 * @param controlProgram the control program (or null)
	 * @return the ControlProgramPropertyValidation for the given Control Program 
	 * 	or null if control program not found. 
	 */
	public ControlProgramPropertyValidation getControlProgramPropertyValidation(ControlProgram controlProgram) {
		ControlProgramViewInfo controlProgramViewInfo = getControlProgramViewInfo(controlProgram);
		if (controlProgramViewInfo == null) {
			return null;
		}
		return controlProgramViewInfo.getControlProgramPropertyValidation();
	}
	
	/**
	 * Notification object that indicates the current active Control Program has changed
	 */
	private class ActivateControlProgramNotification implements ObserverNotification {
		/**
		 * The Control Program Info that is now active
		 */
		ControlProgramViewInfo info;
		
		/**
		 * Create a new Activate Control Program Notification for the given Control Program Info
		 * 
		 * @param info			the Control Program Info that is now active
		 */
		private ActivateControlProgramNotification(ControlProgramViewInfo info) {
			this.info = info;
		}
		
		/**
		 * The observer will be cast to an {@link ActiveControlProgramObserver} and
		 * its {@link ActiveControlProgramObserver#controlProgramActivated(ControlProgramViewInfo)}
		 * method called.
		 */
		public void notify(Object observer) {
			((ActiveControlProgramObserver)observer).controlProgramActivated(info);
		}
	}
	
	/**
	 * Notification object that indicates the current list of available Control Program has changed
	 */
	private class AvailableControlProgramsChangedNotification implements ObserverNotification {
		
		/**
		 * The observer will be cast to an {@link ActiveControlProgramObserver} and
		 * its {@link ActiveControlProgramObserver#availableControlProgramsChanged()}
		 * method called.
		 */
		public void notify(Object observer) {
			((ActiveControlProgramObserver)observer).availableControlProgramsChanged();
		}
	}
}
