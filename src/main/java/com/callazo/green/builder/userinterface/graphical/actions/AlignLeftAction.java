/*
 * Swing action that aligns the active view's selected entities to the left by handing them to the
 * shared AlignLeftActuator. The constructor fetches the actuator and binds Ctrl+Alt+NumPad1 on the
 * frame. Each trigger then reads the current active view and picks the actuator overload according
 * to whether that view is bounded.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AlignLeftActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class AlignLeftAction extends InternationalizedJavaResourceAbstractAction {
	/**
	 * Fetched once in the constructor and reused on every invocation.
	 */
	private AlignLeftActuator actuator;
	private ViewDirector viewDirector;

	public AlignLeftAction(final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo, JFrame frame) {
		super(languageInfo, "align-left", VbImage.ALIGN_LEFT.getIconResourcePath(), "align-left-mnemonic", "align-left-tooltip", "align-left-accelerator");
		// The cast assumes the director returns an AlignLeftActuator for this class key; any other
		// type throws ClassCastException during construction.
		actuator = (AlignLeftActuator) actuatorsDirector.getActuator(AlignLeftActuator.class);
		this.viewDirector = viewDirector;
		// WHEN_IN_FOCUSED_WINDOW on the root pane makes Ctrl+Alt+NumPad1 fire this action whenever
		// the frame's window has focus, whichever child holds keyboard focus.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The view is looked up at click time, so the action follows view switches; a null active
		// view throws NullPointerException on the next call.
		final View view = viewDirector.getActiveView();
		view.getSelectedEntities();
		view.getFocusedControl();
		
		// Bounded views also pass their authoring-area bounds, relative to the view, through the
		// overload that takes bounds; other views use the overload without them.
		if (view instanceof BoundedView) {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), ((BoundedView) view).getRelativeAuthoringAreaBounds(), view, this);
		} else {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), view, this);
		}
		
	}

}
