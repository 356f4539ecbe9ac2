package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.UndoSnapshotScheduler;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-control and per-view helper that sends property changes through the actuator so undo
 * snapshots are grouped by token.
 */
public class ExtensionUndoRedo {
    private @NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator;
    private @NotNull ExtensionProvidedControlAdapter control;
    private @NotNull View view;
    private @NotNull UndoSnapshotScheduler undoSnapshotScheduler;

    public ExtensionUndoRedo(@NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator, @NotNull ExtensionProvidedControlAdapter control, @NotNull View view, @NotNull UndoSnapshotScheduler undoSnapshotScheduler) {
        this.extensionProvidedControlActuator = extensionProvidedControlActuator;
        this.control = control;
        this.view = view;
        this.undoSnapshotScheduler = undoSnapshotScheduler;
    }

    public ExtensionProvidedControlAdapter getControl() {
        return control;
    }

    public View getView() {
        return view;
    }

    /**
     * start a new undo token.
     */
    public void beginUndoToken() {
        // Begin and end are expected to pair up; the scheduler decides which calls within a token
        // take a snapshot.
        undoSnapshotScheduler.beginUndoToken();
    }

    /**
     * end the most recently started undo token.
     */
    public void endUndoToken() {
        undoSnapshotScheduler.endUndoToken();
    }

    /**
     * This is supposed to be the only legitimate means by which a property is set during ViewBuilding.
     * It is designed to assure consistent undo behavior.
     *
     * @param controlStorage the delegated control interface
     * @param propertyID the id of the property to change
     * @param value the new value  to set
     * @param changedBy the object making the change
     * @return true if anything actually got changed
     */
    public boolean setProperty(@NotNull ControlStorageInternal controlStorage, @NotNull String propertyID, @Nullable String value, @NotNull Object changedBy) {
        // The scheduler is asked first, so only the first change within a token records a
        // snapshot.
        return extensionProvidedControlActuator.setProperty(undoSnapshotScheduler.shouldTakeUndoSnapshot(), this, controlStorage, propertyID, value, changedBy);
    }

    public void updatePreviewIfAffected(ControlStorageInternal delegate, String propertyID) {
        // only trigger preview update if the property affects the preview
        ControlPropertiesDefinition definition = delegate.getDefinition();
        boolean affectsPreview = definition.affectsPreview(propertyID);
        if (affectsPreview) {
            // Properties that do not affect the preview skip the costly size and render pass.
            getControl().updateSizeAndPreview();
        }
    }

    public void controlResizedItself() {
        extensionProvidedControlActuator.controlResizedItself(control, view);
    }

    /**
     * The conventional way to take an undo snapshot.  Only the first call within an undo token takes a snapshot.
     *
     * @param affectsPreview whether the change affects the preview
     */
    public void takeUndoSnapshotIfFirstCallWithinToken(boolean affectsPreview) {
        if (undoSnapshotScheduler.shouldTakeUndoSnapshot()) {
            extensionProvidedControlActuator.takeUndoSnapshot(this, affectsPreview);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equality is field by field, so two helpers for the same control and view compare equal
        // only if they also share the scheduler.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
