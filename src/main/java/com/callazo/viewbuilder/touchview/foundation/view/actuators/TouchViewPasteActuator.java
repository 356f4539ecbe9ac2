/*
 * Records paste operations on touch views as undoable steps. Each public method acts only when the
 * view is a TouchViewAdapter and does nothing for any other view. It snapshots the view through
 * the token actuator, lets the adapter paste its controls, and snapshots again. Both snapshots
 * then go to that actuator as an add-type undo/redo step tagged with this class's hint. The
 * beforeState and afterState fields are inherited and are filled fresh for each paste before
 * resetToken is called.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.actuators.PasteActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

public class TouchViewPasteActuator extends ActuatorAbstract implements PasteActuator {

    private ModificationObservable modificationObservable;
    private TokenActuator undoRedoTokenActuator;
    private EntityModificationHint hint;

    public TouchViewPasteActuator(ModificationObservable modificationObservable,
                                  TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        // One hint object is built here and reused for every paste this actuator records; it flags
        // a location change and a reload of the entity properties window.
        this.hint = new EntityModificationHint();
        hint.addHint( Hint.LocationChanged );
        hint.addHint( Hint.LoadEntityPropertiesWindow );
    }

    @Override
    public void paste( View view, ViewDirector viewDirector, LanguageInfo lookup, boolean mergeLayers ) {
        if ( view instanceof TouchViewAdapter ) {
            // The before snapshot must be taken ahead of pasteControls so the undo step can return
            // the view to its state without the pasted controls.
            beforeState = undoRedoTokenActuator.takeSnapshot( view );
            TouchViewAdapter adapter = (TouchViewAdapter) view;
            adapter.pasteControls( modificationObservable );
            afterState = undoRedoTokenActuator.takeSnapshot( view );
            undoRedoTokenActuator.actuate( beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.paste" );
            resetToken();
        }
    }

    public void copyPaste( List targets, View sourceView, Point endingPoint, Point startingPoint, boolean shiftKeyDown ) {
        if ( sourceView instanceof TouchViewAdapter ) {
            TouchViewAdapter adapter = (TouchViewAdapter) sourceView;
            // Copying happens before the before snapshot, so the recorded undo step covers only
            // the paste, not the copy.
            adapter.copyControls( targets );

            beforeState = undoRedoTokenActuator.takeSnapshot( sourceView );
            // startingPoint is passed for both of the last two arguments, so the shift key and the
            // two points alone decide the movement.
            Dimension deltaDimension = MoveEntityActuator.getMovement(shiftKeyDown,endingPoint, startingPoint, startingPoint );
            // The Dimension's width and height become the x and y offset applied to the pasted
            // controls.
            Point deltaPoint = new Point(deltaDimension.width,deltaDimension.height);
            adapter.pasteControls( modificationObservable, deltaPoint );
            afterState = undoRedoTokenActuator.takeSnapshot( sourceView );
            undoRedoTokenActuator.actuate( beforeState, afterState, sourceView, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.paste" );
            resetToken();
        }
    }

}
