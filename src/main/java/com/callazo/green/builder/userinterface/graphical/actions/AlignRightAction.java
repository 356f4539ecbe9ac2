/*
 * Swing action that right-aligns the selected entities of whichever view is active, delegating the
 * actual move to the AlignRightActuator. The constructor looks the actuator up once and registers
 * Ctrl+Alt+NumPad3 on the frame's root pane. Each invocation reads the active view and chooses the
 * actuator overload by whether the view is bounded.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AlignRightActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class AlignRightAction extends InternationalizedJavaResourceAbstractAction {
	/**
	 * Resolved once from the ActuatorsDirector and shared by all invocations.
	 */
	private AlignRightActuator actuator;
	private ViewDirector viewDirector;

	public AlignRightAction(final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, LanguageInfo languageInfo, JFrame frame) {
		super(languageInfo, "align-right",
				VbImage.ALIGN_RIGHT.getIconResourcePath(), "align-right-mnemonic", "align-right-tooltip", "align-right-accelerator");
		// Throws ClassCastException at construction if the director maps this class key to
		// anything other than an AlignRightActuator.
		actuator = (AlignRightActuator) actuatorsDirector.getActuator(AlignRightActuator.class);
		this.viewDirector = viewDirector;
		// Bound with WHEN_IN_FOCUSED_WINDOW, so Ctrl+Alt+NumPad3 reaches this action from any
		// component inside the focused frame.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Read on each trigger rather than stored, so the action always works on the view active
		// at that moment; a null view throws NullPointerException.
		final View view = viewDirector.getActiveView();
		view.getSelectedEntities();
		view.getFocusedControl();
		
		// Only a BoundedView supplies relative authoring-area bounds, which go to the
		// bounds-taking overload; the action passes itself as the last argument in both branches.
		if (view instanceof BoundedView) {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), ((BoundedView) view).getRelativeAuthoringAreaBounds(), view, this);
		} else {
			actuator.align(view.getSelectedEntitiesForMoving(true), view.getFocusedControl(), view, this);
		}

	}

}
