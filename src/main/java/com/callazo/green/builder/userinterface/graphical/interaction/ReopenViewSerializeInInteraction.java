/*
 * Reopens a view from a stored path string without showing a file chooser, building a new File
 * from the path on each promptForFile call.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.io.File;

import javax.swing.JFrame;

public class ReopenViewSerializeInInteraction extends AbstractOpenViewWithUpgradeInteraction {
    /**
     * Kept as a string. Nothing here sets the inherited fileToOpen, so it stays null and
     * informUserOfInvalidView in the base shows the cannot-open error instead of trying an
     * upgrade.
     */
    private String fileToReopen;

    public ReopenViewSerializeInInteraction(String fileToReopen,
                                            Component parent,
                                            final OpenViewActuator actuator,
                                            Foundation foundation,
                                            LanguageInfo languageInfo) {
        // The parent must be a JFrame, because it is cast for the base class.
        super((JFrame)parent, languageInfo, actuator, foundation);
        this.fileToReopen = fileToReopen;
    }

    public File promptForFile() {
        return new File(fileToReopen);
    }

    public boolean nameViewFile() {
        return true;
    }

    public void entityAdded(Entity entity) {
    }

    public boolean readAttachmentInfo() {
        return true;
    }

    public boolean allowMultipleCopiesOfViews() {
        return false;
    }

    public boolean isForInternalUse() {
        return false;
    }

    public boolean respectPermissionsOnFileOpen() {
        return true;
    }
}
