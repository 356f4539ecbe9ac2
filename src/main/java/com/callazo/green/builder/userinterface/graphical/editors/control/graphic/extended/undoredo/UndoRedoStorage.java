/*
 * Storage decorator that runs every write to a control's properties and data inside an undo token
 * provided by the ExtensionUndoRedo. Property writes are handed to the undo object together with
 * the inner storage and this wrapper, and change listeners are told only about writes that
 * succeed. Data writes request a snapshot, run on the inner storage, and then ask the undo object
 * to refresh any affected preview. Each begin call on the token is followed by an end call in the
 * same method.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.DelegatingStorage;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeNotifier;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UndoRedoStorage extends DelegatingStorage
{
    private ExtensionUndoRedo extensionUndoRedo;
    private ChangeNotifier changeNotifier;

    /**
     * @param delegate the storage to whom operations will be delegated to.
     * @param extensionUndoRedo the undo/redo code provided by the container
     * @param changeNotifier for notifying the change listeners
     */
    public UndoRedoStorage(ControlStorageInternal delegate, ExtensionUndoRedo extensionUndoRedo, ChangeNotifier changeNotifier)
    {
        super(delegate);

        this.extensionUndoRedo = extensionUndoRedo;
        this.changeNotifier = changeNotifier;
    }

    @Override
    protected boolean setPropertyForOverride(@NotNull String propertyID, @Nullable String value)
    {
        extensionUndoRedo.beginUndoToken();
        // The undo object performs the write itself, given the inner storage and this wrapper, and
        // reports whether it took effect.
        final boolean result = extensionUndoRedo.setProperty(delegate, propertyID, value, this);
        // Listeners are told only when the write reports success. The notice is sent before the
        // token is closed, so it falls inside the same undo step.
        if (result)
            changeNotifier.notifyOfChange(propertyID, value);
        extensionUndoRedo.endUndoToken();
        return result;
    }

    @Override
    public void removeProperty(@NotNull String propertyID)
    {
        // Always throws. Removing a property is refused through this storage.
        throw new RuntimeException("Can only remove properties during upgrade tasks!");
    }

    @Override
    public void removeData(@NotNull String id)
    {
        extensionUndoRedo.beginUndoToken();
        // The snapshot is requested before the inner storage is changed, so it captures the data
        // as it was before the removal.
        extensionUndoRedo.takeUndoSnapshotIfFirstCallWithinToken(true);
            delegate.removeData(id);
            // Refreshes the preview after the removal, using the same id, while the token is still
            // open.
            extensionUndoRedo.updatePreviewIfAffected(delegate, id);
        extensionUndoRedo.endUndoToken();
    }

    /**
     * If the delegate throws an IOException, the exception passes out and endUndoToken is still
     * called.
     */
    @Override
    public void setData(@NotNull String id, @NotNull File file) throws IOException
    {
        extensionUndoRedo.beginUndoToken();
        try
        {
        extensionUndoRedo.takeUndoSnapshotIfFirstCallWithinToken(true);
            delegate.setData(id, file);
            extensionUndoRedo.updatePreviewIfAffected(delegate, id);
        }
        finally
        {
        extensionUndoRedo.endUndoToken();
        }
    }

    @Override
    public void setData(@NotNull String propertyID, @NotNull byte[] bytes, @Nullable String name)
    {
        extensionUndoRedo.beginUndoToken();
        extensionUndoRedo.takeUndoSnapshotIfFirstCallWithinToken(true);
            // The propertyID is used as the data id, both for the write and for the preview
            // refresh that follows.
            delegate.setData(propertyID, bytes, name);
            extensionUndoRedo.updatePreviewIfAffected(delegate, propertyID);
        extensionUndoRedo.endUndoToken();
    }

    @Override
    public boolean equals(Object that)
    {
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
