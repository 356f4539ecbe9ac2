/*
 * Aligns the moving selection of the active view along the bottom through the shared
 * AlignBottomActuator. For a BoundedView it also passes the view's relative authoring area bounds
 * to the actuator; for any other view it calls the overload without bounds. The action is
 * reachable through its resource accelerator and through an extra keystroke bound on the frame.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AlignBottomActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class AlignBottomAction
extends InternationalizedJavaResourceAbstractAction
{
	private AlignBottomActuator actuator;
	private ViewDirector viewDirector;
	
	public AlignBottomAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo, JFrame frame) {
		super(languageInfo, "align-bottom", VbImage.ALIGN_BOTTOM.getIconResourcePath(), "align-bottom-mnemonic", "align-bottom-tooltip", "align-bottom-accelerator");
		// The actuator is looked up once by class, and the cast requires the director to return an
		// AlignBottomActuator for that key.
		actuator = (AlignBottomActuator)actuatorsDirector.getActuator(AlignBottomActuator.class);
		this.viewDirector = viewDirector;
		// Adds Ctrl+Alt+Numpad6 on the frame's root pane, active whenever that window has focus,
		// on top of the accelerator taken from resources.
		frame.getRootPane().registerKeyboardAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, InputEvent.CTRL_MASK | InputEvent.ALT_MASK),JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void actionPerformed(ActionEvent actionEvent)
	{
		//Align items in active view
		View view = viewDirector.getActiveView();
		
		view.getSelectedEntities();
		view.getFocusedControl();
		
		// The overload is chosen by view type: bounded views add their authoring area bounds, and
		// every other view aligns without them.
		if (view instanceof BoundedView) {
			actuator.align(view.getSelectedEntitiesForMoving(true),view.getFocusedControl(),((BoundedView)view).getRelativeAuthoringAreaBounds(), view, this);
		}
		else {
			actuator.align(view.getSelectedEntitiesForMoving(true),view.getFocusedControl(),view,this);
		}
	}
}
