/*
 * Carries the per-run context handed to every part serializer: the map name, whether the output is
 * for a snapshot, and one shared ID counter.
 */
package com.callazo.green.builder.foundation.association.parts.serializer;

import com.callazo.green.builder.foundation.association.IdCounter;

public class SerializationInfo {
    private boolean isForSnapshot;
    private String mapName;
    /**
     * Created fresh for each instance, so all parts written with one SerializationInfo draw from
     * the same counter.
     */
    private IdCounter inlineTextIDCounter = new IdCounter();

    public SerializationInfo(String mapName, boolean isForSnapshot) {
        this.mapName = mapName;
        this.isForSnapshot = isForSnapshot;
    }

    public String getMapName() {
        return mapName;
    }

    public IdCounter getInlineTextIDCounter() {
        return inlineTextIDCounter;
    }

    public boolean isForSnapshot() {
        return isForSnapshot;
    }
}
