package com.callazo.green.builder.foundation.actuators;

/**
 * A REALLY simple actuator...
 * Activating it passes the event along to all the registered
 * actuator-fired observers.
 */
public class SetActiveEntityActuator extends ActuatorAbstract
	{
	public SetActiveEntityActuator()
		{
		super();
		}
	public SetActiveEntityActuator(ActuatorFiredObserver actuatorObserver, boolean addObserverToFirstPositionInEventQue)
		{
		super(actuatorObserver, addObserverToFirstPositionInEventQue);
		}
	/**
	 * activeStatus is ignored; every call fires the observers.
	 */
	public void activate(boolean activeStatus)
		{
		super.notifyActivityFiredObservers();
		}
	}
