package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;

/**
 * A control that passes every call to another control but hands out a different storage, so writes
 * made through it go through that storage (e.g. one that tracks which properties change).
 */
public class DelegatingControlForStorage implements ControlInstanceInternal<ControlStorageInternal>
{
    @NotNull
    private final ControlInstanceInternal controlInstance;
    @NotNull
    private final ControlStorageInternal storage;

    public DelegatingControlForStorage(@NotNull ControlInstanceInternal controlInstance,
                                       @NotNull ControlStorageInternal storage)
    {
        this.controlInstance = controlInstance;
        this.storage = storage;
    }

    @Override
    public ControlDefinition getControlDefinition()
    {
        return controlInstance.getControlDefinition();
    }

    @Override
    public Dimension getSize()
    {
        return controlInstance.getSize();
    }

    @Override
    public void setSize(Dimension size)
    {
        controlInstance.setSize(size);
    }

    @Override
    public void controlResizedItself()
    {
        controlInstance.controlResizedItself();
    }

    /**
     * Returns the storage given at construction, not the wrapped control's own storage. This is
     * the only behaviour that differs from the wrapped control.
     */
    @Override
    public ControlStorageInternal getControlStorage()
    {
        return storage;
    }
}
