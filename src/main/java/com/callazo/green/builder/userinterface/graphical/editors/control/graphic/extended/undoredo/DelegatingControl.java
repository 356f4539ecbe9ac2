/*
 * Wraps a control instance so that changes made through the control editor are recorded for undo
 * and redo. The wrapper must be built around the control first and then given its UndoRedoStorage
 * and ExtensionUndoRedo through initialize. Until that call, getControlStorage returns null and
 * setSize has no undo object to call. Reads pass straight through to the wrapped control. Size
 * changes are wrapped in begin and end calls on the undo token, and the storage returned is the
 * undo-aware one rather than the wrapped control's own.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;

import java.awt.Dimension;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Control implementation for the control editor undo/redo functionality. Control methods delegate to the
 * embedded control instance, except the size update, which is wrapped in an undo token, and the storage
 * access, which returns the undo/redo storage.
 * 
 * @param <C> the type of the embedded control instance
 */
public class DelegatingControl<C extends ControlInstanceInternal<ControlStorageInternal>> implements ControlInstanceInternal<ControlStorageInternal>
{
    protected final C controlInstance;
    private UndoRedoStorage storage;
    private ExtensionUndoRedo extensionUndoRedo;

    public DelegatingControl(C controlInstance)
    {
        this.controlInstance = controlInstance;
    }

    /**
     * Has to be called once before the control is used. Because equals and hashCode reflect over
     * both fields set here, their results differ before and after this call.
     */
    public void initialize(UndoRedoStorage storage, @NotNull ExtensionUndoRedo extensionUndoRedo)
    {
        this.storage = storage;
        this.extensionUndoRedo = extensionUndoRedo;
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
    public void setSize(Dimension dimension)
    {
        // An unchanged size returns early, before any undo token is opened, so no undo step is
        // recorded for it. dimension must not be null, because its equals is called here.
        if (dimension.equals(controlInstance.getSize()))
            return;
        extensionUndoRedo.beginUndoToken();
        // Called before the wrapped control is resized, so that any snapshot taken reflects the
        // size from before the change.
        extensionUndoRedo.takeUndoSnapshotIfFirstCallWithinToken(true);
        controlInstance.setSize(dimension);
        extensionUndoRedo.endUndoToken();
    }

    @Override
    public ControlStorageInternal getControlStorage()
    {
        // Returns the UndoRedoStorage given to initialize. Property and data writes made through
        // it go through the undo token, while the wrapped control's own storage does not.
        return storage;
    }

    @Override
    public void controlResizedItself()
    {
        controlInstance.controlResizedItself();
    }

    @Override
    public boolean equals(Object that)
    {
        // The reflection covers the wrapped control, the storage and the undo object. The result
        // therefore depends on their equals and on whether initialize has run.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
