/*
 * Supplies the shared dialog behaviour for interactions that open a view file from the Swing user
 * interface. It shows a warning when the view is locked, an error or warning panel when the file's
 * version does not match, and an upgrade-or-error path when the view is invalid. Subclasses
 * provide promptForFile and store the chosen file in fileToOpen, and the invalid-view path only
 * tries an upgrade when that field is set. A successful upgrade passes the same file back to the
 * actuator with a NoFilePromptSerializeInInteraction, so the reopen goes ahead without asking the
 * user again.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.userinterface.graphical.utilities.IvuCCNOpenViewUpgrade;
import com.callazo.green.common.Feature;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class AbstractOpenViewWithUpgradeInteraction implements SerializationDirector.SerializeInInteraction {
    /**
     * Static, so every instance of every subclass shares it. It is created on the first invalid
     * view while Feature.Upgrade31Views is supported, using that instance's frame, foundation and
     * language, and is reused afterwards.
     */
    private static IvuCCNOpenViewUpgrade ivuCCNOpenViewUpgrade = null;

    private JFrame frame;
    private LanguageInfo languageInfo;
    private OpenViewActuator actuator;
    private Foundation foundation;
    /**
     * Null until a subclass sets it; informUserOfInvalidView checks it before asking the upgrader
     * whether the file is eligible.
     */
    protected File fileToOpen;

    protected AbstractOpenViewWithUpgradeInteraction(JFrame frame, LanguageInfo languageInfo, OpenViewActuator actuator, Foundation foundation) {
        this.frame = frame;
        this.languageInfo = languageInfo;
        this.actuator = actuator;
        this.foundation = foundation;
    }

	public void informUserOfLockedView(String message) {
		String title = languageInfo.getText("file.locked-view.title");
		JOptionPane.showMessageDialog (frame,message,title,JOptionPane.WARNING_MESSAGE);
    }

    public void informUserOfVersionMismatch(int versionMismatchType) {
        JPanel panel = new JPanel(new BorderLayout());
        String dialogTitle = languageInfo.getText ("file.old-view.title");
        String message;
        int messageType;
        // Only 1 selects the error text and icon; any other value, such as 0 or 2, gets the
        // warning text.
        if (versionMismatchType == 1) {
            message = languageInfo.getText ("file.old-view.error");
            messageType = JOptionPane.ERROR_MESSAGE;
        } else {
            message = languageInfo.getText ("file.old-view.warning");
            messageType = JOptionPane.WARNING_MESSAGE;
        }
        panel.add (new MultilineLabel (message), BorderLayout.NORTH);
        Dimension dim = new Dimension(350,150);
        panel.setPreferredSize(dim);
        panel.setSize(dim);
        JOptionPane.showMessageDialog (frame, panel, dialogTitle, messageType);
    }

    public void informUserOfInvalidView(String message) {
        if (Feature.Upgrade31Views.isSupported() && ivuCCNOpenViewUpgrade == null) {
            ivuCCNOpenViewUpgrade = new IvuCCNOpenViewUpgrade(frame, foundation, languageInfo);
        }

        if (ivuCCNOpenViewUpgrade != null &&
                fileToOpen != null &&
                ivuCCNOpenViewUpgrade.isFileEligibleForUpgrade(fileToOpen)) {
            ivuCCNOpenViewUpgrade.upgrade(new IvuCCNOpenViewUpgrade.UpgradeCompleteInteraction() {
                public void upgradeComplete() {
                    actuator.activate(new NoFilePromptSerializeInInteraction(fileToOpen), languageInfo);
                }
            }, fileToOpen);

        } else {
            String title = languageInfo.getText("file.cannot-open.title");
            JOptionPane.showMessageDialog(frame.getParent(), message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
