/*
 * Builds ChangeNotifier objects for one control at a time. Every notifier it creates shares the
 * single ChangeTrackingValueChangeListenerFactory passed to the constructor, so callers supply
 * only the per-control pieces.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

import org.jetbrains.annotations.NotNull;

/**
 * Creates ChangeNotifier instances that have the given pre-requisites
 *
 * 
 */
public class ChangeNotifierFactory
{
    @NotNull
    private ChangeTrackingValueChangeListenerFactory changeTrackingValueChangeListenerFactory;

    public ChangeNotifierFactory(@NotNull ChangeTrackingValueChangeListenerFactory changeTrackingValueChangeListenerFactory)
    {
        this.changeTrackingValueChangeListenerFactory = changeTrackingValueChangeListenerFactory;
    }

    /**
     * The property assistant is listed last here but comes second in the ChangeNotifier
     * constructor, so keep that mapping in step if either signature changes.
     */
    public ChangeNotifier create(@NotNull ControlInstanceInternal control, @NotNull ControlPropertiesDefinition definition, @NotNull StandardPropertyAssistant propertyAssistant)
    {
        return new ChangeNotifier(changeTrackingValueChangeListenerFactory, propertyAssistant, control, definition);
    }
}
