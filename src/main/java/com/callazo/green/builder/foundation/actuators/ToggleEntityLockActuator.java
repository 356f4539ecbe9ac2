/*
 * Locks or unlocks one entity or a list of entities as a single undoable edit. Each activate sets
 * descriptorKey for the new state, snapshots the view, sets the lock state and snapshots again. It
 * then records the pair with the undo actuator and notifies ModificationObservable with the
 * actuator's hint.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;

import java.util.Iterator;
import java.util.List;

public class ToggleEntityLockActuator extends ActuatorAbstract
	{
	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()     { return "edit.toggle-lock"; }
    private String descriptorKeyLock        = "event-descriptor.lock";
    private String descriptorKeyUnlock      = "event-descriptor.unlock";
    private String descriptorKey;
	
	public ToggleEntityLockActuator( ModificationObservable modificationObservable,
									 TokenActuator undoRedoTokenActuator )
		{
		// Only this constructor adds LockedStatusChanged and LoadEntityPropertiesWindow, to the
		// new hint after delegating. A hint passed to the three-argument form is used as given.
		this( modificationObservable, undoRedoTokenActuator, new EntityModificationHint() );
        hint.addHint( Hint.LockedStatusChanged );
        hint.addHint( Hint.LoadEntityPropertiesWindow);
		}
	
	public ToggleEntityLockActuator( ModificationObservable modificationObservable,
			 						 TokenActuator undoRedoTokenActuator,
			 						 EntityModificationHint hintSpecialization )
		{		
		this.modificationObservable = modificationObservable;
		this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.hint = hintSpecialization;
		}

	
	public void activate( List entities,
			              View view,
			              boolean newLockState,
			   		      Object whosActivatingUs )
		{
        // descriptorKey is a field shared by both activate methods, so it must be set to lock or
        // unlock before actuate reads it.
        initDescriptor(newLockState);
		Iterator iterator = entities.iterator();
		// One snapshot pair around the whole loop makes the list one undo step. Every entity gets
		// newLockState whatever its current state, and an empty list still records a step and
		// notifies.
		beforeState = undoRedoTokenActuator.takeSnapshot(view);
		while(iterator.hasNext())
			{
			Entity entity = (Entity)iterator.next();
			entity.setLocked(newLockState);
			}
		afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();
        modificationObservable.notifyChange( entities, view, whosActivatingUs, hint);
		}
	
	
	public void activate( Entity entity,
			              View view,
			              boolean newLockState,
		   		      	  Object whosActivatingUs )
		{
        initDescriptor(newLockState);
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        entity.setLocked(newLockState);
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();
        modificationObservable.notifyChange( entity, view, whosActivatingUs, hint);  
		}
	
	
    private void initDescriptor(boolean newLockState) 
    	{
        if (newLockState) 
        	{
            descriptorKey = descriptorKeyLock;
        	} 
        else
        	{
            descriptorKey = descriptorKeyUnlock;
        	}
    	}
    
	}
