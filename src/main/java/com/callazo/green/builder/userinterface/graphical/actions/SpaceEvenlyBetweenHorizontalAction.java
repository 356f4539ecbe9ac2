package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SpaceEvenlyBetweenHorizontalActuator;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * This action object spaces the selected objects evenly on the horizontal axis.
 *  
 * @see com.callazo.green.builder.foundation.actuators.SpaceEvenlyBetweenHorizontalActuator
 */
public class SpaceEvenlyBetweenHorizontalAction extends InternationalizedJavaResourceAbstractAction
	implements SpaceEvenlyBetweenHorizontalActuator.Interaction
{

	private SpaceEvenlyBetweenHorizontalActuator actuator;
	private ViewDirector viewDirector;

	/**
	 * Constructs a SpaceEvenlyBetweenHorizontalAction object.
	 * @param actuatorsDirector is the ActuatorsDirector object for the system.
	 * @param viewDirector is the ViewDirector for the system.
	 * @param languageInfo is the LanguageInfo to use for labels and tool tips.
	 * @param frame is the JFrame to register the keyboard action with. 
	 */
	public SpaceEvenlyBetweenHorizontalAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo,  JFrame frame)
	{
		super(languageInfo, "space-evenly-horizontally", VbImage.ALIGN_BETWEEN_HORIZON_EVENLY.getIconResourcePath(), null,
				"space-evenly-horizontally-tooltip",
				"space-evenly-horizontally-accelerator");

		this.viewDirector = viewDirector;
		actuator = (SpaceEvenlyBetweenHorizontalActuator)actuatorsDirector.getActuator(SpaceEvenlyBetweenHorizontalActuator.class);
		// Ctrl+Alt+Numpad7 fires this action whenever the frame's window has focus, alongside the
		// accelerator named by the resource key.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Supplies the actuator with the active view's selection; the true argument is passed through
	 * unchanged to getSelectedEntitiesForMoving.
	 */
	public List getEntities()
	{
		View view = viewDirector.getActiveView();
		return view.getSelectedEntitiesForMoving(true);
	}

	/**
	 * Read on every call, so the actuator always works on whichever view is active at that moment.
	 */
	public View getView()
	{
		return viewDirector.getActiveView();
	}

	/**
	 * This object serves as both arguments to the actuator, since it is the action and also the
	 * Interaction that supplies view and entities.
	 */
	public void actionPerformed(ActionEvent e)
	{
		View view = getView();
		// A bounded view also passes its authoring area bounds to the actuator; any other view
		// uses the overload without bounds.
		if (view instanceof BoundedView)
			actuator.spaceEvenly(this, ((BoundedView)view).getRelativeAuthoringAreaBounds(), this);
		 else
			actuator.spaceEvenly(this, this);
	}


}
