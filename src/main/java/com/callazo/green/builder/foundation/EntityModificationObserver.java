package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

/**
 * Receives notice of entities created, removed or modified within a view.
 */
public interface EntityModificationObserver {

    /**
     * Used to inform any interested parties that the specified entity has been created in the context of the view.
     */
    public abstract void entityCreated(Entity entity, View view, Object context);

    /**
     * Used to inform any interested observers that the specified entity has been removed from the
     * context of a specified view.
     */
    public abstract void entityRemoved(List entities, Object context, View view);

    /**
     * Used to inform any interested parties that the specified entity has been modified in the context of the VB.
     * @param entity the modified entity
     * @param view the view
     * @param context the context
     * @param hint the kind of modification
     */
    public abstract void entityModified(Entity entity, View view, Object context, EntityModificationHint hint);
    /**
     * Batch form of entityModified, reporting one hint for all the listed entities.
     */
    public abstract void entitiesModified(List entities, View view, Object context, EntityModificationHint hint);
}
