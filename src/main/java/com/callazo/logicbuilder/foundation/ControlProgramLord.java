/*
 * Keeps the set of open control programs and sends lifecycle events about them to three separate
 * groups of listeners. Opened, closed, saved and modified-flag events go through an
 * ObservableOverlord. Each event is wrapped in a small ObserverNotification whose notify casts the
 * observer to ControlProgramObserver and calls the matching method. Save and close warnings go to
 * a separate list, where the close check can veto. Minutia observers sit in a plain list and are
 * called directly. The root librarian is available here only after initialize supplies it.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.AboutToTakeActionControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ControlProgramLord {
	
	/**
	 * Open programs in insertion order, with equal duplicates kept out by addControlProgram;
	 * getControlProgram returns the first match in this order.
	 */
	private List<ControlProgram> controlPrograms = new ArrayList<ControlProgram>();
	private ObservableOverlord observableOverlord = new ObservableOverlord();
	/**
	 * Despite its name, this list serves both the about-to-save and the about-to-close
	 * notifications below.
	 */
	private FastThreadSafeList<AboutToTakeActionControlProgramObserver> aboutToSaveObservers = new FastThreadSafeList<AboutToTakeActionControlProgramObserver>();
	private List<MinutiaModificationObserver> minutiaModificationObservers = new ArrayList<MinutiaModificationObserver>();
	/**
	 * Null until initialize is called; getRootLibrarian returns it as is, so callers before that
	 * get null.
	 */
	private Librarian rootLibrarian;
	
	public ControlProgramLord(){

	}
	
	public void addControlProgramObserver(ControlProgramObserver observer, boolean inEventQueue){
		// The inEventQueue flag is handed to the overlord unchanged; how it affects delivery is
		// decided there.
		observableOverlord.addObserver(observer, inEventQueue);
	}
	
	public void removeControlProgramObserver(ControlProgramObserver observer){
		observableOverlord.removeObserver(observer);
	}

	public void addAboutToTakeActionControlProgramObserver(AboutToTakeActionControlProgramObserver observer){
		aboutToSaveObservers.add(observer);
	}

	public void removeAboutToTakeActionControlProgramObserver(AboutToTakeActionControlProgramObserver observer){
		aboutToSaveObservers.remove(observer);
	}
	
	public void addControlProgram(ControlProgram controlProgram){
		// Uses equals, so adding an equal program twice leaves a single entry.
		if (!controlPrograms.contains(controlProgram))
			controlPrograms.add(controlProgram);
	}
	
	public void removeControlProgram(ControlProgram controlProgram) {
		controlPrograms.remove(controlProgram);
	}
	
	public List<ControlProgram> getCopyOfControlPrograms() { 
		// Builds a new list on each call, so callers can iterate it while programs are added to or
		// removed from this object without the snapshot changing.
		return new LinkedList<>(controlPrograms); 
	}

	private class CloseNotification implements ObserverNotification {
		private ControlProgram controlProgram;
		
		public CloseNotification(ControlProgram controlProgram){
			this.controlProgram = controlProgram;
		}

		@Override
		public void notify(Object observer) {
			((ControlProgramObserver)observer).controlProgramClosed(controlProgram);
		}
	} 
	
	public void notifyControlProgramClosed(ControlProgram controlProgram){
		observableOverlord.notifyObservers(new CloseNotification(controlProgram));
	}
	
	public void initialize(Librarian rootLibrarian){
		this.rootLibrarian = rootLibrarian;
	}
	
	public Librarian getRootLibrarian(){
		return rootLibrarian;
	}

	
	public static class OpenNotification implements ObserverNotification {
		private ControlProgram controlProgram;
		
		public OpenNotification(ControlProgram controlProgram){
			this.controlProgram = controlProgram;
		}

		@Override
		public void notify(Object observer) {
			((ControlProgramObserver)observer).controlProgramOpened(controlProgram);
		}
	} 
	
	public void notifyControlProgramOpened(ControlProgram controlProgram){
		observableOverlord.notifyObservers(new OpenNotification(controlProgram));
	}
	
	private static class SaveNotification implements ObserverNotification {
		private ControlProgram controlProgram;
		
		public SaveNotification(ControlProgram controlProgram){
			this.controlProgram = controlProgram;
		}

		@Override
		public void notify(Object observer) {
			((ControlProgramObserver)observer).controlProgramSaved(controlProgram);
		}
	} 
	
	public void notifyControlProgamSaved(ControlProgram controlProgram){
		observableOverlord.notifyObservers(new SaveNotification(controlProgram));
	}

	public void notifyAboutToSaveControlProgram(ControlProgram controlProgram){
		if (aboutToSaveObservers.getList().isEmpty())
			return;
		// Observers are called in list order, and one that throws does not stop the later ones
		// from being called.
		List<AboutToTakeActionControlProgramObserver> list = aboutToSaveObservers.getList();
		for (AboutToTakeActionControlProgramObserver observer : list){
			try {
				observer.aboutToSave(controlProgram);
			} catch (Exception e){
				e.printStackTrace();		// we can't return false to allow save to be aborted so just print stacktrace
			}
		}
	}

	/**
	 * Returns false as soon as any observer's aboutToClose returns false, and the observers after
	 * it are not asked. With no observers, or none refusing, it returns true. For example, with
	 * observers answering true, false, true, only the first two run and the result is false. An
	 * observer that throws counts as not refusing.
	 */
	public boolean notifyAboutToCloseControlProgram(ControlProgram controlProgram){
		if (aboutToSaveObservers.getList().isEmpty())
			return true;
		List<AboutToTakeActionControlProgramObserver> list = aboutToSaveObservers.getList();
		for (AboutToTakeActionControlProgramObserver observer : list){
			try {
				if (!observer.aboutToClose(controlProgram))
					return false;
			} catch (Exception e){
				e.printStackTrace();		// ignore exceptions and continue
			}
		}
		return true;
	}
	
	public void notifyControlProgramModification(ControlProgram controlProgram){
		observableOverlord.notifyObservers(new ModificationObserverNotification(controlProgram));
	}
	
	private class ModificationObserverNotification implements ObserverNotification {
		
		public ControlProgram controlProgram;
		
		private ModificationObserverNotification(ControlProgram controlProgram){
			this.controlProgram = controlProgram;
		}

		@Override
		public void notify(Object observer) {
			((ControlProgramObserver)observer).controlProgramModifiedFlagChanged(controlProgram);
		}
		
	}
	/**
	 * Observer of minutia modifications on a control program.
	 */
	public static interface MinutiaModificationObserver{
		public void minutiaModificationOccurred(ControlProgram controlProgram, boolean requiresValidation);
	}

	/**
	 * Linear search for the first program whose file equals the given one. Programs without a file
	 * never match, and null comes back when nothing matches, including when no programs are held.
	 */
	public ControlProgram getControlProgram(File file) {
		Iterator<ControlProgram> iterator = controlPrograms.iterator();
		ControlProgram controlProgram = null;
		while (iterator.hasNext() && controlProgram == null){
			controlProgram = iterator.next();
			if (controlProgram.getFile() == null || !controlProgram.getFile().equals(file))
				controlProgram = null;
		}
		return controlProgram;
	}
	
	/**
	 * Package-private. Calls observers in the order they were added with no exception handling, so
	 * an observer that throws stops the remaining ones and the exception reaches the caller.
	 */
	void notifyMinutiaModificationObserversOfChange(ControlProgram controlProgram, boolean requiresValidation) {
		Iterator<MinutiaModificationObserver> iterator = minutiaModificationObservers.iterator();
		while (iterator.hasNext()){
			MinutiaModificationObserver minutiaModificationObserver = iterator.next();
			minutiaModificationObserver.minutiaModificationOccurred(controlProgram, requiresValidation);
		}
		
	}

	public void addMinutiaModificationObserver(MinutiaModificationObserver minutiaModificationObserver) {
		// Duplicates are allowed: an observer added twice is notified twice, and each remove call
		// drops one entry.
		minutiaModificationObservers.add(minutiaModificationObserver);
	}

	public void removeMinutiaModificationObserver(MinutiaModificationObserver minutiaModificationObserver) {
		minutiaModificationObservers.remove(minutiaModificationObserver);
	}
	
}
