/*
 * Changes a view's author or notes as an undoable edit. Each setter takes a snapshot before
 * changing the view, then passes it to the inherited createUndoAndNotify with an empty hint. The
 * ViewDirector, ModificationObservable and undo actuator go to ViewActuator.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;

/**
 * The SummaryPropertiesActuator provides methods to change the summary properties.
 */
public class SummaryPropertiesActuator
	extends ViewActuator
	{
	public SummaryPropertiesActuator(    ViewDirector viewDirector, 
										 ModificationObservable modificationObservable,
										 TokenActuator undoRedoTokenActuator )
		{
		super( modificationObservable, 
			   undoRedoTokenActuator,
			   viewDirector );
		}
	
    public void setAuthor( String author, View view )
		{
		// A null or unchanged author does nothing, so no snapshot is taken and there is no undo
		// step or notification; setNotes keeps the same rule.
		if (author != null && !author.equals(view.getAuthor()))
			{
            // The snapshot must come before setAuthor so that it holds the old value for undo.
            Snapshot beforeSnapshot = undoRedoTokenActuator.takeSnapshot(view);
            view.setAuthor(author);
			createUndoAndNotify( view, beforeSnapshot, new EntityModificationHint() );
			}        	
		}
	
    public void setNotes( String notes, View view )
		{
		if(notes != null && !notes.equals(view.getNotes()))
			{
			Snapshot beforeSnapshot = undoRedoTokenActuator.takeSnapshot(view);
            view.setNotes(notes);
            createUndoAndNotify(view, beforeSnapshot, new EntityModificationHint());
			}
		}

	}
