/*
 * Unlocks the entities currently selected in the active view through the lock-toggle actuator.
 * When the view supports layering, controls whose layer is locked are first dropped from the
 * selection, so only the remaining entities reach the actuator.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ToggleEntityLockActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class UnlockEntitiesAction extends InternationalizedAbstractAction {

	private ViewDirector viewDirector;
	private ToggleEntityLockActuator actuator;

	public UnlockEntitiesAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo lookup) {
		super(lookup, "unlock", "resources/toolbar/empty.gif",
				"unlock-mnemonic", "unlock-tooltip", "unlock-accelerator");
		this.viewDirector = viewDirector;
		actuator = (ToggleEntityLockActuator) actuatorsDirector.getActuator(ToggleEntityLockActuator.class);
	}

	@SuppressWarnings({"unchecked"})
	public void actionPerformed(ActionEvent event) {
		View view = viewDirector.getActiveView();
		List entities = view.getSelectedEntities();
		if (view.supportsLayering()) {
			// The cast to LayeredView depends on supportsLayering being true only for views that
			// are LayeredView instances.
			removeLayerLockedControls(entities, (LayeredView)view);
		}

		actuator.activate(entities, view, false, this);
	}

	/**
	 * Removes, in place from the given list, each Control whose layer the view reports as locked,
	 * while entities that are not Controls stay. Matches are gathered first and then removed in
	 * one removeAll call, which avoids changing the list while the for-each loop is still
	 * iterating over it.
	 */
	private void removeLayerLockedControls(List entities, LayeredView view) {
		List lockedControls = new ArrayList();

		for (Object entity : entities) {
			if (entity instanceof Control) {
				Control control = (Control) entity;
				if (view.isControlLayerLocked(control)) {
					lockedControls.add(control);
				}
			}
		}

		entities.removeAll(lockedControls);
	}
}
