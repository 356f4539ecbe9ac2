/*
 * Unlocks every locked control in the active view. It collects the locked controls, asks the
 * select actuator to select them, and then hands the same list to the lock-toggle actuator, with
 * this action as the source. It returns early if there is no active view or the view has no
 * control list.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.ToggleEntityLockActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

public class UnlockAllAction extends InternationalizedAbstractAction {
	private ViewDirector viewDirector;
	private ToggleEntityLockActuator actuator;
	private SelectActuator selector;

	public UnlockAllAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo lookup) {
		super(lookup, "unlock-all", "resources/toolbar/empty.gif",
				null, "unlock-all-tooltip", null);

		this.viewDirector = viewDirector;
		actuator = (ToggleEntityLockActuator) actuatorsDirector.getActuator(ToggleEntityLockActuator.class);
		selector = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
	}

	public void actionPerformed(ActionEvent e) {
		View currentView = viewDirector.getActiveView();
		if(currentView == null)
			return;

		List<Control> controls = currentView.getControls();
		if (controls == null) {
			return;
		}

		// Only controls whose isLocked is true are gathered here, so controls that are already
		// unlocked never reach either actuator.
		Vector lockedEntities = new Vector();

		for (Control control : controls) {
			if (control.isLocked()) {
				lockedEntities.add(control);
			}
		}
		// Selection runs first and the toggle second, and both actuators receive the same list.
		// When nothing is locked, an empty list is still passed to both.
		selector.actuate(lockedEntities, currentView, false, true);
		actuator.activate(lockedEntities, currentView, false, this);
	}
}
