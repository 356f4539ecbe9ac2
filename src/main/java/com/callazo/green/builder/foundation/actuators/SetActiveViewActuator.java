package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;

/**
 * A REALLY simple actuator...
 * Activating it makes the given view the active view of the ViewDirector.
 */
public class SetActiveViewActuator 
	extends ActuatorAbstract
	{
	private ViewDirector viewDirector;
	
	/**
	 * This constructor is the only one that sets viewDirector.
	 */
	public SetActiveViewActuator(ViewDirector viewDirector)
		{
		super();
		this.viewDirector = viewDirector;
		}

	public SetActiveViewActuator(   ActuatorFiredObserver actuatorObserver,
									boolean addObserverToFirstPositionInEventQue )
		{
		// Leaves viewDirector null, so activate throws NullPointerException on an instance built
		// this way.
		super(actuatorObserver, addObserverToFirstPositionInEventQue);
		}

	public void activate( View view )
		{
		viewDirector.changeActiveView(view);
		}

	}
