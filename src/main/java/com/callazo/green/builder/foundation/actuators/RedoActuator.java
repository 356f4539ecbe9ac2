/*
 * Redoes undone edits on a view through its undo-redo director and then reports the change to the
 * modification observable, passing itself as the source.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.view.View;

import javax.swing.ImageIcon;

public class RedoActuator extends ActuatorAbstract {

    private ModificationObservable modificationObservable;

    public String getTitleResourceKey() {
        return "edit.redo";
    }

    public ImageIcon getIcon() {
        return VbImage.REDO.getIcon();
    }

    public RedoActuator(ModificationObservable modificationObservable) {
        this.modificationObservable = modificationObservable;
    }

    public void actuate(View view) {
        view.getUndoRedoDirector().redo();
        modificationObservable.viewChange(view, this);
    }
    

    /**
     * Redoes up to the given token index rather than a single step, and observers get one
     * notification for the whole call.
     */
    public void redoTo(View view, int tokenIndex) {
        view.getUndoRedoDirector().redoTo(tokenIndex);
        modificationObservable.viewChange(view, this);
    }

}
