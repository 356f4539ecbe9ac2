/*
 * Serves as the serialization callback used when a symbol file is read into the active view.
 * setupUsage must be called first: it sets the file that promptForFile hands back without
 * prompting, and the offset that entityAdded adds to every entity read in. Each added entity is
 * also collected in a list that getEntities returns. The fixed boolean answers turn off view
 * naming and attachment reading, allow multiple copies, and mark the use as internal with
 * permissions respected. Only invalid views and version mismatches are shown to the user; a locked
 * view produces no message.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SwingSymbolSerializeInInteraction implements SerializationDirector.SerializeInInteraction {
    private Component parent;
    private LanguageInfo languageInfo;
    private File file;
    /**
     * Shared across uses, since setupUsage does not clear it. getEntities returns this same list
     * object.
     */
    private List entities = new Vector();
    private int xOffset, yOffset;

    public SwingSymbolSerializeInInteraction(Component parent, LanguageInfo languageInfo) {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    /**
     * Callers in this package call this immediately before AddSymbolActuator.actuate, with the
     * same file and offsets they pass to actuate.
     */
    public void setupUsage(File file, int xOffset, int yOffset) {
        this.file = file;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    /**
     * Returns null if setupUsage has not been called yet.
     */
    public File promptForFile() {
        return file;
    }

    public void informUserOfInvalidView(String message) {
        String title = languageInfo.getText("file.cannot-open.title");
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public void informUserOfLockedView(String message) {
    }

    /**
     * A mismatch type of 1 is shown as an error. Any other value is shown as a warning with
     * different text.
     */
    public void informUserOfVersionMismatch(int versionMismatchType) {
        String dialogTitle = languageInfo.getText("file.old-view.title");
        String message;
        int messageType;
        if (versionMismatchType == 1) {
            message = languageInfo.getText("file.old-view.error");
            messageType = JOptionPane.ERROR_MESSAGE;
        } else {
            message = languageInfo.getText("file.old-view.warning");
            messageType = JOptionPane.WARNING_MESSAGE;
        }

        JOptionPane.showMessageDialog(parent, new MultilineLabel(message), dialogTitle, messageType);
    }

    public boolean nameViewFile() {
        return false;
    }

    /**
     * Shifts the entity by the stored offset. For example, an entity at (5, 5) with an offset of
     * (100, 40) ends up at (105, 45).
     */
    public void entityAdded(Entity entity) {
        entities.add(entity);
        Point oldLocation = entity.getLocation();
        entity.setLocation(oldLocation.x + xOffset, oldLocation.y + yOffset);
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
