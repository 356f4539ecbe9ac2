/*
 * Ungroups entities through the ungroup actuator, which is fetched from the actuators director
 * once at construction. When the action fires, it passes the active view's focused entity and the
 * active view to that actuator. The class also implements the actuator's Interaction callbacks,
 * and both answer from whatever view the view director reports as active at the moment of the
 * call.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.UngroupEntitiesActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;

public class UngroupEntitiesAction extends InternationalizedJavaResourceAbstractAction implements UngroupEntitiesActuator.Interaction {
	private UngroupEntitiesActuator actuator;
	private ViewDirector viewDirector;

	public UngroupEntitiesAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo lookup) {
		super(lookup, "ungroup",
				VbImage.UNGROUP.getIconResourcePath(),
				"ungroup-mnemonic", "ungroup-tooltip", "ungroup-accelerator");

		this.viewDirector = viewDirector;
		// The actuator is looked up by its class key, and the cast assumes the director returns an
		// UngroupEntitiesActuator for that key.
		actuator = (UngroupEntitiesActuator) actuatorsDirector.getActuator(UngroupEntitiesActuator.class);
	}

	public void actionPerformed(ActionEvent event) {
		actuator.actuate(getFocusedEntity(), getView());
	}

	public View getView() {
		return viewDirector.getActiveView();
	}

	public Entity getFocusedEntity() {
		View view = viewDirector.getActiveView();
		return view.getFocusedControl();
	}
}
