/*
 * Cuts entities in two steps: the CopyActuator copies them, then the DeleteActuator removes them
 * from the view. The order means the copy is taken while the entities are still in the view.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

/**
 * Orchestrates creating a clipboard view, and removing the cut entities from the view.
 *
 */
public class GraphicCutActuator extends ActuatorAbstract implements CutActuator {
    private ModificationObservable modificationObservable;

    private CopyActuator copyActuator;
    private DeleteActuator deleteActuator;
    private EntityModificationHint hint;

    private GraphicCutActuator() {}

    public GraphicCutActuator(ModificationObservable modificationObservable, CopyActuator copyActuator, DeleteActuator deleteActuator) {
        this.modificationObservable = modificationObservable;
        this.copyActuator = copyActuator;
        this.deleteActuator = deleteActuator;

        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    public void cut(List entities, View view, Object initiator) {
        copyActuator.copy(entities, view);

        // The initiator is passed on to delete along with the flag true. Deleting happens only
        // after copy has returned.
        deleteActuator.delete(entities, view, initiator, true);
    }


}
