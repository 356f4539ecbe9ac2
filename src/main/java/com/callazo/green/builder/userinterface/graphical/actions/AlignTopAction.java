/*
 * Swing action that top-aligns the active view's selected entities through the AlignTopActuator.
 * Construction resolves the actuator and binds Ctrl+Alt+NumPad4 on the frame. When triggered, it
 * reads the active view and calls the actuator with or without authoring-area bounds, depending on
 * whether the view is bounded.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AlignTopActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class AlignTopAction extends InternationalizedJavaResourceAbstractAction {
	/**
	 * Looked up once at construction and kept for the action's lifetime.
	 */
	private AlignTopActuator actuator;
	private ViewDirector viewDirector;

	public AlignTopAction(final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo, JFrame frame) {
		super(languageInfo, "align-top", VbImage.ALIGN_TOP.getIconResourcePath(), "align-top-mnemonic", "align-top-tooltip", "align-top-accelerator");
		// The cast requires the director to return an AlignTopActuator for this key; otherwise
		// construction fails with ClassCastException.
		actuator = (AlignTopActuator) actuatorsDirector.getActuator(AlignTopActuator.class);
		this.viewDirector = viewDirector;
		// WHEN_IN_FOCUSED_WINDOW lets Ctrl+Alt+NumPad4 trigger the action from anywhere in the
		// focused frame, not only from the component that owns the action.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Fetched per invocation, so the action always targets the current view; a null active
		// view makes the following calls throw NullPointerException.
		final View view = viewDirector.getActiveView();
		view.getSelectedEntities();
		view.getFocusedControl();
		
		// A BoundedView adds its relative authoring-area bounds and uses the five-argument align;
		// any other view uses the four-argument form.
		if (view instanceof BoundedView) {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), ((BoundedView) view).getRelativeAuthoringAreaBounds(), view, this);
		} else {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), view, this);
		}

	}

}
