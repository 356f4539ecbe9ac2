package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.view.View;

/**
 * SetSystemBaseActuator
 * This actuator is used to allow the mouse tool to trigger a "system base move" by
 * using this actuator to actuate the change and then passing the view into the
 * ModificationObservable to set the modified flag if necessary
 * 
 */
public class SetSystemBaseActuator 
	extends ActuatorAbstract 
	{
	private ModificationObservable modificationObservable;
	
	@Override
	public String getTitleResourceKey()
		{
		return "edit.set-system-base";
		}

	/**
	 * Constructor for the setSystemBase actuator function
	 * 
	 * @param modificationObservable the registering model for any component that needs to be able to be modification listener
	 */
	public SetSystemBaseActuator(ModificationObservable modificationObservable )
		{
		super();
		this.modificationObservable = modificationObservable; 
		}
	
	/**
	 * The base info is applied first so the modification check sees the new state of the view.
	 */
	public void actuate(   View view,  SystemBaseInfo setSystemBaseInfo )
	    {
		view.setSystemBaseInfo(setSystemBaseInfo);
		// No undo snapshot is taken here; only the modified flag is updated.
		modificationObservable.setModifiedFlagIfNecessary(view);
	    }

	
	}
