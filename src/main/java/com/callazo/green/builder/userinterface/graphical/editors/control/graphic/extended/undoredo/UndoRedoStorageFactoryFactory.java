/*
 * Creates an UndoRedoStorageFactory for each control, giving every factory it makes the single
 * ChangeNotifierFactory it was built with.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeNotifierFactory;

import org.jetbrains.annotations.NotNull;

public class UndoRedoStorageFactoryFactory
{
    @NotNull private final ChangeNotifierFactory changeNotifierFactory;

    public UndoRedoStorageFactoryFactory(@NotNull ChangeNotifierFactory changeNotifierFactory)
    {
        this.changeNotifierFactory = changeNotifierFactory;
    }

    public UndoRedoStorageFactory create(@NotNull ControlInstanceInternal control,
                                         @NotNull StandardPropertyAssistant propertyAssistant)
    {
        // A new factory is returned on every call, bound to the given control and property
        // assistant.
        return new UndoRedoStorageFactory(control, changeNotifierFactory, propertyAssistant);
    }
}
