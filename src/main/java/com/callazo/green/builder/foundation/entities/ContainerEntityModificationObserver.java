/*
 * Keeps control containers in step with entity events. Removals are forwarded to the top-level
 * container of each removed control, and modifications are passed up the chain of enclosing
 * containers. entityModified wraps a single entity into a list and reuses entitiesModified, while
 * creation events are ignored.
 */
package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerEntityModificationObserver implements EntityModificationObserver {
	public void entityCreated(Entity entity, View creatorView, Object createdBySource) {
		// intentionally blank
	}

	/**
	 * Each listed item must be a Control; those with no container are skipped, and the rest are
	 * removed through their highest-level container.
	 */
	public void entityRemoved(List entityList, Object removedBySourceObject, View removedFromView) {
		for (Iterator iterator = entityList.iterator(); iterator.hasNext();) {
			Control entity = (Control) iterator.next();
			if (entity.getContainer() != null) {
				ControlContainer topContainer = ContainerFacility.getHighestLevelContainer(entity);
				topContainer.removeControl(entity);
			}
		}
	}

	public void entityModified(Entity modifiedEntity, View modifiedView, Object modifiedBySource, EntityModificationHint hint) {
		// Repaint-only hints need no container bookkeeping, so handling stops here.
		if (hint.isHintedAt(Hint.JustRepaintControl)) {
			return;
		}
		ArrayList entities = new ArrayList();
		entities.add(modifiedEntity);
		entitiesModified(entities, modifiedView, modifiedBySource, hint);
	}

	public void entitiesModified(List entityList, View modifiedView, Object modifiedBySource, EntityModificationHint hint) {
		for (Iterator iterator = entityList.iterator(); iterator.hasNext();) {
			Object nextEntry = iterator.next();
			if (nextEntry instanceof Control) {
				Control control = (Control) nextEntry;
				// notify the control itself and every enclosing container
				Control parent = control;
				// The walk starts at the control itself, so a modified container also receives its
				// own notification. For a button in a panel inside a frame, the panel and then the
				// frame receive controlModified for the button.
				do {
					if (parent instanceof ControlContainer) {
						ControlContainer tempTopLevelContainer = (ControlContainer) parent;
						tempTopLevelContainer.controlModified(control, modifiedBySource, hint);
					}
					parent = parent.getContainer();
				} while (parent != null);
			}
		}
	}
}
