/*
 * Holds the extension name, control definition id, current version string and file version read
 * for one serialized control. Values are set in the constructor and read through getters, but the
 * fields are package-private and not final, so code in the same package can change them.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization;

public class SerializedControlInfo {
    String extensionName;
    String controlDefinitionID;
    String currentVersion;
    int readFileVersion;

    public SerializedControlInfo(String extensionName, String controlDefinitionID, String currentVersion, int readFileVersion) {
        this.extensionName = extensionName;
        this.controlDefinitionID = controlDefinitionID;
        this.currentVersion = currentVersion;
        this.readFileVersion = readFileVersion;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getControlDefinitionID() {
        return controlDefinitionID;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public int getReadFileVersion() {
        return readFileVersion;
    }
}
