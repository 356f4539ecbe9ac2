package com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a control definition's value change listener against a control whose storage records every
 * property the listener writes, so those properties' fields can be refreshed afterwards.
 */
public class ChangeTrackingValueChangeListener
{
    @NotNull
    private final ValueChangeListener valueChangeListener;
    @NotNull
    private final ControlInstance trackingControl;
    @NotNull
    private final ChangeTrackingStorage changeTrackingStorage;

    /**
     * All three are required; the tracking storage is the one that records what the listener
     * writes to the tracking control.
     */
    public ChangeTrackingValueChangeListener(@NotNull ValueChangeListener valueChangeListener,
                                             @NotNull ControlInstance trackingControl,
                                             @NotNull ChangeTrackingStorage changeTrackingStorage)
    {
        this.valueChangeListener = valueChangeListener;
        this.trackingControl = trackingControl;
        this.changeTrackingStorage = changeTrackingStorage;
    }

    /**
     * Calls the wrapped listener with the tracking control in place of the given one, which it
     * wraps.
     */
    @SuppressWarnings("unchecked")
    public void valueChanged(String newValue, ControlInstance control)
    {
        // The given control is never passed on: the definition's listener only sees the tracking
        // control, which is how its writes reach the tracking storage.
        valueChangeListener.valueChanged(newValue, trackingControl);
    }

    /**
     * The IDs of the properties written since this listener was made.
     */
    @NotNull
    public Set<String> getChangedPropertyIds()
    {
        // Read after valueChanged to learn which property fields need refreshing.
        return changeTrackingStorage.getChangedPropertyIds();
    }
}
