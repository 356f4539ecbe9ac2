/*
 * Deletes a Bacview screen from its view and records the deletion for undo. Snapshots that include
 * the active screen are taken before and after the removal. Between them, observers get a
 * view-level change. The pair then goes to the undo token actuator, and the token state is reset.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.util.List;

import javax.swing.ImageIcon;

public class BacviewDeleteActuator extends ActuatorAbstract
    implements DeleteActuator
{
	private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    @Override
    public String getTitleResourceKey()
    {
        return "edit.delete";
    }
    
    @Override
    public ImageIcon getIcon()
    {
        return VbImage.IMAGE_DELETE.getIcon();
    }


    private String descriptorKey = "event-descriptor.delete-key-typed-descriptor";

    private SelectActuator selectActuator = null;
    
    private BacviewDeleteActuator() {
        super();
    }

    public BacviewDeleteActuator(ModificationObservable modificationObservable,
            SelectActuator selectActuator,
    		TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.selectActuator = selectActuator;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);

        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }
    
    @Override
    public void delete(List screenContent, View view, Object modifiedBy, boolean refocus){
    	// The view must be a BacviewView, or the cast throws.
    	BacviewView bacviewView = (BacviewView)view;
    	
        // The snapshot includes the active screen and is taken before deletion, so undo can bring
        // the screen back.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, bacviewView.getActiveScreen());

        // Only the first element is deleted, and it must be a BacviewScreen. An empty list throws
        // at get(0).
        bacviewView.delete((BacviewScreen)screenContent.get(0));
        modificationObservable.viewChange(view, modifiedBy);//screen deletion change
        
        // Taken after deletion, with whatever screen is then active.
        afterState = undoRedoTokenActuator.takeSnapshot(view, bacviewView.getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState,
				afterState, view, hint, 0, descriptorKey);

        resetToken();
    }
}
