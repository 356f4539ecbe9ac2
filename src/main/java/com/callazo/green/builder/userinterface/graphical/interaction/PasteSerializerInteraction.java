/*
 * Reads a view from a temporary paste*.view file without any dialogs, and collects each entity
 * reported through entityAdded, in arrival order, for getEntities to return. It marks the read as
 * internal, allows more than one copy of a view, and skips attachment info and view naming.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class PasteSerializerInteraction implements SerializationDirector.SerializeInInteraction {
    private File file;

    public File getPasteSerializeFile() {
        return file;
    }

    /**
     * Never cleared, so reading twice with one instance adds the second batch after the first;
     * getEntities returns this list itself, not a copy.
     */
    private List entities = new Vector();

    public PasteSerializerInteraction() {
        try {
            file = File.createTempFile("paste", ".view");
            file.deleteOnExit();
        } catch (IOException e) {
            file = null;
        }
    }

    public File promptForFile() {
        return file;
    }

    public void informUserOfInvalidView(String message) {

    }

    public void informUserOfLockedView(String message) {

    }

    public void informUserOfVersionMismatch(int versionMismatchType) {

    }

    public boolean nameViewFile() {
        return false;
    }

    public void entityAdded(Entity entity) {
        entities.add(entity);
    }

    public boolean readAttachmentInfo() {
        return false;
    }

    public List getEntities() {
        return entities;
    }

    public boolean allowMultipleCopiesOfViews() {
        return true;
    }

    public boolean isForInternalUse() {
        return true;
    }

    public boolean respectPermissionsOnFileOpen() {
        return true;
    }
}
