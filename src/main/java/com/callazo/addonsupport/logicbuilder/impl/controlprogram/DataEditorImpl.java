/*
 * Stores named byte arrays in a control program's resource director, with the resource handler
 * doing the actual reads and writes. Additions and removals are also reported to the program's
 * modified tracking.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.DataEditor;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataEditorImpl implements DataEditor {
    private ResourceHandler resourceHandler;
    private ControlProgram controlProgram;

    public DataEditorImpl(ControlProgram controlProgram, ResourceHandler resourceHandler) {
        this.resourceHandler = resourceHandler;
        this.controlProgram = controlProgram;
    }
    
    @Override
    @Nullable
    public byte[] getData(@NotNull String name) {
        // May return null, as the annotation allows, when the handler finds nothing under that
        // name.
        return resourceHandler.getResource(controlProgram.getResourceDirector(), name);
    }

    @Override
    public void removeData(@NotNull String name) {
        resourceHandler.removeResource(controlProgram.getResourceDirector(), name);
        // Called only after the resource change is made, with the OTHER category, so the program's
        // modification tracking sees the edit.
        controlProgram.setModified(false, Modifiable.OTHER);
    }

    @Override
    public void addData(@NotNull String name, @NotNull byte[] bytes) {
        resourceHandler.addResource(controlProgram.getResourceDirector(), name, bytes);
        controlProgram.setModified(false, Modifiable.OTHER);
    }

    @Override
    @NotNull
    public List<String> getDataNames() {
        return resourceHandler.getDataNames(controlProgram.getResourceDirector());
    }
}
