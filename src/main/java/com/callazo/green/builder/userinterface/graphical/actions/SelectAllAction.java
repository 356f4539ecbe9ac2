/*
 * Selects every control of the active view by passing the view's full control list to the select
 * actuator. Having no active view, a null control list or no actuator ends the action without
 * doing anything.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.List;

public class SelectAllAction extends InternationalizedAbstractAction {

	private ViewDirector viewDirector;
	private SelectActuator selector;

	public SelectAllAction(ActuatorsDirector actuators, ViewDirector viewDirector, LanguageInfo lookup) {
		super(lookup, "select-all", "resources/toolbar/empty.gif", "select-all-mnemonic", "select-all-tooltip", "select-all-accelerator");
        this.viewDirector = viewDirector;
		// actionPerformed tolerates a null result from this lookup.
		selector = (SelectActuator) actuators.getActuator(SelectActuator.class);
    }

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(final ActionEvent event) {
		final View currentView = viewDirector.getActiveView();
		if (currentView == null) {
			return;
		}
		final List<Control> controls = currentView.getControls();
		if (controls == null) {
			return;
		}
		// Select them all.
		if (selector != null) {
			// The two false flags are passed as given; the select actuator defines what they
			// control.
			selector.actuate(controls, currentView, false, false);
		}
	}
}
