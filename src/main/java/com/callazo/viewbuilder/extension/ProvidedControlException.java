/*
 * Checked exception for a problem with a saved extension control; it keeps that control's
 * serialized info and reads the extension name, control ID, current version and file version from
 * it on demand.
 */
package com.callazo.viewbuilder.extension;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;

import org.jetbrains.annotations.NotNull;

public class ProvidedControlException extends Exception{
    private SerializedControlInfo controlInfo;

    public ProvidedControlException(@NotNull String errorMessage, @NotNull SerializedControlInfo controlInfo) {
        super(errorMessage);
        this.controlInfo = controlInfo;
    }

    @NotNull
    public String getExtensionName() {
        return controlInfo.getExtensionName();
    }

    @NotNull
    public String getControlID() {
        return controlInfo.getControlDefinitionID();
    }

    @NotNull
    public String getCurrentVersion() {
        return controlInfo.getCurrentVersion();
    }

    /**
     * Version read from the file, as opposed to the current version above.
     */
    public int getFileVersion() {
        return controlInfo.getReadFileVersion();
    }
}
