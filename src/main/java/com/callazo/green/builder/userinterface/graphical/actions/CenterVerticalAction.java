/*
 * Swing action that centres the selected entities of the active view vertically, delegating the
 * work to the CenterVerticalActuator. Construction fetches the actuator and registers
 * Ctrl+Alt+NumPad5 on the frame's root pane. On each trigger, the active view is read fresh, and
 * the actuator overload is chosen according to whether that view is bounded.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.CenterVerticalActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class CenterVerticalAction extends InternationalizedJavaResourceAbstractAction {
	/**
	 * Fetched once from the ActuatorsDirector and shared across invocations.
	 */
	private CenterVerticalActuator actuator;
	private ViewDirector viewDirector;

	public CenterVerticalAction(final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo, JFrame frame) {
		super(languageInfo, "align-vertical-center",
				VbImage.CENTER_VERTICAL.getIconResourcePath(), "align-vertical-center-mnemonic", "align-vertical-center-tooltip", "align-vertical-center-accelerator");
		// Construction throws ClassCastException if this key does not map to a
		// CenterVerticalActuator.
		actuator = (CenterVerticalActuator) actuatorsDirector.getActuator(CenterVerticalActuator.class);
		this.viewDirector = viewDirector;
		// Bound with WHEN_IN_FOCUSED_WINDOW, so Ctrl+Alt+NumPad5 works from any component in the
		// focused frame.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Read at click time so the action follows the currently active view; null here leads to
		// NullPointerException.
		final View view = viewDirector.getActiveView();

		// Bounded views contribute relative authoring-area bounds to the five-argument center;
		// other views use the four-argument form, and both pass getFocusedControl(true).
		if (view instanceof BoundedView) {
			actuator.center(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(true), ((BoundedView) view).getRelativeAuthoringAreaBounds(), view, this);
		} else {
			actuator.center(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(true), view, this);
		}

	}

}
