/*
 * Pastes clipboard entities into a view as one undoable add, and hands drag-copies over to the
 * move actuator. paste takes a snapshot, asks a new EntityClipboard to rebuild the entities
 * through the serialization director, announces each one as created and selects them all. It then
 * takes a second snapshot and records a TYPE_ADD token. copyPaste takes no snapshot itself; it
 * passes the copy actuator, serializer and language lookup on to moveActuator.copyTo.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for pasting entities in a View.
 */
public class GraphicPasteActuator
        extends ActuatorAbstract
        implements PasteActuator {

    private ModificationObservable modificationObservable;
    private SerializationDirector serializerDirector;
    private CopyActuator copyActuator;
    private MoveEntityActuator moveActuator;
    /**
     * Created once with LocationChanged and attached to every paste token.
     */
    private EntityModificationHint hint;

    @SuppressWarnings("unused")
    private GraphicPasteActuator() {
    }

    public GraphicPasteActuator(ModificationObservable modificationObservable, SerializationDirector serializerDirector, TokenActuator undoRedoTokenActuator, CopyActuator copyActuator, MoveEntityActuator moveActuator) {
        this.modificationObservable = modificationObservable;
        this.serializerDirector = serializerDirector;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.copyActuator = copyActuator;
        this.moveActuator = moveActuator;

        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    /**
     * Pastes the entities on the clipboard into the given view and selects them.
     *
     * @param view        The View to paste the CJVs into
     * @param viewDirector The view director that knows about the view, for notification and focus.
     */
    public void paste(View view, ViewDirector viewDirector, LanguageInfo lookup, boolean mergeLayers) {
        // Taken before the clipboard changes the view, so undo can remove everything that was
        // pasted.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);

        EntityClipboard clipboard = new EntityClipboard();
        // mergeLayers and the lookup are passed on unchanged; the returned list holds the entities
        // now in the view.
        List entities = clipboard.paste(view, viewDirector, serializerDirector, lookup, mergeLayers);

        // A null list means nothing was pasted: no notification, no selection change and no token.
        if (entities == null)
            return;

        for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
            Entity entity = (Entity) iterator.next();
            // Each entity is announced on its own, with this actuator as the source.
            modificationObservable.notifyCreation(entity, view, this);
        }

        // Selection happens before the second snapshot, so the after-state includes the new
        // selection.
        view.selectControls(entities, true);

        afterState = undoRedoTokenActuator.takeSnapshot(view);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.paste");

        resetToken();
    }

    /**
     * The copy, its placement and any undo handling are done by moveActuator.copyTo.
     */
    public void copyPaste(List movingEntities, View view, ViewDirector viewDirector, LanguageInfo lookup, Point newLocation, Point currentLocation, boolean isMovementPhaseAxisBiased) {
        this.moveActuator.copyTo(movingEntities, newLocation, currentLocation, isMovementPhaseAxisBiased, copyActuator, viewDirector, serializerDirector, lookup);
    }
}
