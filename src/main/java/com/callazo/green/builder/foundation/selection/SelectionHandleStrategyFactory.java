/*
 * Picks the selection-handle painter for an entity: sizable entities whose type is All get full
 * sizing handles, Horizontal ones get horizontal handles, and anything else gets standard handles.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Sizable;

public class SelectionHandleStrategyFactory {

    public SelectionHandleStrategyFactory() {
    }

    public final static SelectionHandleStrategy getStrategy(Entity entity) {

        SelectionHandleStrategy strategy;
        // Entities that are not Sizable, or whose isSizable is false, fall through to standard
        // handles, as does any other sizable type.
        if( (entity instanceof Sizable) && ((Sizable)entity).isSizable()) {
            if (((Sizable)entity).getSizableType() == Sizable.Type.All) {
                strategy = new SizableSelectionHandleStrategy(entity);
            } else if (((Sizable)entity).getSizableType() == Sizable.Type.Horizontal) {
                strategy = new HorizontalSizableSelectionHandleStrategy(entity);
            } else {
                strategy = new StandardSelectionHandleStrategy(entity);
            }
        }
        else {
            strategy = new StandardSelectionHandleStrategy(entity);
        }
        return strategy;
    }
}
