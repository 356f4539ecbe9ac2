/*
 * Checks that a setData call failing with IOException still closes its undo token, so the next
 * edit counts as a new undo step. A real scheduler decides when a snapshot is due, a stub undo
 * handler counts those snapshots, and a proxy delegate fails only on file reads.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class UndoRedoStorageTest
{
    @Test
    void aFailedFileReadStillEndsItsUndoToken()
    {
        UndoSnapshotScheduler scheduler = new UndoSnapshotScheduler();
        int[] snapshots = {0};
        // Both overrides leave the scheduler as the only thing that decides whether a snapshot is
        // counted.
        ExtensionUndoRedo undoRedo = new ExtensionUndoRedo(null, null, null, scheduler)
        {
            @Override
            public void takeUndoSnapshotIfFirstCallWithinToken(boolean affectsPreview)
            {
                // The counter grows only when the scheduler reports the first call within the
                // current token.
                if (scheduler.shouldTakeUndoSnapshot())
                    snapshots[0]++;
            }

            @Override
            public void updatePreviewIfAffected(ControlStorageInternal delegate, String propertyID)
            {
            }
        };
        ControlStorageInternal delegate = (ControlStorageInternal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ControlStorageInternal.class}, (proxy, method, args) -> {
                    // args[1] is the value argument, so only setData calls given a File fail and
                    // every other call returns null.
                    if (method.getName().equals("setData") && args[1] instanceof File)
                        throw new IOException("cannot read " + args[1]);
                    return null;
                });
        UndoRedoStorage storage = new UndoRedoStorage(delegate, undoRedo, null);

        assertThrows(IOException.class, () -> storage.setData("image", new File("missing.png")));
        // The next edit is a step of its own, so it takes its own undo snapshot.
        storage.removeData("image");

        // One snapshot comes from the failed setData and one from removeData; if the token stayed
        // open, removeData would not count and the total would be 1.
        assertEquals(2, snapshots[0]);
    }
}
