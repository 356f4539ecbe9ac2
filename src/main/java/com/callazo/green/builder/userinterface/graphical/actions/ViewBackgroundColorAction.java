/*
 * Lets the user change the active view's background color. When fired with an active view present,
 * it opens a color chooser without an alpha channel, parented to the builder's window, and gives
 * it a ColorPicker callback. The callback reads the current color and applies a chosen one through
 * the view-properties actuator, each time looking up the active view anew rather than reusing the
 * view present when the action fired.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ChangeViewPropertiesActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.utility.ColorPicker;
import com.callazo.green.builder.userinterface.utility.NoAlphaColorChooser;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class ViewBackgroundColorAction extends InternationalizedAbstractAction {
	private ChangeViewPropertiesActuator actuator;
	private ViewDirector viewDirector;
	private BuilderUI builder;
	private LanguageInfo lookup;

	public ViewBackgroundColorAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, BuilderUI builder, LanguageInfo lookup) {
		super(lookup,"configure-view-background-color", "resources/toolbar/empty.gif",
				"configure-view-background-color-mnemonic", "configure-view-background-color-tooltip", null);
		this.viewDirector = viewDirector;
		this.builder = builder;
		this.lookup = lookup;
		actuator = (ChangeViewPropertiesActuator)actuatorsDirector.getActuator(ChangeViewPropertiesActuator.class);
	}

	public void actionPerformed(ActionEvent e) {
		View view = viewDirector.getActiveView();
		if (view == null)
			return;

		NoAlphaColorChooser.launchColorChooser(builder.getParent(), myColorPicker);
	}

	/**
	 * This is a field initializer, which runs after the superclass constructor but before the
	 * constructor body assigns viewDirector, lookup and actuator. It works because the callback's
	 * methods read those fields only when they are called, not when the object is created.
	 */
	private ColorPicker myColorPicker = new ColorPicker() {
		public Color getCurrentColor() {
			View view = viewDirector.getActiveView();
			return view.getBackgroundColor();
		}

		public String getTitle() {
			return lookup.getText("configure.view-background-color.title");
		}

		public void changeColor(Color color) {
			View view = viewDirector.getActiveView();
			actuator.changeBackgroundColor(view, color);
		}
	};
}
