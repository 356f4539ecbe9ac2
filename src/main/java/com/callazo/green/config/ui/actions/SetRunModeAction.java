/*
 * Provides a base action that switches the site builder's run mode from a radio-button menu item,
 * a Swing implementation of RunMode's interaction callbacks, and two warning panels. Each subclass
 * passes in its target RunMode.Mode. When the menu item becomes selected, actionPerformed hands
 * that mode and a new SwingSetRunModeInteraction to RunMode.setRunMode. The interaction shows the
 * edit-mode warning (skipped for developer builds), stores the user's always-warn choice in
 * WritableOptions.warnAgain, and shows the status bar's wait cursor during the change.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.utility.ConfigResource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

public abstract class SetRunModeAction extends AbstractAction {
    private SiteBuilderController siteBuilderController;
    private RunMode.Mode runMode;
    private Window parent;

    public RunMode.Mode getRunMode() {
        return runMode;
    }

    public SetRunModeAction(Window parent, SiteBuilderController siteBuilderController,
                            String actionItemText, RunMode.Mode runMode) {
        super(actionItemText);
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        this.runMode = runMode;
        this.setEnabled(true);
    }

    /**
     * The event source must be a JRadioButtonMenuItem, or the cast throws; deselection events are
     * ignored, so only the newly chosen item triggers a mode change.
     */
    public void actionPerformed(ActionEvent e) {
        JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem)e.getSource();
        if(menuItem.isSelected()) {
            // A new interaction is passed on each change, giving RunMode a way to ask the user and
            // to show progress.
            siteBuilderController.getFoundation().getRunMode().setRunMode(runMode,
                    new SwingSetRunModeInteraction(parent, siteBuilderController));
        }
    }

    public static class SwingSetRunModeInteraction implements RunMode.SetRunModeInteraction {

        private SiteBuilderController siteBuilderController;
        private Window parent;

        public SwingSetRunModeInteraction(Window parent, SiteBuilderController siteBuilderController) {
            this.parent = parent;
            this.siteBuilderController = siteBuilderController;
        }

        public boolean warnUserWhenMakingWritable(RunMode.WritableOptions writableOptions) {
            // Developer builds skip the warning and always proceed, leaving warnAgain unchanged.
            if(CJProduct.isDeveloper()) {
                return true;
            }

            ReadWriteModeEnabledWarningPanel warnThemPanel =
                    new ReadWriteModeEnabledWarningPanel(writableOptions);

            Object[] options = {"Continue", "Cancel"};
            // showOptionDialog returns the index of the chosen option, or -1 if the dialog is
            // closed; only Cancel at index 1 aborts, so closing the window proceeds the same way
            // as Continue.
            int result = JOptionPane.showOptionDialog(parent,
                        warnThemPanel,
                        "Warning! Entering edit mode!", 
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]);

            // index of the "Cancel" option
            if(result == 1) {
                return false;
            }

            // The check box started at the stored warnAgain value, so the user's choice is written
            // back for the next switch.
            writableOptions.warnAgain = warnThemPanel.continueWarning();

            return true;
        }

        public void settingRunMode() {
            // Paired with completeSettingRunMode; each begin call needs a matching end call.
            siteBuilderController.getStatusBar().beginWaitCursor();
        }

        public void completeSettingRunMode() {
            siteBuilderController.getStatusBar().endWaitCursor();
        }
    }


    /**
     * Shows the modification message from ConfigResource with the same always-warn check box,
     * sized 250 by 100; continueWarning reports the state of the box.
     */
    public static class ReadWriteModeModificationWarningPanel extends JPanel {

        private JLabel multi;
        private JCheckBox continueToWarnCheckBox;

        public ReadWriteModeModificationWarningPanel(RunMode.WritableOptions writableOptions) {
            this.multi = new MultilineLabel(ConfigResource.IDS_READ_WRITE_MODE_MODIFICATION_MESSAGE);
            this.continueToWarnCheckBox = new JCheckBox("Always show this warning.");

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setupUI(writableOptions);
        }

        private void setupUI(RunMode.WritableOptions writableOptions) {
            this.setSize(new Dimension(250, 100));
            multi.setPreferredSize(new Dimension(250, 100));
            this.add(multi);
            this.add(Box.createVerticalStrut(5));
            this.add(continueToWarnCheckBox);
            // Pre-ticks the box from the stored setting, so the user sees their earlier choice.
            this.continueToWarnCheckBox.setSelected(writableOptions.warnAgain);
        }

        public boolean continueWarning() {
            return continueToWarnCheckBox.isSelected();
        }
    }

    /**
     * The edit-mode warning used by warnUserWhenMakingWritable, sized 450 by 125 for its longer
     * fixed text.
     */
    private static class ReadWriteModeEnabledWarningPanel extends JPanel {

        private JLabel multi;
        private JCheckBox continueToWarnCheckBox;

        public ReadWriteModeEnabledWarningPanel(RunMode.WritableOptions writableOptions) {
            this.multi = new MultilineLabel("While running SiteBuilder in concurrent " +
                    "Edit Mode: \n" +
                    "-All changes are saved immediately. \n" +
                    "-All field communications are disabled. Field communications will " +
                    "restart automatically upon leaving Edit Mode. \n" +
                    "-Changes cannot be undone.\n");
            this.continueToWarnCheckBox = new JCheckBox("Always show this warning.");

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setupUI(writableOptions);
        }

        private void setupUI(RunMode.WritableOptions writableOptions) {
            this.setSize(new Dimension(450, 125));
            multi.setPreferredSize(new Dimension(450, 125));
            this.add(multi);
            this.add(Box.createVerticalStrut(5));
            this.add(continueToWarnCheckBox);
            this.continueToWarnCheckBox.setSelected(writableOptions.warnAgain);
        }

        public boolean continueWarning() {
            return continueToWarnCheckBox.isSelected();
        }
    }

}
