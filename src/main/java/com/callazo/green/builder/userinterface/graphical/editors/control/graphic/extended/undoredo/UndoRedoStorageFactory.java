/*
 * Wraps storages of one control in undo-aware storages. The control, change-notifier factory and
 * property assistant are fixed at construction and shared by every wrapper made. Each
 * createStorage call makes a fresh change notifier from them and from the definition of the
 * storage being wrapped. It then builds the wrapper from that storage, the undo-redo object and
 * the notifier.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeNotifier;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeNotifierFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the undo-aware storage of one control in the control editor; changes made through it are
 * reported to a change notifier for that control.
 */
public class UndoRedoStorageFactory
{
    /**
     * The control that every notifier made here reports on, whichever storage is wrapped.
     */
    @NotNull private final ControlInstanceInternal control;
    @NotNull private final ChangeNotifierFactory changeNotifierFactory;
    /**
     * Passed to each notifier the factory creates.
     */
    @NotNull private final StandardPropertyAssistant propertyAssistant;

    public UndoRedoStorageFactory(@NotNull ControlInstanceInternal control,
                                  @NotNull ChangeNotifierFactory changeNotifierFactory,
                                  @NotNull StandardPropertyAssistant propertyAssistant)
    {
        this.control = control;
        this.changeNotifierFactory = changeNotifierFactory;
        this.propertyAssistant = propertyAssistant;
    }

    /**
     * Wraps the given storage; the notifier uses the definition of that storage.
     */
    public UndoRedoStorage createStorage(@NotNull ControlStorageInternal delegate, @NotNull ExtensionUndoRedo extensionUndoRedo)
    {
        // A new notifier on every call, so two wrappers never share one, even for the same
        // storage; the definition is read from the storage given, not from the control.
        ChangeNotifier changeNotifier = changeNotifierFactory.create(control, delegate.getDefinition(), propertyAssistant);
        // The undo-redo object is passed through unchanged; it is not kept by this factory, so
        // each call may use a different one.
        return new UndoRedoStorage(delegate, extensionUndoRedo, changeNotifier);
    }
}
