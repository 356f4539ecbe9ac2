package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SpaceEvenlyBetweenVerticalActuator;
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
 * This action object spaces the selected objects evenly on the vertical axis.
 *  
 * @see com.callazo.green.builder.foundation.actuators.SpaceEvenlyBetweenVerticalActuator
 */
public class SpaceEvenlyBetweenVerticalAction extends InternationalizedJavaResourceAbstractAction
		implements SpaceEvenlyBetweenVerticalActuator.Interaction
{

	private SpaceEvenlyBetweenVerticalActuator actuator;
	private ViewDirector viewDirector;

	/**
	 * Constructs a SpaceEvenlyBetweenVerticalAction object.
	 * @param actuatorsDirector is the ActuatorsDirector object for the system.
	 * @param viewDirector is the ViewDirector for the system.
	 * @param languageInfo is the LanguageInfo to use for labels and tool tips.
	 * @param frame is the JFrame to register the keyboard action with. 
	 */
	public SpaceEvenlyBetweenVerticalAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo,  JFrame frame)
	{
		super(languageInfo, "space-evenly-vertically", VbImage.ALIGN_BETWEEN_VERT_EVENLY.getIconResourcePath(), null,
				"space-evenly-vertically-tooltip",
				"space-evenly-vertically-accelerator");

		this.viewDirector = viewDirector;
		actuator = (SpaceEvenlyBetweenVerticalActuator)actuatorsDirector.getActuator(SpaceEvenlyBetweenVerticalActuator.class);
		// Ctrl+Alt+Numpad9 fires this action whenever the frame's window has focus, the vertical
		// partner of the Numpad7 horizontal binding.
		frame.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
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
