/*
 * Undoes changes in a view through its undo/redo director, either one step or back to a given
 * token index. After each undo it notifies the modification observable that the view changed,
 * naming this actuator as the source.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.view.View;

import javax.swing.ImageIcon;

public class UndoActuator extends ActuatorAbstract {
	private ModificationObservable modificationObservable;
    public String getTitleResourceKey() {
		return "edit.undo";
	}
	public ImageIcon getIcon() {
        return VbImage.UNDO.getIcon();
	}

	public UndoActuator(ModificationObservable modificationObservable) {
		this.modificationObservable = modificationObservable;
	}

    public void actuate(View view) {
  		view.getUndoRedoDirector().undo();
   		modificationObservable.viewChange(view, this);
	}

   public void undoTo(View view, int tokenIndex){
       view.getUndoRedoDirector().undoTo(tokenIndex);
       modificationObservable.viewChange(view, this);
   }
}
