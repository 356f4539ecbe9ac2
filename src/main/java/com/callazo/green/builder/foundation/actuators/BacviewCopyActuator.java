/*
 * Copies a Bacview screen by placing it in a new view of the same class as the current view and
 * serializing that view to a clipboard. Only the first element of the list is used, and nothing
 * happens unless it is a BacviewScreen. No undo record or change notification is made, because
 * copying leaves the current view unchanged.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.util.List;

public class BacviewCopyActuator extends ActuatorAbstract
implements CopyActuator
{
    private ModificationObservable modificationObservable;
    private SerializationDirector serializerDirector;
    private EntityModificationHint hint;
    /**
     * Supplies the new view instance that carries the copied screen.
     */
    private ViewLibrarian viewLibrarian;
    
    private BacviewCopyActuator() {
        super();
    }

    public BacviewCopyActuator(ViewLibrarian viewLibrarian,
                               ModificationObservable modificationObservable,
    		                   SerializationDirector serializerDirector) {
        this.viewLibrarian = viewLibrarian;
        this.modificationObservable = modificationObservable;
        this.serializerDirector = serializerDirector;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    @Override
    public void copy(List screenContent, View view){
		// An empty list, or a first element that is not a screen, makes the call do nothing.
		if(screenContent.size()> 0 && (screenContent.get(0) instanceof BacviewScreen)){
			// Place the screen in a fresh view of the same type so it can be serialized to the clipboard
			BacviewView copyView = (BacviewView)viewLibrarian.getViewInstance(view.getClass());
			try {
				copyView.addScreen((BacviewScreen)screenContent.get(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
			// A new clipboard object is made for each copy. It serializes the whole copy view
			// through the serialization director.
			EntityClipboard clipboard = new EntityClipboard();
		   	clipboard.copy(copyView, serializerDirector);
		}
    }
}
