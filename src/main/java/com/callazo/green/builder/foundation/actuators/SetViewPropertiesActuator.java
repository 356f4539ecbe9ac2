/*
 * Sets a view's file or name on the given View and then reports it through
 * ModificationObservable.viewChange, passing this actuator as the source of the change.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.view.View;

import java.io.File;

public class SetViewPropertiesActuator extends ActuatorAbstract
	{
	private ModificationObservable modificationObservable;

	public SetViewPropertiesActuator(ModificationObservable modificationObservable)
		{
		this.modificationObservable = modificationObservable ;
		}
	public void setViewsFile( View view, File file)
		{
		view.setFile(file);
		modificationObservable.viewChange(view, this);
		} 
	public void setViewsName( View view, String Name)
		{
		view.setName(Name);
		// Giving a view a name also flags it as a named view.
		view.setNamedView(true);
		modificationObservable.viewChange(view, this);
		} 
	}
