/*
 * Changes the stacking order of figures within a logic list's figure collection by delegating to
 * ReorderableList moves. After each move it requests a full repaint, marks the modifiable as
 * changed with PROPERTY_PAGE_CHANGE and notifies reorder observers. The figure collection must
 * actually be a ReorderableList, or the cast fails before anything moves.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

public class ReorderFigureService {

	/**
	 * Static, so every instance notifies the same observers, and a registration lasts until
	 * removeReorderObserver is called.
	 */
	private static ObservableOverlord observableOverlord = new ObservableOverlord();

	public static void addReorderObserver(ReorderObserver observer, boolean inEventQueue) {
		observableOverlord.addObserver(observer, inEventQueue);
	}

	public static void removeReorderObserver(ReorderObserver observer) {
		observableOverlord.removeObserver(observer);
	}

	/**
	 * The cast holds because addReorderObserver, which accepts only ReorderObserver, is the one
	 * way observers enter this private registry.
	 */
	private void notifyReordered() {

		observableOverlord.notifyObservers(new ObserverNotification() {
			public void notify(Object observer) {
				((ReorderObserver) observer).reorderOccurred();
			}
		});
	}

	/**
	 * Takes a LogicList of figures to move, where the other moves take a SelectionLord. For a null
	 * or empty figure list nothing changes and no repaint, modification or notification happens.
	 * Backward maps to the list's moveUp.
	 */
	public void moveBackward(LogicList figuresToMove, LogicList logicListContainingAllFigures, Modifiable modifiable, EditorInteraction editorInteraction) {
		ReorderableList figureList = (ReorderableList) logicListContainingAllFigures.getFigures();
		if (figureList != null && !figureList.isEmpty()) {
			figureList.moveUp(figuresToMove.getFigures());
			editorInteraction.needsRepainting(null);
			modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
			notifyReordered();
		}

	}

	/**
	 * Runs the move, repaint, modification flag and notification without the null-or-empty guard
	 * the other moves use; to-back maps to moveToTop.
	 */
	public void moveToBack(SelectionLord figuresToMove, LogicList logicListContainingAllFigures, Modifiable modifiable, EditorInteraction editorInteraction) {
		ReorderableList figures = (ReorderableList) logicListContainingAllFigures.getFigures();
		figures.moveToTop(figuresToMove.getFigures());
		editorInteraction.needsRepainting(null);
		modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
		notifyReordered();
	}

	public void moveForward(SelectionLord figuresToMove, LogicList logicListContainingAllFigures, Modifiable modifiable, EditorInteraction editorInteraction) {
		ReorderableList figures = (ReorderableList) logicListContainingAllFigures.getFigures();
		if (figures != null && !figures.isEmpty()) {
			figures.moveDown(figuresToMove.getFigures());
			editorInteraction.needsRepainting(null);
			modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
			notifyReordered();
		}
	}

	/**
	 * To-front maps to moveToBottom, behind the same guard as moveForward, whose forward step maps
	 * to moveDown.
	 */
	public void moveToFront(SelectionLord figuresToMove, LogicList logicListContainingAllFigures, Modifiable modifiable, EditorInteraction editorInteraction) {
		ReorderableList figures = (ReorderableList) logicListContainingAllFigures.getFigures();
		if (figures != null && !figures.isEmpty()) {
			figures.moveToBottom(figuresToMove.getFigures());
			editorInteraction.needsRepainting(null);
			modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
			notifyReordered();
		}
	}

	public interface ReorderObserver {

		void reorderOccurred();
	}
}
