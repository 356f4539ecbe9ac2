package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Routes view changes to tool boxes and passes box and tool changes on to observers.
 */
public class ToolsDirector implements ViewObserver, ToolChangeObserver,
		DynamicToolBoxChangeObserver {

	private ObservableOverlord toolBoxChangeObserverable = new ObservableOverlord();
	private HashMap toolBoxes = new HashMap();
	private ObservableOverlord toolChangeObserverable = new ObservableOverlord();

	private ToolBox activeToolBox = null;

	public ToolsDirector(ToolBox[] boxes) {
		for (int index = 0; index < boxes.length; index++) {
			// register ourselves on every registered ToolBox for tool changes
			ToolBox toolBox = boxes[index];
			toolBox.addToolChangeObserver(this);

			// Boxes with the same view class key overwrite each other; only the last one stays
			// reachable.
			toolBoxes.put(toolBox.getViewClassKey(), toolBox);

			// Only dynamic boxes can announce box changes of their own; the cast relies on
			// isDynamicToolBox being true only for DynamicToolBox.
			if (toolBox.isDynamicToolBox())
				((DynamicToolBox) toolBox)
						.addDynamicToolBoxChangeObserver(this);

		} // for each registered ToolBox

	}

	public void addToolBoxChangeObserver(ToolBoxChangeObserver observer) {
		toolBoxChangeObserverable.addObserver(observer, true);
	}

	public void removeToolBoxChangeObserver(ToolBoxChangeObserver observer) {
		toolBoxChangeObserverable.removeObserver(observer);
	}

	public void addToolChangeObserver(ToolChangeObserver observer) {
		toolChangeObserverable.addObserver(observer, true);
	}

	public void removeToolChangeObserver(ToolChangeObserver observer) {
		toolChangeObserverable.removeObserver(observer);
	}

	// refresh the active ToolBox
	// will cause the ToolBoxes to update their State information in their
	// associated ToolPropertiesPanel
	public void refreshTools() {
		if (activeToolBox == null)
			return;

		// refresh the active toolbox
		// uses iterator
		if (activeToolBox != null) {
			Collection toolsCollection = activeToolBox.getToolsCollection();
			for (Iterator iter = toolsCollection.iterator(); iter.hasNext();) {
				Tool tool = (Tool) iter.next();
				tool.refresh();
			} // for each Tool in Collection
		}
	} // refreshTools

	///////////////////////////////////////////////////////////////////////////
	// DynamicToolBoxChangeObserver interface promise
	///////////////////////////////////////////////////////////////////////////

	public void toolBoxChanged(ToolBox toolBox) {
		// Reselecting the current box sends no notices; null is allowed and clears the active box.
		if (toolBox != activeToolBox) {
			setActiveToolBox(toolBox);
		} // if a DIFFERENT toolbox was selected
	} // toolBoxChanged()

	public ToolBox getActiveToolBox() {
		return activeToolBox;
	}

	public void setActiveToolBox(final ToolBox toolBox) {
		activeToolBox = toolBox;

		// notify the observers about the ToolBox change.
		// this will cause the ToolPropertiesWindow to add the new ToolBox's
		// tabbedPane title etc
		toolBoxChangeObserverable.notifyObservers(new ObserverNotification() {
			public void notify(Object object) {
				((ToolBoxChangeObserver) object)
						.toolBoxChange(activeToolBox);
			}
		});

		if (activeToolBox != null)
			toolChange(activeToolBox.getActiveTool());
	}

	///////////////////////////////////////////////////////////////////////////
	// ToolChangeObserver interface promise
	///////////////////////////////////////////////////////////////////////////

	// notified that the Tool has changed, we will notify all observers
	public void toolChange(final Tool tool) {
		// All interested observers will run toolChange(Tool tool)
		toolChangeObserverable.notifyObservers(new ObserverNotification() {
			public void notify(Object object) {
				((ToolChangeObserver) object).toolChange(tool);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// ViewObserver interface promise
	///////////////////////////////////////////////////////////////////////////

	public void activeViewChanged(View view) {
		if (view == null) {
			toolBoxChanged(null);
		} else {
			// Touch view adapters map to their required class, so one box serves every view of
			// that kind.
			Class viewClass = TouchViewAdapter.getRequiredClass(view);

			// An unmapped view class is a hard error instead of leaving the old box active.
			if (!toolBoxes.containsKey(viewClass)) {
				throw new RuntimeException(
						"View class type '"
								+ viewClass.getName()
								+ "' not found as key in ToolDirector's hashmap of ToolBoxes.");
			}

			ToolBox toolBox = (ToolBox) toolBoxes.get(viewClass);

			// install the view into this toolbox
			toolBox.changedView(view);

			// make the toolbox active and notify the toolbox change observers
			toolBoxChanged(toolBox);
		} // if view is supported
	} // activeViewChanged

	public void viewOpened(View view) {
	}

	public void viewClosed(View view) {
	}

	public void viewSaved(View view) {
	}

}
