/*
 * Opens one file chosen in advance, without a file chooser, while still showing the locked-view
 * and version-mismatch dialogs. The constructor stores the file in the inherited fileToOpen, so
 * the base class's invalid-view handling can offer an upgrade for that same file.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class QuietSerializeInInteraction extends AbstractOpenViewWithUpgradeInteraction {
    private LanguageInfo languageInfo;
	private JFrame parent;

    public QuietSerializeInInteraction(JFrame parent, File fileToOpen, LanguageInfo languageInfo, OpenViewActuator actuator, Foundation foundation) {
        super(parent, languageInfo, actuator, foundation);
        // Must be set before any read starts, because promptForFile returns it and
        // informUserOfInvalidView tests it; passing null makes promptForFile return null.
        this.fileToOpen = fileToOpen;
        this.languageInfo = languageInfo;
	    this.parent = parent;
    }

	public File promptForFile() {
        return fileToOpen;
    }

    /**
     * Shows the warning with the locked-view title over this class's parent frame, which is the
     * same frame given to the base.
     */
    public void informUserOfLockedView(String message) {
		String title = languageInfo.getText("file.locked-view.title");
		JOptionPane.showMessageDialog (parent,message,title,JOptionPane.WARNING_MESSAGE);
    }

    public void informUserOfVersionMismatch(int versionMismatchType) {
        JPanel panel = new JPanel(new BorderLayout());
        String dialogTitle = languageInfo.getText ("file.old-view.title");
        String message;
        int messageType;
        // Only 1 gives the error text and icon; every other value falls back to the warning text.
        if (versionMismatchType == 1) {
            message = languageInfo.getText ("file.old-view.error");
            messageType = JOptionPane.ERROR_MESSAGE;
        } else {
            message = languageInfo.getText ("file.old-view.warning");
            messageType = JOptionPane.WARNING_MESSAGE;
        }
        panel.add (new MultilineLabel (message), BorderLayout.NORTH);
        // Setting both the preferred and the current size fixes the panel at 350 by 150 pixels,
        // whatever the length of the message.
        Dimension dim = new Dimension(350,150);
        panel.setPreferredSize(dim);
        panel.setSize(dim);
        JOptionPane.showMessageDialog (parent, panel, dialogTitle, messageType);
    }

    public boolean allowMultipleCopiesOfViews() {
        return false;
    }

    public boolean nameViewFile() {
        return true;
    }

    public void entityAdded(Entity entity) {
    }

    public boolean readAttachmentInfo() {
        return true;
    }

    public boolean isForInternalUse() {
        return false;
    }

    public boolean respectPermissionsOnFileOpen() {
        return true;
    }
}
